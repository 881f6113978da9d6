package com.dormelio.util;

import java.util.Properties;

/**
 * Sets tuning parameters from properties.
 */
public class TuningParamReader
{
	/** Not instantiable. */
	private TuningParamReader()
	{
	}

	/**
	 * Sets each parameter named by a <code>prefix.name=value</code> entry.
	 * 
	 * @param props the properties
	 * @param prefix the prefix of the entries to read
	 * @throws IllegalArgumentException if a value is not valid
	 * @throws UnknownTuningParamException if a name is not known
	 */
	public static void read(Properties props, String prefix) throws IllegalArgumentException,
		UnknownTuningParamException
	{
		String start = prefix + ".";
		for (String key : props.stringPropertyNames())
		{
			if (key.startsWith(start))
				TuningParam.get(key.substring(start.length())).setValue(props.getProperty(key));
		}
	}
}
