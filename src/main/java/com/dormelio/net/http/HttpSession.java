package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.util.crypto.DiffieHellman;
import com.dormelio.util.crypto.net.AuthenticationException;
import com.dormelio.util.crypto.net.SequenceManager;
import com.dormelio.util.log.LogSupport;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The server side of one connection tunnelled over HTTP: the {@link Endpoint} the accepting program gets. The
 * client's bytes arrive in the requests of the session's HTTP connections and the program's bytes leave in their
 * responses. A session starts with a hello on one connection and is full duplex once two extra connections have
 * joined it, else half duplex (the client polls).
 */
public class HttpSession
	extends		TunnelEndpoint
	implements	HttpDataHandler
{
	/** The session mode once both extra connections have joined. */
	public static final int FULL_DUPLEX = HttpConnection.FULL_DUPLEX_READ;

	/** The number of extra connections that make a session full duplex. */
	static final int ALT_CONNECTIONS = 2;

	private static final int READ_TIMEOUT = 30000;

	private static final HashMap<Integer, HttpSession> sessions = new HashMap<Integer, HttpSession>();

	private static final SecureRandom random = new SecureRandom();

	private final int id;
	private final Endpoint primary;
	private final DiffieHellman dh = new DiffieHellman();
	private final SequenceManager sequences = new SequenceManager();
	private final List<Endpoint> members = new ArrayList<Endpoint>();
	private int joins = 0;
	private int mode = HttpConnection.DETACHED;
	private boolean closed = false;

	private HttpSession(int id, Endpoint primary)
	{
		this.id = id;
		this.primary = primary;
		members.add(primary);
	}

	/**
	 * Starts a session for a hello that arrived on a connection.
	 *
	 * @param ep the connection of the hello
	 * @param queue the listener's queue (the session is queued by its connection once its mode is known)
	 * @return the session
	 */
	public static HttpSession newSession(Endpoint ep, LinkedList queue)
	{
		synchronized (sessions)
		{
			int id;
			do
				id = random.nextInt(Integer.MAX_VALUE);
			while (sessions.containsKey(id));
			HttpSession session = new HttpSession(id, ep);
			sessions.put(id, session);
			return session;
		}
	}

	/**
	 * @param id a session id
	 * @return the open session with that id, or null
	 */
	public static HttpSession findSession(int id)
	{
		synchronized (sessions)
		{
			return sessions.get(id);
		}
	}

	/** @return the session id */
	public int getID()
	{
		return id;
	}

	/** @return the server's Diffie-Hellman challenge */
	public String getChallenge()
	{
		return dh.getChallenge();
	}

	/** @param peerChallenge the client's Diffie-Hellman challenge */
	public void setResponse(String peerChallenge)
	{
		dh.setResponse(peerChallenge);
	}

	/** @return the length of the keys that authenticate requests */
	public int getKeyLength()
	{
		return DiffieHellman.getKeyLength();
	}

	/**
	 * Waits for the extra connections to join.
	 *
	 * @param timeout the longest wait, in milliseconds
	 * @return {@link #FULL_DUPLEX} once they have joined, HALF_DUPLEX if they have not in time, FAILED if the
	 *         session closed
	 */
	public synchronized int waitMode(long timeout)
	{
		long end = System.currentTimeMillis() + timeout;
		for (long left = timeout; joins < ALT_CONNECTIONS && !closed && left > 0;
			left = end - System.currentTimeMillis())
		{
			try
			{
				wait(left);
			}
			catch (InterruptedException ex)
			{
				break;
			}
		}
		mode = closed ? HttpConnection.FAILED : joins >= ALT_CONNECTIONS ? FULL_DUPLEX : HttpConnection.HALF_DUPLEX;
		return mode;
	}

	/**
	 * Notes a connection that asks to join; it is closed with the session.
	 *
	 * @param ep the connection
	 */
	public synchronized void join(Endpoint ep)
	{
		members.add(ep);
	}

	/**
	 * Authenticates a joining connection.
	 *
	 * @param ep the connection
	 * @param path the path of its join request
	 * @param key the key it sent
	 * @return true if the key is right, and the connection has joined
	 */
	public synchronized boolean authenticateJoin(Endpoint ep, String path, byte[] key)
	{
		if (!authenticateData(path, key))
		{
			members.remove(ep);
			return false;
		}
		joins++;
		notifyAll();
		return true;
	}

	/**
	 * Authenticates a request: the key must be the one for its path, and its sequence number must not have been
	 * used, so that a request cannot be replayed.
	 *
	 * @param path the path of the request
	 * @param key the key it sent
	 * @return true if the request is authentic
	 */
	public boolean authenticateData(String path, byte[] key)
	{
		if (!MessageDigest.isEqual(key, dh.getKey(path)))
			return false;
		try
		{
			sequences.checkSequence(Long.parseLong(path.split("/")[4]));
			return true;
		}
		catch (AuthenticationException | RuntimeException ex)
		{
			return false;
		}
	}

	// ---- HttpDataHandler ----

	public void readAttach(HttpConnection conn)
	{
		byte[] chunk = new byte[8192];
		try
		{
			while (conn.nLeft > 0)
			{
				int n = conn.read(chunk, 0, chunk.length, READ_TIMEOUT);
				if (n < 0)
					throw new EOFException("HTTP connection closed in a read block");
				incoming.put(chunk, 0, n);
			}
		}
		catch (IOException ex)
		{
			if (NetDebug.HTTP_STATE.show())
				LogSupport.message(this, "readAttach", this + ": " + ex);
			closeForce();
		}
	}

	public int writeAvailable()
	{
		return outgoing.available();
	}

	public void writeAttach(HttpConnection conn)
	{
		byte[] chunk = new byte[8192];
		try
		{
			while (conn.nLeft > 0)
			{
				// Taken and written under the buffer's lock, so that a drained buffer means written bytes
				synchronized (outgoing)
				{
					int n = outgoing.take(chunk, 0, Math.min(chunk.length, conn.nLeft), -1);
					if (n < 0)
						break;
					conn.write(chunk, 0, n);
				}
			}
		}
		catch (IOException ex)
		{
			if (NetDebug.HTTP_STATE.show())
				LogSupport.message(this, "writeAttach", this + ": " + ex);
			closeForce();
		}
	}

	public void readDetach(HttpConnection conn, String reason)
	{
		if (NetDebug.HTTP_STATE.show())
			LogSupport.message(this, "readDetach", this + " " + conn + ": " + reason);
	}

	public void writeDetach(HttpConnection conn, String reason)
	{
		if (NetDebug.HTTP_STATE.show())
			LogSupport.message(this, "writeDetach", this + " " + conn + ": " + reason);
	}

	// ---- Endpoint ----

	@Override
	public InetAddress getInetAddress()
	{
		return primary.getInetAddress();
	}

	@Override
	public int getPort()
	{
		return primary.getPort();
	}

	@Override
	public int getLocalPort()
	{
		return primary.getLocalPort();
	}

	@Override
	public synchronized boolean isFullDuplex()
	{
		return mode == FULL_DUPLEX;
	}

	/**
	 * Closes the session once the client has taken what was written to it (or after a while).
	 */
	@Override
	public void close()
	{
		outgoing.drain(READ_TIMEOUT);
		closeForce();
	}

	/**
	 * Closes the session and its HTTP connections at once.
	 */
	@Override
	public void closeForce()
	{
		List<Endpoint> toClose;
		synchronized (this)
		{
			if (closed)
				return;
			closed = true;
			notifyAll();
			toClose = new ArrayList<Endpoint>(members);
		}
		synchronized (sessions)
		{
			sessions.remove(id);
		}
		incoming.close();
		outgoing.close();
		for (Endpoint ep : toClose)
			ep.closeForce();
	}

	@Override
	public String toString()
	{
		return "HttpSession-" + id;
	}
}
