package com.dormelio.net.httpCommon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The published test values of MS-NLMP section 4.2: user "User", domain "Domain", password "Password". */
class NtlmGenericMsgProviderTest {
	static final byte[] SERVER_CHALLENGE = StringUtils.bytesFromHex("0123456789ABCDEF");
	static final byte[] CLIENT_CHALLENGE = StringUtils.bytesFromHex("AAAAAAAAAAAAAAAA");

	static String hex(byte[] b) {
		return StringUtils.bytesToHex(b).toLowerCase();
	}

	@Test
	void ntlmV1Values() {
		assertEquals("a4f49c406510bdcab6824ee7c30fd852", hex(NtlmGenericMsgProvider.ntowfv1("Password")));
		assertEquals("e52cac67419a9a224a3b108f3fa6cb6d", hex(NtlmGenericMsgProvider.lmowfv1("Password")));
		assertEquals("67c43011f30298a2ad35ece64f16331c44bdbed927841f94", hex(NtlmGenericMsgProvider.ntlmv1Response(
			NtlmGenericMsgProvider.ntowfv1("Password"), SERVER_CHALLENGE, null)));
		assertEquals("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13", hex(NtlmGenericMsgProvider.ntlmv1Response(
			NtlmGenericMsgProvider.lmowfv1("Password"), SERVER_CHALLENGE, null)));
	}

	@Test
	void ntlmV1WithClientChallengeValue() {
		assertEquals("7537f803ae367128ca458204bde7caf81e97ed2683267232", hex(NtlmGenericMsgProvider.ntlmv1Response(
			NtlmGenericMsgProvider.ntowfv1("Password"), SERVER_CHALLENGE, CLIENT_CHALLENGE)));
	}

	@Test
	void ntlmV2Values() {
		byte[] key = NtlmGenericMsgProvider.ntowfv2("Password", "User", "Domain");
		assertEquals("0c868a403bfd7a93a3001ef22ef02e3f", hex(key));
		assertEquals("86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa",
			hex(NtlmGenericMsgProvider.lmv2Response(key, SERVER_CHALLENGE, CLIENT_CHALLENGE)));
		// Target information: NetBIOS domain "Domain", NetBIOS computer "Server", end of list
		ByteBuffer ti = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
		ti.putShort((short) 2).putShort((short) 12).put("Domain".getBytes(StandardCharsets.UTF_16LE));
		ti.putShort((short) 1).putShort((short) 12).put("Server".getBytes(StandardCharsets.UTF_16LE));
		ti.putInt(0);
		byte[] nt = NtlmGenericMsgProvider.ntlmv2Response(key, SERVER_CHALLENGE, CLIENT_CHALLENGE, 0L, ti.array());
		assertEquals("68cd0ab851e51c96aabc927bebef6a1c", hex(Arrays.copyOf(nt, 16)));
	}

	/** A security buffer's bytes in a message. */
	static byte[] field(ByteBuffer msg, int at) {
		int len = msg.getShort(at) & 0xffff;
		int off = msg.getInt(at + 4);
		return Arrays.copyOfRange(msg.array(), off, off + len);
	}

	@Test
	void type3AnswersTheServersChallenge() throws Exception {
		NtlmGenericMsgProvider provider = new NtlmGenericMsgProvider();
		provider.setCredentials(new ProxyAuthData("User", "Password", "Domain"));
		ByteBuffer type1 = ByteBuffer.wrap(Base64.getDecoder().decode(provider.getType1())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, type1.getInt(8));

		byte[] info = { 2, 0, 2, 0, 'D', 0, 0, 0, 0, 0 }; // NetBIOS domain "D", end of list
		ByteBuffer type2 = ByteBuffer.allocate(48 + info.length).order(ByteOrder.LITTLE_ENDIAN);
		type2.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putShort((short) 0).putShort((short) 0)
			.putInt(48).putInt(0x00800001).put(SERVER_CHALLENGE).putLong(0)
			.putShort((short) info.length).putShort((short) info.length).putInt(48).put(info);
		ByteBuffer type3 = ByteBuffer.wrap(Base64.getDecoder().decode(provider.getType3(
			Base64.getEncoder().encodeToString(type2.array())))).order(ByteOrder.LITTLE_ENDIAN);

		assertEquals(3, type3.getInt(8));
		assertEquals("Domain", new String(field(type3, 28), StandardCharsets.UTF_16LE));
		assertEquals("User", new String(field(type3, 36), StandardCharsets.UTF_16LE));
		byte[] nt = field(type3, 20);
		byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
		byte[] client = Arrays.copyOfRange(blob, 16, 24);
		long time = ByteBuffer.wrap(blob, 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
		byte[] key = NtlmGenericMsgProvider.ntowfv2("Password", "User", "Domain");
		assertEquals(hex(NtlmGenericMsgProvider.ntlmv2Response(key, SERVER_CHALLENGE, client, time, info)), hex(nt));
		assertEquals(hex(NtlmGenericMsgProvider.lmv2Response(key, SERVER_CHALLENGE, client)), hex(field(type3, 12)));
	}
}
