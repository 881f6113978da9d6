package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.util.browser.BrowserUtil;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;
import com.dormelio.util.net.URLString;
import com.dormelio.util.net.VClassURI;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HelpersTest {
	public static class Pooled extends PooledObject {
		int inits;
		int cleanups;

		@Override
		public void poInit() {
			inits++;
		}

		@Override
		public void poCleanup() {
			cleanups++;
		}
	}

	@Test
	void objectPoolReusesFreedObjectsUntilScavenged() throws Exception {
		SimpleObjectPool pool = new SimpleObjectPool(Pooled.class, 50);
		Pooled a = (Pooled) pool.alloc();
		a.dispose();
		assertThrows(RuntimeException.class, () -> pool.free(a));
		Pooled b = (Pooled) pool.alloc();
		assertSame(a, b);
		assertEquals(2, b.inits);
		assertEquals(1, b.cleanups);

		b.dispose();
		Thread.sleep(400);
		assertNotSame(a, pool.alloc());
		assertThrows(IllegalArgumentException.class, () -> new SimpleObjectPool(String.class, 50));
	}

	@Test
	void swingRunnerRunsTasksInOrderOffTheCaller() throws Exception {
		List<String> ran = new ArrayList<String>();
		SwingRunnerSupport.invokeLater(() -> ran.add("later " + Thread.currentThread().getName()));
		SwingRunnerSupport.invokeAndWait(() -> ran.add("wait"));
		assertEquals(List.of("later SwingRunner EDT Simulant", "wait"), ran);
		SwingRunnerSupport.invokeAndWait(() -> {
			throw new IllegalStateException("task failure is logged, not thrown");
		});
		org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
			() -> SwingRunnerSupport.invokeAndWait(() -> {
				try {
					SwingRunnerSupport.invokeAndWait(() -> ran.add("nested"));
				} catch (InterruptedException ex) {
					throw new IllegalStateException(ex);
				}
			}));
		assertEquals("nested", ran.get(2));
	}

	@Test
	void listenerRegistryFiresEachListenerAndReportsFailures() {
		List<Throwable> failures = new ArrayList<Throwable>();
		ListenerRegistry<List<String>> reg = new ListenerRegistry<List<String>>(
			new ThrowableListener() {
				public void exceptionThrown(Exception e) {
					failures.add(e);
				}

				public void errorThrown(Error e) {
					failures.add(e);
				}
			});
		List<String> one = new ArrayList<String>();
		reg.add(one);
		reg.add(one);
		reg.add(List.of("immutable"));
		reg.fire(l -> l.add("fired"));
		assertEquals(List.of("fired"), one);
		assertEquals(1, failures.size());
	}

	@Test
	void smallUtilities() throws Exception {
		ApplicationProperties props = new ApplicationProperties();
		props.put("files", new ArrayList<String>(List.of("a")));
		props.addValue("files", "b");
		assertEquals(Set.of("files"), props.getUnreadKeys());
		assertEquals(List.of("a", "b"), props.get("files"));
		assertTrue(props.getUnreadKeys().isEmpty());

		ArraySet<String> set = new ArraySet<String>(List.of("x", "y", "x"));
		assertEquals(2, set.size());

		String escaped = StringUtils.escape("one, two", ", ");
		assertEquals("one\\,\\ two", escaped);
		assertEquals("one, two", StringUtils.unescape(escaped));
		assertEquals(3, StringUtils.indexOfEscaped(StringUtils.escape("a\\", ",") + ",b", ","));
		assertEquals("00FF10", StringUtils.bytesToHex(new byte[] { 0, -1, 16 }));
		assertEquals(-1, StringUtils.bytesFromHex("00ff10")[1]);
		assertEquals("1:00:00", StringUtils.formatTimeStamp(3599600L, false));
		assertEquals("59:59.600", StringUtils.formatTimeStamp(3599600L));
		assertEquals(62500L, StringUtils.parseTimeStamp("1:02.5"));

		Injector injector = Guice.createInjector();
		assertEquals(1, GuiceUtils.dumpBindings(injector));
		File jar = JWSUtils.getJarForClass(Injector.class);
		assertTrue(jar.getName().startsWith("guice-") && jar.isFile(), String.valueOf(jar));
		assertNull(JWSUtils.getJarForClass(HelpersTest.class));
		File copy = Files.copy(jar.toPath(), Files.createTempDirectory("jar+dir \u00e9").resolve("lib.jar")).toFile();
		try (URLClassLoader loader = new URLClassLoader(
			new URL[] { new URL(copy.toURI().toASCIIString()) }, null)) {
			assertEquals(copy, JWSUtils.getJarForClass(loader.loadClass(Injector.class.getName())));
		}
	}

	@Test
	void urlParsing() throws Exception {
		URLString url = new URLString("HTTP://example.com:8080/a/b");
		assertEquals("http", url.getProtocol());
		assertEquals(8080, url.getPort());
		assertEquals("http://example.com:8080/a/b", url.toString());
		assertEquals(new URLString("http", "example.com", 8080, "a/b"), url);
		assertThrows(MalformedURLException.class, () -> new URLString("http://:80/"));
		assertThrows(MalformedURLException.class, () -> new URLString("example.com"));

		VClassURI uri = new VClassURI("http://example.com:8080/x?y=1");
		assertEquals("example.com", uri.getHost());
		assertEquals(8080, uri.getPortNumber());
		assertEquals(VClassURI.HTTP_SCHEME, uri.getSchemeIndex());
		assertEquals("joe", new VClassURI("mailto:joe@example.com").getUser());
		VClassURI noPath = new VClassURI("http://example.com:8080?y=1");
		assertEquals("example.com 8080 ?y=1", noPath.getHost() + " " + noPath.getPortNumber() + " " + noPath.getArguments());
		assertThrows(MalformedURLException.class, () -> new VClassURI("gopher://example.com/"));
		assertThrows(MalformedURLException.class, () -> new VClassURI("mailto:nobody"));
	}

	@Test
	void browserGetsTheUrl() throws Exception {
		Path record = Path.of(System.getenv("BROWSER_RECORD"));
		Files.deleteIfExists(record);
		BrowserUtil.gotoURL("http://127.0.0.1:1/page?x=1");
		for (int i = 0; i < 500 && !Files.exists(record); i++) {
			Thread.sleep(10);
		}
		assertEquals("http://127.0.0.1:1/page?x=1\n", Files.readString(record));
		assertFalse(DebugFlag.get("util.browser.extern").show());
	}
}
