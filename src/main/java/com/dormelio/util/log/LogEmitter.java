package com.dormelio.util.log;

import com.dormelio.util.WorkerThread;
import com.google.inject.Singleton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Processes log entries from a {@link Logger} and emits them out to the desired streams.
 */
@Singleton
public class LogEmitter implements Runnable {
	private static final String WHITESPACE =
		"                                "; //$NON-NLS-1$

	private final Thread processor;
	/** Flag for whether or not this processor is running, regardless of interrupt state. */
	private boolean running = false;
	/** Lock for the various internal fields. */
	private final Object lock = new Object();
	/** Once {@code true} the processor is shutdown; may NOT be reset to false. */
	private boolean terminal = false;
	/** The active head of the active log queue; may be {@code null} if no queue is present. */
	private LogEntry head = null;
	/** The current tail of the active log queue; may be {@code null} if no queue is present. */
	private LogEntry tail = null;

	/**
	 * Creates a new (running) processor with a queue for processing.
	 */
	LogEmitter() {
		// The worker thread starts from the constructor, so the queue is drained as soon as the
		// emitter exists.
		processor = new WorkerThread(this, "Default LogEmitter"); //$NON-NLS-1$
		// As a daemon, this thread does not keep the JVM alive. Entries still queued at exit may
		// not be printed.
		processor.setDaemon(true);
		processor.start();
	}

	/**
	 * Terminates the processor once the queued entries have been emitted; further entries are ignored.
	 */
	void terminate() {
		synchronized(lock) {
			// Entries already queued are still emitted. getNextEntry only reports the end once the
			// queue is empty.
			terminal = true;
			lock.notify();
		}
	}

	/**
	 * Adds the specified entry to the internal queue.
	 * 
	 * @param context The context of the element.
	 * @param message The message for the entry.
	 * @param time The log time for the entry.
	 * @param mode The timestamping mode for the entry.
	 */
	void add(String context, String message, long time, byte mode) {
		// The entry is built outside the lock to keep the locked section short.
		LogEntry e = new LogEntry(context, message, time, mode);
		
		synchronized(lock) {
			// Once terminal, new entries are dropped without notice.
			if(terminal) {
				return;
			}
			
			if(tail == null) {
				/* An empty queue; create new links: */
				tail = e;
				head = e;
			}
			else {
				/* Add at the end: */
				tail.next = e;
				tail = e;
			}
			
			// The processing thread is the only waiter, so notify() is enough.
			lock.notify();
		}
	}
	
	/**
	 * Retrieves the next element for processing from the queue. This method should only ever be called from the processing
	 * thread.
	 * 
	 * @return The next {@link LogEntry} for processing; may be {@code null} if there are no more messages and the processing
	 * is in its terminal state (see {@link #terminate()}).
	 */
	private LogEntry getNextEntry() {
		synchronized(lock) {
			while(head == null && !terminal && !Thread.currentThread().isInterrupted()) {
				try {
					// The timed wait makes the loop re-check the interrupt state at least every 5
					// seconds.
					lock.wait(5000L);
				}
				catch(InterruptedException intx) {
					// Catching the exception clears the interrupt status, so terminal records the
					// shutdown instead.
					terminal = true;
				}
			}
			
			// Clears an interrupt that arrived without a wait. An interrupt ends processing in the
			// same way as terminate().
			if(Thread.interrupted()) {
				/* Clear the interrupt and terminate: */
				terminal = true;
			}

			// A null return only happens once terminal is set, and then it also stops the run
			// loop.
			if(head == null) {
				/* We are all out of data: */
				if(terminal) {
					running = false;
				}
				return null;
			}
			
			LogEntry e = head;
			head = e.next;
			// Unlinks the entry so it keeps no reference to the rest of the queue.
			e.next = null;
			if(head == null) {
				tail = null;
			}
			
			return e;
		}
	}

	public void run() {
		// One buffer is reused for every entry. emit() resets it first.
		StringBuilder buf = new StringBuilder();
		
		try {
			running = true;
			while(running) {
				/* Try to get a valid entry: */
				LogEntry cur = getNextEntry();
				
				// A failure while emitting one entry is printed and the loop continues with the
				// next entry.
				try {
					if(cur != null) {
						cur.emit(buf);
					}
				}
				catch(Throwable t) {
					/* Log broken, but we can still print: */
					t.printStackTrace();
				}
			}
		}
		catch(Throwable t) {
			/* Log broken, but we can still print: */
			t.printStackTrace();
		}
		finally {
			System.err.println("Logging terminated: " + Thread.currentThread()); //$NON-NLS-1$
		}
	}
	
	
	
	/*-------------------------------------------------------------------------------------------*/
	/*--------------------------------- Private Inner Classes -----------------------------------*/
	/*-------------------------------------------------------------------------------------------*/
	/** A single log entry to be processed by an emitter. */
	private static class LogEntry implements LogConstants {
		/** The next entry, if any, in the emitter's processing queue. */
		private LogEntry next = null;
		/** The log time of the entry. */
		private long logTime = -1;
		/** The time mode for the entry. */
		private byte timeMode = 0x00;
		/** The context of the entry, if any. */
		private String context = null;
		/** The message for the entry. */
		private String message = null;

		/**
		 * Creates a new instance of this class.
		 */
		LogEntry(String context, String message, long time, byte mode) {
			this.logTime = time;
			this.timeMode = mode;
			this.context = context;
			this.message = message;
		}
		
		/**
		 * Formats this log entry and emits it to {@link System#err}.
		 * 
		 * @param buf The buffer to use in case anything line break prefixing needs to take place.
		 */
		void emit(StringBuilder buf) {
			buf.setLength(0);

			// Append the target time, if there is one:
			if (logTime > 0L) {
				Date date;
				DateFormat fmt;
				switch(timeMode) {
					case 3: // raw milliseconds
						buf.append(logTime);
						buf.append(' ');

						break;
					case 1: // time of day
						date = new Date(logTime);
						fmt = new SimpleDateFormat("HH:mm:ss SSS");
						buf.append(fmt.format(date));
						buf.append(" ");

						break;
					case 2: // date and time
						date = new Date(logTime);
						fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
						buf.append(fmt.format(date));
						buf.append(" ");

						break;
				}
			}

			// Append the context, if there is one:
			if (context != null) {
				buf.append(context);
				buf.append(": "); //$NON-NLS-1$
			}
			
			int prefixLen = buf.length();
			int len = message.length();
			/* Start with a count of one line (zero newlines): */
			int prefixCount = 1;
			for(int last = message.indexOf('\n'); last >= 0; last = message.indexOf("\n", last + 1)) { //$NON-NLS-1$
				prefixCount++;
			}
			
			// Estimates the characters written: the message, plus the prefix and a line end for
			// every line. A prefix of 18 and message "a\nb" give 3 + 2 * (18 + 1) = 41.
			len += prefixCount * (prefixLen + 1);

			// Rotation happens before printing, so this entry lands in the new file rather than
			// past the limit.
			LogSupport.checkAndRotate(len); // check and rotate as necessary

			// Append the message:
			int prev = 0, nl = 0;
			while((nl = message.indexOf('\n', prev)) >= 0) {
				buf.append(message.substring(prev, nl));
				// Printing goes through System.err, which is the tap, so each line also reaches
				// the history and any log file.
				System.err.println(buf.toString());
				prev = nl + 1;
				buf.setLength(0);
				
				// We need to quickly and dirtily left pad up to the prefix length:
				for(int i = prefixLen; i > 0; ) {
					if(i > WHITESPACE.length()) {
						buf.append(WHITESPACE);
						i -= WHITESPACE.length();
					}
					else {
						buf.append(WHITESPACE.substring(0, i));
						i = 0;
					}
				}
			}
			
			buf.append(message.substring(prev));
			System.err.println(buf.toString());
		}

		@Override
		public String toString() {
			return "LogEntry: [" + context + "] @" + logTime + " '" + message + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
