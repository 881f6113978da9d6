package com.dormelio.net.http;

import com.dormelio.net.Endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * An end of a connection tunnelled over HTTP ({@link HttpEndpoint} or {@link HttpSession}): the program reads
 * and writes buffers that the tunnel's HTTP connections fill and empty.
 */
abstract class TunnelEndpoint
	extends		Endpoint
{
	private static final int BUFFER_SIZE = 65536;

	/** The bytes from the other end, waiting to be read. */
	final Buffer incoming = new Buffer(BUFFER_SIZE);

	/** The bytes for the other end, waiting to be sent. */
	final Buffer outgoing = new Buffer(BUFFER_SIZE);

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

	/** The tunnel's HTTP connections keep their own linger; this does nothing. */
	@Override
	public void setSoLinger(boolean on, int linger)
	{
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
