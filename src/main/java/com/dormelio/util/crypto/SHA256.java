package com.dormelio.util.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-256 hash, from the JDK's MessageDigest.
 */
public class SHA256 extends SecureHash
{
	private final MessageDigest digest;

	/**
	 * Creates the hash.
	 */
	public SHA256()
	{
		try
		{
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException("SHA-256 is not available", ex);
		}
	}

	@Override
	public void process(byte[] data)
	{
		digest.update(data);
	}

	@Override
	public byte[] hash()
	{
		return digest.digest();
	}

	@Override
	public int hashByteLength()
	{
		return 32;
	}
}
