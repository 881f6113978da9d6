package com.dormelio.util.crypto.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class AuthenticationReasonsTest {
	static final BigInteger ID = BigInteger.valueOf(2002);
	static final Set<String> NAMES = Set.of("name");

	final URLSigner signer = URLSigner.getInstance("http://127.0.0.1/reasons", ID, URLSigningTest.KEY);
	final URLVerifier verifier = new URLVerifier();

	AuthenticationReasonsTest() {
		verifier.addSource(ID, URLSigningTest.KEY);
	}

	int reason(Map args) {
		return assertThrows(AuthenticationException.class, () -> verifier.verify(args, NAMES)).getReason();
	}

	Map<String, String> signed() {
		return new TreeMap<String, String>(signer.sign(Map.of("name", "Bob")));
	}

	@Test
	void eachRefusalGivesItsReason() throws Exception {
		assertEquals(AuthenticationException.REASON_NOT_SIGNED,
			assertThrows(AuthenticationException.class,
				() -> verifier.verify("http://127.0.0.1/reasons?name=Bob", NAMES)).getReason());

		Map<String, String> once = signed();
		verifier.verify(new TreeMap<String, String>(once), NAMES);
		assertEquals(AuthenticationException.REASON_SEQUENCE_REUSED, reason(once));

		Map<String, String> tampered = signed();
		tampered.put("name", "Joe");
		assertEquals(AuthenticationException.REASON_TAMPERED, reason(tampered));

		Map<String, String> stranger = signed();
		stranger.put("sigID", "zz");
		assertEquals(AuthenticationException.REASON_UNKNOWN_SERVER, reason(stranger));

		Map<String, String> unknownAlg = signed();
		unknownAlg.put("sigAlg", "SHA1.RC4");
		assertEquals(AuthenticationException.REASON_UNKNOWN_ALGORITHM, reason(unknownAlg));

		Map<String, String> malformed = signed();
		malformed.put("sigAuth", "nodot");
		assertEquals(AuthenticationException.REASON_SYNTAX_ERROR, reason(malformed));
	}

	@Test
	void staleSequencesAreRefused() throws Exception {
		SequenceManager seq = new SequenceManager();
		seq.checkSequence(5);
		seq.checkSequence(70000);
		assertEquals(AuthenticationException.REASON_SEQUENCE_STALE,
			assertThrows(AuthenticationException.class, () -> seq.checkSequence(3)).getReason());
		assertEquals(AuthenticationException.REASON_SEQUENCE_REUSED,
			assertThrows(AuthenticationException.class, () -> seq.checkSequence(70000)).getReason());
		seq.checkSequence(69999);
	}
}
