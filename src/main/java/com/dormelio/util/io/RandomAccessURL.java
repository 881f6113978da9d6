package com.dormelio.util.io;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.UtilTuning;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.event.BufferFillEvent;
import com.dormelio.util.event.BufferFillListener;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;
import com.dormelio.util.event.URLFillErrorEvent;
import com.dormelio.util.event.URLFillErrorEventSource;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * A class that provides programmatic stream-based random access to a remote resource accessed via HTTP or other URL.  A
 * separate thread is used to fill the buffer while users can randomly access the buffer as needed.
 * <p>
 * The actual download may be followed by a listener implementing {@link BufferFillListener}, allowing additional
 * processing to be applied while the data is downloading.
 * <p>
 * To receive notification of I/O errors during the download, user classes should register a listener implementing
 * {@link URLFillErrorListener}.  In addition to providing notification of the error, the error listener may allow
 * alternate actions to be taken by the buffer fill thread.  The valid fill dispositions are:
 * <ul compact>
 * <li>{@link URLFillErrorEvent#DISPOSITION_CANCEL}</li>
 * <li>{@link URLFillErrorEvent#DISPOSITION_RETRY}</li>
 * <li>{@link URLFillErrorEvent#DISPOSITION_RESTART}</li>
 * </ul>
 */
public class RandomAccessURL
	implements URLFillErrorEventSource, RandomDataInput, Runnable
{
	/** The maximum number of restarts before fill will stop completely. */
	private static final int MAX_RESTARTS  = 3;

	/** The length assumed while the expected length is unknown. */
	private static final long INDETERMINATE_LENGTH = Long.MAX_VALUE - 0xFFFFFFFFL;

	/** The string table for this class. */
	private I18n i18n = I18n.create(this);

	/** The source URL. */
	private final URL source;

	/** The backing file. */
	private File file = null;

	/** The input stream for the backing file. */
	private RandomAccessFile in = null;

	/** The error that stopped the fill, if any. */
	private volatile Throwable fillError = null;

	/** The download stream for the source URL. */
	private InputStream fillStream;

	/** True if fill is complete. */
	private volatile boolean fillComplete = false;

	/** True after attempting to open the URL once. */
	private boolean alreadyOpened = false;

	/** The URLConnection for the source URL. */
	private URLConnection connection = null;

	/** The MIME type of the source URL. */
	private String contentType = null;

	/** The thread that is filling the buffer/file. */
	private Thread fillThread = null;

	/** The count of fill threads that have been started for this buffer. */
	private int restartCount = 0;

	/** The length of the resource as known when last downloaded. */
	private volatile long length = 0;

	/** The length of the resource as reported by the download connection. */
	private long expected = -1;

	/** The current read position (file pointer value). */
	private long position = 0;

	/** The current file position from the fill thread's perspective.  The buffer can be read up to this position. */
	private long writePosition = 0;

	/**
	 * A lock to synchronize access between the reader thread and fill thread, and to allow fill threads to be
	 * restarted after an error occurs.  To access any other methods of this class that must be protected, a thread
	 * should synchronize explicitly on this lock.
	 */
	private final Object lock = new Object();

	/**
	 * The buffering mode.  If set to true, then calls that read buffer data should be protected with {@link
	 * #lock}.  Those methods should set this flag to false whenever buffer fill is complete.
	 */
	private boolean buffering = true;

	/** A buffer for DataInput.readLine() implementation. */
	private char[] lineBuffer = null;

	/** The listener that may process the data as it is downloading. */
	private volatile BufferFillListener listener = null;

	/** The error listeners. */
	private ListenerRegistry<URLFillErrorListener> errorListeners =
		new ListenerRegistry<URLFillErrorListener>(new FiringThrowableHandler());

	/**
	 * If true, caching will be allowed (including in browser/OS caches).  See {@link
	 * URLConnection#setUseCaches(boolean)}.  The value is remembered after being set in the constructor.
	 */
	private boolean allowNetworkCaches = true;

	/**
	 * If true, allow the underlying URLConnection to do user interaction (prompting for passwords and the like).  See
	 * {@link URLConnection#setAllowUserInteraction(boolean)}.
	 */
	private boolean allowUserInteraction = false;

	/**
	 * Creates a new random-access URL reader using default machinery.  The input stream is cached in a local
	 * temporary file and a separate thread is started to download the URL to the file.  Restart is
	 * not available.
	 *
	 * @param url the URL to download
	 * @throws IOException if an I/O error occurs while attempting to create the required files
	 */
	public RandomAccessURL(URL url)
		throws IOException
	{
		this(url, null, null);
	}

	/**
	 * Creates a new random-access URL reader using default machinery.  The input stream is cached in a local
	 * temporary file and a separate thread is started to download the URL to the file.
	 *
	 * @param url the URL to download
	 * @param errListener the error listener
	 * @throws IOException if an I/O error occurs while attempting to create the required files
	 */
	public RandomAccessURL(URL url, URLFillErrorListener errListener)
		throws IOException
	{
		this(url, null, errListener);
	}

	/**
	 * Creates a new random-access URL reader and starts a separate thread to download the URL and optionally pass the
	 * data through to a listener.  The input stream is cached in a local temporary file.
	 *
	 * @param url the URL to download
	 * @param fillListener the interlisting listener to notify of data as it is downloaded and received
	 * @throws IOException if an I/O error occurs while attempting to create the required files
	 */
	public RandomAccessURL(URL url, BufferFillListener fillListener)
		throws IOException
	{
		this(url, fillListener, null);
	}

	/**
	 * Creates a new random-access URL reader and starts a separate thread to download the URL and optionally pass the
	 * data through to a listener.  The input stream is cached in a local temporary file.
	 *
	 * @param url the URL to download
	 * @param fillListener the interlisting listener to notify of data as it is downloaded and received
	 * @param errListener the error listener
	 * @throws IOException if an I/O error occurs while attempting to create the required files
	 */
	public RandomAccessURL(URL url, BufferFillListener fillListener, URLFillErrorListener errListener)
		throws IOException
	{
		source = url;
		listener = fillListener;
		addURLFillErrorListener(errListener);
		open();
	}

	/**
	 * Creates a new random-access URL reader and starts a separate thread to download the URL and optionally pass the
	 * data through to a listener.  The input stream is cached in a local temporary file.
	 *
	 * @param url the URL to download
	 * @param allowCaching if true, caching will be allowed
	 * @param allowInteraction if true, prompting/interaction is allowed
	 * @param fillListener the interlisting listener to notify of data as it is downloaded and received
	 * @param errListener the error listener
	 * @throws IOException if an I/O error occurs while attempting to create the required files
	 */
	public RandomAccessURL(URL url, boolean allowCaching, boolean allowInteraction,
		BufferFillListener fillListener, URLFillErrorListener errListener)
		throws IOException
	{
		source = url;
		listener = fillListener;
		allowNetworkCaches = allowCaching;
		allowUserInteraction = allowInteraction;

		addURLFillErrorListener(errListener);
		open();
	}

	/**
	 * Opens the file and starts the fill thread.
	 *
	 * @throws IOException if an I/O error occurs while attempting to create the required files
	 */
	private void open()
		throws IOException
	{
		int retryCount;

		synchronized (lock)
		{
			// Each object opens once. A second call fails before any connection attempt is made.
			if (alreadyOpened)
			{
				throw new IOException("already opened once");
			}
			else
			{
				alreadyOpened = true;
			}

			retryCount = 0;
		}

		for (;;)
		{
			try
			{
				// This makes at most MAX_RESTARTS attempts: failures 1 and 2 are logged and
				// retried, and the third is rethrown to the constructor.
				openConnection();
				break;
			}
			catch (IOException ex)
			{
				// Try harder to connect.  Transient errors in connectivity could cause
				// a fatal problem for the user where a second or third try might
				// be successful.

				if (++retryCount < MAX_RESTARTS)
				{
					LogSupport.message(this, "open", "Error opening URL: " + ex);
				}
				else
				{
					throw ex;
				}
			}
		}

		// At this point, we know the connection to the server has been made.
		file = File.createTempFile("url", ".tmp");
		// The temporary file is created only after a connection succeeds, so a failed open leaves
		// no file behind. close() deletes the file, and deleteOnExit covers an object that is
		// never closed.
		file.deleteOnExit();
		in = new RandomAccessFile(file, "rw");

		synchronized (lock)
		{
			// The thread is started under the lock so that close() and isFillerAlive() see it as
			// soon as it exists.
			fillThread = new WorkerThread(this, "URL Filler Thread");
			fillThread.start();
		}
	}

	/**
	 * Returns the state of the {@link #allowNetworkCaches} flag.  See {@link URLConnection#setUseCaches(boolean)} to
	 * see how this value is used.
	 *
	 * @return {@link #allowNetworkCaches}
	 */
	public boolean isNetworkCachingAllowed()
	{
		return allowNetworkCaches;
	}

	/**
	 * Returns the state of the {@link #allowUserInteraction} flag.  See {@link
     * URLConnection#setAllowUserInteraction(boolean)} to see how this value is used.
	 *
	 * @return {@link #allowUserInteraction}
	 */
	public boolean isUserInteractionAllowed()
	{
		return allowUserInteraction;
	}

    /**
     * Open (or reconnect) to the source URL.
     *
     * @throws IOException if the URL cannot be downloaded
     */
    private void openConnection()
		throws IOException
    {
		connection = source.openConnection();
		connection.setUseCaches(allowNetworkCaches);
		connection.setAllowUserInteraction(allowUserInteraction);

		if (connection instanceof HttpURLConnection)
		{
			HttpURLConnection hcon = (HttpURLConnection)connection;
			int code = hcon.getResponseCode();

			if (UtilDebug.URL_INFO.show())
			{
				LogSupport.message(this, "openConnection", "Connected to " + source +
					" HTTP status " + code + " -- " + hcon.getResponseMessage());
			}

			// Any status of 300 or above is fatal. FatalConnectionException is a RuntimeException,
			// so the IOException retry loops in open() and restartFill do not retry it.
			if (code >= HttpURLConnection.HTTP_MULT_CHOICE)
			{
				throw new FatalConnectionException(code, hcon.getResponseMessage());
			}
			else if (code != HttpURLConnection.HTTP_OK)
			{
				LogSupport.message(this, "openConnection", "WARNING: unexpected HTTP status: " +
					code + " -- " + hcon.getResponseMessage());
			}
		}

		contentType = connection.getContentType();
		// getContentLength() returns -1 when the size is not known. The raw value is kept in
		// expected, and only length is replaced by INDETERMINATE_LENGTH.
		length = connection.getContentLength();

		if (UtilDebug.URL_INFO.show())
		{
			LogSupport.message(this, "openConnection", "Opened connection, expecting " +
				length + " bytes of type " + contentType);
		}

		expected = length;

		if (length < 0)
		{
			length = INDETERMINATE_LENGTH;
		}

		fillStream = connection.getInputStream();
    }

    /**
	 * Close this file, cancel the download thread, and release associated resources.
	 *
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void close()
		throws IOException
	{
		synchronized (lock)
		{
			if (fillThread != null)
			{
				// The stream is closed as well as the thread interrupted, so that a fill thread
				// blocked in read() is also released. notifyAll then wakes every reader waiting in
				// waitFor.
				fillThread.interrupt();
			}

			if (fillStream != null)
			{
				fillStream.close();
			}

			fillThread = null;
			fillStream = null;

			in.close();
			lock.notifyAll();
		}

		file.delete();
		file = null;
	}

	/**
	 * Returns true if a fill error occurred.
	 *
	 * @return a flag value
	 */
	public boolean hasFillError()
	{
		return (fillError != null);
	}

	/**
	 * Returns the fill error, or null if none occurred.
	 *
	 * @return the underlying fill error
	 */
	public Throwable getFillError()
	{
		return fillError;
	}

	/**
	 * Returns true if the fill was complete.  If true, the entire contents of the URL are available.
	 *
	 * @return a flag value
	 */
	public boolean isFillComplete()
	{
		return fillComplete;
	}

	/**
	 * Returns true if the fill thread is still alive.
	 *
	 * @return a flag value
	 */
	public boolean isFillerAlive()
	{
		Thread t;

		synchronized (lock)
		{
			t = fillThread;
		}

		return (t != null && t.isAlive());
	}

	/**
	 * Return the URL for this resource.
	 *
	 * @return the source URL passed into the constructor
	 */
	public URL getSourceURL()
	{
		return source;
	}

	/**
	 * Returns the backing file.
	 *
	 * @return the temporary file used as this object's backing store.
	 */
	public File getBackingFile()
	{
		return file;
	}

	/**
	 * Returns the expected length of the resource.  This is determined after opening the URL connection, and again
	 * whenever the connection is restarted.  If it is unknown, the current length is returned.
	 *
	 * @return the expected length of the resource.
	 */
	public long getExpectedLength()
	{
		if (expected < 0)
		{
			return length;
		}

		return expected;
	}

	/**
	 * Returns the MIME type for this URL.  May be null.
	 *
	 * @return the content type.
	 */
	public String getContentType()
	{
		return contentType;
	}

	/**
	 * Add an {@link URLFillErrorListener}.
	 *
	 * @param l the listener to add
	 */
	public void addURLFillErrorListener(URLFillErrorListener l)
	{
		errorListeners.add(l);
	}

	/**
	 * Remove an {@link URLFillErrorListener}.
	 *
	 * @param l the listener to remove
	 */
	public void removeURLFillErrorListener(URLFillErrorListener l)
	{
		errorListeners.remove(l);
	}

	/**
	 * Send an error event to listeners.  If none of the listeners specify a disposition, then the default cancel
	 * behavior will be performed.  Any exceptions thrown by listeners will be caught by default.
	 *
	 * @param ev the event to send
	 */
	public void fireURLFillErrorListener(final URLFillErrorEvent ev)
    {
		// Retry is never offered to the listeners; restart is withdrawn once the restart limit is reached.

		ev.removeDispositionFromMask(URLFillErrorEvent.DISPOSITION_RETRY);

		// restartCount rises by one for each thread started by restartFill. After three restarts,
		// a listener can no longer choose restart.
		if (restartCount >= MAX_RESTARTS && ev.isRestartable())
		{
			ev.removeDispositionFromMask(URLFillErrorEvent.DISPOSITION_RESTART);
		}

		FiringFunctor<URLFillErrorListener> ff = new FiringFunctor<URLFillErrorListener>()
		{
			public void fire(URLFillErrorListener l)
			{
				l.fillError(ev);
			}
		};

		errorListeners.fire(ff);

		if (UtilDebug.URL_INFO.show())
		{
			LogSupport.message(this, "fireURLFillErrorListener", "Fill error '" + ev.getMessage() + "' disposition: " +
				URLFillErrorEvent.getDispositionName(ev.getDisposition()));
		}

		// This method returns normally only for IGNORE. Every other outcome throws a
		// FillDispositionException, which the fill thread's catch blocks act on.
		switch (ev.getDisposition())
		{
			case URLFillErrorEvent.DISPOSITION_CANCEL:
			{
				break;
			}

			case URLFillErrorEvent.DISPOSITION_IGNORE:
			{
				return;
			}

			case URLFillErrorEvent.DISPOSITION_RETRY:
			{
				throw new RetryFillException();
			}

			case URLFillErrorEvent.DISPOSITION_RESTART:
			{
				throw new RestartFillException();
			}

			default:
			{
				// When there is no disposition, the mask and disposition are both zero and this
				// falls through quietly to the default cancel.
				if (ev.getDispositionMask() != 0 || ev.getDisposition() != 0)
				{
					LogSupport.error(this, "run", "Invalid disposition on fill error: " + ev);
				}
			}
		}

		// If we're still alive, fire(s) produced no disposition.  Do the default action (cancel) and remember the error.

		fillError = ev.getCause();
		throw new CancelFillException();
    }

	/**
	 * Get the lock object that must be held around reads, skips, and other manipulations of the file when the fill
	 * thread is still alive.  While filling is not complete, a fill thread may have to restart, and the error
	 * resolution may result in a different length or content being read.
	 *
	 * @return the spinlock object that derived classes must synchronize on
	 */
	public Object getReadLock()
	{
		return lock;
	}

	/**
     * Returns the current offset in this file.
     *
	 * @return the offset from the beginning of the file, in bytes, at which the next read or write occurs.
	 * @exception IOException if an I/O error occurs.
	 */
    @Override
	public long getFilePointer()
		throws IOException
	{
		// Once buffering is off, reads go straight to the file and its pointer is the read
		// position. While buffering, the pointer is shared with the writer, so the tracked
		// position is returned.
		if (!buffering)
		{
			return in.getFilePointer();
		}

		long result = -1;

		synchronized (lock)
		{
			result = position;
		}

		return result;
	}

	/**
	 * Returns the length of the resource as currently known.
	 *
	 * @return the current length of the resource.
	 */
	public long length()
	{
		long result = -1;

		synchronized (lock)
		{
			result = length;
		}

		return result;
	}

	/**
	 * Returns the amount of data downloaded so far while buffering, or the full length once buffering is finished.
	 *
	 * @return the current length
	 */
	public long available()
	{
		if (!buffering)
		{
			return length();
		}

		long result = -1;

		synchronized (lock)
		{
			result = writePosition;
		}

		return result;
	}

	/**
	 * Variant of {@link #available()} for internal use when already locked.
	 *
	 * @return the current length
	 */
	private long availableLocked()
	{
		// This is the caller-holds-lock version of available(). It must not take the lock itself,
		// because waitFor calls it inside the wait loop.
		return (buffering) ? writePosition : length;
	}

	/**
	 * Randomly access the backing file.
	 *
	 * @param pos position to seek to
	 * @throws IOException if an I/O error occurs
	 */
	public void seek(long pos)
		throws IOException
	{
		if (buffering)
		{
			synchronized (lock)
			{
				// Seeking waits until the byte at pos has arrived, or until the fill ends. With a
				// shorter resource, that wait returns at end of data.
				position = pos;
				waitFor(position + 1, position);
			}
		}
		else
		{
			in.seek(pos);
		}
	}

	/**
	 * Reads a string that has been encoded using a <a
     * href="DataInput.html#modified-utf-8">modified UTF-8</a> format from a file.
	 *
	 * @return the decoded string
	 * @throws IOException if an I/O error occurs
	 */
	public String readUTF()
		throws IOException
	{
		// FFR: We end up with waits inside waits inside waits here.  May
		// need to use different synch structure.  Performance could be impacted. 

		return DataInputStream.readUTF(this);
	}

	/**
	 * Reads a line of text from this file and returns it as a string.  Lines are terminated by one of "\n", "\r", or
	 * "\r\n".  The line terminator character(s) are not included in the returned String.
	 *
	 * @return the line string
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public String readLine()
		throws IOException
	{
		if (!buffering)
		{
			return in.readLine();
		}

		synchronized (lock)
		{
			char[] buf = lineBuffer;
			int offset = 0;
			int c, c2;

			if (buf == null)
			{
				buf = lineBuffer = new char[128];
			}

			int room = buf.length;

			// This waits for up to 129 bytes beyond position, which is a full 128-char buffer plus
			// one byte for a possible "\n" after "\r". The wait is cut short at the end of a known
			// length.
			waitFor(position + room + 1, position); //Checkpoint
			while (true)
			{
				switch (c = in.read())
				{
					case -1:
					case '\n':
						// Unix or end of file
						break;

					case '\r':
						// Mac (\r) or PC (\r\n) -- we have to peek ahead to see which
						c2 = in.read();

						// A lone "\r" is followed by an ordinary byte, so the pointer steps back
						// one to leave that byte for the next read. At end of file there is
						// nothing to step back over.
						if (c2 != '\n' && c2 != -1)
						{
							in.seek(in.getFilePointer() - 1);
						}

						break;

					default:
						if (--room < 0)
						{
							// The buffer is full. Before reading on, this waits for another 128 +
							// 1 bytes, then grows the buffer by 128 chars while keeping the
							// characters already read.
							position = in.getFilePointer();
							waitFor(position + 128 + 1, position); //Checkpoint
							buf = new char[offset + 128];
							room = buf.length - offset - 1;
							System.arraycopy(lineBuffer, 0, buf, 0, offset);
							lineBuffer = buf;
						}

						buf[offset++] = (char)c;
						continue;
				}

				position = in.getFilePointer();

				String line;
				
				// null is returned only at end of file with no characters read. An empty line
				// yields "".
				if (c == -1 && offset == 0)
				{
					line = null;
				}
				else
				{
					line = String.copyValueOf(buf, 0, offset);
				}

				// Once the download is complete, later reads skip the lock and waitFor and go
				// directly to the file. This flag is cleared only here, in reader methods, under
				// the lock.
				if (fillComplete)
				{
					buffering = false;
				}

				return line;
			}
		}
	}

	/**
	 * Reads a <code>double</code> value from this file.
	 *
	 * @return the double value
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public double readDouble()
		throws IOException
	{
		if (!buffering)
		{
			return in.readDouble();
		}

		synchronized (lock)
		{
			// waitFor leaves in at position. position is advanced by the 8-byte width before the
			// read, so it stays aligned with the file pointer.
			waitFor(position + 8, position); //Checkpoint
			position += 8;

			final double value = in.readDouble();

			if (fillComplete)
			{
				buffering = false;
			}

			return value;
		}
	}

	/**
	 * Reads a <code>float</code> value from this file.
	 *
	 * @return the float value
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public float readFloat()
		throws IOException
	{
		if (!buffering)
		{
			return in.readFloat();
		}

		synchronized (lock)
		{
			waitFor(position + 4, position); //Checkpoint
			position += 4;

			final float value = in.readFloat();

			if (fillComplete)
			{
				buffering = false;
			}

			return value;
		}
	}

	/**
	 * Reads a <code>long</code> value from this file.
	 *
	 * @return the long value
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public long readLong()
		throws IOException
	{
		if (!buffering)
		{
			return in.readLong();
		}

		synchronized (lock)
		{
			waitFor(position + 8, position); //Checkpoint
			position += 8;

			final long value = in.readLong();

			if (fillComplete)
			{
				buffering = false;
			}

			return value;
		}
	}

	/**
	 * Reads a <code>int</code> value from this file.
	 *
	 * @return the int value
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public int readInt()
		throws IOException
	{
		if (!buffering)
		{
			return in.readInt();
		}

		synchronized (lock)
		{
			waitFor(position + 4, position); //Checkpoint
			position += 4;

			final int value = in.readInt();

			if (fillComplete)
			{
				buffering = false;
			}

			return value;
		}
	}

	/**
	 * Reads a signed 16-bit number from this file. The returned value is in the range <code>-32768</code> to
	 * <code>32767</code>. This method assumes that the next two bytes read are a representation of a 16-bit signed
	 * number in network byte order. That is, the first byte read is the most-significant byte; the second is the
	 * least-significant byte.
	 *
	 * @return the short value
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public short readShort()
		throws IOException
	{
		if (!buffering)
		{
			return in.readShort();
		}

		synchronized (lock)
		{
			waitFor(position + 2, position); //Checkpoint
			position += 2;

			final short value = in.readShort();

			if (fillComplete)
			{
				buffering = false;
			}

			return value;
		}
	}

	/**
     * Reads an unsigned 16-bit number from this file.  The returned value is in the range <code>0</code> to
	 * <code>65535</code>.  This method assumes that the next two bytes read are a representation of a 16-bit
	 * number in network byte order. That is, the first byte read is the most-significant byte; the second is the
	 * least-significant byte.
	 *
	 * @return the int value
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public int readUnsignedShort()
		throws IOException
	{
		if (!buffering)
		{
			return in.readUnsignedShort();
		}

		synchronized (lock)
		{
			waitFor(position + 2, position); //Checkpoint
			position += 2;

			final int value = in.readUnsignedShort();

			if (fillComplete)
			{
				buffering = false;
			}

			return value;
		}
	}

	/**
	 * Reads a character from this file.
	 *
	 * @return the character value
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public char readChar()
		throws IOException
	{
		if (!buffering)
		{
			return in.readChar();
		}

		synchronized (lock)
		{
			waitFor(position + 2, position); //Checkpoint
			position += 2;

			final char value = in.readChar();

			if (fillComplete)
			{
				buffering = false;
			}

			return value;
		}
	}

	/**
	 * Reads a signed 8-bit value from this file.
	 *
	 * @return the byte value
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public byte readByte()
		throws IOException
	{
		if (!buffering)
		{
			return in.readByte();
		}

		synchronized (lock)
		{
			waitFor(position + 1, position); //Checkpoint
			position += 1;

			final byte value = in.readByte();

			if (fillComplete)
			{
				buffering = false;
			}

			return value;
		}
	}

	/**
	 * Reads an unsigned 8-bit number from this file.  This method reads a byte from the file, starting at the current
	 * file pointer, and returns that byte.  This method blocks until the byte is read, the end of the stream is
	 * detected, or an exception is thrown.
	 *
	 * @return the next byte of this file as an integer in the range 0 to 255.
	 * @exception IOException if an I/O error occurs.
	 */
	@Override
	public int readUnsignedByte()
		throws IOException
	{
		if (!buffering)
		{
			return in.readUnsignedByte();
		}

		synchronized (lock)
		{
			waitFor(position + 1, position); //Checkpoint
			position += 1;

			final int value = in.readUnsignedByte();

			if (fillComplete)
			{
				buffering = false;
			}

			return value;
		}
	}

	/**
	 * Reads a <code>boolean</code> from this file. This method reads a single byte from the file, starting at the
	 * current file pointer. A value of <code>0</code> represents <code>false</code>. Any other value represents
	 * <code>true</code>. This method blocks until the byte is read, or the end of the file is reached.
	 *
	 * @return the boolean value
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public boolean readBoolean()
		throws IOException
	{
		if (!buffering)
		{
			return in.readBoolean();
		}

		synchronized (lock)
		{
			waitFor(position + 1, position); //Checkpoint
			position += 1;

			final boolean value = in.readBoolean();

			if (fillComplete)
			{
				buffering = false;
			}

			return value;
		}
	}

	/**
     * Attempts to skip over <code>n</code> bytes of input discarding the skipped bytes.  While buffering, the read
     * position is moved forward by <code>n</code> bytes and <code>n</code> is returned.
	 *
	 * @param nBytes the number of bytes to skip.
	 * @return the number of bytes actually skipped.
	 * @exception IOException if an I/O error occurs.
	 */
	@Override
	public int skipBytes(int nBytes)
		throws IOException
	{
		if (!buffering)
		{
			return in.skipBytes(nBytes);
		}

		// TODO: Should we keep skipping until nBytes is reached, or stop if we hit position == length?

		synchronized (lock)
		{
			// This waits until the target byte has arrived and seeks straight to it. While
			// buffering, nBytes is returned unchanged, even beyond the data received.
			waitFor(position + nBytes + 1, position + nBytes); //Checkpoint
			position += nBytes;
		}

		return nBytes;
	}

	/**
	 * Reads <code>len</code> bytes from
	 * this file into the byte array, starting at
	 * the current file pointer.  This method reads
	 * repeatedly from the file until the requested
	 * number of bytes are read. This method blocks
	 * until the requested number of bytes are
	 * read, the end of the stream is detected, or
	 * an exception is thrown.
	 *
	 * @param buf the buffer into which the data
	 * is read.
	 * @param off the start offset of the data.
	 * @param len the number of bytes to read.
	 */
	@Override
	public void readFully(byte[] buf, int off, int len)
		throws IOException
	{
		if (!buffering)
		{
			in.readFully(buf, off, len);
			return;
		}

		synchronized (lock)
		{
			// This waits for all len bytes. If the fill stops short, readFully on the file throws
			// EOFException.
			waitFor(position + len, position); //Checkpoint
			in.readFully(buf, off, len);
			position += len;

			if (fillComplete)
			{
				buffering = false;
			}
		}
	}

	/**
	 * Reads <code>b.length</code> bytes from this file into the byte array, starting at the current file pointer. This
	 * method reads repeatedly from the file until the requested number of bytes are read. This method blocks until the
	 * requested number of bytes are read, the end of the stream is detected, or an exception is thrown.
	 *
	 * @param buf the buffer into which the data is read.
	 *
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void readFully(byte[] buf)
		throws IOException
	{
		readFully(buf, 0, buf.length);
	}

	/**
	 * Loop until the available data reaches pos (while fill is still active), then seek the backing file.  Throw an
	 * IOException if the thread is interrupted while waiting.
	 *
	 * @param pos the position to wait for.
	 * @param seek new position to set
	 * @throws IOException if an I/O error occurs
	 */
	private void waitFor(final long pos, final long seek)
		throws IOException
	{
		// Must be called holding lock, since lock.wait needs the monitor. The target is capped at
		// length so that a read near the end of a resource of known size does not wait for bytes
		// past its end. While the length is unknown, length is INDETERMINATE_LENGTH and pos alone
		// governs. The one-second timeout makes the loop recheck even when a notify() went to
		// another waiter, because the fill thread wakes only one thread per write. When the fill
		// stops early, cancelFill sets length to writePosition, so the loop exits and the read
		// that follows meets end of file.
		while (availableLocked() < Math.min(pos, length) && buffering)
		{
			try
			{
				lock.wait(1000);
			}
			catch (InterruptedException ex)
			{
				throw new InterruptedIOException();
			}
		}

		// The fill thread writes through the same RandomAccessFile and leaves its pointer at the
		// write position. Every buffered read must therefore seek here, under the lock, before
		// touching the file.
		in.seek(seek);
	}

	/**
	 * Cancel the fill thread.  This method will be common to early termination ({@link
	 * URLFillErrorEvent#DISPOSITION_IGNORE} dispositions as well as actual cancel dispositions.  The file length is set
	 * to {@link #writePosition} for the subsequent read methods.
	 *
	 * @param fill the stream to close.
	 */
	private void cancelFill(InputStream fill)
	{
		synchronized (lock)
		{
			if (UtilDebug.URL_INFO.show())
			{
				LogSupport.message(this, "cancelFill", "after receiving: " + writePosition + " / " + expected);
			}

			try
			{
				if (fill != null)
				{
					fill.close();
				}
			}
			catch (IOException ex)
			{
				// Attempt to close and failure are both ignored
			}

			fillStream = null;
			fillThread = null;
			// Normal completion also ends here. Marking the fill complete lets reader methods
			// switch buffering off after their next read. length becomes the byte count actually
			// written.
			fillComplete = true;
			length = writePosition;
			lock.notify();
		}
	}

	/**
	 * After an I/O error occurs, attempt to restart fill thread.  A new connection is made to the source, and a new
	 * fill thread is started, writing again from the beginning of the backing file.
	 *
	 * @param fill the stream to close.
	 */
	private void restartFill(InputStream fill)
	{
		// This runs on the fill thread and keeps the lock while reconnecting, so readers stay
		// blocked until the new connection is ready or has failed.
		synchronized (lock)
		{
			if (UtilDebug.URL_INFO.show())
			{
				LogSupport.message(this, "restartFill", "after receiving: " + writePosition + " / " + expected);
			}

			try
			{
				if (fill != null)
				{
					fill.close();
				}
			}
			catch (IOException e)
			{
				// Attempt to close exceptions are suppressed.
			}

			int retryCount = 0;

			for (;;)
			{
				try
				{
					// Simulate a connection failure while testing.

					if (UtilDebug.RESTART_URL_FAIL.show())
					{
						throw new IOException("Test exception");
					}

					openConnection();
				}
				catch (Throwable t)
				{
					// Only IOExceptions are retried, for up to MAX_RESTARTS attempts. A
					// FatalConnectionException or any other failure ends the fill at once.
					if (t instanceof IOException && ++retryCount < MAX_RESTARTS)
					{
						LogSupport.message(this, "restartFill", "Error opening connection: " + t);
						continue;
					}

					// Done if not IOException or after 3 attempts.

					cancelFill(null);

					// At this point, we can't continue due to an unrecoverable error. Inform listener that the
					// download has been reset.

					if (listener != null)
					{
						BufferFillEvent bfe = new BufferFillEvent(this, BufferFillEvent.TYPE_RESET_FAILED, 0, 0, null, -1);

						try
						{
							listener.onBufferReset(bfe);
						}
						catch (Exception ex)
						{
							LogSupport.exception(this, "restartFill", ex, true);
						}
					}

					// Send an exception to any error listeners.

					URLFillErrorEvent ev;

					if (t instanceof FatalConnectionException)
					{
						ev = new URLFillErrorEvent(this, 1, null, t.getLocalizedMessage(), URLFillErrorEvent.DISPOSITION_CANCEL);
					}
					else
					{
						ev = new URLFillErrorEvent(this, 1, t, URLFillErrorEvent.DISPOSITION_CANCEL);
					}

					// With only CANCEL offered, this call always throws unless a listener chose
					// IGNORE. Either way, the restart attempt ends here.
					try
					{
						fireURLFillErrorListener(ev);
					}
					catch (Throwable ignored)
					{
						// Ignore
					}

					return;
				}

				// At this point we know the connection does exist, so inform the listener that the download has been
				// reset.

				if (listener != null)
				{
					try
					{
						BufferFillEvent bfe = new BufferFillEvent(this, BufferFillEvent.TYPE_RESET, 0, length, null, -1);
						listener.onBufferReset(bfe);
					}
					catch (Exception ex)
					{
						LogSupport.exception(this, "restartFill", ex, true);
					}
				}

				// Start a new fill thread.

				Thread t = new WorkerThread(this, "URL Filler Thread " + ++restartCount);
				t.start();
				fillThread = t;
				fillComplete = false;
				// writePosition is reset so that data is rewritten from offset 0. Readers then
				// wait again until the new download catches up with them.
				writePosition = 0; //Previous buffering is moot

				lock.notify(); // Wake up any waits after opening a new connection
				return;
			}
		}
	}

	/**
	 * Fill the buffer.  Read from the source, pass to the listener, and write to the file.  After each write, update
	 * the write position and send a notify() signal in case a reader is waiting on available() to become large
	 * enough.
	 */
	@Override
	public void run()
	{
		InputStream fill = fillStream;
		// out is the same object as in, so writes move the file pointer that readers use. This is
		// why both sides work under lock and both seek before each operation.
		RandomAccessFile out = in;
		byte[] buf = new byte[8192];
		long totalRead = 0;

		long startTime = System.currentTimeMillis();

		try
	    {
			while (true)
			{
				// An interrupt from close() ends the loop between reads. The interrupt status is
				// cleared by the check.
				if (Thread.interrupted())
				{
					LogSupport.message(this, "run", "Data download interrupted after " + totalRead + " bytes.");
					fillError = new InterruptedException("Data download interrupted.");
					break;
				}

				try
				{
					// Reading from the input stream

					int nread = 0;
					Arrays.fill(buf, (byte)0xFA); // bad byte value for diff

					try
					{
						if ((nread = fill.read(buf)) < 0)
						{
							break;
						}
					}
					catch (EOFException ignored)
					{
						// End of stream reached.

						break;
					}
					catch (InterruptedIOException intx)
					{
						LogSupport.message(this, "run", "Data download interrupted after " + totalRead + " bytes.");
						fillError = intx;
						break;
					}
					catch (Throwable t)
					{
						LogSupport.error(this, "run", "Read error while downloding " + source + " to " + file +
							": " + Debug.getStackTrace(t));

						// Read errors may cancel or restart the fill.

						URLFillErrorEvent ev = new URLFillErrorEvent(this, 1, t,
							URLFillErrorEvent.DISPOSITION_CANCEL | URLFillErrorEvent.DISPOSITION_RESTART);
						// A read failure offers either a cancel or a restart from the beginning.
						// This call throws for either choice.
						fireURLFillErrorListener(ev);
					}

					totalRead += nread;

					// When throttling debug is active, sleep based on the specified
					// bytes per second.
					// FFR: could make it refer to the source so we know it is ABR...

					if (UtilDebug.DOWNLOAD_THROTTLE.show())
					{
						int bytesPerSec = UtilTuning.ThrottledURLDownloadSpeed.getIntValue();
						// This local expected shadows the field and holds milliseconds, not bytes.
						// For example, 16384 bytes at 8192 bytes per second gives 2000 ms.
						long expected = totalRead * 1000 / bytesPerSec; //expected elapsed milliseconds

						// Note: we do this in two steps so that if the call to sleep wakes too early, we'll
						// keep sleeping (as we should since we have no reason to wake early).

						while (true)
						{
							long actual = System.currentTimeMillis() - startTime;
							if (UtilDebug.URL_INFO.show())
							{
								// 8 * bytes * 1000 / ms gives bits per second. Math.max(1, actual)
								// avoids division by zero on the first pass.
								LogSupport.message(this, "run", "Bytes: " + totalRead + "\t millisec: " + actual +
									"\t bps: " + 8*(totalRead*1000)/Math.max(1,actual));
							}

							// Sleeping stops once the download is within 50 ms of the target pace.
							// The loop sleeps again if sleep returned early.
							if (expected - actual < 50) //TODO: No systemflag to allow the tuning of the 50?
							{
								break;
							}

							Thread.sleep(expected - actual);
						}
					}

					// Passing to the access listener, if any

					if (listener != null)
					{
						try
						{
							BufferFillEvent ev = new BufferFillEvent(this, BufferFillEvent.TYPE_WRITE, totalRead, length, buf, nread);
							listener.onBufferWrite(ev);
						}
						catch (FillDispositionException dispEx)
						{
							// A listener may cancel or restart the fill by throwing a
							// FillDispositionException, so these are passed through unreported.
							throw dispEx;
						}
						catch (Throwable t)
						{
							LogSupport.error(this, "run", "Parser error while downloding " + source + " to " + file +
								": " + Debug.getStackTrace(t));

							final URLFillErrorEvent ev = new URLFillErrorEvent(this, 999, t, URLFillErrorEvent.DISPOSITION_CANCEL);
							fireURLFillErrorListener(ev);
						}
					}

					// Writing to the file

					try
					{
						synchronized (lock)
						{
							// The seek is needed on every pass because a reader may have moved the
							// shared pointer since the last write.
							out.seek(writePosition);
							out.write(buf, 0, nread);
							writePosition += nread;
							// This wakes at most one waiting reader. The others continue after
							// their one-second wait timeout.
							lock.notify();
						}
					}
					catch (InterruptedIOException intx)
					{
						LogSupport.message(this, "run", "Data download interrupted after " + totalRead + " bytes.");
						fillError = intx;
						break;
					}
					catch (Throwable t)
					{
						LogSupport.error(this, "run", "Write error while downloding " + source + " to " + file +
							": " + Debug.getStackTrace(t));

						// We may want to abort on write errors, but give client a chance to do something if desired

						final URLFillErrorEvent ev = new URLFillErrorEvent(this, 2, t, URLFillErrorEvent.DISPOSITION_CANCEL);
						fireURLFillErrorListener(ev);
					}
				}
				catch (RetryFillException rsfe)
				{
					// A retry is handled as a full restart from the beginning.
					throw new RestartFillException();
				}
			} //End while
		}
	    catch (RestartFillException rsfe)
		{
			//User wants to restart the connection.

			restartFill(fill);
			return;
		}
		catch (RetryFillException rtfe)
		{
			//User wants to restart the connection.

			restartFill(fill);
			return;
		}
		catch (CancelFillException cfe)
		{
			//User wants to cancel the fill.

			cancelFill(fill);
			return;
		}
	    catch (InterruptedException intx)
		{
			LogSupport.message(this, "run", "Data download interrupted after " + totalRead + " bytes.");
			fillError = intx;
			cancelFill(fill);
			return;
		}
		catch (Throwable t)
		{
			try
			{
				// Only IGNORE is offered here. Whatever the listeners answer, the error is
				// recorded and the fill is cancelled below.
				URLFillErrorEvent ev = new URLFillErrorEvent(this, 2, t, URLFillErrorEvent.DISPOSITION_IGNORE);
				fireURLFillErrorListener(ev);
			}
			catch (FillDispositionException fdex)
			{
				// cancel requested
			}
			catch (Throwable t2)
			{
				LogSupport.exception(this, "run", t2, true);
				LogSupport.exception(this, "run", t, true);
			}

			fillError = t;
			cancelFill(fill);
			return;
		}

		// Download is finished, commit changes to the file & inform the buffer fill listener of completion.

		if (UtilDebug.URL_INFO.show())
		{
			LogSupport.message(this, "run", "Downloaded: " + totalRead + " / " + expected + ", " +
				"Cached: " + writePosition + " / " + expected);
		}

		synchronized (lock)
		{
			try
			{
				// The shared pointer is put back at the reader's position.
				out.seek(position);
			}
			catch (IOException ex)
			{
				// Ignore
			}

			try
			{
				// The length is taken from the backing file rather than from writePosition. A
				// difference between the two is only logged.
				length = out.length();
			}
			catch (IOException ex)
			{
				// Ignore
			}

			if (length != writePosition)
			{
				LogSupport.error(this, "run", "Backing file length (" + length +
					" bytes) differs from download length (" + writePosition + " bytes)");
			}

			if (expected < 0)
			{
				// Some servers report the length only after the body has been read. If none is
				// reported, the bytes written are taken as the full length.
				long postContentLen = connection.getContentLength();

				if (postContentLen >= 0)
				{
					// We got it!
					expected = postContentLen;
				}
				else
				{
					// If we never got expected/content length before writing the file... assume what was written is what
					// we have.
					expected = length;
				}

				if (UtilDebug.URL_INFO.show())
				{
					LogSupport.message(this, "run", "Finalizing expected length: " + expected);
				}
			}

			if (length < expected)
			{
				String msg = "Incomplete download: " + length + " / " + expected;
				String userMsg = i18n.getString(StringsProperties.RANDOMACCESSURL_INCOMPLETE, length+"", expected+"");
				LogSupport.error(this, "run", msg);
				URLFillErrorEvent ev = new URLFillErrorEvent(this, 1, new RuntimeException(msg), userMsg,
					URLFillErrorEvent.DISPOSITION_IGNORE | URLFillErrorEvent.DISPOSITION_RESTART);

				// Allow either a restart, or carry on with what was received (leaving the file in read-only mode).

				try
				{
					// Listeners may restart, or they may accept the partial data by ignoring or
					// cancelling. In the latter case the fill ends with length equal to the bytes
					// received.
					fireURLFillErrorListener(ev);
				}
				catch (RestartFillException fdex)
				{
					restartFill(fill);
					return;
				}
				catch (FillDispositionException fdex)
				{
					//cancel fill requested
				}
			}

			if (listener != null)
			{
				try
				{
					BufferFillEvent bfe = new BufferFillEvent(this, BufferFillEvent.TYPE_DONE, length, length, null, -1);
					listener.onBufferDone(bfe);
				}
				catch (RestartFillException fdex)
				{
					restartFill(fill);
					return;
				}
				catch (FillDispositionException fdex)
				{
					//cancel fill requested
				}
				catch (Exception ex)
				{
					LogSupport.exception(this, "run", ex, true);
				}
			}

			// This closes the stream and marks the fill complete, with the same handling as an
			// early cancel.
			cancelFill(fill);
		}
	}


// Inner Classes

    /**
     * An exception to signal that the URLConnection was an unrecoverable failure (an HTTP status of 300 or above).
     */
    public class FatalConnectionException
		extends RuntimeException
    {
		private String localizedMsg;

		/**
		 * The message passed to super is for logs. The localized text is returned by
		 * getLocalizedMessage for display, and restartFill passes it into its error event.
		 */
		private FatalConnectionException(int statusCode, String statusMsg)
		{
			super("HTTP connection failed: " + statusCode + " -- " + statusMsg);
			localizedMsg = i18n.getString(StringsProperties.RANDOMACCESSURL_HTTPERRORMSG, statusCode+"", statusMsg);
		}

		/**
		 * Returns a more detailed message useful for displaying to a user.
		 * 
		 * @return a localized message for display to a user.
		 */
		@Override
		public String getLocalizedMessage()
		{
			return localizedMsg;
		}
	}


	/**
	 * A common parent class for all exceptions that notify the fill thread that it should take some action.
	 */
	public static class FillDispositionException
		extends RuntimeException
	{
		private FillDispositionException(String msg)
		{
			super(msg);
		}
    }

	/**
	 * Signals that the URL connection must be restarted from the very beginning.
	 */
    public static class RestartFillException
		extends FillDispositionException
    {
		private RestartFillException()
		{
			super("Restart fill thread.");
		}
    }

	/**
	 * Signals that the fill should be retried.
	 */
    public static class RetryFillException
		extends FillDispositionException
    {
		private RetryFillException()
		{
			super("Retry fill from checkpoint.");
		}
    }

	/**
	 * Signals that the fill thread needs to cancel all operations for good.
	 */
    public static class CancelFillException
		extends FillDispositionException
    {
		private CancelFillException()
		{
			super("Cancel fill thread.");
		}
    }


	/**
	 * A simple handler for the registry that logs exceptions coming from listeners.
	 */
	private static class FiringThrowableHandler
		implements ThrowableListener
	{
		/**
		 * This receives exceptions thrown by error listeners while the registry fires them, and
		 * logs them.
		 */
		public void exceptionThrown(Exception e)
		{
			LogSupport.exception(this, "fireURLFillErrorListener", e, true);
		}

		public void errorThrown(Error e)
		{
			LogSupport.exception(this, "fireURLFillErrorListener", e, true);
		}
	}
}
