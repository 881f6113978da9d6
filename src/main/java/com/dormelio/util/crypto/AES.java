package com.dormelio.util.crypto;

/**
 * The AES block cipher (16-byte blocks).
 */
public class AES extends BlkCipher
{
	/**
	 * Creates the cipher.
	 * 
	 * @param keyBits the key length in bits (128, 192 or 256); the key is the first keyBits/8 bytes given to init
	 */
	public AES(int keyBits)
	{
		super("AES/ECB/NoPadding", "AES", keyBits / 8);
	}
}
