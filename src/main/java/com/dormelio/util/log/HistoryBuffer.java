package com.dormelio.util.log;

/**
 * Keeps the last lines of console output.
 */
public class HistoryBuffer {
	private final String[] lines;
	private int next = 0;
	private int count = 0;

	/**
	 * Creates a buffer.
	 * 
	 * @param size the number of lines kept
	 */
	public HistoryBuffer(int size) {
		lines = new String[size];
	}

	/**
	 * Adds a line, dropping the oldest when the buffer is full.
	 * 
	 * @param line the line
	 */
	public synchronized void add(String line) {
		lines[next] = line;
		next = (next + 1) % lines.length;
		if (count < lines.length) {
			count++;
		}
	}

	/**
	 * Gets the lines kept.
	 * 
	 * @return the lines, oldest first
	 */
	public synchronized String[] getAll() {
		String[] result = new String[count];
		int start = (next - count + lines.length) % lines.length;
		for (int ix = 0; ix < count; ix++) {
			result[ix] = lines[(start + ix) % lines.length];
		}
		return result;
	}
}
