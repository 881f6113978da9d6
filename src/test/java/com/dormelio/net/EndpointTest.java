package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.dormelio.util.TuningParam;

import org.junit.jupiter.api.Test;

public class EndpointTest {
	/** Accepts one connection on another thread. */
	public static CompletableFuture<Endpoint> acceptOne(EndpointListener l) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return l.accept();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	public static byte[] readFully(InputStream in, int n) throws Exception {
		byte[] buf = new byte[n];
		int got = 0;
		while (got < n) {
			int r = in.read(buf, got, n - got);
			if (r < 0) {
				throw new EOFException("after " + got);
			}
			got += r;
		}
		return buf;
	}

	@Test
	void directConnectionCarriesBytesBothWays() throws Exception {
		EndpointListener l = new EndpointListener("direct", 0, 5, InetAddress.getLoopbackAddress());
		try {
			CompletableFuture<Endpoint> accepted = acceptOne(l);
			Endpoint client = EndpointCaller.direct("127.0.0.1", l.getLocalPort());
			Endpoint server = accepted.get(5, TimeUnit.SECONDS);
			assertEquals(l.getLocalPort(), client.getPort());

			client.getOutputStream().write("ping".getBytes());
			assertArrayEquals("ping".getBytes(), readFully(server.getInputStream(), 4));
			server.getOutputStream().write("pong".getBytes());
			assertArrayEquals("pong".getBytes(), readFully(client.getInputStream(), 4));

			client.close();
			assertEquals(-1, server.getInputStream().read());
			server.closeForce();
		} finally {
			l.close();
		}
		assertTrue(l.isClosed());
	}

	@Test
	void unknownMethodsAreRefused() {
		assertThrows(EndpointException.class, () -> EndpointCaller.tunnel("127.0.0.1", 1, "127.0.0.1", 2, "nosuch"));
		assertFalse(EndpointCaller.isTunnelMethodAvailable("nosuch"));
		assertFalse(EndpointListener.isTunnelMethodAvailable("nosuch"));
		assertTrue(EndpointListener.isTunnelMethodAvailable("direct"));
		assertThrows(EndpointException.class, () -> new EndpointListener("nosuch", 0));
		assertThrows(EndpointException.class, () -> new EndpointListener("direct,direct", 0));
	}

	@Test
	void watchdogInterruptsReadsThatTakeTooLong() throws Exception {
		TuningParam max = TuningParam.get("net.DOSTimeoutMax");
		max.setValue("300");
		try {
			watchdog();
		} finally {
			max.setValue("60000");
			new DOSWatchdog().leash(); // the watchdog takes up the restored limit
		}
	}

	private void watchdog() throws Exception {
		long start = System.currentTimeMillis();
		CompletableFuture<Class<?>> stuck = CompletableFuture.supplyAsync(() -> {
			new DOSWatchdog();
			try (PipedInputStream in = new PipedInputStream(new PipedOutputStream())) {
				in.read();
				return null;
			} catch (Exception ex) {
				return ex.getClass();
			}
		});
		assertEquals(InterruptedIOException.class, stuck.get(5, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - start >= 250);

		CompletableFuture<Boolean> leashed = CompletableFuture.supplyAsync(() -> {
			new DOSWatchdog().leash();
			try {
				Thread.sleep(700);
				return true;
			} catch (InterruptedException ex) {
				return false;
			}
		});
		assertTrue(leashed.get(5, TimeUnit.SECONDS));
	}
}
