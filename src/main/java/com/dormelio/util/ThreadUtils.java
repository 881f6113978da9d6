package com.dormelio.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Thread helpers: deadlock detection through the JVM's thread management bean.
 */
public class ThreadUtils
{
	/** Not instantiable. */
	private ThreadUtils()
	{
	}

	/**
	 * Tests whether the JVM can find deadlocked threads.
	 * 
	 * @return true if so
	 */
	public static boolean isTrackingDeadlocksSupported()
	{
		return ManagementFactory.getThreadMXBean().isSynchronizerUsageSupported();
	}

	/**
	 * Reports the threads that are deadlocked, on monitors or on ownable synchronizers.
	 * 
	 * @param bean the thread bean to ask, or null for the JVM's own
	 * @return null when no thread is deadlocked, else a report of each deadlocked thread
	 */
	public static String reportDeadlocks(ThreadMXBean bean)
	{
		if (bean == null)
			bean = ManagementFactory.getThreadMXBean();
		long[] ids = bean.findDeadlockedThreads();
		if (ids == null)
			return null;

		StringBuilder report = new StringBuilder("Deadlocked threads:\n");
		for (ThreadInfo info : bean.getThreadInfo(ids, true, true))
		{
			if (info != null)
				report.append(info.toString());
		}
		return report.toString();
	}
}
