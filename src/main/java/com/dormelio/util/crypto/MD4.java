package com.dormelio.util.crypto;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * The MD4 hash (not in the JDK), from BouncyCastle's MD4Digest.
 */
public class MD4 extends SecureHash
{
	private final MD4Digest digest = new MD4Digest();

	/**
	 * Creates the hash.
	 */
	public MD4()
	{
	}

	@Override
	public void process(byte[] data)
	{
		digest.update(data, 0, data.length);
	}

	@Override
	public byte[] hash()
	{
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return result;
	}

	@Override
	public int hashByteLength()
	{
		return 16;
	}
}
