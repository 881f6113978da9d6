package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Debugging helpers: stack trace text and tracing of lock use.
 */
public final class Debug
{
	/** Not instantiable. */
	private Debug()
	{
	}

	/**
	 * Gets the full stack trace of a throwable, as printStackTrace would print it.
	 * 
	 * @param t the throwable
	 * @return the stack trace text
	 */
	public static String getStackTrace(Throwable t)
	{
		StringWriter buf = new StringWriter();
		PrintWriter out = new PrintWriter(buf);
		t.printStackTrace(out);
		out.flush();
		return buf.toString();
	}

	/**
	 * Notes that the calling thread is about to enter a block synchronized on a lock.
	 * 
	 * @param src the object doing the locking
	 * @param method the method doing the locking
	 * @param lockName the name of the lock, or null to use the lock's own description
	 * @param lock the lock object
	 */
	public static void lockEnter(Object src, String method, String lockName, Object lock)
	{
		traceLock(src, method, "entering", lockName, lock);
	}

	/**
	 * Notes that the calling thread has left a block synchronized on a lock.
	 * 
	 * @param src the object doing the locking
	 * @param method the method doing the locking
	 * @param lockName the name of the lock, or null to use the lock's own description
	 * @param lock the lock object
	 */
	public static void lockLeave(Object src, String method, String lockName, Object lock)
	{
		traceLock(src, method, "left", lockName, lock);
	}

	private static void traceLock(Object src, String method, String what, String lockName, Object lock)
	{
		if (UtilDebug.LOCKS.show())
			LogSupport.message(src, method, what + " lock " + (lockName != null ? lockName
				: lock.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(lock))));
	}
}
