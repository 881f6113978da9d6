package com.dormelio.util.event;

import java.util.EventObject;

/**
 * Tells a {@link BufferFillListener} about the progress of a buffer being filled from a download.
 */
public class BufferFillEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /** A chunk of data was written to the buffer. */
    public static final int TYPE_WRITE = 1;
    /** The buffer was reset because the download restarted. */
    public static final int TYPE_RESET = 2;
    /** The buffer is complete. */
    public static final int TYPE_DONE = 3;
    /** The buffer was reset because a restart of the download failed. */
    public static final int TYPE_RESET_FAILED = 4;

    private final int type;
    private final long position;
    private final long length;
    private final byte[] data;
    private final int count;

    /**
     * Creates the event.
     *
     * @param source the buffer
     * @param type one of the TYPE_ constants
     * @param position the number of bytes received so far
     * @param length the expected length of the buffer
     * @param data the bytes written (for TYPE_WRITE), else null
     * @param count the number of bytes of data written, or -1
     */
    public BufferFillEvent(Object source, int type, long position, long length, byte[] data, int count) {
	super(source);
	this.type = type;
	this.position = position;
	this.length = length;
	this.data = data;
	this.count = count;
    }

    /** @return one of the TYPE_ constants */
    public int getType() {
	return type;
    }

    /** @return the number of bytes received so far */
    public long getPosition() {
	return position;
    }

    /** @return the expected length of the buffer */
    public long getLength() {
	return length;
    }

    /** @return the bytes written (for TYPE_WRITE), else null; valid only during the call */
    public byte[] getData() {
	return data;
    }

    /** @return the number of bytes of data written, or -1 */
    public int getCount() {
	return count;
    }
}
