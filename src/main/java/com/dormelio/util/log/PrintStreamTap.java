package com.dormelio.util.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A print stream that stands in for a console stream: it echoes to the source stream (unless echoing is off),
 * copies to any extra taps, and keeps each line in a history buffer.
 */
public class PrintStreamTap extends PrintStream {
	private final PrintStream source;
	private final HistoryBuffer history;
	private final CopyOnWriteArrayList<PrintStream> taps = new CopyOnWriteArrayList<PrintStream>();
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private volatile boolean echoing = true;

	/**
	 * Creates a tap.
	 * 
	 * @param source the stream that is tapped
	 * @param history the buffer that receives each line
	 */
	public PrintStreamTap(PrintStream source, HistoryBuffer history) {
		super(source, true);
		this.source = source;
		this.history = history;
	}

	/**
	 * Gets the stream that is tapped.
	 * 
	 * @return the source stream
	 */
	public PrintStream getSourceStream() {
		return source;
	}

	/**
	 * Turns echoing to the source stream on or off.
	 * 
	 * @param echo true to echo
	 */
	public void setEchoing(boolean echo) {
		echoing = echo;
	}

	/**
	 * Adds a stream that receives a copy of all output.
	 * 
	 * @param strm the stream
	 */
	public void addTap(PrintStream strm) {
		taps.addIfAbsent(strm);
	}

	/**
	 * Removes a stream added with {@link #addTap(PrintStream)}.
	 * 
	 * @param strm the stream
	 */
	public void removeTap(PrintStream strm) {
		taps.remove(strm);
	}

	@Override
	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		if (echoing) {
			source.write(buf, off, len);
		}
		for (PrintStream tap : taps) {
			tap.write(buf, off, len);
		}
		synchronized (line) {
			for (int ix = off; ix < off + len; ix++) {
				if (buf[ix] == '\n') {
					history.add(line.toString().replace("\r", ""));
					line.reset();
				} else {
					line.write(buf[ix]);
				}
			}
		}
	}

	@Override
	public void flush() {
		source.flush();
		for (PrintStream tap : taps) {
			tap.flush();
		}
	}
}
