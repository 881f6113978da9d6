package com.dormelio.util.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * A common interface for all RandomAccessFile-like classes. General methods to support random access, as well as
 * synchronizing access appropriately.
 */
public interface RandomDataInput
	extends DataInput
{
	/**
	 * Returns the current offset in this file.
	 *
	 * @return the offset from the beginning of the file, in bytes, at which the next read or write occurs.
	 * @exception IOException if an I/O error occurs.
	 */
	long getFilePointer()
		throws IOException;

	/**
	 * Randomly access the backing file.
	 *
	 * @param pos position to seek to
	 * @throws IOException if an I/O error occurs
	 */
	void seek(long pos)
		throws IOException;

	/**
	 * Length of the resource as currently known.
	 *
	 * @return the current length.
	 */
	long length()
		throws IOException;

	/**
	 * Return the length of the resource as reported by its source.
	 *
	 * @return the expected length if known, or the current length if any.
	 */
	long getExpectedLength();

	/**
	 * Get the lock object that must be held around reads, skips, and other manipulations of the file when the fill
	 * thread is still alive.  While filling is not complete, a fill thread may have to restart, and the error
	 * resolution may result in a different length or content being read.
	 *
	 * @return the spinlock object that derived classes must synchronize on
	 */
	Object getReadLock();

	/**
	 * Close this resource
	 * @throws IOException if close or releasing resources fails
	 */
	void close()
		throws IOException;
}
