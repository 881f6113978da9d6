package com.dormelio.net.httpCommon;

import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.util.HashMap;

/**
 * This implementation of the ProxyAuthScheme interface handles the
 * authentication process for the NTLM protocol.
 *
 */
public class NtlmProxyAuthScheme implements ProxyAuthScheme
{
	//	Status values
	private static final int FAILED = 0;
	/**
	 * The stages run FAILED, TYPE1SENT, TYPE2RECV, TYPE3SENT, AUTHENTICATED. FAILED is also the
	 * starting stage, so the first authenticate call sends a type 1 message.
	 */
	private static final int TYPE1SENT = 1;
	private static final int TYPE2RECV = 2;
	private static final int TYPE3SENT = 3;
	private static final int AUTHENTICATED = 4;

	private static I18n i18n = I18n.create(NtlmProxyAuthScheme.class);

	//	State
	private int stage = FAILED;
	private ProxyAuthData authData = null;
	private String nextMsg = null;
	private NtlmMsgProvider provider = null;

	//	The default domain is set from a system property, if present.
	private String defaultDomain = System.getProperty("http.auth.ntlm.domain");

	/**
	 * Create an NTLM proxy authentication scheme.
	 */
	public NtlmProxyAuthScheme()
	{
		//	Default to no domain if the property is not set
		if (defaultDomain == null)
			defaultDomain = "";
	}

	/**
	 * This method is called by the framework if this is selected scheme. The
	 * scheme should perform any required instantiation of the implementation and
	 * initialize itself.  The scheme should, at this stage, refrain from prompting
	 * the user for credentials - the credentials may only be known once the
	 * challenge code is received from the server.  If this scheme handler
	 * fails (due to the inability to support the arg-set or data requirement)
	 * it must return false.  Other schemes will then be asked to set or
	 * reject their arg-sets.  If all schemes return false, the authentication
	 * framework will throw an exception.
	 *
	 * @param					args	HashMap containing all parameters to this scheme
	 * @return true if an NTLM message provider is available, false otherwise.
	 */
	public boolean setArgs(HashMap args)
	{
		//	Use the best NTLM support available
		try
		{
			provider = new NtlmNativeMsgProvider();

			if (NetDebug.NTLM.show())
				LogSupport.message(this, "setArgs", "Using native NTLM support...");
		}
		catch (Throwable t)
		{
			// Any Throwable from creating the native provider, Errors included, falls back to the
			// generic provider. If that also fails, the scheme is rejected.
			try
			{
				provider = new NtlmGenericMsgProvider();

				if (NetDebug.NTLM.show())
					LogSupport.message(this, "setArgs", "Using generic NTLM support...");
			}
			catch (Throwable t2)
			{
				provider = null;

				if (NetDebug.NTLM.show())
					LogSupport.message(this, "setArgs", "No NTLM support available...");
			}
		}

		return provider != null;
	}

	/**
	 * Get the strength factor for this scheme.  The scheme with highest
	 * strength available is selected.
	 *
	 * @return positive strength indicator
	 */
	public int getStrength()
	{
		// ProxyAuthenticator compares this value, and another accepted scheme replaces this one
		// only with a strictly higher value.
		return 25;
	}

	/**
	 * At each transaction step, the scheme is asked to check whether
	 * the last response is valid or not.
	 *
	 * @param 				resp the response to check
	 * @return true if the request must be resent, false once authenticated.
	 * @throws IOException if the server refuses the credentials or the
	 *							response cannot be processed in the current state
	 */
	public boolean checkResponse(NetHttpResponse resp) throws IOException
	{
		int code = resp.getCode();

		if (NetDebug.NTLM.show())
			LogSupport.message(this, "checkResponse", "STAGE=" + stage);

		switch (stage)
		{
			case TYPE1SENT: //	Waiting for challenge
				processType2(resp);

				stage = TYPE2RECV;
				break;

			case TYPE3SENT: //	Waiting for 200
				//	Successful authentication
				if (resp.getCodeType() == 200)
					stage = AUTHENTICATED;

				//	407 restarts, anything else is an error
				else if (code == 407)
				{
					//	Reset provider and authdata
					provider.reset();

					// Voiding the stored credentials makes the next type 1 message ask the store
					// again instead of reusing the refused ones.
					if (authData != null)
					{
						ProxyAuthDataStore.voidAuthData(authData);
						authData = null;
					}

					// Back at FAILED, disconnectRequired reports true and the next authenticate
					// call starts over with a type 1 message. True is returned, so the request is
					// resent.
					stage = FAILED;
				}
				else
					throw new IOException(i18n.getString(
						StringsProperties.NTLMPROXYAUTHSCHEME_REFUSED,
							new Integer(code), resp.getMessage()));

				break;

			case AUTHENTICATED: //	All done
				break;

			// This is reached from FAILED or TYPE2RECV, when a response is checked without the
			// matching authenticate call in between.
			default:
				throw new IOException("Invalid authentication state.");
		}

		//	True until authenticated
		return (stage != AUTHENTICATED);
	}

	/**
	 * At each transaction step, the scheme is allowed to make modifications
	 * to the request header.  This normally includes adding an Authorization
	 * field.  The scheme saves state between steps and adds the header
	 * appropriate to the current step.
	 *
	 * @param 				req request to be sent
	 * @throws IOException if the user cancels or the state is invalid
	 */
	public void authenticate(NetHttpRequest req) throws IOException
	{
		if (NetDebug.NTLM.show())
			LogSupport.message(this, "authenticate", "STAGE=" + stage);

		switch (stage)
		{
			case FAILED: //	Starting auth sequence
				sendType1(req);

				stage = TYPE1SENT;
				break;

			case TYPE2RECV: //	Waiting to send final response
				sendType3(req);

				stage = TYPE3SENT;
				break;

			case AUTHENTICATED: //	Nothing to add
				break;

			default:
				throw new IOException("Invalid authentication state.");
		}
	}

	/**
	 * Returns true if the connection must be closed before the next
	 * request, which is the case when the authentication sequence has to
	 * start over.
	 */
	public boolean disconnectRequired()
	{
		// This is also true before the first message is sent, since FAILED is the starting stage.
		return (stage == FAILED);
	}

	/**
	 * Send type1 authentication messge
	 */
	private void sendType1(NetHttpRequest req) throws IOException
	{
		// Credentials are requested only when the provider needs them. They are kept across
		// restarts until a 407 voids them.
		if (provider.needCredentials())
		{
			//	Get credentials
			if (authData == null)
				authData =
					ProxyAuthDataStore.getAuthData("NTLM",
						new ProxyAuthDomain(defaultDomain));

			// A null from the store is treated as the user cancelling.
			if (authData == null)
				throw new IOException("Cancelled by user.");

			//	Provide credentials
			provider.setCredentials(authData);
		}

		req.setHeader("Proxy-Authorization", "NTLM " + provider.getType1());
	}

	/**
	 * Receive type2 challenge
	 */
	private void processType2(NetHttpResponse resp) throws IOException
	{
		// Cleared first, so a message from an earlier round is never reused when no challenge is
		// found.
		nextMsg = null;

		HttpHeaderParser.parseAuth(resp,
			new AuthenticateHandler()
		{
			public boolean scheme(String name, HashMap args)
			{
				// Only an NTLM scheme carrying a bare token is the challenge. Returning false
				// stops parsing at the first one, and all other schemes are skipped.
				if (name.equalsIgnoreCase("ntlm") && args.containsKey(""))
				{
					nextMsg = (String)args.get("");

					return false;
				}
				return true;
			}
		});

		// From here on, nextMsg holds the type 3 message built from the challenge, not the
		// challenge itself.
		if (nextMsg != null)
			nextMsg = provider.getType3(nextMsg);
		else
			throw new IOException("Missing ntlm type2 response from server.");
	}

	/**
	 * Send type3 response
	 */
	private void sendType3(NetHttpRequest req) throws IOException
	{
		if (nextMsg == null)
			throw new IOException("Processing Type3 NTLM response without processing Type2");

		req.setHeader("Proxy-Authorization", "NTLM " + nextMsg);
	}
}
