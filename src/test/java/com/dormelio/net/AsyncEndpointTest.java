package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.net.nio.SelectorAsyncEndpoint;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class AsyncEndpointTest {
	static final byte[] UP = new byte[300 * 1024];
	static final byte[] DOWN = new byte[200 * 1024];
	static {
		new Random(3).nextBytes(UP);
		new Random(4).nextBytes(DOWN);
	}

	/** Turns completions into futures, counting the callbacks. */
	public static class Waiter extends AsyncIOAdapter {
		public final CompletableFuture<Integer> connect = new CompletableFuture<Integer>();
		public final CompletableFuture<Integer> read = new CompletableFuture<Integer>();
		public final CompletableFuture<Integer> write = new CompletableFuture<Integer>();
		public final CompletableFuture<Integer> close = new CompletableFuture<Integer>();
		public final AtomicInteger callbacks = new AtomicInteger();

		static void complete(CompletableFuture<Integer> f, AsyncIORequest req, AtomicInteger count) {
			count.incrementAndGet();
			try {
				f.complete(req.finishRequest());
			} catch (IOException ex) {
				f.completeExceptionally(ex);
			}
		}

		@Override
		public void connectComplete(AsyncIORequest req) {
			complete(connect, req, callbacks);
		}

		@Override
		public void readComplete(AsyncIORequest req) {
			complete(read, req, callbacks);
		}

		@Override
		public void writeComplete(AsyncIORequest req) {
			complete(write, req, callbacks);
		}

		@Override
		public void closeComplete(AsyncIORequest req) {
			complete(close, req, callbacks);
		}
	}

	static <T> T get(CompletableFuture<T> f) throws Exception {
		return f.get(30, TimeUnit.SECONDS);
	}

	/** Connects the endpoint to a listener's port and moves data both ways, then closes from both sides. */
	public static void exchange(AsyncEndpoint client, String host, EndpointListener l) throws Exception {
		CompletableFuture<Endpoint> accepted = EndpointTest.acceptOne(l);
		Waiter connect = new Waiter();
		client.beginConnect(host, l.getLocalPort(), connect);
		assertEquals(0, get(connect.connect));
		Endpoint server = get(accepted);
		assertTrue(client.isConnected());

		CompletableFuture<byte[]> up = CompletableFuture.supplyAsync(() -> {
			try {
				return EndpointTest.readFully(server.getInputStream(), UP.length);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		Waiter w = new Waiter();
		if (!client.beginWriteFully(UP, w)) {
			assertEquals(UP.length, get(w.write));
		}
		assertArrayEquals(UP, get(up));

		CompletableFuture<Void> down = CompletableFuture.runAsync(() -> {
			try {
				server.getOutputStream().write(DOWN);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		});
		byte[] got = new byte[DOWN.length];
		if (!client.beginReadFully(got, w)) {
			assertEquals(DOWN.length, get(w.read));
		}
		assertArrayEquals(DOWN, got);
		get(down);
		assertTrue(w.callbacks.get() <= 2);

		client.unread("xy".getBytes(), 0, 2);
		byte[] two = new byte[2];
		assertEquals(2, client.beginRead(two, 0, 2, new Waiter()));
		assertArrayEquals("xy".getBytes(), two);

		Waiter pending = new Waiter();
		assertEquals(0, client.beginRead(new byte[10], 0, 10, pending));
		server.close();
		ExecutionException eof = assertThrows(ExecutionException.class,
			() -> get(pending.read));
		assertInstanceOf(EOFException.class, eof.getCause());

		Waiter closed = new Waiter();
		client.beginClose(closed);
		get(closed.close);
		assertFalse(client.isConnected());
	}

	/** Run in a child JVM with the NIO switch off: the direct endpoint is then threaded. */
	public static void main(String[] args) throws Exception {
		AsyncEndpoint client = AsyncEndpointCaller.getDirect();
		assertInstanceOf(ThreadedAsyncEndpoint.class, client);
		EndpointListener l = new EndpointListener("direct", 0, 5, InetAddress.getLoopbackAddress());
		exchange(client, "127.0.0.1", l);
		l.close();
		System.out.println("threaded exchange done");
	}

	@Test
	void selectorEndpointMovesDataBothWays() throws Exception {
		AsyncEndpoint client = AsyncEndpointCaller.getDirect();
		assertInstanceOf(SelectorAsyncEndpoint.class, client);
		EndpointListener l = new EndpointListener("direct", 0, 5, InetAddress.getLoopbackAddress());
		try {
			exchange(client, "127.0.0.1", l);
		} finally {
			l.close();
		}
	}

	@Test
	void aListenerClosesOnTheEndOfStream() throws Exception {
		EndpointListener l = new EndpointListener("direct", 0, 5, InetAddress.getLoopbackAddress());
		try {
			CompletableFuture<Endpoint> accepted = EndpointTest.acceptOne(l);
			AsyncEndpoint client = AsyncEndpointCaller.getDirect();
			Waiter connect = new Waiter();
			client.beginConnect("127.0.0.1", l.getLocalPort(), connect);
			get(connect.connect);
			Waiter closed = new Waiter();
			Waiter reader = new Waiter() {
				@Override
				public void readComplete(AsyncIORequest req) {
					super.readComplete(req);
					client.beginClose(closed);
					try {
						Thread.sleep(50); // more work before the listener returns
					} catch (InterruptedException ex) {
					}
				}
			};
			assertEquals(0, client.beginRead(new byte[10], 0, 10, reader));
			get(accepted).close();
			get(closed.close);
			assertEquals(1, reader.callbacks.get());
			assertInstanceOf(EOFException.class,
				assertThrows(ExecutionException.class, () -> get(reader.read)).getCause());
		} finally {
			l.close();
		}
	}

	@Test
	void threadedEndpointMovesDataBothWays() throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Dcom.dormelio.debugFlag.net.async.nio.disable=true", "-cp", System.getProperty("java.class.path"),
			AsyncEndpointTest.class.getName()));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("threaded exchange done"), out);
	}

	@Test
	void tunnelThroughAProxy() throws Exception {
		assertFalse(AsyncEndpointCaller.isTunnelMethodAvailable("nosuch"));
		try (Squid squid = new Squid(Squid.Mode.OPEN)) {
			AsyncEndpoint client = AsyncEndpointCaller.getTunnel("https", null, "127.0.0.1", squid.port);
			assertEquals("https", client.getTunnelingMethod());
			EndpointListener l = new EndpointListener("direct", 0, 5, InetAddress.getLoopbackAddress());
			try {
				exchange(client, "127.0.0.1", l);
			} finally {
				l.close();
			}
		}
	}

	@Test
	void connectToAClosedPortFails() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Waiter w = new Waiter();
		AsyncEndpointCaller.getDirect().beginConnect("127.0.0.1", port, w);
		ExecutionException refused = assertThrows(ExecutionException.class,
			() -> get(w.connect));
		assertInstanceOf(ConnectException.class, refused.getCause());

		// a connect still pending when the endpoint closes fails: a full backlog drops its SYN
		try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<Socket> queued = new ArrayList<Socket>();
			try {
				while (true) {
					Socket s = new Socket();
					queued.add(s);
					s.connect(full.getLocalSocketAddress(), 500);
				}
			} catch (SocketTimeoutException backlogFull) {
			}
			AsyncEndpoint pending = AsyncEndpointCaller.getDirect();
			Waiter c = new Waiter();
			pending.beginConnect("127.0.0.1", full.getLocalPort(), c);
			Thread.sleep(200);
			pending.beginClose(new Waiter());
			ExecutionException closed = assertThrows(ExecutionException.class,
				() -> get(c.connect));
			assertInstanceOf(EOFException.class, closed.getCause());
			for (Socket s : queued) {
				s.close();
			}
		}
	}
}
