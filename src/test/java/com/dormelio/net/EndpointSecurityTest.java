package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EndpointSecurityTest {
	private EndpointListener listener;

	@BeforeEach
	void listen() throws Exception {
		listener = new EndpointListener("direct", 0, 5, InetAddress.getLoopbackAddress());
	}

	@AfterEach
	void close() {
		listener.close();
	}

	static Endpoint client(String name, Endpoint plain) throws Exception {
		return EndpointSecurity.secureClient(plain, Keys.CLIENT_KEYS, Keys.PASS, Keys.CLIENT_TRUST, Keys.PASS, name,
			plain.getPort());
	}

	@Test
	void secureConnectionAfterSniffingTheCaller() throws Exception {
		CompletableFuture<Endpoint> accepted = EndpointTest.acceptOne(listener);
		Endpoint plain = EndpointCaller.direct("127.0.0.1", listener.getLocalPort());
		CompletableFuture<Endpoint> secureClient = CompletableFuture.supplyAsync(() -> {
			try {
				return client("localhost", plain);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		Endpoint server = accepted.get(5, TimeUnit.SECONDS);
		for (int i = 0; i < 1000 && server.getInputStream().available() == 0; i++) {
			Thread.sleep(10); // the client's first use of its key stores may take a while
		}
		assertTrue(EndpointSecurity.isSecureCaller(server));
		Endpoint secureServer = EndpointSecurity.secureServer(server, Keys.SERVER_KEYS, Keys.PASS,
			Keys.SERVER_TRUST, Keys.PASS, true);
		Endpoint secure = secureClient.get(10, TimeUnit.SECONDS);

		assertTrue(EndpointSecurity.isSecure(secure) && EndpointSecurity.isSecure(secureServer));
		assertFalse(EndpointSecurity.isSecure(plain));
		assertNotNull(EndpointSecurity.getCipher(secure));
		assertEquals(EndpointSecurity.getCipher(secure), EndpointSecurity.getCipher(secureServer));

		secure.getOutputStream().write("hello".getBytes());
		assertArrayEquals("hello".getBytes(), EndpointTest.readFully(secureServer.getInputStream(), 5));
		secureServer.getOutputStream().write("back".getBytes());
		assertArrayEquals("back".getBytes(), EndpointTest.readFully(secure.getInputStream(), 4));

		EndpointSecurity.verifyDestination(secure, "localhost", null);
		assertThrows(EndpointSecurityException.class,
			() -> EndpointSecurity.verifyDestination(secure, "elsewhere.example", null));
		assertThrows(EndpointSecurityException.class,
			() -> EndpointSecurity.verifyDestination(secure, "sub.localhost", null));
		List<String> asked = new ArrayList<String>();
		EndpointSecurity.verifyDestination(secure, "elsewhere.example", (host, addr, cn, chain) -> {
			asked.add(host + " " + cn + " " + chain[0].issuer.getName());
			return true;
		});
		assertEquals(List.of("elsewhere.example localhost CN=localhost"), asked);
		secure.close();
		secureServer.close();
	}

	@Test
	void plainCallerIsToldApart() throws Exception {
		CompletableFuture<Endpoint> accepted = EndpointTest.acceptOne(listener);
		Endpoint plain = EndpointCaller.direct("127.0.0.1", listener.getLocalPort());
		plain.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
		Endpoint server = accepted.get(5, TimeUnit.SECONDS);
		assertFalse(EndpointSecurity.isSecureCaller(server));
		assertArrayEquals("GET / HTTP".getBytes(), EndpointTest.readFully(server.getInputStream(), 10));
		plain.close();
		server.close();
	}

	@Test
	void keyStoresAreChecked() {
		assertTrue(EndpointSecurity.checkKeyStore(Keys.SERVER_KEYS, Keys.PASS));
		assertFalse(EndpointSecurity.checkKeyStore(Keys.SERVER_KEYS, "wrong".toCharArray()));
		assertFalse(EndpointSecurity.checkKeyStore(new File(Keys.DIR, "none.p12"), Keys.PASS));
		assertTrue(EndpointSecurity.isAvailable());
	}
}
