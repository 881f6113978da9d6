package com.dormelio.util.crypto;

import java.security.SecureRandom;

/**
 * Cipher block chaining over a block cipher, without padding: data is whole blocks.
 */
public class CBCMode
{
	private static final SecureRandom random = new SecureRandom();

	private final BlkCipher cipher;
	private final byte[] key;

	/**
	 * Creates the mode; the cipher is keyed with the key for each use.
	 * 
	 * @param cipher the block cipher
	 * @param key the key
	 */
	public CBCMode(BlkCipher cipher, byte[] key)
	{
		this.cipher = cipher;
		this.key = key.clone();
	}

	/**
	 * Makes a random initialization vector.
	 * 
	 * @return one block of random bytes
	 */
	public byte[] createIV()
	{
		byte[] iv = new byte[cipher.getBlockByteLength()];
		random.nextBytes(iv);
		return iv;
	}

	/**
	 * Encrypts whole blocks.
	 * 
	 * @param iv the initialization vector
	 * @param ivOff its offset
	 * @param in the plain data
	 * @param inOff its offset
	 * @param out receives the encrypted data
	 * @param outOff its offset
	 * @param len the length, a multiple of the block length
	 */
	public void encrypt(byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len)
	{
		int blk = cipher.getBlockByteLength();
		if (len % blk != 0)
			throw new IllegalArgumentException("Length " + len + " is not a multiple of " + blk);

		byte[] chain = new byte[blk];
		System.arraycopy(iv, ivOff, chain, 0, blk);
		synchronized (cipher)
		{
			cipher.init(key, true);
			for (int pos = 0; pos < len; pos += blk)
			{
				for (int ix = 0; ix < blk; ix++)
					chain[ix] ^= in[inOff + pos + ix];
				cipher.processBlock(chain, 0, out, outOff + pos);
				System.arraycopy(out, outOff + pos, chain, 0, blk);
			}
		}
	}
}
