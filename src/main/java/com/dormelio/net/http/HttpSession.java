package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.util.crypto.DiffieHellman;
import com.dormelio.util.crypto.net.AuthenticationException;
import com.dormelio.util.crypto.net.SequenceManager;
import com.dormelio.util.log.LogSupport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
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
	extends		Endpoint
	implements	HttpDataHandler
{
	/** The session mode once both extra connections have joined. */
	public static final int FULL_DUPLEX = HttpConnection.FULL_DUPLEX_READ;

	/** The number of extra connections that make a session full duplex. */
	static final int ALT_CONNECTIONS = 2;

	private static final int BUFFER_SIZE = 65536;

	private static final int READ_TIMEOUT = 30000;

	private static final HashMap<Integer, HttpSession> sessions = new HashMap<Integer, HttpSession>();

	private static final SecureRandom random = new SecureRandom();

	private final int id;
	private final Endpoint primary;
	private final DiffieHellman dh = new DiffieHellman();
	private final SequenceManager sequences = new SequenceManager();
	private final Buffer incoming = new Buffer(BUFFER_SIZE);
	private final Buffer outgoing = new Buffer(BUFFER_SIZE);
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
	public InputStream getInputStream()
	{
		return incoming.input();
	}

	@Override
	public OutputStream getOutputStream()
	{
		return outgoing.output();
	}

	@Override
	public int getSoTimeout()
	{
		return incoming.timeout;
	}

	@Override
	public void setSoTimeout(int timeout)
	{
		incoming.timeout = timeout;
	}

	/** The session's HTTP connections set their own linger; this does nothing. */
	@Override
	public void setSoLinger(boolean on, int linger)
	{
	}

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

	/**
	 * A bounded queue of bytes between the threads of a tunnelled connection. Once closed, puts fail and takes
	 * give what is left, then the end of stream.
	 */
	static class Buffer
	{
		private final byte[] data;
		private int start = 0;
		private int count = 0;
		private boolean closed = false;

		/** Time-out of reads through {@link #input()}, in milliseconds; 0 for none. */
		volatile int timeout = 0;

		Buffer(int size)
		{
			data = new byte[size];
		}

		synchronized int available()
		{
			return count;
		}

		/** Adds bytes, waiting for room. */
		synchronized void put(byte[] b, int off, int len) throws IOException
		{
			while (len > 0)
			{
				while (count == data.length && !closed)
					pause(0);
				if (closed)
					throw new IOException("Connection is closed.");
				int end = (start + count) % data.length;
				int n = Math.min(len, Math.min(data.length - count, data.length - end));
				System.arraycopy(b, off, data, end, n);
				count += n;
				off += n;
				len -= n;
				notifyAll();
			}
		}

		/**
		 * Takes up to len bytes, waiting for some up to waitMs milliseconds (-1 for no limit).
		 *
		 * @return the number taken, 0 if none came in time, -1 once closed and empty
		 */
		synchronized int take(byte[] b, int off, int len, long waitMs) throws IOException
		{
			long end = System.currentTimeMillis() + waitMs;
			while (count == 0 && !closed && waitMs != 0)
			{
				long left = end - System.currentTimeMillis();
				if (waitMs > 0 && left <= 0)
					break;
				pause(waitMs > 0 ? left : 0);
			}
			if (count == 0)
				return closed ? -1 : 0;
			int n = Math.min(len, Math.min(count, data.length - start));
			System.arraycopy(data, start, b, off, n);
			start = (start + n) % data.length;
			count -= n;
			notifyAll();
			return n;
		}

		/** Waits until all bytes are taken, the buffer is closed, or the time is up. */
		synchronized void drain(long waitMs)
		{
			long end = System.currentTimeMillis() + waitMs;
			try
			{
				for (long left = waitMs; count > 0 && !closed && left > 0; left = end - System.currentTimeMillis())
					pause(left);
			}
			catch (IOException ex)
			{
				// interrupted: stop waiting
			}
		}

		synchronized void close()
		{
			closed = true;
			notifyAll();
		}

		private void pause(long ms) throws IOException
		{
			try
			{
				wait(ms);
			}
			catch (InterruptedException ex)
			{
				throw new InterruptedIOException();
			}
		}

		/** A stream reading the buffer, with its time-out. */
		InputStream input()
		{
			return new InputStream()
			{
				@Override
				public int read() throws IOException
				{
					byte[] one = new byte[1];
					return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException
				{
					if (len == 0)
						return 0;
					int n = take(b, off, len, timeout > 0 ? timeout : -1);
					if (n == 0)
						throw new SocketTimeoutException("Read timed out");
					return n;
				}

				@Override
				public int available()
				{
					return Buffer.this.available();
				}
			};
		}

		/** A stream writing the buffer. */
		OutputStream output()
		{
			return new OutputStream()
			{
				@Override
				public void write(int b) throws IOException
				{
					put(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException
				{
					put(b, off, len);
				}
			};
		}
	}
}
