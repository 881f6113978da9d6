package com.dormelio.util.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher, from javax.crypto, that works on one block at a time.
 */
public abstract class BlkCipher
{
	private final Cipher cipher;
	private final String keyAlgorithm;
	private final int keyLength;

	/**
	 * Creates the cipher.
	 * 
	 * @param transformation the javax.crypto transformation, in ECB mode without padding
	 * @param keyAlgorithm the javax.crypto key algorithm
	 * @param keyLength the key length in bytes; a longer key is cut, a shorter one padded with zeros
	 */
	protected BlkCipher(String transformation, String keyAlgorithm, int keyLength)
	{
		try
		{
			cipher = Cipher.getInstance(transformation);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(transformation + " is not available", ex);
		}
		this.keyAlgorithm = keyAlgorithm;
		this.keyLength = keyLength;
	}

	/**
	 * Keys the cipher.
	 * 
	 * @param key the key
	 * @param encrypt true to encrypt, false to decrypt
	 */
	public synchronized void init(byte[] key, boolean encrypt)
	{
		try
		{
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				new SecretKeySpec(Arrays.copyOf(key, keyLength), keyAlgorithm));
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalArgumentException("Invalid " + keyAlgorithm + " key", ex);
		}
	}

	/**
	 * Gets the block length.
	 * 
	 * @return the length in bytes
	 */
	public int getBlockByteLength()
	{
		return cipher.getBlockSize();
	}

	/**
	 * Processes one block.
	 * 
	 * @param in the input
	 * @param inOff the offset of the block in the input
	 * @param out the output
	 * @param outOff the offset of the block in the output
	 */
	public synchronized void processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		try
		{
			cipher.doFinal(in, inOff, getBlockByteLength(), out, outOff);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException("Block cipher failed", ex);
		}
	}
}
