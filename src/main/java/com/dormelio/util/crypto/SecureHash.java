package com.dormelio.util.crypto;

/**
 * A secure hash: data is fed with {@link #process(byte[])}, then {@link #hash()} gives the hash and starts anew.
 */
public abstract class SecureHash
{
	/**
	 * Feeds data into the hash.
	 * 
	 * @param data the data
	 */
	public abstract void process(byte[] data);

	/**
	 * Gets the hash of the data fed so far and resets the hash for new data.
	 * 
	 * @return the hash, {@link #hashByteLength()} bytes
	 */
	public abstract byte[] hash();

	/**
	 * Gets the length of the hash.
	 * 
	 * @return the length in bytes
	 */
	public abstract int hashByteLength();
}
