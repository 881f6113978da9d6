/*
 * Stand-in for com.dormelio.extra.ExTRA, the outside exception-reporting library that ExTRASupport finds by
 * reflection. The real library is not available; this one keeps each posted report in memory, where a caller
 * reads it with getReports(). It is on the test class path only.
 */
package com.dormelio.extra;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ExTRA
{
	private static final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();

	private ExTRA()
	{
	}

	/** Reports are taken as soon as the class is present. */
	public static boolean isInitialized()
	{
		return true;
	}

	/** Records a report: its fields plus "where", "exception" and "message". */
	public static void postException(String where, Throwable ex, String msg, Map<String, Object> fields)
	{
		Map<String, Object> report = new TreeMap<String, Object>(fields);
		if (where != null)
			report.put("where", where);
		report.put("exception", ex);
		if (msg != null)
			report.put("message", msg);
		synchronized (reports)
		{
			reports.add(report);
		}
	}

	/** The reports posted so far, oldest first. */
	public static List<Map<String, Object>> getReports()
	{
		synchronized (reports)
		{
			return new ArrayList<Map<String, Object>>(reports);
		}
	}

	/** Takes the method that would log the library's own messages; this stand-in logs none. */
	public static void setMessageHandler(Method m)
	{
	}

	/** Takes the method that would log the library's own errors; this stand-in logs none. */
	public static void setErrorHandler(Method m)
	{
	}
}
