package com.dormelio.util.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * A Diffie-Hellman key agreement over the JDK's 2048-bit group. Each side sends its challenge (its public value
 * as hex text) and takes the other's with {@link #setResponse(String)}; both then derive the same keys, one per
 * path, from the shared secret.
 */
public class DiffieHellman
{
	private static final int GROUP_BITS = 2048;

	/** Hex characters in a challenge. */
	private static final int CHALLENGE_LENGTH = GROUP_BITS / 4;

	/** Bytes in a derived key (one SHA-256 hash). */
	private static final int KEY_LENGTH = 32;

	private final KeyPair pair;
	private final DHParameterSpec group;
	private byte[] secret = null;

	/**
	 * Makes a new key pair.
	 */
	public DiffieHellman()
	{
		try
		{
			KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
			gen.initialize(GROUP_BITS);
			pair = gen.generateKeyPair();
			group = ((DHPublicKey) pair.getPublic()).getParams();
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException("Diffie-Hellman is not available", ex);
		}
	}

	/**
	 * @return the length of a key from {@link #getKey(String)}, in bytes
	 */
	public static int getKeyLength()
	{
		return KEY_LENGTH;
	}

	/**
	 * @return the length of a challenge, in ASCII characters
	 */
	public static int getChallengeLength()
	{
		return CHALLENGE_LENGTH;
	}

	/**
	 * @return this side's public value: exactly {@link #getChallengeLength()} hex characters
	 */
	public String getChallenge()
	{
		String hex = ((DHPublicKey) pair.getPublic()).getY().toString(16);
		char[] pad = new char[CHALLENGE_LENGTH - hex.length()];
		Arrays.fill(pad, '0');
		return new String(pad) + hex;
	}

	/**
	 * Takes the other side's challenge and computes the shared secret.
	 *
	 * @param peerChallenge the other side's challenge
	 * @throws IllegalArgumentException if it is not a valid public value
	 */
	public void setResponse(String peerChallenge)
	{
		try
		{
			BigInteger y = new BigInteger(peerChallenge.trim(), 16);
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(pair.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(
				new DHPublicKeySpec(y, group.getP(), group.getG())), true);
			secret = agreement.generateSecret();
		}
		catch (GeneralSecurityException | NumberFormatException ex)
		{
			throw new IllegalArgumentException("Invalid Diffie-Hellman challenge", ex);
		}
	}

	/**
	 * Derives the key for a path from the shared secret.
	 *
	 * @param path the path
	 * @return {@link #getKeyLength()} bytes
	 * @throws IllegalStateException if no response has been taken yet
	 */
	public byte[] getKey(String path)
	{
		if (secret == null)
			throw new IllegalStateException("No Diffie-Hellman response yet");
		try
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(secret);
			return sha.digest(path.getBytes(StandardCharsets.UTF_8));
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException("SHA-256 is not available", ex);
		}
	}
}
