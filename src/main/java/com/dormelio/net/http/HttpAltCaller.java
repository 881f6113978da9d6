package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Creates and authenicates HTTP alternate connections.  Alternate connections
 * are only created by client code.
 *
 */
public class HttpAltCaller
	extends		WorkerThread
{
	//
	// Local Constants
	//

	/** Timeout value for the connection phase of the setup. */
	private static final int SETUP_TIMEOUT = 15000;

	/**
	 * Sent right after the join request header. The server reads and discards exactly four bytes
	 * before the key, so the declared body is the key length plus 4.
	 */
	private static final byte[] JOIN_PREFIX = {0x6a, 0x6f, 0x69, 0x6e};

	//
	// Members
	//

	private String target;
	private int port;
	private InetAddress proxyAddr;
	private int proxyPort;
	private HttpEndpoint primary;

	private Endpoint ep = null;
	private DataInputStream istr = null;
	private DataOutputStream ostr = null;
	private NetHttpRequest req = null;
	private byte[] key = null;
	private boolean aborted = false;
	private ProxyAuthenticator proxy = new ProxyAuthenticator();

	//
	// Constructors
	//

	/**
	 * Constructs a new alternate connection that will connect to the numbered
	 * port on the given target machine.
	 *
	 * @param	target			name of the machine to connect to
	 * @param	port			port to connect to
	 * @param	proxyAddr		address of proxy server, or null for none
	 * @param	proxyPort		port to connect to proxy on, or 0 for none
	 * @param	auth			DH key generator for authenticating join
	 * @param	primary			the primary endpoint
	 */
	public HttpAltCaller(String target, int port, InetAddress proxyAddr, int proxyPort, DiffieHellman auth, HttpEndpoint primary)
	{
		// Set up initial parameters

		this.target = target;
		this.port = port;
		this.proxyAddr = proxyAddr;
		this.proxyPort = proxyPort;
		this.primary = primary;

		// Generate a join request

		req = new NetHttpRequest(target, port,
								 0, 2, primary.getSessionID(), primary.nextSequenceNo(),
								 DiffieHellman.getKeyLength() + 4, false, primary.getHttpVersion());
	}

	//
	// Public Methods
	//

	/**
	 * Gets the port.
	 *
	 * @return		port
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Authenticates the connection using the challenge key.
	 *
	 * @param		auth		the Diffie-Hellman key generator to use
	 */
	public void authenticate(DiffieHellman auth)
	{
		synchronized (this)
		{
			// The key is derived from this request's path, so it has to come from the same req
			// that run() sends.
			key = auth.getKey(req.getPath());
			// Wakes run(), which is blocked until a key or an abort arrives.
			notifyAll();
		}
	}

	/**
	 * A call back used to abort a connection attempt.
	 */
	public void abort()
	{
		synchronized (this)
		{
			// Set under the same lock as the wait in run(), so the waiting thread sees it when
			// woken.
			aborted = true;
			notifyAll();
		}
	}

	/* ################################################################## */
	/*                                                                    */
	/*              W O R K E R T H R E A D  M E T H O D S                */
	/*                                                                    */
	/* ################################################################## */

	/**
	 * Assembles the actual HTTP connection.
	 */
	public void run()
	{
		try
		{
			ep = primary.connect(target, port, proxyAddr, proxyPort, proxy);

			// Bounds every read and write during setup so a stalled peer or proxy cannot hang this
			// thread. Cleared again once the join succeeds.
			ep.setSoTimeout(SETUP_TIMEOUT);

			istr = new DataInputStream(ep.getInputStream());
			ostr = new DataOutputStream(ep.getOutputStream());

			// Must come before send() so the proxy credentials go out with the request headers.
			proxy.authenticate(req);
			req.send(ostr);

			ostr.write(JOIN_PREFIX);

			synchronized (this)
			{
				// The loop repeats after spurious wakeups, and exceptions from wait() are
				// swallowed. Only a key or an abort ends the wait.
				while ((key == null) && !aborted)
					try {wait();} catch (Exception ex) {}
				if (aborted)
				{
					primary.altFailed(this);
					close();
					return;
				}
				// Completes the body: four prefix bytes plus the key.
				ostr.write(key);
			}

			NetHttpResponse resp = new NetHttpResponse(istr);
			proxy.checkResponse(resp);
			if (resp.getCode() != 200)
			{
				primary.altFailed(this);
				close();
				return;
			}
			// The server echoes the session ID. A different value means the reply is not for this
			// session.
			int id = istr.readInt();
			if (id != primary.getSessionID())
			{
				primary.altFailed(this);
				close();
				return;
			}

			// Lifts the setup timeout before the streams are handed to the primary endpoint.
			ep.setSoTimeout(0);
			primary.altConnected(this, ep, istr, ostr, proxy);
		}
		catch (IOException ex)
		{
			primary.altFailed(this);
			close();
		}
	}

	//
	// Local Methods
	//

	/**
	 * Closes and deallocates resources.
	 */
	private void close()
	{
		// ep is still null if connect() threw.
		Endpoint closeEP = ep;
		if (closeEP != null) closeEP.closeForce();
	}
}
