package com.dormelio.net;

import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.security.cert.X509Certificate;

/**
 * This class provides all the nice information about security information for
 * endpoints. In particular, it handles making an Endpoint secure as well as
 * checking whether an Endpoint is currently running over SSL/TLS or not.
 * 
 * The system property <tt>com.dormelio.net.SSLCipherSuites</tt> is a comma
 * separated list of cipher suites to enable for SSL/TLS connections. If this
 * property is not set, the enabled cipher suites are not changed.
 * 
 * @see AbstractEndpointSecurity
 */
public class EndpointSecurity extends AbstractEndpointSecurity {
	
	// Do not construct
	protected EndpointSecurity() {
	}
	
	// ---- isSecure Method Implementation ----------------------------------------------------------
	/**
     * Returns true if the endpoint is known to be secured using SSL.
	 * 
     * @param ep
     *            Endpoint to check
     * @return True if we think the endpoint is secure.
     */
    public static boolean isSecure(Endpoint ep) {
        if (!(ep instanceof ProxyEndpoint)) {
            return false;
        }

        Socket s = ((ProxyEndpoint) ep).getRealSocket();
        try {
            setup();
            return s instanceof SSLSocket;
        } catch (Throwable t) {
            return false;
        }
    }

	// ---- getCipher Method Implementation ---------------------------------------------------------
	/**
     * Returns the name of the current SSL cipher set, or null if the connection
     * is not SSL.
	 * 
     * @param ep
     *            to get the cipher suite name from.
     * @return name of the cipher suite in use.
	 */
    public static String getCipher(Endpoint ep) {
        Socket socket = null;
        SSLSession session = null;

        if (!(ep instanceof ProxyEndpoint)) {
            return null;
        }

        socket =  ((ProxyEndpoint) ep).getRealSocket();

		try {
			SSLSocket sSocket = (SSLSocket) socket;
			setup();
			session = sSocket.getSession();
			return session.getCipherSuite();
		} catch (Throwable t) {
			return null;
		}
	}

	// ---- isSecureCaller Method Implementation ---------------------------------------------------------
	/**
	 * Verifies if the supplied Endpoint (which should be a listener which has just accepted a new connection)
	 * is an SSL connection. This is done by looking for a specific SSL handshake signature on the connection.
	 * If the endpoint does not support this call or throws a SocketTimeoutException or times out then the 
	 * endpoint is assumed to be not SSL. The bytes read are pushed back onto the input stream.
	 *
	 * @param ep
     *            Endpoint to check
     * @return True if we think the endpoint is secure.
     * @exception IOException
     *                Only in the event of the push-back buffer or timeout reset rejecting us.
	 */
	public static boolean isSecureCaller(Endpoint ep) throws IOException {
		// Just try the handshake signatures one at a time.
		if (isSecureCaller(ep, TLSv1_HANDSHAKE)) {
			return true;
		}
		if (isSecureCaller(ep, SSLv3_HANDSHAKE)) {
			return true;
		}

		return isSecureCaller(ep, SSLv2_HANDSHAKE);
	}

	private static boolean isSecureCaller(Endpoint ep, int[] handshake) throws IOException {
		byte[] hdr = new byte[handshake.length];
		int len = 0;
		int c = 0;
		int h = 0;
		int timeout = ep.getSoTimeout();
		PushbackInputStream in = (PushbackInputStream) ep.getInputStream();

		try {
			// Set the SO timeout for the read (we may not block).
			ep.setSoTimeout(2000);

			while (len < hdr.length) {
				c = in.read();
				h = handshake[len];

				// Simply check the bytes against the target handshake to see
				// that they are good.
				if (c >= 0) {
					hdr[len++] = (byte) c;
					if (!checkSignature(c, h)) {
						return false;
					}
				} else {
					// The only way to get here is to get a premature EOF.
					return false;
				}
			}

			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			if (len > 0) {
				in.unread(hdr, 0, len);
			}
			ep.setSoTimeout(timeout);
		}
	}

	// ---- secureServer Method Implementation ----------------------------------------------------------
	/**
	 * Method used to make a server connection secure by layering SSL over
	 * the socket of the supplied endpoint.
	 * 
	 * @param orig
	 *            Original socket (presumably client connection).
	 * @param keystore
	 *            Pathname of keystore file. This is usually a JKS file with one
	 *            private key and associated certificate you use to validate yourself
	 *            as the server.
	 * @param keypass
	 *            Keystore password.
	 * @param truststore
	 *            Pathname of truststore file. The truststore should contain CA signing
	 *            certificates.
	 * @param trustpass
	 *            Truststore password.
	 * @param authClient
	 *            Should client certificates be requested?
     * @return A secured Endpoint.
	 * @exception IOException
	 *                If there is a secure failure or if the security
	 *                certificates could not be read.
	 * @exception FileNotFoundException
	 *                If keystore or truststore is not found or not readable.
	 * @exception EndpointSecurityException
	 *                If the secure failed due to an internal error.
	 */
	public static Endpoint secureServer(Endpoint orig, File keystore, char[] keypass,
										File truststore, char[] trustpass,
										boolean authClient)
	throws IOException, FileNotFoundException, EndpointSecurityException
	{
		return secure(orig, keystore, keypass, truststore, trustpass,
					  null, 0, false, authClient);
	}

	// ---- secureClient Method Implementation ----------------------------------------------------------
	/**
	 * Method used to make a client connection secure by layering SSL over
	 * the socket of the supplied endpoint.
	 *
	 * @param orig
	 *            Original socket (presumably client connection).
	 * @param calledName
	 *            Hostname user connects to.
	 * @param calledPort
	 *            Port user connects to.
     * @return A secured Endpoint.
	 * @exception IOException
	 *                If there is a secure failure.
	 * @exception EndpointSecurityException
	 *                If the secure failed due to an internal error.
	 */
	public static Endpoint secureClient(Endpoint orig, String calledName, int calledPort)
	throws EndpointSecurityException, IOException
	{
		return secure(orig, calledName, calledPort, true, false);
	}

	/**
	 * Method used to make a client connection secure with explicit keystores,
	 * by layering SSL over the socket of the supplied endpoint.
	 *
	 * @param orig
	 *            Original socket (presumably client connection).
	 * @param keystore
	 *            Pathname of keystore file.
	 * @param keypass
	 *            Keystore password.
	 * @param truststore
	 *            Pathname of truststore file. The truststore should contain CA signing
	 *            certificates.
	 * @param trustpass
	 *            Truststore password.
	 * @param calledName
	 *            Hostname user connects to.
	 * @param calledPort
	 *            Port user connects to.
     * @return A secured Endpoint.
	 * @exception IOException
	 *                If there is a secure failure or if the security
	 *                certificates could not be read.
	 * @exception FileNotFoundException
	 *                If keystore or truststore is not found or not readable.
	 * @exception EndpointSecurityException
	 *                If the secure failed due to an internal error.
	 */
	public static Endpoint secureClient(Endpoint orig, File keystore, char[] keypass,
										File truststore, char[] trustpass,
										String calledName, int calledPort)
	throws IOException, FileNotFoundException, EndpointSecurityException
	{
		return secure(orig, keystore, keypass, truststore, trustpass,
					  calledName, calledPort, true, false);
	}

	// ---- secure Method Implementation ----------------------------------------------------------
	/**
	 * The MASTER secure call using the default socket factory.
	 * If this routine chokes the secure most likely did not happen.
	 * 
	 * @param orig
	 *            Original socket (presumably client connection).
	 * @param calledName
	 *            Hostname user connects to.
	 * @param calledPort
	 *            Actual port we are talking to.
	 * @param isClient
	 *            true if this is the client side of the SSL connection.
	 * @param authClient
	 *            If this is the server side, should we require authentication
	 *            from the client? Ignored for the client side.
     * @return A secured Endpoint.
	 * @exception IOException
	 *                If there is a secure failure.
	 * @exception EndpointSecurityException
	 *                If the secure failed due to an internal error.
	 */
    public static Endpoint secure(Endpoint orig, String calledName, int calledPort,
            boolean isClient, boolean authClient)
            throws IOException, EndpointSecurityException {
        setup();
        return doSecure(orig, dftFactory, calledName, calledPort, isClient,
                authClient);
    }

	/**
	 * The MASTER secure call. This form explicitly allows keystores
	 * and passwords to be supplied.
	 * If this routine chokes the secure most likely did not happen.
	 * 
	 * @param orig
	 *            Original socket (presumably client connection).
	 * @param keystore
	 *            Pathname of keystore file.
	 * @param keypass
	 *            Keystore password.
	 * @param truststore
	 *            Pathname of truststore file.
	 * @param trustpass
	 *            Truststore password.
	 * @param calledName
	 *            Hostname user connects to.
	 * @param calledPort
	 *            Actual port we are talking to.
	 * @param isClient
	 *            true if this is the client side of the SSL connection.
	 * @param authClient
	 *            If this is the server side, should we require authentication
	 *            from the client? Ignored for the client side.
     * @return A secured Endpoint.
	 * @exception IOException
	 *                If there is a secure failure or if the security
	 *                certificates could not be read.
	 * @exception FileNotFoundException
	 *                If keystore or truststore is not found or not readable.
	 * @exception EndpointSecurityException
	 *                If the secure failed due to an internal error.
	 */
	public static Endpoint secure(Endpoint orig, File keystore, char[] keypass,
								  File truststore, char[] trustpass,
                                  String calledName, int calledPort,
								  boolean isClient, boolean authClient)
	throws IOException, FileNotFoundException, EndpointSecurityException
	{
		setup();

		SSLSocketFactory factory = getFactory(keystore, keypass, truststore, trustpass);
		return doSecure(orig, factory, calledName, calledPort, isClient, authClient);
	}

	// ---- verifyDestination Method Implementation --------------------------------------------------
	/**
	 * Verifies the peer of a secured endpoint against the expected host.
	 * Endpoints that are not running over SSL are not checked.
	 *
	 * @param ep
	 *            Endpoint to verify.
	 * @param host
	 *            Host name the endpoint is expected to lead to.
	 * @param query
	 *            Callback used during verification.
	 * @exception EndpointSecurityException
	 *                If the target could not be verified.
	 */
	public static void verifyDestination(Endpoint ep, String host, SSLTargetQuery query)
	throws EndpointSecurityException
	{
		if (!(ep instanceof ProxyEndpoint)) {
			return;
		}

		Socket s = ((ProxyEndpoint) ep).getRealSocket();
		if (!(s instanceof SSLSocket)) {
			return;
		}

		X509Certificate[] certChain = null;
		InetAddress sockAddr = null;
		try {
			SSLSocket sSocket = (SSLSocket) s;
			SSLSession session = sSocket.getSession();
			java.security.cert.Certificate[] peer = session.getPeerCertificates();
			certChain = Arrays.copyOf(peer, peer.length, X509Certificate[].class);
			sockAddr = s.getInetAddress();
			if (NetDebug.SSL.show()) {
				String cipher = session.getCipherSuite();
				LogSupport.message(EndpointSecurity.class, "verifyDestination", "Session encrypted using " + cipher);
			}
		} catch (Exception io) {
			throw new EndpointSecurityException("Unable to verify target of SSL connections.");
		}

		verifyDestination(sockAddr, certChain, host, query);
	}

	// Internal method to do an SSL negotiation.
    private static Endpoint doSecure(Endpoint orig,
            SSLSocketFactory factory, String calledName, int calledPort,
            boolean isClient, boolean authClient) throws IOException,
            EndpointSecurityException {
		// This is sort of interesting... SSL socket factories allow one
		// to create a socket with an existing socket as a dependent parent
		Socket sOrig = orig.getSocket();
		SSLSocket sSecure = null;
		ProxyEndpoint secure = null;

		try {
            sSecure = (SSLSocket) factory.createSocket(sOrig, calledName,
                    calledPort, true);
			setCiphers(sSecure);
			sSecure.setUseClientMode(isClient);
			if (!isClient) {
				sSecure.setNeedClientAuth(authClient);
			}
			sSecure.startHandshake();
		} catch (Throwable t) {
			// Retain IO Exceptions that we get...
			if (t instanceof IOException) {
				throw (IOException) t;
			}

			// Grab this to the log...
			LogSupport.exception(EndpointSecurity.class, "doSecure", t, true);
			throw new EndpointSecurityException(i18n.getString(StringsProperties.ENDPOINTSECURITY_SECUREFAILED, t.toString()));
		}

		// If we get here, we have to create the new endpoint for
		// for our caller...
		secure = new ProxyEndpoint(sSecure);
		secure.setProxy(orig.getProxyAddress(), orig.getProxyPort());
		secure.setFullDuplex(orig.isFullDuplex());
		secure.setCipher(getCipher(sSecure));

		return secure;
	}

    // Sets ciphers suites from system properties to the given SSLSocket. An
    // IOException is thrown if the suites could not be set.
	private static void setCiphers(SSLSocket s) throws IOException {
		String suites = System.getProperty("com.dormelio.net.SSLCipherSuites");

		// Bail on null
		if (suites == null) {
			return;
		}

		// Now we split the cipher names into a list.
		StringTokenizer parser = new StringTokenizer(suites, ",");
		LinkedList<String> list = new LinkedList<>();
		while (parser.hasMoreTokens()) {
			String token = parser.nextToken();
			list.add(token);
		}

		// Ok, create the list and set it...
		String[] ciphers = list.toArray(new String[0]);

		try {
			s.setEnabledCipherSuites(ciphers);
		} catch (Throwable t) {
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			throw new IOException(i18n.getString(StringsProperties.ENDPOINTSECURITY_CANTSETUSERCIPHERS, suites));
		}
	}

	public static String getCipher(Socket socket) {
		SSLSession session = null;

		try {
			SSLSocket sSocket = (SSLSocket) socket;
			setup();
			session = sSocket.getSession();
			return session.getCipherSuite();
		} catch (Throwable t) {
			return null;
		}
	}

}
