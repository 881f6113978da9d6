package com.dormelio.util.crypto;

import com.dormelio.util.StringUtils;

/**
 * Hex dumps of binary data.
 */
public class Hex
{
	/** Not instantiable. */
	private Hex()
	{
	}

	/**
	 * Dumps part of a byte array in hex.
	 * 
	 * @param data the data
	 * @param off the offset of the part
	 * @param len the length of the part
	 * @return the dump
	 */
	public static String toString(byte[] data, int off, int len)
	{
		return StringUtils.dumpBytes(data, off, len, 0);
	}
}
