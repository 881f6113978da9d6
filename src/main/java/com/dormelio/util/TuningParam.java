package com.dormelio.util;

import java.util.HashMap;

/**
 * A named tuning parameter. Every parameter is registered by name when it is created; names carry the package
 * prefix of their holder class ("net.DOSTimeoutMax" is held by com.dormelio.net.NetTuning).
 */
public abstract class TuningParam
{
	private static final HashMap<String, TuningParam> params = new HashMap<String, TuningParam>();

	private final String name;

	/**
	 * Creates and registers a parameter.
	 * 
	 * @param name the parameter name
	 */
	protected TuningParam(String name)
	{
		this.name = name;
		synchronized (params)
		{
			params.put(name, this);
		}
	}

	/**
	 * Finds a parameter by name, loading its holder class if need be.
	 * 
	 * @param name the parameter name
	 * @return the parameter
	 * @throws UnknownTuningParamException if no such parameter exists
	 */
	public static TuningParam get(String name) throws UnknownTuningParamException
	{
		TuningParam tp = find(name);
		int dot = name.indexOf('.');
		if (tp == null && dot > 0)
		{
			String pkg = name.substring(0, dot);
			try
			{
				Class.forName("com.dormelio." + pkg + "." + Character.toUpperCase(pkg.charAt(0))
					+ pkg.substring(1) + "Tuning");
			}
			catch (ClassNotFoundException ex)
			{
				// no holder for that prefix
			}
			tp = find(name);
		}
		if (tp == null)
			throw new UnknownTuningParamException(name);
		return tp;
	}

	private static TuningParam find(String name)
	{
		synchronized (params)
		{
			return params.get(name);
		}
	}

	/**
	 * Gets the parameter name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the value from its text form.
	 * 
	 * @param value the new value
	 * @throws IllegalArgumentException if the value is not valid for this parameter
	 */
	public abstract void setValue(String value);

	/**
	 * Gets the value.
	 * 
	 * @return the value
	 */
	public abstract Object getValue();

	/**
	 * Gets the value as an int.
	 * 
	 * @return the value
	 */
	public abstract int getIntValue();

	/**
	 * An integer parameter with a range.
	 */
	public static class IntTuningParam extends TuningParam
	{
		private final int min;
		private final int max;
		private volatile int value;

		/**
		 * Creates and registers an integer parameter.
		 * 
		 * @param name the parameter name
		 * @param dft the default value
		 * @param min the smallest value allowed
		 * @param max the largest value allowed
		 */
		public IntTuningParam(String name, int dft, int min, int max)
		{
			super(name);
			this.min = min;
			this.max = max;
			value = dft;
		}

		@Override
		public void setValue(String value)
		{
			int v;
			try
			{
				v = Integer.parseInt(value.trim());
			}
			catch (NumberFormatException ex)
			{
				throw new IllegalArgumentException("Tuning parameter '" + getName() + "' needs an integer: '" + value
					+ "'");
			}
			if (v < min || v > max)
				throw new IllegalArgumentException("Tuning parameter '" + getName() + "' must be between " + min
					+ " and " + max + ": " + v);
			this.value = v;
		}

		@Override
		public Object getValue()
		{
			return Integer.valueOf(value);
		}

		@Override
		public int getIntValue()
		{
			return value;
		}
	}
}
