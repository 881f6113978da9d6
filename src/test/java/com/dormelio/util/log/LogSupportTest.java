package com.dormelio.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogSupportTest {
	@TempDir
	Path dir;

	@AfterEach
	void noFile() {
		LogSupport.clearLogFile();
	}

	/** Waits until the emitter thread has written a line containing the text to the history. */
	static void awaitHistory(String text) throws InterruptedException {
		for (int i = 0; i < 200 && !LogSupport.getHistory().contains(text); i++) {
			Thread.sleep(10);
		}
		assertTrue(LogSupport.getHistory().contains(text), text);
	}

	@Test
	void messagesErrorsAndExceptionsReachHistoryAndLogFile() throws Exception {
		File log = dir.resolve("app.log").toFile();
		LogSupport.setLogFile(log);
		assertTrue(LogSupport.isLoggingToFile());

		LogSupport.message(this, "job", "plain message");
		LogSupport.error(this, "job", "bad thing");
		LogSupport.exception(this, "job", new IllegalStateException("boom"), false);
		LogSupport.proxyLog("grp", "thr", "proxied text");
		awaitHistory("proxied text");

		String history = LogSupport.getHistory();
		assertTrue(history.contains("LogSupportTest.job: plain message"));
		assertTrue(history.contains("Application error in LogSupportTest.job: bad thing"));
		assertTrue(history.contains("java.lang.IllegalStateException: boom"));
		assertTrue(history.contains("\nproxied text\n") && !history.contains("grp.thr"), history);

		String file = Files.readString(log.toPath());
		assertTrue(file.contains("plain message") && file.contains("boom") && file.contains("proxied text"));
	}

	@Test
	void fullLogFileIsRotated() throws Exception {
		File log = dir.resolve("small.log").toFile();
		LogSupport.setLogFile(log, 200);
		for (int i = 0; i < 5; i++) {
			LogSupport.message(this, "rotate", "line " + i + " with enough text to fill the file quickly");
		}
		awaitHistory("line 4 with");

		String[] rotated = dir.toFile().list((d, n) -> n.startsWith("small.") && n.endsWith(".log")
			&& !n.equals("small.log"));
		assertTrue(rotated.length >= 1);
		assertTrue(Files.readString(log.toPath()).contains("line 4"));
	}

	@Test
	void historyKeepsTheLastLinesOldestFirst() {
		HistoryBuffer buf = new HistoryBuffer(3);
		for (String s : new String[] { "a", "b", "c", "d" }) {
			buf.add(s);
		}
		assertEquals("[b, c, d]", Arrays.toString(buf.getAll()));
	}
}
