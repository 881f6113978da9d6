package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointException;
import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxyEndpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.crypto.DiffieHellman;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The client side of a connection tunnelled over HTTP, directly or through an HTTP proxy. After a hello that
 * agrees a Diffie-Hellman key, two extra connections ({@link HttpAltCaller}s) join the session: one carries the
 * server's bytes in long responses, the other the client's bytes in requests. Where they cannot join, the first
 * connection polls, carrying both (half duplex). Every request after the hello carries the key for its path.
 */
public class HttpEndpoint
	extends		TunnelEndpoint
{
	/** The longest wait for the server's answers while the session is set up. */
	private static final int SETUP_TIMEOUT = 30000;

	/** An idle request connection is pinged this often, within the server's idle limit. */
	private static final long KEEP_ALIVE = 2000;

	private final String target;
	private final int port;
	private final InetAddress proxyAddr;
	private final int proxyPort;
	private final DiffieHellman dh = new DiffieHellman();
	private final List<Link> alts = new ArrayList<Link>();
	private int altFailures = 0;
	private Link primary;
	private int sessionID = 0;
	private int seq = 0;
	private int httpVer = 11;
	private boolean fullDuplex = false;
	private Thread sender = null;

	/** One HTTP connection of the session. */
	private static class Link
	{
		final Endpoint ep;
		final DataInputStream in;
		final DataOutputStream out;
		final ProxyAuthenticator proxy;

		Link(Endpoint ep, DataInputStream in, DataOutputStream out, ProxyAuthenticator proxy)
		{
			this.ep = ep;
			this.in = in;
			this.out = out;
			this.proxy = proxy;
		}
	}

	/**
	 * Opens a tunnelled connection.
	 *
	 * @param host the server
	 * @param port its port
	 * @param proxyHost the HTTP proxy, or null to connect directly
	 * @param proxyPort the proxy's port
	 * @param options the method's options (none are used)
	 * @throws IOException if the connection cannot be made
	 */
	public HttpEndpoint(String host, int port, String proxyHost, int proxyPort, HashMap options)
		throws IOException
	{
		this.target = host;
		this.port = port;
		this.proxyAddr = proxyHost == null ? null : InetAddress.getByName(proxyHost);
		this.proxyPort = proxyPort;

		ProxyAuthenticator proxy = new ProxyAuthenticator();
		Endpoint ep = connect(host, port, proxyAddr, proxyPort, proxy);
		primary = new Link(ep, new DataInputStream(ep.getInputStream()), new DataOutputStream(ep.getOutputStream()),
			proxy);
		try
		{
			hello();
		}
		catch (IOException ex)
		{
			closeLinks();
			throw ex;
		}
	}

	/** Agrees the key, lets the extra connections join, and starts moving data. */
	private void hello() throws IOException
	{
		primary.ep.setSoTimeout(SETUP_TIMEOUT);
		NetHttpRequest req = new NetHttpRequest(target, port, 0, 1, 0, nextSequenceNo(),
			DiffieHellman.getChallengeLength(), false, httpVer);
		NetHttpResponse resp = exchange(primary, req, dh.getChallenge().getBytes(StandardCharsets.US_ASCII));
		if (resp.getCode() != 200)
			throw new EndpointException("HTTP tunnel refused: " + resp.getCode() + " " + resp.getMessage());
		httpVer = resp.getHTTPVersion();
		sessionID = primary.in.readInt();
		byte[] challenge = new byte[DiffieHellman.getChallengeLength()];
		primary.in.readFully(challenge);
		dh.setResponse(new String(challenge, StandardCharsets.US_ASCII));

		for (int i = 0; i < HttpSession.ALT_CONNECTIONS; i++)
		{
			HttpAltCaller caller = new HttpAltCaller(target, port, proxyAddr, proxyPort, dh, this);
			caller.setDaemon(true);
			caller.start();
			caller.authenticate(dh);
		}

		int mode = primary.in.readInt();
		synchronized (this)
		{
			long end = System.currentTimeMillis() + SETUP_TIMEOUT;
			while (alts.size() + altFailures < HttpSession.ALT_CONNECTIONS && System.currentTimeMillis() < end)
				try
				{
					wait(Math.max(1, end - System.currentTimeMillis()));
				}
				catch (InterruptedException ex)
				{
					throw new EndpointException("Interrupted while opening the HTTP tunnel.");
				}
		}
		if (NetDebug.HTTP_STATE.show())
			LogSupport.message(this, "hello", "Session " + sessionID + " mode " + HttpConnection.getModeName(mode));

		if (mode == HttpSession.FULL_DUPLEX && alts.size() == HttpSession.ALT_CONNECTIONS)
		{
			fullDuplex = true;
			primary.ep.closeForce(); // the extra connections carry everything from now on
			start("HttpEndpoint-down", this::receive);
			sender = start("HttpEndpoint-up", this::send);
		}
		else if (mode == HttpConnection.HALF_DUPLEX)
		{
			for (Link alt : alts)
				alt.ep.closeForce();
			alts.clear();
			primary.ep.setSoTimeout(0);
			sender = start("HttpEndpoint-poll", this::poll);
		}
		else
			throw new EndpointException("HTTP tunnel session " + sessionID + " failed.");
	}

	private Thread start(String name, Runnable work)
	{
		Thread t = new WorkerThread(work, name + "-" + sessionID);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Full duplex: asks for blocks of the server's bytes, one after the other. */
	private void receive()
	{
		Link down = alts.get(0);
		byte[] chunk = new byte[8192];
		try
		{
			while (true)
			{
				NetHttpRequest req = dataRequest(3, 0);
				NetHttpResponse resp = exchange(down, req, dh.getKey(req.getPath()));
				if (resp.getCode() != 200)
					break;
				copy(down.in, resp.getLength(), chunk);
			}
		}
		catch (IOException ex)
		{
			if (NetDebug.HTTP_STATE.show())
				LogSupport.message(this, "receive", "Session " + sessionID + ": " + ex);
		}
		finally
		{
			incoming.close();
			outgoing.close();
		}
	}

	/** Full duplex: sends the client's bytes as they come, pinging while there are none; goodbye at the end. */
	private void send()
	{
		Link up = alts.get(1);
		byte[] chunk = new byte[HttpConnection.WRITE_BLOCK_SIZE];
		try
		{
			int n;
			while ((n = outgoing.take(chunk, 0, chunk.length, KEEP_ALIVE)) >= 0)
			{
				NetHttpRequest req = n == 0 ? new NetHttpRequest(target, port, 0, 0, sessionID, nextSequenceNo(), 0,
					false, httpVer) : dataRequest(4, n);
				NetHttpResponse resp = exchange(up, req, n == 0 ? null : keyed(req, chunk, n));
				if (resp.getCodeType() != 200)
					throw new EndpointException("HTTP tunnel write refused: " + resp.getCode());
				up.in.skipNBytes(resp.getLength());
			}
			goodbye(up);
		}
		catch (IOException ex)
		{
			if (NetDebug.HTTP_STATE.show())
				LogSupport.message(this, "send", "Session " + sessionID + ": " + ex);
		}
		finally
		{
			incoming.close();
			outgoing.close();
			closeLinks();
		}
	}

	/** Half duplex: each poll carries the client's waiting bytes and brings back the server's. */
	private void poll()
	{
		byte[] chunk = new byte[HttpConnection.WRITE_BLOCK_SIZE];
		try
		{
			int n;
			while ((n = outgoing.take(chunk, 0, chunk.length, 0)) >= 0)
			{
				NetHttpRequest req = dataRequest(5, n);
				NetHttpResponse resp = exchange(primary, req, keyed(req, chunk, n));
				if (resp.getCodeType() != 200)
					throw new EndpointException("HTTP tunnel poll refused: " + resp.getCode());
				copy(primary.in, resp.getLength(), chunk);
			}
			goodbye(primary);
		}
		catch (IOException ex)
		{
			if (NetDebug.HTTP_STATE.show())
				LogSupport.message(this, "poll", "Session " + sessionID + ": " + ex);
		}
		finally
		{
			incoming.close();
			outgoing.close();
			closeLinks();
		}
	}

	private NetHttpRequest dataRequest(int request, int length)
	{
		return new NetHttpRequest(target, port, 0, request, sessionID, nextSequenceNo(),
			DiffieHellman.getKeyLength() + length, false, httpVer);
	}

	/** The key for the request's path followed by the data. */
	private byte[] keyed(NetHttpRequest req, byte[] data, int length)
	{
		byte[] key = dh.getKey(req.getPath());
		byte[] body = new byte[key.length + length];
		System.arraycopy(key, 0, body, 0, key.length);
		System.arraycopy(data, 0, body, key.length, length);
		return body;
	}

	/** Moves a response body of the server's bytes to the incoming buffer. */
	private void copy(DataInputStream in, int length, byte[] chunk) throws IOException
	{
		while (length > 0)
		{
			int n = in.read(chunk, 0, Math.min(chunk.length, length));
			if (n < 0)
				throw new EOFException("HTTP tunnel closed in a response");
			incoming.put(chunk, 0, n);
			length -= n;
		}
	}

	private void goodbye(Link link) throws IOException
	{
		NetHttpRequest req = dataRequest(6, 0);
		exchange(link, req, dh.getKey(req.getPath()));
	}

	/** Sends a request and its body, and reads the response's status and headers. */
	private static NetHttpResponse exchange(Link link, NetHttpRequest req, byte[] body) throws IOException
	{
		link.proxy.authenticate(req);
		req.send(link.out);
		if (body != null)
			link.out.write(body);
		NetHttpResponse resp = new NetHttpResponse(link.in);
		link.proxy.checkResponse(resp);
		return resp;
	}

	private void closeLinks()
	{
		primary.ep.closeForce();
		synchronized (this)
		{
			for (Link alt : alts)
				alt.ep.closeForce();
		}
	}

	// ---- Called by HttpAltCaller ----

	/** @return the session id */
	public int getSessionID()
	{
		return sessionID;
	}

	/** @return the next request sequence number */
	public synchronized int nextSequenceNo()
	{
		return ++seq;
	}

	/** @return 10 for HTTP/1.0, 11 for HTTP/1.1 */
	public int getHttpVersion()
	{
		return httpVer;
	}

	/**
	 * Opens an HTTP connection to the server: directly, or through the proxy, authenticating to it with pings.
	 *
	 * @param target the server
	 * @param port its port
	 * @param proxyAddr the proxy, or null for none
	 * @param proxyPort the proxy's port
	 * @param proxy the proxy authentication of the connection
	 * @return the connection
	 * @throws IOException if it cannot be opened or the proxy refuses
	 */
	public Endpoint connect(String target, int port, InetAddress proxyAddr, int proxyPort, ProxyAuthenticator proxy)
		throws IOException
	{
		if (proxyAddr == null)
			return EndpointCaller.direct(target, port);

		while (true)
		{
			ProxyEndpoint ep = new ProxyEndpoint(new Socket(proxyAddr, proxyPort));
			ep.setProxy(proxyAddr, proxyPort);
			Link link = new Link(ep, new DataInputStream(ep.getInputStream()),
				new DataOutputStream(ep.getOutputStream()), proxy);
			try
			{
				while (true)
				{
					NetHttpResponse resp = exchange(link, new NetHttpRequest(target, port, 0, 0, 0, nextSequenceNo(), 0,
						false, httpVer), null);
					link.in.skipNBytes(resp.getLength());
					if (resp.getCode() == 200)
						return ep;
					if (resp.getCode() != 407)
						throw new EndpointException("HTTP proxy refused: " + resp.getCode() + " " + resp.getMessage());
					if (proxy.disconnectRequired())
						break;
				}
			}
			catch (IOException ex)
			{
				ep.closeForce();
				throw ex;
			}
			ep.closeForce();
		}
	}

	/**
	 * An extra connection has joined the session.
	 */
	public synchronized void altConnected(HttpAltCaller caller, Endpoint ep, DataInputStream in,
		DataOutputStream out, ProxyAuthenticator proxy)
	{
		alts.add(new Link(ep, in, out, proxy));
		notifyAll();
	}

	/**
	 * An extra connection could not join the session.
	 */
	public synchronized void altFailed(HttpAltCaller caller)
	{
		altFailures++;
		notifyAll();
	}

	// ---- Endpoint ----

	@Override
	public InetAddress getInetAddress()
	{
		return primary.ep.getInetAddress();
	}

	@Override
	public int getPort()
	{
		return primary.ep.getPort();
	}

	@Override
	public int getLocalPort()
	{
		return primary.ep.getLocalPort();
	}

	@Override
	public InetAddress getProxyAddress()
	{
		return proxyAddr;
	}

	@Override
	public int getProxyPort()
	{
		return proxyPort;
	}

	@Override
	public boolean isFullDuplex()
	{
		return fullDuplex;
	}

	/**
	 * Sends what is still waiting, says goodbye to the server and closes the connections.
	 */
	@Override
	public void close()
	{
		outgoing.close();
		try
		{
			sender.join(SETUP_TIMEOUT);
		}
		catch (InterruptedException ex)
		{
			// close now
		}
		closeLinks();
	}

	@Override
	public String toString()
	{
		return "HttpEndpoint(" + target + ":" + port + ", session " + sessionID + ")";
	}
}
