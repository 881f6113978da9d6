package com.dormelio.net;

import com.dormelio.platform.Platform;
import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import java.security.cert.X509Certificate;

/************************************************************************
 * AsyncEndpointSecurity provides SSL communication capabilities on top of
 * the AsyncEndpoint API. The implementation of the SSL protocol itself is
 * outside the scope of this class.
 */
public class AsyncEndpointSecurity
	extends AbstractEndpointSecurity
{
	/**
	 * Shared by every caller in the process. On Java 1.4 this flag alone decides isAvailable.
	 */
	private static boolean enabled = true;

	/********************************************************************
	 * SSLCheck is the AsyncIOListener used to detect whether any incoming
	 * connection is using SSL. The read requested via the listener slurps
	 * up any bytes that are available and captures the first few bytes
	 * in an internal buffer. When a signature is matched or all of them
	 * have been ruled out (or a read fails), the AsyncSecurityListener is
	 * notified with status indicating whether an SSL handshake was found.
	 */
	static class SSLCheck
		extends AsyncIOAdapter
	{
		AsyncSecurityListener asl;
		AsyncEndpoint aep;
		int timeout;
		int off = 0;
		int len = 0;
		int checking = 0;
		byte [] buffer;
		/**
		 * This is a fresh array per check, so nulling a ruled-out entry leaves the shared
		 * signature constants untouched. A null entry means that signature can no longer match.
		 */
		int [][] signatures = {
			TLSv1_HANDSHAKE,
			SSLv3_HANDSHAKE,
			SSLv2_HANDSHAKE
		};
		/**
		 * Signatures still in play. Reaching zero ends the check with a non-SSL result.
		 */
		int nActive = signatures.length;

		/****************************************************************
		 * Save ASL instance and AsyncEndpoint.
		 */
		public SSLCheck(AsyncEndpoint aep, AsyncSecurityListener asl)
		{
			this.aep = aep;
			this.asl = asl;

			// Set buffer to longest signature length
			//
			for (int i = 0; i < signatures.length; i++)
			{
				// The buffer holds exactly the longest signature, so a read never asks for more
				// bytes than the check can use. As off grows, len shrinks by the same amount, so
				// off + len always equals buffer.length.
				if (signatures[i].length > len)
					len = signatures[i].length;
			}
			buffer = new byte[len];
		}

		/****************************************************************
		 * Process a just completed read and dispatch the next one if
		 * required.
		 *
		 * @param req Request that has just completed
		 */
		public void readComplete(AsyncIORequest req)
		{
			try
			{
				// A failed read throws here, and the catch below reports the connection as
				// non-SSL.
				int n = req.finishRequest();
				do
				{
					// Bytes that are available at once are handled in this loop. When beginRead
					// returns zero or less, the read is pending and this method is called again on
					// completion.
					if (! processRead(n))
						return;
				}
				while ((n = aep.beginRead(buffer, off, len, this)) > 0);
			}
			catch (Throwable t)
			{
				// Any failure, including one in beginRead, counts as a non-SSL connection.
				report(false);
			}
		}

		/****************************************************************
		 * Execute the first read. Bytes that are immediately available
		 * are checked against the SSL signatures, and further reads are
		 * issued while more bytes are needed. If a read is still pending
		 * the check continues in <code>readComplete</code>.
		 */
		public void execute()
		{
			int n = 0;
			try
			{
				// The caller's timeout is saved so report can restore it. Meanwhile a 2000 ms
				// limit stops a silent peer from holding the check open.
				timeout = aep.getTimeout();
				aep.setTimeout(2000);
				do
				{
					// The read is pending, so the check continues in readComplete.
					if ((n = aep.beginRead(buffer, off, len, this)) <= 0)
						return;
				}
				while (processRead(n));
			}
			catch (Throwable t)
			{
				// Any failure, including one in beginRead, counts as a non-SSL connection.
				report(false);
			}
		}

		/****************************************************************
		 * Notify the AsyncSecurityListener with the result. The bytes read
		 * are passed to <code>unread</code> so that the normal reading
		 * software can deal with the leading bytes properly.
		 *
		 * @param value Whether the connection is using SSL
		 */
		private void report(boolean value)
		{
			// The timeout is restored before the listener runs, so the listener sees the endpoint
			// as it was handed in.
			aep.setTimeout(timeout);
			// Every byte consumed so far (0..off) is pushed back, so whoever reads next sees the
			// stream from its first byte.
			aep.unread(buffer, 0, off);
			try
			{
				asl.isSecureCallerComplete(aep, value);
			}
			catch (Throwable t)
			{
				// Listener failures are only logged. If this exception propagated, the catch in
				// execute or readComplete would call report a second time and unread the bytes
				// twice.
				LogSupport.exception(this, "report", t, true);
			}
		}

		/****************************************************************
		 * Process a read of one or more bytes and determine if more
		 * bytes are required.
		 *
		 * @param n Number of bytes read
		 *
		 * @return True if another read should be issued
		 */
		private boolean processRead(int n)
		{
			while (n > 0)
			{
				// The mask makes the byte unsigned, 0 to 255, for comparison with the int
				// signature values.
				int c = buffer[off] & 0xFF;
				for (int i = 0; i < signatures.length; i++)
				{
					if (signatures[i] != null)
					{
						if (NetDebug.SSL_CALLER.show())
							LogSupport.message(this, "processRead",
								"Checking signature " + i + ": sig=" +
								signatures[i][off] + ", read=" + c);
						// Every active signature is indexed at off. That index is always in range:
						// a shorter signature either matches at its last byte or is dropped before
						// off passes its end.
						if (! checkSignature(c, signatures[i][off]))
						{
							if (NetDebug.SSL_CALLER.show())
								LogSupport.message(this, "processRead",
									"Aborting signature " + i);
							signatures[i] = null;
							nActive--;
							if (nActive == 0)
							{
								if (NetDebug.SSL_CALLER.show())
									LogSupport.message(this, "processRead",
										"No matching signature found.");
								// The rest of this read's bytes are counted too, even though they
								// are not inspected, so report unreads all of them. Example: off=1
								// and n=3 becomes off=4, and 4 bytes are unread.
								len -= n;
								off += n;
								report(false);
								return false;
							}
						}
						else if (off == (signatures[i].length - 1))
						{
							if (NetDebug.SSL_CALLER.show())
								LogSupport.message(this, "processRead",
									"Matched signature " + i);
							len -= n;
							off += n;
							report(true);
							return false;
						}
					}
					else if (NetDebug.SSL_CALLER.show())
						LogSupport.message(this, "processRead",
							"Skipping signature " + i);
				}
				// One byte is consumed. The next pass through the signatures compares against it.
				n--;
				len -= 1;
				off += 1;
			}
			// All bytes of this read were consumed without a decision. By the last byte of the
			// longest signature every entry has either matched or been dropped, so a decision
			// always comes before the buffer is full.
			return true;
		}
	}

	/********************************************************************
	 * Constructor private because all methods are static.
	 */
	private AsyncEndpointSecurity()
	{
	}

	/********************************************************************
	 * Enable or disable SSL capability.
	 *
	 * @param enable Whether to enable SSL features
	 */
	public static void setEnabled (boolean enable)
	{
		enabled = enable;
	}

	/********************************************************************
	 * Returns whether SSL features are currently enabled. This
	 * flag does not necessarily mean that SSL features are
	 * reliably available. Use <code>isAvailable</code> instead.
	 *
	 * @return True if SSL features are enabled
	 */
	public static boolean isEnabled()
	{
		return enabled;
	}

	/********************************************************************
	 * Returns whether the AsyncEndpointSecurity class is available in
	 * this environment. On Java 1.4 this is the enabled flag, on Java
	 * 1.5 and later it depends on whether an SSL engine can be created,
	 * and otherwise the base class decides. Any failure yields false.
	 *
	 * @return True if async SSL is available.
	 */
	public static boolean isAvailable()
	{
		try
		{
			// Any failure here or in the version checks makes the result false instead of
			// throwing.
			setup();
			// The 1.4 test comes first. On that version only the enabled flag is consulted.
			if (Platform.checkJavaVersion("1.4*"))
				return enabled;
			if (Platform.checkJavaVersion("1.5+"))
				return createEngine != null;
			return AbstractEndpointSecurity.isAvailable();
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/********************************************************************
	 * Test whether a connection is using SSL. This method determines
	 * whether the first several bytes sent over the incoming connection
	 * are the known SSL handshake. If so an SSL connection is assumed
	 * to be present. If not, then a non-SSL connection is assumed. The
	 * determination is complicated by the fact that TLSv1, SSLv3 and
	 * SSLv2 handshake bytes must all be checked since any can be sent
	 * depending on the versions of SSL supported by the calling
	 * application.
	 *
	 * @param aep AsyncEndpoint that may be an SSL endpoint
	 * @param asl AsyncSecurityListener to notified with the result
	 */
	public static void isSecureCaller(AsyncEndpoint aep,
								 AsyncSecurityListener asl)
	{
		// A new SSLCheck is needed for each connection because it holds that connection's bytes
		// and signature state. The listener may be called before execute returns, or later from a
		// read completion.
		SSLCheck check = new SSLCheck(aep, asl);
		check.execute();
	}

	/********************************************************************
	 * Convert an AsyncEndpoint to an AsyncSSLEndpoint, thereby making
	 * all communication over the endpoint secure. See the description
	 * of the equivalent method in com.dormelio.net.EndpointSecurity
	 * for a more detailed description of the keystore and truststore.
	 *
	 * @param aep AsyncEndpoint to be converted to Async SSL endpoint
	 * @param keystore Location of the file with servers X.509 certificate
	 * @param keypass Password for key store
	 * @param truststore Location of truststore with approved CA certs
	 * @param trustpass Password to the truststore
	 * @param authClient Whether client certs should be authenticated
	 * @param asl Listener notified when the endpoint is secured
	 *
	 * @return The secured endpoint
	 *
	 * @exception IOException If keystore or truststore were not found
	 * @exception EndpointSecurityException If the endpoint is already
	 * 	secure, the key store password is bad, or the JSSE classes are
	 * 	not available
	 */
	public static AsyncEndpoint secureServer(AsyncEndpoint aep,
											 File keystore,
											 char [] keypass,
											 File truststore,
											 char [] trustpass,
											 boolean authClient,
											 AsyncSecurityListener asl)
		throws IOException, FileNotFoundException, EndpointSecurityException
	{
		if (aep.isSecure())
			throw new EndpointSecurityException("Endpoint is already secure.");
		// Filter layers are unwrapped only to find a threaded endpoint. The outer aep is still the
		// one returned and passed to the listener, so the filters stay in the chain.
		AsyncEndpoint actual = aep;
		while (actual instanceof FilterAsyncEndpoint)
			actual = ((FilterAsyncEndpoint)actual).real;
		if (actual instanceof ThreadedAsyncEndpoint)
		{
			ThreadedAsyncEndpoint tae = (ThreadedAsyncEndpoint)actual;
			// The wrapped blocking endpoint is replaced by its secured form. If securing throws,
			// tae.secure is never set.
			tae.ep = EndpointSecurity.secureServer(tae.ep, keystore, keypass,
				truststore, trustpass, authClient);
			String alg = EndpointSecurity.getCipher(tae.ep);
			tae.secure = true;
			// The listener is notified through a request that carries the negotiated cipher name.
			new AsyncSecureRequest(aep, asl).dispatch(alg);
			return aep;
		}
		else
		{
			// Other endpoints get an SSL engine from a context built from the key and trust
			// stores. The engine and endpoint classes are reached reflectively.
			Object context = getContext(keystore, keypass, truststore, trustpass);
			Object engine = getSSLEngine(context);
			return getServerEndpoint(aep, engine, authClient, asl);
		}
	}

	/********************************************************************
	 * Convert an AsyncEndpoint to an AsyncSSLEndpoint, thereby making
	 * all communication over the endpoint secure.
	 *
	 * @param aep AsyncEndpoint to be converted to Async SSL endpoint
	 * @param asl Listener notified when the endpoint is secured
	 *
	 * @return The secured endpoint
	 *
	 * @exception EndpointSecurityException If the endpoint is already
	 * 	secure, or the JSSE classes are not available
	 */
	public static AsyncEndpoint secureClient(AsyncEndpoint aep,
											 AsyncSecurityListener asl)
		throws IOException, EndpointSecurityException
	{
		if (aep.isSecure())
			throw new EndpointSecurityException("Endpoint is already secure.");
		// Only the endpoint itself is tested here; the client path does not unwrap filters. The
		// secured blocking endpoint connects using the name and port that were originally called.
		if (aep instanceof ThreadedAsyncEndpoint)
		{
			ThreadedAsyncEndpoint tae = (ThreadedAsyncEndpoint)aep;
			tae.ep = EndpointSecurity.secureClient(tae.ep,
				tae.getCalledName(), tae.getCalledPort());
			String alg = EndpointSecurity.getCipher(tae.ep);
			tae.secure = true;
			new AsyncSecureRequest(aep, asl).dispatch(alg);
			return tae;
		}
		else
		{
			Object context = getDefaultContext();
			Object engine = getSSLEngine(context);
			return getClientEndpoint(aep, engine, asl);
		}
	}

	/********************************************************************
	 * Verify that the endpoint is connected to the correct device. This
	 * method cannot guarantee that the other end of the connection is
	 * using the correct protocol. It only checks that the certificate
	 * information matches the target address and query of the
	 * connection. Endpoints that are not secure are not checked.
	 *
	 * @param aep Previously secured AsyncEndpoint
	 * @param calledName DNS name (or null)
	 * @param query Secure connection target query
	 *
	 * @exception EndpointSecurityException If the security checks failed.
	 */
	public static void verifyDestination(AsyncEndpoint aep,
										 String calledName,
										 SSLTargetQuery query)
		throws EndpointSecurityException
	{
		// Unsecured endpoints pass without any check.
		if (! aep.isSecure())
			return;
		if (aep instanceof ThreadedAsyncEndpoint)
		{
			ThreadedAsyncEndpoint tae = (ThreadedAsyncEndpoint)aep;
			EndpointSecurity.verifyDestination(tae.ep, calledName, query);
		}
		else
		{
			if (! asyncSSLEndpointCls.isInstance(aep))
				return;
			X509Certificate[] chain;
			try
			{
				// A null chain throws inside the try, and the catch rethrows it with the same
				// message. Callers therefore see a single failure for both cases.
				chain = (X509Certificate[])getAsyncCertChain.invoke(
					aep, emptyArgs);
				if (chain == null)
					throw new EndpointSecurityException(
						"Unable to get the certificate chain.");
			}
			catch (Throwable t)
			{
				throw new EndpointSecurityException(
					"Unable to get the certificate chain.");
			}
			verifyDestination(aep.getInetAddress(), chain, calledName, query);
		}
	}

	/********************************************************************
	 * Retrieve an SSL engine from the provided context.
	 */
	private static Object getSSLEngine(Object context)
		throws EndpointSecurityException
	{
		// createEngine stays null when setup could not prepare SSL engine support.
		if (createEngine == null)
			throw new EndpointSecurityException("AsyncEndpointSecurity is not available.");
		try
		{
			return createEngine.invoke(context, emptyArgs);
		}
		catch (IllegalAccessException iax)
		{
			throw new EndpointSecurityException(
				"Unable to create ssl engine - " + iax.getMessage());
		}
		catch (InvocationTargetException itx)
		{
			// The target's own message is passed on, not the reflection wrapper's.
			throw new EndpointSecurityException(itx.getCause().getMessage());
		}
	}

	/********************************************************************
	 * Construct a client AsyncSSLEndpoint.
	 */
	private static AsyncEndpoint getClientEndpoint(AsyncEndpoint real,
								Object engine,
								AsyncSecurityListener asl)
		throws EndpointSecurityException
	{
		Object [] args = new Object [] {real, engine, asl};
		try
		{
			return (AsyncEndpoint)clientAsyncSSLEndpoint.newInstance(args);
		}
		catch (InstantiationException ix)
		{
			throw new EndpointSecurityException(ix.getCause().getMessage());
		}
		catch (IllegalAccessException iax)
		{
			throw new EndpointSecurityException(
				"Unable to create ssl endpoint - " + iax.getMessage());
		}
		catch (InvocationTargetException itx)
		{
			throw new EndpointSecurityException(itx.getCause().getMessage());
		}
	}

	/********************************************************************
	 * Construct a server AsyncSSLEndpoint.
	 */
	private static AsyncEndpoint getServerEndpoint(AsyncEndpoint real,
								Object engine,
								boolean authClient,
								AsyncSecurityListener asl)
		throws EndpointSecurityException
	{
		// The array order must match the constructor's parameters. The boolean is boxed because
		// reflective arguments are objects.
		Object [] args =
			new Object [] {real, engine, new Boolean(authClient), asl};
		try
		{
			return (AsyncEndpoint)serverAsyncSSLEndpoint.newInstance(args);
		}
		catch (InstantiationException ix)
		{
			throw new EndpointSecurityException(ix.getCause().getMessage());
		}
		catch (IllegalAccessException iax)
		{
			throw new EndpointSecurityException(
				"Unable to create ssl endpoint - " + iax.getMessage());
		}
		catch (InvocationTargetException itx)
		{
			throw new EndpointSecurityException(itx.getCause().getMessage());
		}
	}
}
