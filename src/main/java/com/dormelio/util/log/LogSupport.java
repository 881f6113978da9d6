package com.dormelio.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Support class for all the {@link Logger} support in the application; most logging (and error handling) calls go
 * through this class.
 * <p>
 * This class also manages the console taps, the in-memory history, and the log file with its rotation.
 * </p>
 */
public abstract class LogSupport implements LogConstants {
	/** The default volume of history that is maintained. */
	private static final int DFT_HISTORY_LEN = 50;

	/** A buffer that keeps a history of the logged data. */
	private static final HistoryBuffer history = new HistoryBuffer(DFT_HISTORY_LEN);

	/** An unmolested cached reference to the default System output stream. */
	private static final PrintStream sysOut = System.out;
	/** An unmolested cached reference to the default System error stream. */
	private static final PrintStream sysErr = System.err;

	/** A tap that is strategically inserted in place of {@link System#out}. */
	private static final PrintStreamTap outTap =
		new PrintStreamTap(sysOut, history);
	/** A tap that is strategically inserted in place of {@link System#err}. */
	private static final PrintStreamTap errTap =
		new PrintStreamTap(sysErr, history);

	/**
	 * The set of destinations that the log entries are directed to (bit 1: console, bit 2: file). By default, log
	 * entries are directed to the console.
	 */
	private static byte destination = 1;

	/**
	 * The {@link File} with which the current log stream is associated, or {@code null} if this is not writing to a
	 * file.
	 */
	private static File logFile = null;

	/**
	 * The Suffix to apply to files produced during log rotation.
	 */
	private static String fileSuffix = null;

	/**
	 * A print stream wrapper for the log file output stream.
	 */
	private static PrintStream logStrm = null;

	/**
	 * The current maximum length for the log file; if writing the next message would make the file reach this value,
	 * then it is rotated first.
	 */
	private static long maxLogLen = -1L;


	private static volatile Logger instance = null;
	/** The log emitter that is currently configured. */
	private static volatile LogEmitter dftEmitter = null;

	static {
		/* Immediately install the taps: */
		System.setOut(outTap);
		// The taps are in place from the first use of this class. Everything printed after that is
		// captured, wherever it comes from.
		System.setErr(errTap);
	}

	public static void initialize() {
		/* Touch ExTRASupport early so that ExTRA is set up, if it's present. */
		try {
			// Only for its side effect: this runs ExTRASupport's static setup. Failures go to the
			// original stderr.
			ExTRASupport.isExtraConfigured();
		} catch (Throwable t) {
			t.printStackTrace(sysErr);
		}

		/* Bring up the instance (and its default emitter) if necessary. */
		createInstance();
	}
	
	static void initialize(Logger iLogger, LogEmitter iEmitter) {
		// Both are set before initialize(), so createInstance() sees an instance and keeps these
		// instead of creating defaults.
		dftEmitter = iEmitter;
		instance = iLogger;
		initialize();
	}
	
	/**
	 * Only the emitter is stopped. The instance stays set, so getInstance() will not create a
	 * fresh logger afterwards.
	 */
	public static void terminate() {
		stopInstance();
	}

	/**
	 * Gets the (protected) original System output stream.
	 * 
	 * @return the reference to which {@code System.out} originally referred.
	 */
	public static PrintStream getSystemOut() {
		return sysOut;
	}

	/**
	 * Gets the (protected) original System error stream.
	 * 
	 * @return the reference to which {@code System.err} originally referred.
	 */
	public static PrintStream getSystemErr() {
		return sysErr;
	}

	/**
	 * Gets the full set of destination flags for the log output.
	 * 
	 * @return the destination flags for all output (may be 0).
	 */
	public static byte getDestination() {
		return destination;
	}

	/** Returns TRUE if the log data will be sent to the system console. */
	public static boolean isLoggingToConsole() {
		return (destination & 1) == 1;
	}

	/**
	 * Configures the log console to be enabled (receiving output) or disabled.
	 * 
	 * @param b TRUE to allow output to be sent to the system console.
	 */
	public static synchronized void setLoggingToConsole(boolean b) {
		byte oldDest = destination;
		if (b) {
			destination |= 1;
		} else {
			// Clears only bit 1. Bit 2, the file bit, is left unchanged.
			destination &= ~1;
		}

		// The taps are only updated on an actual change, so repeated calls do nothing.
		if (destination != oldDest) {
			outTap.setEchoing(isLoggingToConsole());
			errTap.setEchoing(isLoggingToConsole());
		}
	}

	/** Returns TRUE if the log data will be sent to a file. */
	public static boolean isLoggingToFile() {
		// Requires both the file bit and an open stream. A file that failed to reopen after
		// rotation reads as not logging.
		return ((destination & 2) == 2) && (logStrm != null);
	}

	/**
	 * Configures the log file to be enabled (receiving output) or disabled.
	 * 
	 * @param b TRUE to allow output to be sent to the log file.
	 */
	public static synchronized void setLoggingToFile(boolean b) {
		// Setting the bit opens nothing. Output reaches a file only after setLogFile has opened a
		// stream.
		if (b) {
			destination |= 2;
		} else {
			destination &= ~2;
			closeLogStream(); // no longer need to have one open
		}
	}

	/**
	 * Sets all the destinations for the log console output.
	 * 
	 * @param dest the complete set of destinations for console output.
	 */
	public static synchronized void setDestination(byte dest) {
		// Replaces all bits at once. Tap echoing and any open log stream are left as they are.
		destination = dest;
	}

	/**
	 * Gets the log file that is associated with this log. This is the most recently passed value to
	 * {@link #setLogFile(File)}.
	 * 
	 * @return the log file to which ALL output is sent.
	 */
	public static File getLogFile() {
		return logFile;
	}

	/**
	 * Gets the stream to the current log file.
	 * 
	 * @return The stream to the log file that was most recently supplied to {@link #setLogFile(File)}, or {@code null} if no
	 *         such log file is active.
	 */
	public static PrintStream getLogStream() {
		return logStrm;
	}

	/**
	 * Directs all logging and error messages to the indicated file, with a standard maximum file length of 2,000,000 bytes.
	 * <p>
	 * This method calls {@link #setLogFile(File, long)} with 2,000,000 bytes for the rollover length.
	 * </p>
	 * 
	 * @param f the file to which to log. The value of {@code null} can be provided to close any existing log stream.
	 * 
	 * @exception IOException if an error occurs while accessing the file.
	 */
	public static void setLogFile(File f) throws IOException {
		setLogFile(f, 2000000L);
	}
	
	/**
	 * Directs all logging and error messages to the indicated file, appending to it, with the maximum file length of
	 * the indicated amount.
	 * 
	 * @param f the file to which to log. The value of {@code null} can be provided to close any existing log stream.
	 * @param rollOverLen the maximum length for each log file before it is rolled over.
	 * 
	 * @exception IOException if an error occurs while accessing the file.
	 */
	public static synchronized void setLogFile(File f, long rollOverLen) throws IOException {
		if (f == logFile) {
			return; // don't bother if they've asked to set the log file to its current value
		}

		// Compared on the path as given, before canonicalization. A different spelling of the
		// current file therefore reopens it.
		if ((f != null) && f.equals(logFile)) {
			return; // don't bother if they've asked to set the log file to its current value
		}

		FileOutputStream stream = null;
		PrintStream print = null;
		if (f != null) {
			f = f.getCanonicalFile();
			// The new file is opened in append mode before the old one is closed. If opening
			// fails, the IOException leaves the current log stream in place.
			stream = new FileOutputStream(f, true);
			print = new PrintStream(stream);
		}

		closeLogStream(); // Dump any pre-existing stream

		logFile = f;
		// The limit is stored even when f is null. A value of zero or less turns rotation off.
		maxLogLen = rollOverLen;
		if (f == null) {
			return;
		}

		setLogStream(print);

		// Determine the configured file "suffix," which is kept at the end of rotated file names:
		String name = f.getName();
		// The suffix is the text after the last dot: "app.log" gives "log" and "a.tar.gz" gives
		// "gz". A name with no dot gives null.
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			fileSuffix = name.substring(dot + 1);
		} else {
			fileSuffix = null;
		}

		// Giving a file turns on the file bit. Passing null leaves the bit set but with no stream.
		destination |= 2;
	}

	/**
	 * Redirect the log to use the indicated stream.
	 */
	private static void setLogStream(PrintStream strm) {
		closeLogStream(); // Dump any pre-existing stream
		logStrm = strm;
		// The stream is attached as a tap on both System.out and System.err. That is how logged
		// text reaches the file.
		addSystemTap(strm); // Add the log stream back into the queue.
	}

	/**
	 * Clears the current log file.
	 */
	public static synchronized void clearLogFile() {
		closeLogStream();
		logFile = null;
		fileSuffix = null;

		// since we're being asked to clear the log file, we'd better not
		// be directing our text to it.
		destination &= ~2;
	}

	/**
	 * Closes the currently open log stream, if there is one.
	 */
	private static void closeLogStream() {
		if (logStrm != null) {
			// The tap is removed before the stream is closed, so nothing is written to a closed
			// stream.
			removeSystemTap(logStrm); // Clear it out if it's being used.
			logStrm.close();
			logStrm = null;
		}
	}

	/**
	 * Checks to see if the log file is getting too big. If so, rotate out the log files as appropriate. This is called from
	 * {@link LogEmitter} before writing a message.
	 * 
	 * @param msgLen The length, in bytes, that the message is going to take up in the log.
	 */
	public static void checkAndRotate(int msgLen) {
		// Nothing to do unless logging to a file:
		if (!isLoggingToFile()) {
			// Unsynchronized early exit, so the common case of no file logging takes no lock.
			return;
		}

		synchronized (LogSupport.class) {
			// Rotates once the current size plus the coming message would reach the limit. With a
			// 2,000,000 limit, a 1,999,990-byte file and a 41-character message, it rotates.
			if (logFile != null && maxLogLen > 0 && logFile.length() + msgLen >= maxLogLen) {
				rotateLogs();
			}
		}
	}

	/**
	 * Renames the current log file to a time-stamped name, and opens a new log file with the configured name for
	 * further log records.
	 */
	private static void rotateLogs() {
		if (logFile == null) {
			return;
		}

		if (logStrm == null) {
			return;
		}

		// The stream is closed and untapped before renaming, so the file being renamed is not held
		// open.
		closeLogStream(); // Dump any pre-existing stream

		// Roll out the files:
		rename(logFile, fileSuffix);

		// Set up the new log:
		FileOutputStream stream = null;
		try {
			// Reopens under the configured name. If the rename failed, this appends to the same
			// file.
			stream = new FileOutputStream(logFile.getCanonicalPath(), true);
			setLogStream(new PrintStream(stream));
		} catch (Exception ex) {
			System.err.println("Unable to reopen log file after rotation.\n  " + ex.getMessage()); //$NON-NLS-1$
			closeLogStream();

			// If we can't even open up the log then there's no point in leaving this
			// constantly trying.
			maxLogLen = -1L;
			logFile = null;
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable t) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Renames the given log file to a unique name containing the current date and time, keeping the suffix at the end.
	 * 
	 * @param logfile the file to rename.
	 * @param suffix the file suffix, or {@code null} if there is none.
	 */
	private static void rename(File logfile, String suffix) {
		String name = logfile.getName();
		String base;

		if (suffix != null) {
			String tail = "." + suffix; //$NON-NLS-1$
			// The suffix is kept only if the name really ends with it. Otherwise the timestamp
			// goes at the end.
			if (name.endsWith(tail)) {
				base = name.substring(0, name.length() - tail.length());
			} else {
				base = name;
				suffix = null;
			}
		} else {
			base = name;
		}

		DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss"); //$NON-NLS-1$
		String dt = fmt.format(new Date());

		String nextName;
		if (suffix != null) {
			// For example, "app.log" becomes "app.<yyyy-MM-dd_HH.mm.ss>.log", placed in the same
			// directory.
			nextName = base + "." + dt + "." + suffix; //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			nextName = base + "." + dt; //$NON-NLS-1$
		}

		File nextFile = new File(logfile.getParent(), nextName);
		// A failed rename is only reported. The caller reopens the original name anyway.
		if (!logfile.renameTo(nextFile)) {
			System.err.println("rename failed");
		}
	}

	/*-----------------------------------------------------------------------------------------------*/
	/*----------------------------- Basic methods for managing console taps -------------------------*/
	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * Adds a duplication output stream that receives copies of all printed data.
	 * 
	 * @param strm the stream to which all data will be sent, in addition to the current log stream(s).
	 */
	public static void addSystemTap(PrintStream strm) {
		outTap.addTap(strm);
		errTap.addTap(strm);
	}

	/**
	 * Removes a duplication output stream to which all printed data was being sent.
	 * 
	 * @param strm the stream that will no longer receive output.
	 */
	public static void removeSystemTap(PrintStream strm) {
		outTap.removeTap(strm);
		errTap.removeTap(strm);
	}

	/*-----------------------------------------------------------------------------------------------*/
	/*-------------------------------- History manipulation methods ---------------------------------*/
	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * Gets the buffered log history formatted as a single string.
	 * 
	 * @return collected log history.
	 */
	public static String getHistory() {
		StringBuilder buf = new StringBuilder();
		String[] data = history.getAll();
		for (int ix = 0; ix < data.length; ix++) {
			buf.append(data[ix]);
			// Every entry ends with "\n". An empty history gives "", which callers test for.
			buf.append("\n"); //$NON-NLS-1$
		}

		return buf.toString();
	}

	/**
	 * Replay the buffered log history to the indicated device.
	 * 
	 * <b>Note:</b> the indicated device should accept a line-by-line copy.
	 */
	public static void replayHistory(PrintStream strm) {
		// When given a tap, writes to the stream beneath it. Otherwise the replayed lines would be
		// captured into the history again.
		if (strm == outTap) {
			strm = outTap.getSourceStream();
		} else if (strm == errTap) {
			strm = errTap.getSourceStream();
		}
		if (strm == null) {
			return;
		}

		String[] data = history.getAll();
		for (int ix = 0; ix < data.length; ix++) {
			strm.println(data[ix]);
		}
	}

	/*-----------------------------------------------------------------------------------------------*/
	/*------------------------------------- Public Logging API --------------------------------------*/
	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * Logs the string {@code msg} through the configured {@link Logger}.
	 * 
	 * @param msg the message to log.
	 */
	public static void log(final String msg) {
		getInstance().log(msg);
	}

	/**
	 * Logs the string {@code msg} through the configured {@link Logger} on behalf of the indicated thread.
	 * 
	 * @param forGrp The group for which logging is being conducted.
	 * @param forThread The thread for which logging is being conducted.
	 * @param msg the message to log.
	 */
	public static void proxyLog(String forGrp, String forThread, String msg) {
		getInstance().proxyLog(forGrp, forThread, msg);
	}

	/**
	 * Logs the string {@code msg} through the configured {@link Logger}, with the indicated source and method as the
	 * originating context.
	 * 
	 * @param source the source of the message to log.
	 * @param method the callpoint method that indicates the code context.
	 * @param msg the message to log.
	 */
	public static void log(Object source, String method, String msg) {
		getInstance().log(source, method, msg);
	}

	/**
	 * Logs the string {@code msg} through the configured {@link Logger} on behalf of the indicated thread, with the
	 * indicated source and method as the originating context.
	 * 
	 * @param forGrp The group for which logging is being conducted.
	 * @param forThread The thread for which logging is being conducted.
	 * 
	 * @param source the source of the message to log.
	 * @param method the callpoint method that indicates the code context.
	 * @param msg the message to log.
	 */
	public static void proxyLog(String forGrp, String forThread, Object source, String method, String msg) {
		getInstance().proxyLog(forGrp, forThread, source, method, msg);
	}

	/**
	 * Sends the informational message {@code msg} through the configured {@link Logger}.
	 * 
	 * @param msg the message to log.
	 */
	public static void message(String msg) {
		getInstance().message(msg);
	}

	/**
	 * Sends the informational message {@code msg} through the configured {@link Logger} on behalf of the indicated
	 * thread.
	 * 
	 * @param forGrp The group for which logging is being conducted.
	 * @param forThread The thread for which logging is being conducted.
	 * @param msg the message to log.
	 */
	public static void proxyMessage(String forGrp, String forThread, String msg) {
		getInstance().proxyMessage(forGrp, forThread, msg);
	}

	/**
	 * Sends the informational message {@code msg} through the configured {@link Logger}, with the indicated source and
	 * method as the originating context.
	 * 
	 * @param source the source of the message to log.
	 * @param method the callpoint method that indicates the code context.
	 * @param msg the message to log.
	 */
	public static void message(Object source, String method, String msg) {
		getInstance().message(source, method, msg);
	}

	/**
	 * Sends the informational message {@code msg} with the given time through the configured {@link Logger}, with the
	 * indicated source and method as the originating context.
	 * 
	 * @param source the source of the message to log.
	 * @param method the callpoint method that indicates the code context.
	 * @param msg the message to log.
	 * @param time the time of the message.
	 */
	public static void message(Object source, String method, String msg, long time) {
		getInstance().message(source, method, msg, time);
	}

	/**
	 * Sends the error message {@code msg} through the configured {@link Logger}.
	 * 
	 * @param msg the message to log.
	 */
	public static void error(String msg) {
		getInstance().error(msg);
	}

	/**
	 * Sends the error message {@code msg} through the configured {@link Logger} on behalf of the indicated thread.
	 * 
	 * @param forGrp The group for which logging is being conducted.
	 * @param forThread The thread for which logging is being conducted.
	 * @param msg the message to log.
	 */
	public static void proxyError(String forGrp, String forThread, String msg) {
		getInstance().proxyError(forGrp, forThread, msg);
	}

	/**
	 * Sends the error message {@code msg} through the configured {@link Logger}, with the indicated source and method
	 * as the originating context.
	 * 
	 * @param source the source of the message to log.
	 * @param method the callpoint method that indicates the code context.
	 * @param msg the message to log.
	 */
	public static void error(Object source, String method, String msg) {
		getInstance().error(source, method, msg);
	}

	/**
	 * Sends the error message {@code msg} through the configured {@link Logger} on behalf of the indicated thread,
	 * with the indicated source and method as the originating context.
	 * 
	 * @param forGrp The group for which logging is being conducted.
	 * @param forThread The thread for which logging is being conducted.
	 * @param source the source of the message to log.
	 * @param method the callpoint method that indicates the code context.
	 * @param msg the message to log.
	 */
	public static void proxyError(String forGrp, String forThread, Object source, String method, String msg) {
		getInstance().proxyError(forGrp, forThread, source, method, msg);
	}

	/**
	 * Logs an exception through the configured {@link Logger}.
	 * 
	 * @param source The source of the error message (usually {@code "this"}).
	 * @param method The method in the source responsible for the exception message.
	 * @param ex The exception to process.
	 * @param trace TRUE if the full stacktrace is required.
	 */
	public static void exception(Object source, String method, Throwable ex, boolean trace) {
		getInstance().exception(source, method, ex, trace);
	}

	/**
	 * Logs an exception through the configured {@link Logger} on behalf of the indicated thread.
	 * 
	 * @param forGrp The group for which logging is being conducted.
	 * @param forThread The thread for which logging is being conducted.
	 * @param source The source of the error message (usually {@code "this"}).
	 * @param method The method in the source responsible for the exception message.
	 * @param ex The exception to process.
	 * @param trace TRUE if the full stacktrace is required.
	 */
	public static void proxyException(String forGrp, String forThread, Object source, String method, Throwable ex, boolean trace) {
		getInstance().proxyException(forGrp, forThread, source, method, ex, trace);
	}

	/**
	 * Logs an exception with a message through the configured {@link Logger}.
	 * 
	 * @param source The source of the error message (usually {@code "this"}).
	 * @param method The method in the source responsible for the exception message.
	 * @param ex The exception to process.
	 * @param trace TRUE if the full stacktrace is required.
	 * @param msg A message to pass along with the exception.
	 */
	public static void exception(Object source, String method, Throwable ex, boolean trace, String msg) {
		getInstance().exception(source, method, ex, trace, msg);
	}

	/**
	 * Logs an exception with a message through the configured {@link Logger} on behalf of the indicated thread.
	 * 
	 * @param forGrp The group for which logging is being conducted.
	 * @param forThread The thread for which logging is being conducted.
	 * @param source The source of the error message (usually {@code "this"}).
	 * @param method The method in the source responsible for the exception message.
	 * @param ex The exception to process.
	 * @param trace TRUE if the full stacktrace is required.
	 * @param msg A message to pass along with the exception.
	 */
	public static void proxyException(String forGrp, String forThread, Object source, String method, Throwable ex,
		boolean trace, String msg) {
		getInstance().proxyException(forGrp, forThread, source, method, ex, trace, msg);
	}

	/**
	 * Gets the logger instance that this class is configured to use, creating it if necessary.
	 * 
	 * @return The configured instance.
	 */
	public static Logger getInstance() {
		// The field is volatile, so this unlocked check is enough once an instance exists.
		// createInstance re-checks under the class lock.
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	/**
	 * Gets the log emitter that is backing logging for this class, creating the logger instance if necessary.
	 * 
	 * @return The emitter used for logging.
	 */
	public static LogEmitter getEmitter() {
		// Checks the instance, not the emitter. Both are assigned together in createInstance and
		// in initialize(Logger, LogEmitter).
		if (instance == null) {
			createInstance();
		}
		return dftEmitter;
	}

	private static synchronized void createInstance() {
		/* Quick test... */
		if (instance == null) {
			// The emitter is created first because the Logger is built on it.
			dftEmitter = new LogEmitter();
			instance = new Logger(dftEmitter);
		}
	}

	private static synchronized void stopInstance() {
		if (dftEmitter != null) {
			dftEmitter.terminate();
		}
	}
}
