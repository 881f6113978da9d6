package com.dormelio.util;

/**
 * Provides a central point for Dormelio util tuning parameters.
 */
public class UtilTuning
{
	/** Time between object pool scavenge cycles, in milliseconds. */
	public static TuningParam ObjectPoolScavengeInterval		= new TuningParam.IntTuningParam("util.ObjectPoolScavengeInterval", 30000, 100, 3600000);

	/** Download speed of a throttled URL download, in bytes per second. */
	public static TuningParam ThrottledURLDownloadSpeed		= new TuningParam.IntTuningParam("util.ThrottledURLDownloadSpeed", 8192, 1, Integer.MAX_VALUE);

	/** Do not instantiate. */
	private UtilTuning()
	{
	}
}
