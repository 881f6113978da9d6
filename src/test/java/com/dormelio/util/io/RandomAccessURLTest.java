package com.dormelio.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.util.UtilDebug;
import com.dormelio.util.UtilTuning;
import com.dormelio.util.event.BufferFillEvent;
import com.dormelio.util.event.BufferFillListener;
import com.dormelio.util.event.URLFillErrorEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomAccessURLTest {
	static final byte[] DATA = new byte[20000];
	static {
		ByteBuffer.wrap(DATA).putInt(0, 0x12345678).putInt(10000, 42);
	}

	static final String LONG_LINE = "x".repeat(150);
	static final String TEXT = "mac\rfirst line\n" + LONG_LINE + "\r\nthird line\nfourth\nlast";

	private HttpServer server;
	private final CountDownLatch firstLineRead = new CountDownLatch(1);
	private final AtomicInteger dropRequests = new AtomicInteger();

	/** Records what the fill listener is told. */
	static class Fill implements BufferFillListener {
		final List<Integer> types = new ArrayList<Integer>();
		long written;
		final CountDownLatch done = new CountDownLatch(1);

		public synchronized void onBufferWrite(BufferFillEvent ev) {
			types.add(ev.getType());
			written += ev.getCount();
		}

		public synchronized void onBufferReset(BufferFillEvent ev) {
			types.add(ev.getType());
			written = 0;
		}

		public synchronized void onBufferDone(BufferFillEvent ev) {
			types.add(ev.getType());
			done.countDown();
		}
	}

	/** Sends a body, or only its first bytes before the connection drops (chunked, so that the reader fails). */
	static void send(HttpExchange ex, int code, String type, byte[] body, int sent) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, sent < body.length ? 0 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body, 0, sent);
		out.flush();
		if (sent < body.length) {
			throw new IOException("connection dropped"); // the server closes the connection
		}
		out.close();
	}

	@BeforeEach
	void serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", ex -> {
			ex.getResponseHeaders().add("Content-Type", "text/plain");
			byte[] text = TEXT.getBytes();
			ex.sendResponseHeaders(200, text.length);
			OutputStream out = ex.getResponseBody();
			out.write(text, 0, 170);
			out.flush();
			try {
				firstLineRead.await(5, TimeUnit.SECONDS);
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// go on
			}
			out.write(text, 170, text.length - 170);
			out.close();
		});
		server.createContext("/data", ex -> send(ex, 200, "application/octet-stream", DATA, DATA.length));
		server.createContext("/missing", ex -> send(ex, 404, "text/plain", new byte[0], 0));
		server.createContext("/drop", ex -> {
			int n = dropRequests.incrementAndGet();
			send(ex, 200, "application/octet-stream", DATA, n == 1 ? 5000 : DATA.length);
		});
		server.createContext("/drop404", ex -> {
			if (dropRequests.incrementAndGet() == 1) {
				send(ex, 200, "application/octet-stream", DATA, 5000);
			} else {
				send(ex, 404, "text/plain", new byte[0], 0);
			}
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	URL url(String path) throws IOException {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	@Test
	void linesAreReadWhileArrivingAndAfter() throws Exception {
		Fill fill = new Fill();
		RandomAccessURL ra = new RandomAccessURL(url("/text"), fill, null);
		assertEquals("mac", ra.readLine());
		assertEquals("first line", ra.readLine());
		assertFalse(ra.isFillComplete());
		firstLineRead.countDown();
		assertEquals(LONG_LINE, ra.readLine());
		assertEquals("third line", ra.readLine());
		assertTrue(fill.done.await(5, TimeUnit.SECONDS));
		assertEquals("fourth", ra.readLine());
		assertEquals("last", ra.readLine());
		assertNull(ra.readLine());
		assertEquals("text/plain", ra.getContentType());
		assertEquals(TEXT.length(), ra.getExpectedLength());
		ra.close();
	}

	@Test
	void binaryDataIsReadAtRandom() throws Exception {
		Fill fill = new Fill();
		RandomAccessURL ra = new RandomAccessURL(url("/data"), fill, null);
		ra.seek(10000);
		assertEquals(42, ra.readInt());
		ra.seek(0);
		assertEquals(0x12345678, ra.readInt());
		byte[] all = new byte[DATA.length];
		ra.seek(0);
		ra.readFully(all);
		assertArrayEquals(DATA, all);
		assertTrue(fill.done.await(5, TimeUnit.SECONDS));
		await(ra::isFillComplete); // the fill is marked complete just after the listener hears it is done
		assertEquals(DATA.length, fill.written);
		assertEquals(BufferFillEvent.TYPE_WRITE, (int) fill.types.get(0));
		assertEquals(BufferFillEvent.TYPE_DONE, (int) fill.types.get(fill.types.size() - 1));
		assertEquals(DATA.length, ra.getExpectedLength());
		ra.close();
	}

	@Test
	void fileUrlsAreRead(@TempDir File dir) throws Exception {
		File f = new File(dir, "data.bin");
		Files.write(f.toPath(), DATA);
		RandomAccessURL ra = new RandomAccessURL(f.toURI().toURL());
		ra.seek(10000);
		assertEquals(42, ra.readInt());
		ra.close();
	}

	@Test
	void throttledDownloadsTakeTheirTime() throws Exception {
		UtilDebug.DOWNLOAD_THROTTLE.setEnabled(true);
		UtilTuning.ThrottledURLDownloadSpeed.setValue("40000");
		try {
			long start = System.currentTimeMillis();
			Fill fill = new Fill();
			new RandomAccessURL(url("/data"), fill, null);
			assertTrue(fill.done.await(5, TimeUnit.SECONDS));
			assertTrue(System.currentTimeMillis() - start >= 400);
		} finally {
			UtilDebug.DOWNLOAD_THROTTLE.setEnabled(false);
		}
	}

	@Test
	void droppedConnectionRestartsWhenTheListenerSaysSo() throws Exception {
		Fill fill = new Fill();
		List<Integer> masks = new ArrayList<Integer>();
		RandomAccessURL ra = new RandomAccessURL(url("/drop"), fill, ev -> {
			masks.add(ev.getDispositionMask());
			ev.setDisposition(URLFillErrorEvent.DISPOSITION_RESTART);
		});
		assertTrue(fill.done.await(5, TimeUnit.SECONDS));
		assertEquals(2, dropRequests.get());
		assertEquals(1, masks.size());
		assertTrue(fill.types.contains(BufferFillEvent.TYPE_RESET));
		byte[] all = new byte[DATA.length];
		ra.seek(0);
		ra.readFully(all);
		assertArrayEquals(DATA, all);
		assertFalse(ra.hasFillError());
	}

	@Test
	void droppedConnectionCancelsWhenTheListenerSaysSo() throws Exception {
		List<URLFillErrorEvent> events = new ArrayList<URLFillErrorEvent>();
		RandomAccessURL ra = new RandomAccessURL(url("/drop"), null, ev -> {
			events.add(ev);
			ev.setDisposition(URLFillErrorEvent.DISPOSITION_CANCEL);
		});
		await(ra::isFillComplete);
		assertEquals(1, dropRequests.get());
		assertEquals(1, events.size());
		assertEquals(URLFillErrorEvent.DISPOSITION_CANCEL, events.get(0).getDisposition());
	}

	@Test
	void serverRefusalGivesTheBundleMessage() throws Exception {
		RandomAccessURL ra = new RandomAccessURL(url("/drop404"), null,
			ev -> ev.setDisposition(URLFillErrorEvent.DISPOSITION_RESTART));
		await(ra::hasFillError); // the error is reported after the fill has ended
		assertEquals("The server refused the download: HTTP 404 Not Found.", ra.getFillError().getMessage());

		RandomAccessURL.FatalConnectionException refused = org.junit.jupiter.api.Assertions.assertThrows(
			RandomAccessURL.FatalConnectionException.class, () -> new RandomAccessURL(url("/missing")));
		assertEquals("The server refused the download: HTTP 404 Not Found.", refused.getLocalizedMessage());
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
