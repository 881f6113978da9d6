package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.crypto.Hex;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A collection of code common to all HTTP connection implementations.
 *
 */
public abstract class HttpConnection
	extends		WorkerThread
{
	//
	// Constants
	//

	/** Write block size - number of bytes to allow writing before forcing a sync.  */
	public static final int WRITE_BLOCK_SIZE = 65536;	/* 64K */

	/** Mode of the connection, indicating a failed connection. */
	public static final int FAILED = -1;

	/** Mode of the connection, indicating an idle connection. */
	public static final int DETACHED = 0;

	/** Mode of the connection, indicating a half-duplex connection. */
	public static final int HALF_DUPLEX = 1;

	/** Mode of the connection, indicating a simplex input attached to the connection. */
	public static final int FULL_DUPLEX_READ = 2;

	/** Mode of the connection, indicating a simplex output attached to the connection. */
	public static final int FULL_DUPLEX_WRITE = 3;

	/** Time to wait in intermission() if no data is available like the client may be sending more data. */
	public static final long IDLE_WAIT = 100;

	/** Time to wait in intermission() if no data is available but the client just needs to send a poll. */
	public static final long RESPONSE_WAIT = 20;

	//
	// Members
	//

	/** Endpoint for connection. */
	private Endpoint endpoint;

	/** Input stream for endpoint connection. */
	private DataInputStream istr;

	/** Output stream for endpoint connection. */
	private DataOutputStream ostr;

	/** Number of bytes of data available in the current read or write block. */
	protected int nLeft = 0;

	/** Current operational mode of the connection. */
	protected int mode = DETACHED;

	/** Current data handler of the connection, may be a session or an alternate connection. */
	protected HttpDataHandler handler = null;

	/** The exception set by the last I/O operation, to be thrown on the next I/O. */
	protected IOException exception = null;

	/** Flag indicating that this connection is still running. */
	protected volatile boolean running = true;

	/** HTTP protocol version number. */
	protected int httpVer = 11;

	//
	// Constructors
	//

	/**
	 * Create a new HTTP connection.
	 *
	 * @param		nm				thread name for the connection
	 * @param		ep				endpoint to use for the connection
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 */
	public HttpConnection(String nm, Endpoint ep, DataInputStream in, DataOutputStream out)
	{
		super(nm);
		this.endpoint = ep;
		this.istr = in;
		this.ostr = out;
	}

	//
	// Public Methods
	//

	/**
	 * Gets the endpoint connected to this connection.
	 *
	 * @return			the endpoint
	 */
	public Endpoint getEndpoint()
	{
		return endpoint;
	}

	/**
	 * Gets the input stream connected to this connection.
	 *
	 * @return		the input stream
	 */
	public DataInputStream getInputStream()
	{
		return istr;
	}

	/**
	 * Gets the output stream connected to this connection.
	 *
	 * @return		the output stream
	 */
	public DataOutputStream getOutputStream()
	{
		return ostr;
	}

	/* ################################################################## */
	/*                                                                    */
	/*                  W O R K  T H R E A D  M E T H O D S               */
	/*                                                                    */
	/* ################################################################## */

	/**
	 * Runs the main loop for the pending connection.
	 */
	public void run()
	{
		// Local copies, because close() may null the fields from another thread. The loop keeps
		// using the originals and can still force-close the endpoint at the end.
		Endpoint ep = endpoint;
		DataInputStream in = istr;
		DataOutputStream out = ostr;

		init(ep, in, out);

		while (running)
		{
			// Published so that available() and toString() reflect the attached phase.
			mode = idle(ep, in, out);
			switch (mode)
			{
				case DETACHED:
					break;
				case FAILED:
					running = false;
					break;
				case HALF_DUPLEX:
					// Half duplex reads the poll body first. The reply is then sized by what the
					// handler has to write, and writeAttach runs only if that reply header was
					// sent.
					handler.readAttach(this);
					if (intermission(out, handler.writeAvailable()))
						handler.writeAttach(this);
					// Runs after every attach so per-request state such as the handler is reset.
					epilogue(in, out);
					break;
				case FULL_DUPLEX_READ:
					handler.readAttach(this);
					epilogue(in, out);
					break;
				case FULL_DUPLEX_WRITE:
					handler.writeAttach(this);
					epilogue(in, out);
					break;
				default:
					LogSupport.error(this, "run", "Invalid mode returned from idle - " + mode);
					running = false;
					break;
			}
			// Reset so available() reports 0 between requests.
			mode = DETACHED;
		}
		shutdown(in, out);

		if (NetDebug.CONNECTIONS.show()) LogSupport.message(this, "run",
				"Closed HTTP connection " + getName() + " from " +
				ep.getInetAddress() + ":" + ep.getPort() +
				" to port " + ep.getLocalPort());

		// Reached on every exit from the loop, so the endpoint is always force-closed here.
		ep.closeForce();
		ep = null;
		in = null;
		out = null;
	}

	//
	// Protected  abstract Methods
	//

	/**
	 * Performs specialized initialization for the pending connection.
	 *
	 * @param		ep				endpoint to use for the connection
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 */
	protected abstract void init(Endpoint ep, DataInputStream in, DataOutputStream out);

	/**
	 * Processes incoming requests in the idle state and returns a mode.
	 *
	 * @param		ep				endpoint to use for the connection
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 *
	 * @return		a new mode for the connection
	 */
	protected abstract int idle(Endpoint ep, DataInputStream in, DataOutputStream out);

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
	protected abstract boolean intermission(DataOutputStream out, int len);

	/**
	 * Called at the end of a writeAttach() and readAttach() to set up protocol storage.
	 *
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 */
	protected abstract void epilogue(DataInputStream in, DataOutputStream out);

	/**
	 * Called at the end of the connection to perform final shutdown work like
	 * final error responses.
	 *
	 * @param		in				input stream to use
	 * @param		out				output stream to use
	 */
	protected abstract void shutdown(DataInputStream in, DataOutputStream out);

	/**
	 * Closes and deallocated resources allocated by the endpoint and connection.
	 */
	public void close()
	{
		running = false;
		// Wakes the thread from sleeps or waits. The fields are nulled afterwards, so later read()
		// or write() calls fail in exceptionCheck().
		interrupt();

		endpoint = null;
		istr = null;
		ostr = null;
	}

	/**
	 * Checks how much data can be read without blocking.
	 *
	 * @return		number of bytes of data
	 *
	 * @throws	IOException		if an I/O error occurred on the last operation
	 */
	public int available()
		throws IOException
	{
		exceptionCheck();

		switch (mode)
		{
			case HALF_DUPLEX:
				return nLeft;
			case FULL_DUPLEX_READ:
				// Capped by the stream's own count so a caller reading this many bytes does not
				// block.
				return Math.min(nLeft, istr.available());
			case FULL_DUPLEX_WRITE:
				return nLeft;
			default:
				return 0;
		}
	}

	/**
	 * Fills a buffer with data at some offset from a read stream.
	 *
	 * @param		buffer			buffer to fill
	 * @param		off				offset in the buffer to start at
	 * @param		len				maximum number of bytes to store into the buffer
	 * @param		timeout			read timeout length
	 *
	 * @return		number of bytes read from the stream (typically len)
	 *
	 * @throws	IOException		if an I/O error occurred on the last operation
	 */
	public int read(byte[] buffer, int off, int len, int timeout)
		throws IOException
	{
		int saved = 0;
		int nRead = 0;

		exceptionCheck();

		try
		{
			// The caller's timeout applies only to this read. The old value is restored in
			// finally, which checks for null because close() may clear endpoint concurrently.
			saved = endpoint.getSoTimeout();
			endpoint.setSoTimeout(timeout);

			// Never reads past the current block. For example, with nLeft 10 and len 4096, at most
			// 10 bytes are read.
			nRead = istr.read(buffer, off, Math.min(len, nLeft));
			// End of stream (-1) is not subtracted from the block.
			if (nRead > 0) nLeft -= nRead;

			if (nLeft == 0)
			{
				// Once the block is used up, the handler is told to detach.
				handler.readDetach(this, "Read block exhausted.");
				if (NetDebug.HTTP_DATA.show()) LogSupport.message(this, "read", Hex.toString(buffer, off, nRead));
			}
		}
		finally
		{
			if (endpoint != null) endpoint.setSoTimeout(saved);
		}
		return nRead;
	}

	/**
	 * Flushes data for a session to the network.
	 *
	 * @param			buffer		the buffer of the bytes to write
	 * @param			off			the start offset in the data
	 * @param			len			the number of bytes to write
	 *
	 * @return		number of bytes written (eventually all of len)
	 *
	 * @throws	IOException		if an I/O error occurred on the last operation
	 */
	public int write(byte[] buffer, int off, int len)
		throws IOException
	{
		int nWritten = 0;

		exceptionCheck();

		// Truncated to the block remainder, so callers must loop. For example, len 70000 with
		// nLeft 65536 writes 65536 and returns that.
		nWritten = Math.min(len, nLeft);
		ostr.write(buffer, off, nWritten);
		nLeft -= nWritten;
		if (NetDebug.HTTP_DATA.show()) LogSupport.message(this, "write", Hex.toString(buffer, off, nWritten));

		if (nLeft == 0) handler.writeDetach(this, "Write block complete.");

		return nWritten;
	}

	/**
	 * Throws an exception if one is pending or if the endpoint is bad.
	 *
	 * @throws		IOException		if an I/O error occurred on the last operation
	 */
	protected void exceptionCheck()
		throws IOException
	{
		if (exception != null)
		{
			// A stored failure is thrown once and then cleared, so it surfaces on exactly one
			// call.
			IOException io = exception;
			exception = null;
			throw io;
		}

		// endpoint is null only after close().
		if (endpoint == null) throw new IOException("Endpoint is closed.");
	}

	/**
	 * Given an mode, returns the name of the mode that can be displayed to the user.
	 *
	 * @param		mode			the mode
	 *
	 * @return		a String with the human-readable name for the mode
	 */
	public static String getModeName(int mode)
	{
		switch (mode)
		{
			case FAILED:
				return "FAILED";
			case DETACHED:
				return "DETACHED";
			case HALF_DUPLEX:
				return "HALF-DUPLEX";
			case FULL_DUPLEX_READ:
				return "FULL-DUPLEX-READ";
			case FULL_DUPLEX_WRITE:
				return "FULL-DUPLEX-WRITE";
			default:
				return "**INVALID**";
		}
	}
}
