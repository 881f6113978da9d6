package com.dormelio.net.httpCommon;

import com.dormelio.util.I18n;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * This is a class which is cognizant of all available implementations of
 * ProxyAuthScheme.  It handles the discovery and creation of the appropriate
 * scheme for the response supplied.
 *
 */
public class ProxyAuthenticator implements AuthenticateHandler
{
	private I18n i18n = I18n.create(this);

	private ProxyAuthScheme scheme = null;

	public ProxyAuthenticator()
	{
	}

	/**
	 * At each transaction step, the authenticator is asked to check whether
	 * the last response is valid or not.  On the first 407 response the
	 * supported schemes are discovered; afterwards the selected scheme
	 * checks the response.
	 *
	 * @param 				resp the response to check
	 * @return true if the request must be resent, false if the response
	 *							is OK or no authentication is in progress.
	 * @throws IOException if no supported scheme is found or the selected
	 *							scheme reports an error
	 */
	public boolean checkResponse(NetHttpResponse resp) throws IOException
	{
		// Schemes are discovered only once, on the first 407. Later responses all go to the chosen
		// scheme.
		if ((scheme == null) && (resp.getCode() == 407))
		{
			HttpHeaderParser.parseAuth(resp, this);

			if (scheme == null)
				throw new IOException(i18n.getString(
					StringsProperties.PROXYAUTHENTICATOR_NOSUPPORTEDSCHEME));

			// Returns true so the request is resent with the chosen scheme's first header.
			return true;
		}
		else if (scheme != null)
			return scheme.checkResponse(resp);

		return false;
	}

	/**
	 * At each transaction step, the authenticator lets the selected scheme
	 * modify the request header, normally by adding an Authorization field.
	 *
	 * @param 				req request to be sent
	 */
	public void authenticate(NetHttpRequest req) throws IOException
	{
		if (scheme != null)
			scheme.authenticate(req);
	}

	/**
	 * Returns true if the selected scheme requires the connection to be
	 * closed before the next request.
	 */
	public boolean disconnectRequired()
	{
		return (scheme != null)
			? scheme.disconnectRequired()
			: false;
	}

	/**
	 * This method is called by the framework for each "scheme" component
	 * found in the HTTP headers supplied.  A matching ProxyAuthScheme class
	 * is looked up by name in this package, and the strongest one that
	 * accepts its args is kept.
	 *
	 * @param 					name case
	 *												insensitive name of the authentication scheme (eg.
	 *												Basic)
	 * @param					args HashMap containing all parameters to this scheme
	 * @return true if it is permissible to continue enumerating schemes,
	 *							false is enumeration is to cease
	 */
	public boolean scheme(String name, HashMap args)
	{
		/**
		* Find a matching authentication scheme
		* First, determine the working package
		*/
		String path = getClass().getName();
		// Probe classes are looked up in the package of this object's runtime class.
		int lastDot = path.lastIndexOf(".");

		ProxyAuthScheme check = null;
		path = path.substring(0, lastDot);

		/**
		* Next, we need to create a probe class name
		* Expects the first character of the scheme to be UC,
		* and the remainder to be LC
		*/
		name = name.substring(0, 1).toUpperCase()
			+ name.substring(1).toLowerCase(Locale.ENGLISH);

		// For example, "ntlm" or "NTLM" becomes NtlmProxyAuthScheme in that package. parseAuth
		// never passes an empty name, which the substring above relies on.
		path += "." + name + "ProxyAuthScheme";

		/**
		* And try to find the class
		*/
		Class cls;

		try
		{
			cls = Class.forName(path);
		}
		catch (ClassNotFoundException ex)
		{
			//	Proceed to the next scheme, we haven't found it.
			return true;
		}

		/**
		* If we found it, we need to instantiate it and set the args.
		*/
		Object inst;

		try
		{
			// This needs an accessible no-argument constructor. Any failure just skips the scheme.
			inst = cls.newInstance();
		}
		catch (Exception ex)
		{
			//	Proceed to the next scheme, we couldn't instantiate it
			return true;
		}

		try
		{
			check = (ProxyAuthScheme)inst;
		}
		catch (ClassCastException ex)
		{
			//	Proceed to the next scheme, it's not right.
			return true;
		}

		/**
		* Last, try to address with the supplied args, and then
		* keep the scheme with the highest perceived "strength".
		*/
		if (!check.setArgs(args))
			return true;

		//	Keep it if it's strongest, or the first to report success
		if ((scheme == null) || (check.getStrength() > scheme.getStrength()))
			scheme = check;

		// Always true, so every scheme in the header is probed, each with a fresh instance.
		return true;
	}
}
