package com.dormelio.util;

/**
 * Thrown when a tuning parameter name is not known.
 */
public class UnknownTuningParamException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 * 
	 * @param name the unknown parameter name
	 */
	public UnknownTuningParamException(String name)
	{
		super(name);
	}
}
