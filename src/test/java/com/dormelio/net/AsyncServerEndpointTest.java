package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsyncServerEndpointTest {
	/** Queues what the server endpoint reports. */
	static class Reports implements AsyncServerListener {
		final LinkedBlockingQueue<AsyncEndpoint> accepted = new LinkedBlockingQueue<AsyncEndpoint>();
		final CompletableFuture<AsyncServerEndpoint> closed = new CompletableFuture<AsyncServerEndpoint>();

		public void asyncAccept(AsyncEndpoint ep) {
			accepted.add(ep);
		}

		public void asyncException(AsyncServerEndpoint sep, IOException ex) {
			closed.completeExceptionally(ex);
		}

		public void asyncClose(AsyncServerEndpoint sep) {
			closed.complete(sep);
		}
	}

	/** Echoes what the accepted endpoint sends, doubled in size. */
	static void echoTwice(AsyncEndpoint ep) throws Exception {
		byte[] msg = new byte[4];
		AsyncEndpointTest.Waiter w = new AsyncEndpointTest.Waiter();
		if (!ep.beginReadFully(msg, w)) {
			AsyncEndpointTest.get(w.read);
		}
		byte[] twice = (new String(msg) + new String(msg)).getBytes();
		AsyncEndpointTest.Waiter w2 = new AsyncEndpointTest.Waiter();
		if (!ep.beginWriteFully(twice, w2)) {
			AsyncEndpointTest.get(w2.write);
		}
	}

	@Test
	void clientsAreServedAtOnce() throws Exception {
		Reports reports = new Reports();
		AsyncServerEndpoint server = AsyncServerEndpoint.getInstance("direct", 0, 10, InetAddress.getLoopbackAddress(),
			reports);
		int port = server.getLocalPort();
		assertTrue(port > 0);

		Endpoint[] blocking = { EndpointCaller.direct("127.0.0.1", port), EndpointCaller.direct("127.0.0.1", port) };
		AsyncEndpoint async = AsyncEndpointCaller.getDirect();
		AsyncEndpointTest.Waiter connected = new AsyncEndpointTest.Waiter();
		async.beginConnect("127.0.0.1", port, connected);
		AsyncEndpointTest.get(connected.connect);

		List<CompletableFuture<Void>> echoes = new ArrayList<CompletableFuture<Void>>();
		for (int i = 0; i < 3; i++) {
			AsyncEndpoint ep = reports.accepted.poll(10, TimeUnit.SECONDS);
			echoes.add(CompletableFuture.runAsync(() -> {
				try {
					echoTwice(ep);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}));
		}
		blocking[0].getOutputStream().write("one!".getBytes());
		blocking[1].getOutputStream().write("two!".getBytes());
		AsyncEndpointTest.Waiter sent = new AsyncEndpointTest.Waiter();
		if (!async.beginWriteFully("3rd!".getBytes(), sent)) {
			AsyncEndpointTest.get(sent.write);
		}
		assertArrayEquals("one!one!".getBytes(), EndpointTest.readFully(blocking[0].getInputStream(), 8));
		assertArrayEquals("two!two!".getBytes(), EndpointTest.readFully(blocking[1].getInputStream(), 8));
		byte[] back = new byte[8];
		AsyncEndpointTest.Waiter got = new AsyncEndpointTest.Waiter();
		if (!async.beginReadFully(back, got)) {
			AsyncEndpointTest.get(got.read);
		}
		assertArrayEquals("3rd!3rd!".getBytes(), back);
		for (CompletableFuture<Void> e : echoes) {
			e.get(10, TimeUnit.SECONDS);
		}

		server.beginClose();
		assertEquals(server, reports.closed.get(10, TimeUnit.SECONDS));
		new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close(); // the port is free at once
	}

	@Test
	void unknownProtocolsAreRefused() {
		IOException refused = assertThrows(IOException.class,
			() -> AsyncServerEndpoint.getInstance("nosuch", 0, new Reports()));
		assertEquals("Unsupported protocol 'nosuch'", refused.getMessage());
	}
}
