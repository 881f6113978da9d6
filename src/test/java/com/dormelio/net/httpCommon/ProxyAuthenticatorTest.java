package com.dormelio.net.httpCommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ProxyAuthenticatorTest {
	static NetHttpResponse response(String... headers) throws IOException {
		StringBuilder text = new StringBuilder("HTTP/1.1 407 Proxy Authentication Required\r\n");
		for (String h : headers) {
			text.append(h).append("\r\n");
		}
		text.append("\r\nbody");
		return new NetHttpResponse(new DataInputStream(new ByteArrayInputStream(text.toString().getBytes())));
	}

	@Test
	void schemesAndQuotedArgumentsAreParsed() throws Exception {
		NetHttpResponse resp = response("Content-Length: 4",
			"Proxy-Authenticate: Basic realm=\"Squid \\\"proxy\\\", here\"",
			"Proxy-Authenticate: Digest realm=\"r\", nonce=\"n=1\", NTLM, Negotiate abc=");
		assertEquals(407, resp.getCode());
		assertEquals(400, resp.getCodeType());
		assertEquals(4, resp.getLength());
		List<String> found = new ArrayList<String>();
		HttpHeaderParser.parseAuth(resp, (name, args) -> found.add(name + new TreeMap<>(args)) || true);
		assertEquals(List.of("basic{realm=Squid \"proxy\", here}", "digest{nonce=n=1, realm=r}", "ntlm{}",
			"negotiate{=abc=}"), found);
		found.clear(); // squid's NTLM challenge: a last token that ends in "=="
		HttpHeaderParser.parseAuth(response("Proxy-Authenticate: NTLM TlRMTVNTUAACAAAA=="),
			(name, args) -> found.add(name + args) || true);
		assertEquals(List.of("ntlm{=TlRMTVNTUAACAAAA==}"), found);
		assertEquals(Map.of("realm", "r", "qop", "auth"), HttpHeaderParser.parseArgList("realm=\"r\", qop=auth"));

		IOException none = assertThrows(IOException.class,
			() -> HttpHeaderParser.parseAuth(response("Content-Length: 0"), (name, args) -> true));
		assertTrue(none.getMessage().startsWith("The proxy asked for authentication without a Proxy-Authenticate"));
	}

	@Test
	void authenticatorPicksNtlmOrRefuses() throws Exception {
		ProxyAuthenticator auth = new ProxyAuthenticator();
		assertTrue(auth.checkResponse(response("Proxy-Authenticate: Basic realm=\"x\"", "Proxy-Authenticate: NTLM")));
		assertTrue(auth.disconnectRequired());

		ProxyAuthenticator unknown = new ProxyAuthenticator();
		IOException refused = assertThrows(IOException.class,
			() -> unknown.checkResponse(response("Proxy-Authenticate: Basic realm=\"x\", Kerberos")));
		assertEquals("The proxy offers no supported authentication scheme.", refused.getMessage());
	}

	@Test
	void requestsRoundTrip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		NetHttpRequest tunnel = new NetHttpRequest("example.com", 8080, 0, 2, 17, 5, 36, true, 11);
		tunnel.send(new DataOutputStream(bytes));
		assertTrue(bytes.toString().startsWith("POST http://example.com:8080/tunnel/2/17/5/done HTTP/1.1\r\n"));
		NetHttpRequest read = new NetHttpRequest(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(tunnel.getPath(), read.getPath());
		assertEquals(0, read.getMethod());
		assertEquals(2, read.getRequest());
		assertEquals(17, read.getSession());
		assertEquals(36, read.getLength());
		assertTrue(read.isDone());

		NetHttpRequest connect = new NetHttpRequest("example.com", 443, 3, null, 0, false, 10);
		assertEquals("example.com:443", connect.getPath());
		assertThrows(IOException.class,
			() -> new NetHttpRequest(new DataInputStream(new ByteArrayInputStream("BROKEN\r\n\r\n".getBytes()))));
	}
}
