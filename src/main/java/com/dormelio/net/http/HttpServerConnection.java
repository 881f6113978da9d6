package com.dormelio.net.http;

import com.dormelio.net.DOSWatchdog;
import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.util.crypto.DiffieHellman;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.HttpResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedList;

/**
 * This class represents a connection to the Dormelio HTTP server.  The
 * connection is responsible for interpreting protocol requests to create
 * session information.  All generated sessions add themselves to a list
 * that is used for generating alternate connection.
 * <p>
 * A session is represented by a special HTTP request that refers to the session
 * ID.  Each session is a simplex stream that can either be read or written to.
 * <p>
 * Requests handled by this protocol include pings, session creation with
 * authentication (a challenge is returned), joins, data reads and writes,
 * polls and goodbyes.
 *
 */
public class HttpServerConnection
	extends		HttpConnection
{
	//
	// Local Statics
	//

	/** Global connection sequence lock. */
	private static Object seqLock = new Object();

	/** Global connection sequence number. */
	private static int seqLast = 0;

	//
	// Members
	//

	/** Session queue. */
	private LinkedList queue = null;

	/** Key for authentication. */
	private byte[] key = new byte[DiffieHellman.getKeyLength()];

	/** TRUE when a 0-length read request was made. */
	private boolean readEmpty = true;

	//
	// Constructors
	//

	/**
	 * Create a new HTTP server connection.
	 *
	 * @param		queue			the session queue
	 * @param		ep				endpoint to use for the connection
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 */
	public HttpServerConnection(LinkedList queue, Endpoint ep, DataInputStream in, DataOutputStream out)
	{
		// The number comes from a shared counter, so each connection thread gets a distinct name.
		super("HttpServerConnection-" + nextSequence(), ep, in, out);
		if (NetDebug.CONNECTIONS.show()) LogSupport.message(this, "<init>",
				"Create HTTP connection " + getName() + " from " +
				ep.getInetAddress() + ":" + ep.getPort() +
				" to port " + ep.getLocalPort());
		this.queue = queue;
	}

	//
	// Local Methods
	//

	private static int nextSequence()
	{
		synchronized (seqLock)
		{
			// The lock serialises increments from constructors running on different threads.
			return ++seqLast;
		}
	}

	/**
	 * Performs specialized initialization for the pending connection.
	 *
	 * @param		ep				endpoint to use for the connection
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 */
	protected void init(Endpoint ep, DataInputStream in, DataOutputStream out)
	{
		try
		{
			// Closing lingers up to 5 s, and idle reads time out after 5000 ms. If either setting
			// fails, the connection runs with the endpoint's defaults.
			ep.setSoLinger(true, 5);
			ep.setSoTimeout(5000);
		}
		catch (IOException ex)
		{
		}
	}

	/**
	 * Processes incoming requests in the idle state and returns a mode.
	 *
	 * @param		ep				endpoint to use for the connection
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 *
	 * @return		a new mode for the connection
	 */
	protected int idle(Endpoint ep, DataInputStream in, DataOutputStream out)
	{
		byte[] dhRaw = null;

		// Ping, hello and a successful join are answered here and the loop continues. Every other
		// request returns a mode.
		while (true)
		{
			// Read the next request

			DOSWatchdog watchdog = new DOSWatchdog();
			NetHttpRequest req;
			try
			{
				req = new NetHttpRequest(in);
				// The watchdog is leashed whether parsing succeeds or fails.
				watchdog.leash();
			}
			catch (IOException ex)
			{
				// The stream failed which means the endpoint failed and we
				// should talk about that

				watchdog.leash();
				Thread.interrupted();
				close();
				return FAILED;
			}

			// Every response uses the HTTP version of the most recent request.
			httpVer = req.getHttpVersion();

			// Only POST (method 0) is accepted; anything else is presumed to be a hack

			if (req.getMethod() != 0)
			{
				if (NetDebug.HTTP.show()) LogSupport.error(this, "idle", "Protocol error - " + req);
				errorResponse(out, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid method - expected POST", req.getSession());
				return FAILED;
			}

			// Get the requested session

			NetHttpResponse resp;
			HttpSession session;
			switch (req.getRequest())
			{
				case 0:		// ping

					// Retrieve any content the client may have sent us (but it never should)

					if (req.getLength() > 0)
					{
						int len;
						int nRead;
						// The unexpected body is drained in chunks of at most 256 bytes so the
						// next request starts at the right place. For example, 600 bytes are read
						// as 256, 256 and 88, or in more pieces if reads come back short.
						byte[] buffer = new byte[Math.min(req.getLength(), 256)];

						for (len = req.getLength(); len > 0; len -= nRead)
						{
							int nToRead = Math.min(len, buffer.length);
							nRead = 0;
							try
							{
								nRead = in.read(buffer, 0, nToRead);
								// A closed stream ends the connection rather than looping forever.
								if (nRead < 0) throw new EOFException();
							}
							catch (IOException ex)
							{
								close();
								return FAILED;
							}
						}
					}

					// Echo a reply

					try
					{
						// The declared length 4 matches the "OK\r\n" body.
						resp = new NetHttpResponse(HttpURLConnection.HTTP_OK, "OK", 4,
								false, httpVer);
						resp.send(out);
						out.write("OK\r\n".getBytes());
					}
					catch (IOException ex)
					{
						close();
						return FAILED;
					}
					continue;
				case 1:		// hello

					// Validate the request

					if (req.getLength() != DiffieHellman.getChallengeLength())
					{
						// The hello body must be exactly one challenge.
						if (NetDebug.HTTP.show()) LogSupport.error(this, "run",
								"Invalid request lengtb " + req.getLength() + ", expected " + DiffieHellman.getChallengeLength());
						errorResponse(out, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid validation token.",
								req.getSession());
						return FAILED;
					}

					// Read the authentication token sent by the user

					try
					{
						dhRaw = new byte[DiffieHellman.getChallengeLength()];
						in.readFully(dhRaw);
						// The client's token is kept and registered as the session's expected
						// response once our challenge has been sent.
						String dhStr = new String(dhRaw);

						// Setup the session for a future join and the hello
						// Build a handler

						session = HttpSession.newSession(ep, queue);
						// The declared length counts the 4-byte session ID, the challenge and the
						// 4-byte mode written after the wait.
						resp = new NetHttpResponse(HttpURLConnection.HTTP_OK, "OK", 8 + DiffieHellman.getChallengeLength(),
								false,  httpVer);
						resp.send(out);
						out.writeInt(session.getID());

						dhRaw = session.getChallenge().getBytes();
						session.setResponse(dhStr);
						out.write(dhRaw);

						// Wait to see what user does next

						int mode = session.waitMode(15000L);
						// Waits up to 15000 ms for the session mode and sends it as the final 4
						// bytes. Only a positive mode queues the session.
						out.writeInt(mode);

						// When all is done, add the item to the queue if it is connected

						if (mode > 0)
							synchronized (queue)
							{
								// The queue is guarded by its own monitor. notifyAll wakes threads
								// waiting for new sessions.
								queue.addLast(session);
								queue.notifyAll();
							}


					}
					catch (IOException ex)
					{
						close();
						return FAILED;
					}
					continue;
				case 2:		// join
					session = HttpSession.findSession(req.getSession());
					if (session == null)
					{
						if (NetDebug.HTTP.show()) LogSupport.error(this, "run", "Session "
								+ req.getSession() + " not found.");
						errorResponse(out, HttpURLConnection.HTTP_NOT_FOUND, "No such session", req.getSession());
						return FAILED;
					}
					// Set before validation and cleared on each error response below.
					handler = session;

					// The join body is a 4-byte prefix followed by the session key.
					if (req.getLength() != session.getKeyLength() + 4)
					{
						if (NetDebug.HTTP.show()) LogSupport.error(this, "run", "Join content length " +
								req.getLength() + " invalid.");
						errorResponse(out, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid validation token length.",
								req.getSession());
						handler = null;
						return FAILED;
					}

					try
					{
						byte[] prefix = new byte[4];
						// The prefix is consumed but its contents are not checked.
						in.readFully(prefix);
					}
					catch (IOException iox)
					{
						errorResponse(out, HttpURLConnection.HTTP_BAD_REQUEST, "Unable to read join prefix",
								req.getSession());
						handler = null;
						return FAILED;
					}

					// Try to join, if it fails return an error

					session.join(getEndpoint());
					byte[] key = new byte[session.getKeyLength()];
					try
					{
						in.readFully(key);
						// The request path takes part in the key check, matching the caller
						// deriving its key from that path.
						if (session.authenticateJoin(getEndpoint(), req.getPath(), key))
						{
							resp = new NetHttpResponse(HttpURLConnection.HTTP_OK, "OK", 4,
									false, httpVer);
							resp.send(out);
							// Echoes the session ID, which the alternate caller compares against
							// its own.
							out.writeInt(req.getSession());
							continue;
						}

						if (NetDebug.HTTP.show()) LogSupport.error(this, "run", "Authentication failed on port "
								+ getEndpoint().getPort());
						errorResponse(out, HttpURLConnection.HTTP_FORBIDDEN, "Invalid validation token.", req.getSession());
						handler = null;
						return FAILED;
					}
					catch (IOException ex)
					{
						return FAILED;
					}
				case 3:		// write

					// Authenticate the write stream

					try
					{
						// authenticate() consumes the key bytes at the start of the body.
						if (!authenticate(req, in, out)) return FAILED;
					}
					catch (IOException ex)
					{
						return FAILED;
					}

					// Create a new data write block response of the appointed size

					nLeft = WRITE_BLOCK_SIZE;

					try
					{
						// The declared body equals the write block, so write() can send exactly
						// this many bytes.
						resp = new NetHttpResponse(HttpURLConnection.HTTP_OK, "OK", nLeft, false, httpVer);
						resp.send(out);
					}
					catch (IOException ex)
					{
						return FAILED;
					}

					return FULL_DUPLEX_WRITE;
				case 4:		// read

					// Authenticate the read stream

					try
					{
						if (!authenticate(req, in, out)) return FAILED;
					}
					catch (IOException ex)
					{
						return FAILED;
					}

					// The length of the read block is contained in the request

					nLeft = req.getLength() - DiffieHellman.getKeyLength();
					// The data block is whatever follows the key. For a content length L and key
					// length K, that leaves L minus K bytes.
					return FULL_DUPLEX_READ;

				case 5:		// poll

					// Authenticate the poll stream

					try
					{
						if (!authenticate(req, in, out)) return FAILED;
					}
					catch (IOException ex)
					{
						return FAILED;
					}

					// The length of the read block is contained in the request

					nLeft = req.getLength() - DiffieHellman.getKeyLength();
					// A poll with no data makes intermission() wait IDLE_WAIT instead of
					// RESPONSE_WAIT.
					readEmpty = (nLeft == 0);

					// Checked after authentication, so the handler is already set when the
					// connection ends.
					if (req.isDone()) return FAILED;

					return HALF_DUPLEX;

				case 6:		// goodbye

					// Authenticate the request and then connection will be closed

					try
					{
						if (!authenticate(req, in, out)) return FAILED;
					}
					catch (IOException ex)
					{
						return FAILED;
					}
					resp = new NetHttpResponse(HttpURLConnection.HTTP_OK, "Goodbye", 0, true, httpVer);
					// The reply is marked as closing. A send failure is ignored because the
					// connection ends anyway.
					try {resp.send(out);} catch (IOException ex) {}

					// handler was set to the session by authenticate() just above.
					session = (HttpSession) handler;
					session.closeForce();

					return FAILED;
				default:
					LogSupport.error(this, "idle", "Protocol error - " + req);
					return FAILED;
			}
		}
	}

	/**
	 * Handles intermission between phases in the protocol, where data returned
	 * from readAttach() is sent in response to an earlier request.  Returns TRUE
	 * if the next phase is to execute writeAttach(), FALSE otherwise.
	 *
	 * @param		out				output stream to use
	 * @param		len				number of bytes returned from readAttach()
	 *
	 * @return		TRUE if the next phase is to execute writeAttach(), FALSE otherwise
	 */
	protected boolean intermission(DataOutputStream out, int len)
	{
		if (len == 0)
		{
			try
			{
				// With nothing to send, the reply is delayed: 100 ms after an empty poll, 20 ms
				// otherwise. An interrupt from close() cuts the delay short.
				if (readEmpty)
					Thread.sleep(IDLE_WAIT);
				else
					Thread.sleep(RESPONSE_WAIT);
			}
			catch (InterruptedException ie)
			{
			}
		}

		HttpResponse resp;
		// An empty reply is sent as 204 with no body.
		if (len > 0)
			resp = new NetHttpResponse(HttpURLConnection.HTTP_OK, "OK", len, false, httpVer);
		else
			resp = new NetHttpResponse(HttpURLConnection.HTTP_NO_CONTENT, "EMPTY", 0, false, httpVer);
		try
		{
			resp.send(out);
			// The reply's body size becomes the write block, so write() cannot exceed it.
			nLeft = len;
			return true;
		}
		catch (IOException ex)
		{
			// Returning false skips writeAttach().
			return false;
		}
	}

	/**
	 * Called at the end of a writeAttach() and readAttach() to set up protocol storage.
	 *
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 */
	protected void epilogue(DataInputStream in, DataOutputStream out)
	{
		if (mode == FULL_DUPLEX_READ)
		{
			// A read block gets a closing 204 once its data is consumed. A write block already had
			// its 200 with a body.
			NetHttpResponse resp = new NetHttpResponse(HttpURLConnection.HTTP_NO_CONTENT, "OK", 0, false, httpVer);
			try {resp.send(out);} catch (IOException ex) {}
		}
		handler = null;
	}

	/**
	 * Called at the end of the connection to perform final shutdown work like
	 * final error responses.
	 *
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 */
	protected void shutdown(DataInputStream in, DataOutputStream out)
	{
	}

	/**
	 * Authenticates an owner session and connection for a read or write
	 * operation.
	 *
	 * @param		req				request to authenticate
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 *
	 * @throws	IOException		if an I/O error occurred on the last operation
	 *
	 * @return		if TRUE, authentication succeeded and the handler is set up
	 */
	private boolean authenticate(NetHttpRequest req, DataInputStream in, DataOutputStream out)
		throws IOException
	{
		HttpSession session = HttpSession.findSession(req.getSession());
		if (session == null)
		{
			errorResponse(out, HttpURLConnection.HTTP_NOT_FOUND, "No such session", req.getSession());
			return false;
		}

		// Reads exactly the key length, fixed when the key array is created.
		in.readFully(key);

		if (!session.authenticateData(req.getPath(), key))
		{
			errorResponse(out, HttpURLConnection.HTTP_FORBIDDEN, "Invalid authentication token.",
					req.getSession());
			return false;
		}

		handler = session;
		return true;
	}

	/**
	 * Writes a closing error response, using any response code.
	 *
	 * @param		out				output stream to use
	 * @param		code			response code
	 * @param		msg				response message
	 * @param		session			the requested (or bad) session
	 */
	private void errorResponse(DataOutputStream out, int code, String msg, int session)
	{
		try
		{
			// The error body is the 4-byte session ID, and the reply is marked as closing. Send
			// failures are ignored because every caller returns FAILED.
			NetHttpResponse resp = new NetHttpResponse(code, msg, 4, true, httpVer);
			resp.send(out);
			out.writeInt(session);
		}
		catch (IOException ex)
		{
		}
	}

	/**
	 * Generates a String that represents this object in the most human-readable form possible.
	 *
	 * @see			java.lang.Object#toString()
	 * @return		String representing this object
	 */
	public String toString()
	{
		return getName() + "(" + HttpConnection.getModeName(mode) + ")";
	}
}
