package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.net.AsyncEndpointTest.Waiter;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class AsyncSecurityTest {
	/** Turns the security reports into futures. */
	static class Secured implements AsyncSecurityListener {
		final CompletableFuture<String> cipher = new CompletableFuture<String>();
		final CompletableFuture<Boolean> secureCaller = new CompletableFuture<Boolean>();

		public void isSecureCallerComplete(AsyncEndpoint ep, boolean secure) {
			secureCaller.complete(secure);
		}

		public void secureComplete(AsyncEndpoint ep, String c) {
			cipher.complete(c);
		}

		public void secureFailed(AsyncEndpoint ep, IOException ex) {
			cipher.completeExceptionally(ex);
		}
	}

	private AsyncServerEndpointTest.Reports reports;
	private AsyncServerEndpoint server;

	/** The client trusts the server's certificate through the default trust store. */
	@BeforeAll
	static void trust() {
		System.setProperty("javax.net.ssl.trustStore", Keys.CLIENT_TRUST.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(Keys.PASS));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	@AfterAll
	static void untrust() {
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
	}

	@BeforeEach
	void listen() throws Exception {
		reports = new AsyncServerEndpointTest.Reports();
		server = AsyncServerEndpoint.getInstance("direct", 0, 10, InetAddress.getLoopbackAddress(), reports);
	}

	@AfterEach
	void close() {
		server.beginClose();
	}

	/** A connected client and the server's end of it. */
	static AsyncEndpoint[] connect(AsyncServerEndpointTest.Reports reports, int port) throws Exception {
		AsyncEndpoint client = AsyncEndpointCaller.getDirect();
		Waiter w = new Waiter();
		client.beginConnect("127.0.0.1", port, w);
		AsyncEndpointTest.get(w.connect);
		return new AsyncEndpoint[] { client, reports.accepted.poll(10, TimeUnit.SECONDS) };
	}

	/** Secures a pair, moves data both ways, closes from the client; returns the cipher suite. */
	static String securePair(AsyncServerEndpointTest.Reports reports, int port) throws Exception {
		AsyncEndpoint[] pair = connect(reports, port);
		Secured client = new Secured();
		Secured server = new Secured();
		// the client in the background: a threaded client secures itself before it returns
		CompletableFuture<AsyncEndpoint> clientSide = CompletableFuture.supplyAsync(() -> {
			try {
				return AsyncEndpointSecurity.secureClient(pair[0], client);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		});
		AsyncEndpoint secureServer = AsyncEndpointSecurity.secureServer(pair[1], Keys.SERVER_KEYS, Keys.PASS,
			Keys.SERVER_TRUST, Keys.PASS, false, server);
		String cipher = AsyncEndpointTest.get(client.cipher);
		assertEquals(cipher, AsyncEndpointTest.get(server.cipher));
		AsyncEndpoint secureClient = AsyncEndpointTest.get(clientSide);
		assertTrue(secureClient.isSecure() && secureServer.isSecure());
		assertEquals(cipher, secureServer.getCipher());
		assertEquals(cipher, secureClient.getCipher());

		Waiter up = new Waiter();
		Waiter down = new Waiter();
		byte[] got = new byte[AsyncEndpointTest.UP.length];
		boolean read = secureServer.beginReadFully(got, down);
		if (!secureClient.beginWriteFully(AsyncEndpointTest.UP, up)) {
			AsyncEndpointTest.get(up.write);
		}
		if (!read) {
			AsyncEndpointTest.get(down.read);
		}
		assertArrayEquals(AsyncEndpointTest.UP, got);
		// then both ways at once
		byte[] back = new byte[AsyncEndpointTest.DOWN.length];
		Waiter[] w = { new Waiter(), new Waiter(), new Waiter(), new Waiter() };
		boolean[] now = { secureClient.beginReadFully(back, w[0]), secureServer.beginReadFully(got, w[1]),
			secureServer.beginWriteFully(AsyncEndpointTest.DOWN, w[2]),
			secureClient.beginWriteFully(AsyncEndpointTest.UP, w[3]) };
		for (int i = 0; i < 4; i++) {
			if (!now[i]) {
				AsyncEndpointTest.get(i < 2 ? w[i].read : w[i].write);
			}
		}
		assertArrayEquals(AsyncEndpointTest.DOWN, back);
		assertArrayEquals(AsyncEndpointTest.UP, got);

		Waiter pending = new Waiter();
		assertEquals(0, secureServer.beginRead(new byte[10], 0, 10, pending));
		Waiter closed = new Waiter();
		secureClient.beginClose(closed);
		AsyncEndpointTest.get(closed.close);
		ExecutionException eof = assertThrows(ExecutionException.class, () -> AsyncEndpointTest.get(pending.read));
		assertInstanceOf(EOFException.class, eof.getCause());
		Waiter serverClosed = new Waiter();
		secureServer.beginClose(serverClosed);
		AsyncEndpointTest.get(serverClosed.close);
		return cipher;
	}

	/** Run in a child JVM: a secure pair with the JVM's own settings (protocols, NIO switch). */
	public static void main(String[] args) throws Exception {
		trust();
		AsyncServerEndpointTest.Reports reports = new AsyncServerEndpointTest.Reports();
		AsyncServerEndpoint server = AsyncServerEndpoint.getInstance("direct", 0, 10,
			InetAddress.getLoopbackAddress(), reports);
		String cipher = securePair(reports, server.getLocalPort());
		System.out.println("cipher " + cipher + " client " + AsyncEndpointCaller.getDirect().getClass().getSimpleName());
		server.beginClose();
	}

	static String child(String... props) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java"));
		cmd.addAll(List.of(props));
		cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), AsyncSecurityTest.class.getName()));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void securePairsWithTls13And12() throws Exception {
		for (int i = 0; i < 5; i++) {
			assertTrue(securePair(reports, server.getLocalPort()).startsWith("TLS_AES_"));
		}
		String tls12 = child("-Djdk.tls.client.protocols=TLSv1.2");
		assertTrue(tls12.contains("cipher TLS_ECDHE_"), tls12);
	}

	@Test
	void securePairWithAThreadedClient() throws Exception {
		String out = child("-Dcom.dormelio.debugFlag.net.async.nio.disable=true");
		assertTrue(out.contains("client ThreadedAsyncEndpoint"), out);
	}

	@Test
	void secureCallersAreToldApart() throws Exception {
		AsyncEndpoint[] tls = connect(reports, server.getLocalPort());
		AsyncEndpointSecurity.secureClient(tls[0], new Secured());
		Secured sniff = new Secured();
		AsyncEndpointSecurity.isSecureCaller(tls[1], sniff);
		assertTrue(AsyncEndpointTest.get(sniff.secureCaller));
		Secured server = new Secured();
		AsyncEndpointSecurity.secureServer(tls[1], Keys.SERVER_KEYS, Keys.PASS, null, null, false, server);
		AsyncEndpointTest.get(server.cipher); // the handshake still works after the sniff

		AsyncEndpoint[] plain = connect(reports, this.server.getLocalPort());
		plain[0].beginWriteFully("GET / HTTP/1.0\r\n\r\n".getBytes(), new Waiter());
		Secured plainSniff = new Secured();
		AsyncEndpointSecurity.isSecureCaller(plain[1], plainSniff);
		assertFalse(AsyncEndpointTest.get(plainSniff.secureCaller));

		AsyncEndpoint[] silent = connect(reports, this.server.getLocalPort());
		Secured silentSniff = new Secured();
		AsyncEndpointSecurity.isSecureCaller(silent[1], silentSniff);
		silent[0].beginClose(new Waiter());
		assertFalse(AsyncEndpointTest.get(silentSniff.secureCaller));
	}

	@Test
	void writesBeforeTheHandshakeEndsGoOut() throws Exception {
		AsyncEndpoint[] pair = connect(reports, server.getLocalPort());
		AsyncEndpoint[] secure = { AsyncEndpointSecurity.secureClient(pair[0], new Secured()),
			AsyncEndpointSecurity.secureServer(pair[1], Keys.SERVER_KEYS, Keys.PASS, null, null, false, new Secured()) };
		Waiter[] w = { new Waiter(), new Waiter(), new Waiter(), new Waiter() };
		byte[][] got = { new byte[5], new byte[5] };
		boolean[] now = { secure[1].beginWriteFully("early".getBytes(), w[0]),
			secure[0].beginWriteFully("first".getBytes(), w[1]), secure[0].beginReadFully(got[0], w[2]),
			secure[1].beginReadFully(got[1], w[3]) };
		for (int i = 0; i < 4; i++) {
			if (!now[i]) {
				AsyncEndpointTest.get(i < 2 ? w[i].write : w[i].read);
			}
		}
		assertArrayEquals("early".getBytes(), got[0]);
		assertArrayEquals("first".getBytes(), got[1]);
	}

	@Test
	void destinationsAreVerified() throws Exception {
		AsyncEndpoint[] pair = connect(reports, server.getLocalPort());
		Secured client = new Secured();
		AsyncEndpoint secure = AsyncEndpointSecurity.secureClient(pair[0], client);
		AsyncEndpointSecurity.secureServer(pair[1], Keys.SERVER_KEYS, Keys.PASS, null, null, false, new Secured());
		AsyncEndpointTest.get(client.cipher);

		AsyncEndpointSecurity.verifyDestination(secure, "localhost", null);
		assertThrows(EndpointSecurityException.class,
			() -> AsyncEndpointSecurity.verifyDestination(secure, "elsewhere.example", null));
		List<String> asked = new ArrayList<String>();
		AsyncEndpointSecurity.verifyDestination(secure, "elsewhere.example", (host, addr, cn, chain) -> {
			asked.add(host + " " + cn);
			return true;
		});
		assertEquals(List.of("elsewhere.example localhost"), asked);
	}
}
