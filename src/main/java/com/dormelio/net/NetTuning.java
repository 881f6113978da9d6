package com.dormelio.net;

import com.dormelio.util.TuningParam;

/**
 * Provides a central point for Dormelio network tuning parameters.
 *
 */
public class NetTuning
{
	/** The pool size for the AsyncIODispatchPool. */
	public static TuningParam AsyncIODispatchPoolSize			= new TuningParam.IntTuningParam("net.AsyncIODispatchPoolSize", 32, 1, 512);

	/** The queue size for the AsyncIODispatchPool. */
	public static TuningParam AsyncIODispatchQueueSize			= new TuningParam.IntTuningParam("net.AsyncIODispatchQueueSize", 512, 1, 1048576);

	/** How often to check for AsyncIOTimeout events, in milliseconds. */
	public static TuningParam AsyncIOTimeoutCheckInterval		= new TuningParam.IntTuningParam("net.AsyncIOTimeoutCheckInterval", 4000, 1, Integer.MAX_VALUE);

	/** Minimum size of the DOS watchdog timeout. */
	public static TuningParam DOSTimeoutMin					= new TuningParam.IntTuningParam("net.DOSTimeoutMin", 1000, 50, 3600000);

	/** Maximum size of the DOS watchdog timeout. */
	public static TuningParam DOSTimeoutMax					= new TuningParam.IntTuningParam("net.DOSTimeoutMax", 60000, 100, 3600000);

	/** Number of milliseconds to increment the DOS timeout when under attack. */
	public static TuningParam DOSTimeoutStep					= new TuningParam.IntTuningParam("net.DOSTimeoutStep", 5000, 50, 3600000);

	/** Number of data items to accept before applying DOS counter-measures. */
	public static TuningParam DOSTimeoutThreshold			= new TuningParam.IntTuningParam("net.DOSTimeoutThreshold", 4096, 0, 3600000);

	/** Number of data items that is the maximum at which DOS will be applied. */
	public static TuningParam DOSTimeoutLimit					= new TuningParam.IntTuningParam("net.DOSTimeoutLimit", 16384, 100, 3600000);

	//
	// Constructors
	//

	/** Do not instantiate. */
	private NetTuning()
	{
	}
}
