package com.dormelio.util.crypto;

/**
 * Makes hashes and ciphers by name.
 */
public class CryptoFactory
{
	/** A block cipher and the hash whose output it signs. */
	public static class BlockSignerPair
	{
		/** The cipher. */
		public BlkCipher cipher;

		/** The hash. */
		public SecureHash hash;
	}

	/** Not instantiable. */
	private CryptoFactory()
	{
	}

	/**
	 * Makes a new hash and cipher pair from a name of the form "HASH.CIPHER": the hashes are SHA256 and MD4, the
	 * ciphers AES-128, AES-192, AES-256 and 3DES.
	 * 
	 * @param alg the name
	 * @return a new pair
	 * @throws IllegalArgumentException if the name is not known
	 */
	public static BlockSignerPair getBlockSignerPair(String alg)
	{
		int dot = alg.indexOf('.');
		if (dot < 0)
			throw new IllegalArgumentException("Unknown algorithm set: " + alg);
		String hash = alg.substring(0, dot);
		String cipher = alg.substring(dot + 1);

		BlockSignerPair pair = new BlockSignerPair();
		if (hash.equals("SHA256"))
			pair.hash = new SHA256();
		else if (hash.equals("MD4"))
			pair.hash = new MD4();
		else
			throw new IllegalArgumentException("Unknown hash: " + hash);

		if (cipher.matches("AES-(128|192|256)"))
			pair.cipher = new AES(Integer.parseInt(cipher.substring(4)));
		else if (cipher.equals("3DES"))
			pair.cipher = new ThreeDES();
		else
			throw new IllegalArgumentException("Unknown cipher: " + cipher);
		return pair;
	}
}
