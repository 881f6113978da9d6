package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpsTunnelTest {
	private EndpointListener listener;

	@BeforeEach
	void listen() throws Exception {
		listener = new EndpointListener("direct", 0, 5, InetAddress.getLoopbackAddress());
	}

	@AfterEach
	void close() {
		listener.close();
		EndpointCaller.setProxyAuthDataSource(null);
	}

	Endpoint tunnel(Squid squid) throws IOException {
		return EndpointCaller.tunnel("127.0.0.1", listener.getLocalPort(), "127.0.0.1", squid.port, "https");
	}

	@Test
	void connectTunnelCarriesBytesAndTls() throws Exception {
		assertTrue(EndpointCaller.isTunnelMethodAvailable("https"));
		try (Squid squid = new Squid(Squid.Mode.OPEN)) {
			CompletableFuture<Endpoint> accepted = EndpointTest.acceptOne(listener);
			Endpoint client = tunnel(squid);
			Endpoint server = accepted.get(5, TimeUnit.SECONDS);
			client.getOutputStream().write("through".getBytes());
			assertArrayEquals("through".getBytes(), EndpointTest.readFully(server.getInputStream(), 7));
			server.getOutputStream().write("back".getBytes());
			assertArrayEquals("back".getBytes(), EndpointTest.readFully(client.getInputStream(), 4));

			CompletableFuture<Endpoint> secureServer = CompletableFuture.supplyAsync(() -> {
				try {
					return EndpointSecurity.secureServer(server, Keys.SERVER_KEYS, Keys.PASS, Keys.SERVER_TRUST,
						Keys.PASS, false);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			});
			Endpoint secure = EndpointSecurity.secureClient(client, null, null, Keys.CLIENT_TRUST, Keys.PASS,
				"localhost", listener.getLocalPort());
			secure.getOutputStream().write("secret".getBytes());
			Endpoint secured = secureServer.get(10, TimeUnit.SECONDS);
			assertArrayEquals("secret".getBytes(), EndpointTest.readFully(secured.getInputStream(), 6));
			EndpointSecurity.verifyDestination(secure, "localhost", null);
			assertEquals(squid.port, secure.getProxyPort()); // the proxy, through the secured endpoint
			assertEquals(InetAddress.getLoopbackAddress(), secure.getProxyAddress());
			secure.close();
			secured.close();
		}
	}

	@Test
	void ntlmProxyAuthenticationUsesTheProvider() throws Exception {
		List<String> asked = new ArrayList<String>();
		ProxyAuthData user = new ProxyAuthData("User", "Password", "Domain");
		try (Squid squid = new Squid(Squid.Mode.NTLM)) {
			EndpointCaller.setProxyAuthDataSource((scheme, domain) -> {
				asked.add(scheme + "/" + domain.getName());
				return user;
			});
			CompletableFuture<Endpoint> accepted = EndpointTest.acceptOne(listener);
			Endpoint client = tunnel(squid);
			Endpoint server = accepted.get(5, TimeUnit.SECONDS);
			client.getOutputStream().write("ntlm".getBytes());
			assertArrayEquals("ntlm".getBytes(), EndpointTest.readFully(server.getInputStream(), 4));
			assertEquals(List.of("NTLM/"), asked);
			client.close();
			server.close();

			ProxyAuthDataStore.voidAuthData(user);
			EndpointCaller.setProxyAuthDataSource((scheme, domain) -> null);
			IOException cancelled = assertThrows(IOException.class, () -> tunnel(squid));
			assertEquals("Cancelled by user.", cancelled.getMessage());
		}
	}

	@Test
	void refusedConnectGivesTheProxysAnswer() throws Exception {
		try (Squid squid = new Squid(Squid.Mode.NO_CONNECT)) {
			IOException refused = assertThrows(IOException.class, () -> tunnel(squid));
			assertEquals("The proxy refused the connection: Forbidden", refused.getMessage());
		}
		// the connection to a proxy that refuses is closed
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<Integer> afterRefusal = CompletableFuture.supplyAsync(() -> {
				try (Socket s = proxy.accept()) {
					s.setSoTimeout(5000);
					InputStream in = s.getInputStream();
					for (String head = ""; !head.endsWith("\r\n\r\n"); head += (char) in.read()) {
					}
					s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
					return in.read();
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			});
			assertThrows(IOException.class,
				() -> EndpointCaller.tunnel("127.0.0.1", 1, "127.0.0.1", proxy.getLocalPort(), "https"));
			assertEquals(-1, afterRefusal.get(10, TimeUnit.SECONDS));
		}
	}
}
