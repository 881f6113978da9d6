package com.dormelio.net.httpCommon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.util.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
		ti.putShort((short) 2).putShort((short) 12).put("Domain".getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
		ti.putShort((short) 1).putShort((short) 12).put("Server".getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
		ti.putInt(0);
		byte[] nt = NtlmGenericMsgProvider.ntlmv2Response(key, SERVER_CHALLENGE, CLIENT_CHALLENGE, 0L, ti.array());
		assertEquals("68cd0ab851e51c96aabc927bebef6a1c", hex(java.util.Arrays.copyOf(nt, 16)));
	}
}
