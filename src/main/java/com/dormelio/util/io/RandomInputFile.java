package com.dormelio.util.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A {@link RandomDataInput} implementation that is layered on top of a {@link RandomAccessFile}.  Returns the file's
 * length at open time if asked for the expected length.
 */
public class RandomInputFile
	extends RandomAccessFile
	implements RandomDataInput
{
	/** The expected length. We cache based on the file's starting length. */
	private long expected = -1;

	/**
	 * Create a RandomDataInput from a file.
	 *
	 * @param path path to open
	 * @param mode "r" or "rw", or other standard RandomAccessFile modes
	 * @throws IOException if the file cannot be opened
	 */
	public RandomInputFile(String path, String mode)
		throws IOException
	{
		super(path, mode);
		// The expected length is captured once at open. Later writes through this object do not
		// change it.
		expected = new File(path).length();
	}

	/**
	 * Create a RandomDataInput from a file.
	 * @param file the file to open as a random access file
	 * @param mode the mode to open
	 * @throws IOException from the underlying random access file
	 */
	public RandomInputFile(File file, String mode)
		throws IOException
	{
		super(file, mode);
		expected = file.length();
	}

	/**
	 * Returns the expected length of the resource.  Since we know from which file we started... we return that.
	 *
	 * @return the expected length of the resource.
	 */
	public long getExpectedLength()
	{
		return expected;
	}

	/**
	 * Get the lock object that must be held around reads, skips, and other manipulations of the file when the fill
	 * thread is still alive.  While filling is not complete, a fill thread may have to restart, and the error
	 * resolution may result in a different length or content being read.
	 *
	 * @return the spinlock object that derived classes must synchronize on (ourself for RandomAccessFiles)
	 */
	public Object getReadLock()
	{
		// There is no fill thread here, so the file object itself serves as the lock. Holding it
		// only serializes callers that synchronize on it.
		return this;
	}
}
