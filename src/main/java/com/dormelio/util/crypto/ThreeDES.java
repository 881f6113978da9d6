package com.dormelio.util.crypto;

/**
 * The triple DES block cipher (8-byte blocks, 24-byte key).
 */
public class ThreeDES extends BlkCipher
{
	/**
	 * Creates the cipher.
	 */
	public ThreeDES()
	{
		super("DESede/ECB/NoPadding", "DESede", 24);
	}
}
