package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.util.crypto.MD4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM in Java, with the credentials of a {@link ProxyAuthData} (MS-NLMP). The response follows the server's
 * challenge: NTLMv2 when it gives target information, else NTLMv1 with extended session security when it
 * negotiates that, else NTLMv1.
 */
public class NtlmGenericMsgProvider implements NtlmMsgProvider
{
	private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

	// Negotiate flags (MS-NLMP 2.2.2.5)
	private static final int NEGOTIATE_UNICODE = 0x00000001;
	private static final int NEGOTIATE_OEM = 0x00000002;
	private static final int REQUEST_TARGET = 0x00000004;
	private static final int NEGOTIATE_NTLM = 0x00000200;
	private static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
	private static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
	private static final int NEGOTIATE_TARGET_INFO = 0x00800000;
	private static final int NEGOTIATE_128 = 0x20000000;
	private static final int NEGOTIATE_56 = 0x80000000;

	private static final int TYPE1_FLAGS = NEGOTIATE_UNICODE | NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM
		| NEGOTIATE_ALWAYS_SIGN | NEGOTIATE_EXTENDED_SESSIONSECURITY | NEGOTIATE_TARGET_INFO | NEGOTIATE_128
		| NEGOTIATE_56;

	/** AV pair ids (MS-NLMP 2.2.2.1). */
	private static final int AV_EOL = 0;
	private static final int AV_TIMESTAMP = 7;

	/** 100 ns intervals between 1601-01-01 and 1970-01-01. */
	private static final long FILETIME_EPOCH = 116444736000000000L;

	private static final SecureRandom random = new SecureRandom();

	private ProxyAuthData credentials = null;

	public boolean needCredentials()
	{
		return true;
	}

	public void setCredentials(ProxyAuthData data)
	{
		credentials = data;
	}

	public String getType1()
	{
		ByteBuffer msg = message(32);
		msg.put(SIGNATURE).putInt(1).putInt(TYPE1_FLAGS);
		msg.putShort((short) 0).putShort((short) 0).putInt(32); // domain
		msg.putShort((short) 0).putShort((short) 0).putInt(32); // workstation
		return Base64.getEncoder().encodeToString(msg.array());
	}

	public String getType3(String type2) throws IOException
	{
		if (credentials == null)
			throw new IOException("No NTLM credentials.");

		ByteBuffer in;
		byte[] challenge = new byte[8];
		byte[] targetInfo = new byte[0];
		int flags;
		try
		{
			in = ByteBuffer.wrap(Base64.getDecoder().decode(type2.trim())).order(ByteOrder.LITTLE_ENDIAN);
			byte[] sig = new byte[8];
			in.get(sig);
			if (!Arrays.equals(sig, SIGNATURE) || in.getInt() != 2)
				throw new IOException("Not an NTLM Type 2 message.");
			flags = in.getInt(20);
			in.position(24);
			in.get(challenge);
			// Target information that does not fit in the message is left out
			int infoLength = in.limit() >= 48 ? in.getShort(40) & 0xffff : 0;
			int infoOffset = in.limit() >= 48 ? in.getInt(44) : 0;
			if ((flags & NEGOTIATE_TARGET_INFO) != 0 && infoLength > 0 && infoOffset >= 48
				&& infoOffset <= in.limit() - infoLength)
				targetInfo = Arrays.copyOfRange(in.array(), infoOffset, infoOffset + infoLength);
		}
		catch (RuntimeException ex)
		{
			throw new IOException("Malformed NTLM Type 2 message.", ex);
		}

		String user = credentials.getUser();
		String password = credentials.getPassword();
		String domain = credentials.getDomain() == null ? "" : credentials.getDomain();
		byte[] client = new byte[8];
		random.nextBytes(client);

		byte[] lm;
		byte[] nt;
		if (targetInfo.length > 0)
		{
			byte[] key = ntowfv2(password, user, domain);
			nt = ntlmv2Response(key, challenge, client, timestamp(targetInfo), targetInfo);
			lm = lmv2Response(key, challenge, client);
		}
		else if ((flags & NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0)
		{
			nt = ntlmv1Response(ntowfv1(password), challenge, client);
			lm = Arrays.copyOf(client, 24);
		}
		else
		{
			nt = ntlmv1Response(ntowfv1(password), challenge, null);
			lm = ntlmv1Response(lmowfv1(password), challenge, null);
		}

		Charset cs = (flags & NEGOTIATE_UNICODE) != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII;
		byte[][] fields = { lm, nt, domain.getBytes(cs), user.getBytes(cs), workstation().getBytes(cs), new byte[0] };
		int size = 64;
		for (byte[] f : fields)
			size += f.length;
		ByteBuffer msg = message(size);
		msg.put(SIGNATURE).putInt(3);
		int offset = 64;
		for (byte[] f : fields)
		{
			msg.putShort((short) f.length).putShort((short) f.length).putInt(offset);
			offset += f.length;
		}
		msg.putInt(flags);
		for (byte[] f : fields)
			msg.put(f);
		return Base64.getEncoder().encodeToString(msg.array());
	}

	public void reset()
	{
		credentials = null;
	}

	// ---- MS-NLMP computations ----

	/** NTOWFv1: MD4 of the UTF-16LE password. */
	static byte[] ntowfv1(String password)
	{
		MD4 md4 = new MD4();
		md4.process(password.getBytes(StandardCharsets.UTF_16LE));
		return md4.hash();
	}

	/** LMOWFv1: DES of "KGS!@#$%" under the two halves of the upper-case password, cut or padded to 14 bytes. */
	static byte[] lmowfv1(String password)
	{
		byte[] key = Arrays.copyOf(password.toUpperCase(Locale.ENGLISH).getBytes(StandardCharsets.US_ASCII), 14);
		byte[] magic = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);
		byte[] result = new byte[16];
		System.arraycopy(des(Arrays.copyOfRange(key, 0, 7), magic), 0, result, 0, 8);
		System.arraycopy(des(Arrays.copyOfRange(key, 7, 14), magic), 0, result, 8, 8);
		return result;
	}

	/**
	 * The 24-byte NTLMv1 response: DESL of the challenge under a 16-byte hash. With a client challenge, the
	 * challenge is the first 8 bytes of MD5(server challenge, client challenge) (extended session security).
	 */
	static byte[] ntlmv1Response(byte[] hash, byte[] serverChallenge, byte[] clientChallenge)
	{
		byte[] data = serverChallenge;
		if (clientChallenge != null)
			data = Arrays.copyOf(md5(concat(serverChallenge, clientChallenge)), 8);
		byte[] key = Arrays.copyOf(hash, 21);
		return concat(des(Arrays.copyOfRange(key, 0, 7), data), des(Arrays.copyOfRange(key, 7, 14), data),
			des(Arrays.copyOfRange(key, 14, 21), data));
	}

	/** NTOWFv2: HMAC-MD5 under NTOWFv1 of the upper-case user name and the domain, in UTF-16LE. */
	static byte[] ntowfv2(String password, String user, String domain)
	{
		return hmacMd5(ntowfv1(password),
			(user.toUpperCase(Locale.ENGLISH) + domain).getBytes(StandardCharsets.UTF_16LE));
	}

	/** The NTLMv2 response: NTProofStr followed by the client's blob. */
	static byte[] ntlmv2Response(byte[] key, byte[] serverChallenge, byte[] clientChallenge, long time,
		byte[] targetInfo)
	{
		ByteBuffer blob = message(28 + targetInfo.length + 4);
		blob.put((byte) 1).put((byte) 1).putShort((short) 0).putInt(0).putLong(time).put(clientChallenge).putInt(0);
		blob.put(targetInfo).putInt(0);
		return concat(hmacMd5(key, concat(serverChallenge, blob.array())), blob.array());
	}

	/** The LMv2 response: HMAC-MD5 of the two challenges, followed by the client challenge. */
	static byte[] lmv2Response(byte[] key, byte[] serverChallenge, byte[] clientChallenge)
	{
		return concat(hmacMd5(key, concat(serverChallenge, clientChallenge)), clientChallenge);
	}

	/** The server's time stamp from its target information, else now, as a FILETIME. */
	private static long timestamp(byte[] targetInfo)
	{
		ByteBuffer av = ByteBuffer.wrap(targetInfo).order(ByteOrder.LITTLE_ENDIAN);
		while (av.remaining() >= 4)
		{
			int id = av.getShort() & 0xffff;
			int len = av.getShort() & 0xffff;
			if (id == AV_EOL)
				break;
			if (id == AV_TIMESTAMP && len == 8)
				return av.getLong();
			av.position(av.position() + len);
		}
		return System.currentTimeMillis() * 10000L + FILETIME_EPOCH;
	}

	private static String workstation()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName().toUpperCase(Locale.ENGLISH);
		}
		catch (IOException ex)
		{
			return "";
		}
	}

	private static ByteBuffer message(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** DES of 8 bytes under a 7-byte key (spread over the 8 bytes of a DES key). */
	private static byte[] des(byte[] key7, byte[] data)
	{
		byte[] key = new byte[8];
		long bits = 0;
		for (byte b : key7)
			bits = (bits << 8) | (b & 0xff);
		for (int i = 0; i < 8; i++)
			key[i] = (byte) (((bits >>> (49 - 7 * i)) & 0x7f) << 1);
		try
		{
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(data);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException("DES is not available", ex);
		}
	}

	private static byte[] md5(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(data);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException("MD5 is not available", ex);
		}
	}

	private static byte[] hmacMd5(byte[] key, byte[] data)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, "HmacMD5"));
			return mac.doFinal(data);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException("HMAC-MD5 is not available", ex);
		}
	}
}
