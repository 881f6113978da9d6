package com.dormelio.net.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointListener;
import com.dormelio.net.EndpointTest;
import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.net.Squid;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpTunnelTest {
	static final byte[] UP = new byte[300 * 1024];
	static final byte[] DOWN = new byte[200 * 1024];
	static {
		new Random(1).nextBytes(UP);
		new Random(2).nextBytes(DOWN);
	}

	static final ProxyAuthData USER = new ProxyAuthData("User", "Password", "");

	private EndpointListener listener;

	@BeforeEach
	void listen() throws Exception {
		listener = new EndpointListener("http,direct", 0, 5, InetAddress.getLoopbackAddress());
	}

	@AfterEach
	void close() {
		listener.close();
		EndpointCaller.setProxyAuthDataSource(null);
		ProxyAuthDataStore.voidAuthData(USER);
	}

	static CompletableFuture<Void> write(Endpoint ep, byte[] data) {
		return CompletableFuture.runAsync(() -> {
			try {
				ep.getOutputStream().write(data);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	/** Opens a tunnel, moves the data both ways at once, then closes it from the client. */
	void exchange(String proxyHost, int proxyPort) throws Exception {
		CompletableFuture<Endpoint> accepted = EndpointTest.acceptOne(listener);
		Endpoint client = EndpointCaller.tunnel("127.0.0.1", listener.getLocalPort(), proxyHost, proxyPort, "http");
		Endpoint server = accepted.get(30, TimeUnit.SECONDS);
		assertTrue(client.isFullDuplex() && server.isFullDuplex());

		CompletableFuture<Void> up = write(client, UP);
		CompletableFuture<Void> down = write(server, DOWN);
		assertArrayEquals(UP, EndpointTest.readFully(server.getInputStream(), UP.length));
		assertArrayEquals(DOWN, EndpointTest.readFully(client.getInputStream(), DOWN.length));
		up.get(10, TimeUnit.SECONDS);
		down.get(10, TimeUnit.SECONDS);

		client.close();
		assertEquals(-1, server.getInputStream().read());
		server.close();
	}

	@Test
	void tunnelCarriesDataBothWays() throws Exception {
		assertTrue(EndpointCaller.isTunnelMethodAvailable("http"));
		exchange(null, 0);

		CompletableFuture<Endpoint> accepted = EndpointTest.acceptOne(listener);
		Endpoint client = EndpointCaller.tunnel("127.0.0.1", listener.getLocalPort(), null, 0, "http");
		Endpoint server = accepted.get(30, TimeUnit.SECONDS);
		server.getOutputStream().write("bye".getBytes());
		server.close();
		assertArrayEquals("bye".getBytes(), EndpointTest.readFully(client.getInputStream(), 3));
		assertEquals(-1, client.getInputStream().read());
		client.close();
	}

	@Test
	void plainConnectionsStillGetThrough() throws Exception {
		CompletableFuture<Endpoint> accepted = EndpointTest.acceptOne(listener);
		Endpoint client = EndpointCaller.direct("127.0.0.1", listener.getLocalPort());
		client.getOutputStream().write("plain".getBytes());
		Endpoint server = accepted.get(10, TimeUnit.SECONDS);
		assertArrayEquals("plain".getBytes(), EndpointTest.readFully(server.getInputStream(), 5));
		client.close();
		server.close();
	}

	@Test
	void tunnelThroughAnNtlmProxy() throws Exception {
		try (Squid squid = new Squid(Squid.Mode.NTLM)) {
			EndpointCaller.setProxyAuthDataSource((scheme, domain) -> USER);
			exchange("127.0.0.1", squid.port);
		}
	}

	/** A request of the tunnel's protocol on a new connection; returns the response code. */
	int request(int request, int session, int seq, byte[] body, DiffieHellman dh) throws IOException {
		try (Socket s = new Socket("127.0.0.1", listener.getLocalPort())) {
			NetHttpRequest req = new NetHttpRequest("127.0.0.1", listener.getLocalPort(), 0, request, session, seq,
				body.length, false, 11);
			if (dh != null) {
				System.arraycopy(dh.getKey(req.getPath()), 0, body, body.length - DiffieHellman.getKeyLength(),
					DiffieHellman.getKeyLength());
			}
			req.send(new DataOutputStream(s.getOutputStream()));
			s.getOutputStream().write(body);
			return new NetHttpResponse(new DataInputStream(s.getInputStream())).getCode();
		}
	}

	@Test
	void wrongKeysAndUnknownSessionsAreRefused() throws Exception {
		DiffieHellman dh = new DiffieHellman();
		try (Socket hello = new Socket("127.0.0.1", listener.getLocalPort())) {
			new NetHttpRequest("127.0.0.1", listener.getLocalPort(), 0, 1, 0, 1, DiffieHellman.getChallengeLength(),
				false, 11).send(new DataOutputStream(hello.getOutputStream()));
			hello.getOutputStream().write(dh.getChallenge().getBytes());
			DataInputStream in = new DataInputStream(hello.getInputStream());
			assertEquals(200, new NetHttpResponse(in).getCode());
			int session = in.readInt();
			byte[] challenge = new byte[DiffieHellman.getChallengeLength()];
			in.readFully(challenge);
			dh.setResponse(new String(challenge));

			byte[] join = new byte[4 + DiffieHellman.getKeyLength()];
			assertEquals(403, request(2, session, 2, join.clone(), null));
			assertEquals(403, request(4, session, 3, new byte[DiffieHellman.getKeyLength() + 10], null));
			assertEquals(404, request(4, session + 1, 4, new byte[DiffieHellman.getKeyLength()], null));
			assertEquals(200, request(2, session, 5, join.clone(), dh));
			assertEquals(403, request(2, session, 5, join.clone(), dh)); // a replay
		}
	}
}
