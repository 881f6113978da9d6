package com.dormelio.util.crypto.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.util.StringUtils;
import com.dormelio.util.crypto.CBCMode;
import com.dormelio.util.crypto.MD4;
import com.dormelio.util.crypto.ThreeDES;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class URLSigningTest {
	static final BigInteger KEY = new BigInteger("13tdppqdcb7ol6jsg3darxj8wjfxdpq9y0ug3u", 36);

	static String runMain(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	void signedUrlsVerify() throws Exception {
		BigInteger id = BigInteger.valueOf(1001);
		URLSigner signer = URLSigner.getInstance("http://127.0.0.1/signed", id, KEY);
		String url = signer.sign("http://127.0.0.1/signed", Map.of("name", "Bob & Alice", "req", "join"));
		assertTrue(url.contains("sigAlg=SHA256.AES-128") && url.contains("name=Bob+%26+Alice"), url);

		URLVerifier verifier = new URLVerifier();
		verifier.addSource(id, KEY);
		Map args = verifier.verify(url, Set.of("name", "req"));
		assertEquals("Bob & Alice", args.get("name"));
		assertEquals("join", args.get("req"));
	}

	@Test
	void mainsPrintTheirResults() {
		String verifier = runMain(() -> URLVerifier.main(new String[0]));
		assertEquals(4, verifier.split("succeeded").length - 1, verifier);

		String signer = runMain(() -> URLSigner.main(new String[0]));
		String[] results = signer.lines().filter(l -> !l.startsWith("http")).toArray(String[]::new);
		assertEquals("verified", results[0]);
		assertTrue(results[1].endsWith("Sequence number 1 has already been used."), results[1]);
		assertEquals("verified", results[2]);
		assertTrue(results[3].endsWith("Authentication failed."), results[3]);
	}

	@Test
	void legacyPairVerifies() throws Exception {
		MD4 md4 = new MD4();
		md4.process("abc".getBytes());
		assertEquals("A448017AAF21D8525FC10AE87AA6729D", StringUtils.bytesToHex(md4.hash()));

		// A URL signed the legacy way: no sigAlg or sigVer, MD4 over the sorted names and values, 3DES in CBC mode
		TreeMap<String, String> args = new TreeMap<String, String>(Map.of("name", "Bob", "sigID", "ab",
			"sigSeq", "7"));
		for (Map.Entry<String, String> e : args.entrySet()) {
			md4.process(e.getKey().getBytes());
			md4.process(e.getValue().getBytes());
		}
		CBCMode cbc = new CBCMode(new ThreeDES(), KEY.toByteArray());
		byte[] iv = cbc.createIV();
		byte[] auth = new byte[16];
		cbc.encrypt(iv, 0, md4.hash(), 0, auth, 0, 16);
		args.put("sigAuth", new BigInteger(iv).toString(36) + "." + new BigInteger(auth).toString(36));

		URLVerifier verifier = new URLVerifier();
		verifier.addSource(new BigInteger("ab", 36), KEY);
		assertEquals("Bob", verifier.verify(new TreeMap<String, String>(args), Set.of("name")).get("name"));
	}
}
