package com.dormelio.util.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.util.DebugFlag;
import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.UtilTuning;
import com.dormelio.util.VersionManager;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandProcessorTest {
	private final CommandProcessor cp = new CommandProcessor();
	private Injector injector;

	@BeforeEach
	void commands() {
		injector = Guice.createInjector();
		cp.addCommand("version", injector.getInstance(VersionCmd.class));
		cp.addCommand("memory", new MemoryCmd());
		cp.addCommand("trace", new TraceCmd());
		cp.addCommand("tuning", new TuningCmd());
		cp.addCommand("deadlocks", new DeadlocksCmd());
	}

	@Test
	void commandsAnswerThroughExecute() {
		injector.getInstance(VersionManager.class).registerProduct("com.dormelio.example");

		String help = cp.execute("help");
		assertTrue(help.startsWith("210 List of available commands:"), help);
		assertTrue(help.contains("memory") && help.contains("Check for deadlocked threads."));

		String version = cp.execute("version");
		assertTrue(version.startsWith("211 Example") && version.contains("2.1.0"), version);
		assertTrue(version.contains("Java "), version);
		assertTrue(cp.execute("memory").matches("200 \\d+% of memory used .*"));
		assertEquals("200 No deadlocks detected.", cp.execute("deadlocks"));

		assertEquals("200 OK", cp.execute("trace on test.cmd"));
		assertTrue(DebugFlag.get("test.cmd").show());
		assertEquals("200 OK", cp.execute("trace off test.cmd"));

		assertEquals("200 util.ThrottledURLDownloadSpeed=750", cp.execute("tuning util.ThrottledURLDownloadSpeed 750"));
		assertEquals(750, UtilTuning.ThrottledURLDownloadSpeed.getIntValue());
		assertEquals("200 util.ThrottledURLDownloadSpeed=750", cp.execute("tuning util.ThrottledURLDownloadSpeed"));
	}

	@Test
	void errorsGiveTheirCodes() {
		assertTrue(cp.execute("nosuch").startsWith("410 UnknownCommand - nosuch"));
		assertTrue(cp.execute("help nosuch").startsWith("411 Unknown command - nosuch"));
		assertEquals("400 Tuning parameter 'util.ObjectPoolScavengeInterval' must be between 100 and 3600000: 5",
			cp.execute("tuning util.ObjectPoolScavengeInterval 5"));
		assertTrue(cp.execute("tuning util.ObjectPoolScavengeInterval many").startsWith("400 "));
		assertEquals("400 Unknown tuning parameter 'util.nosuch'", cp.execute("tuning util.nosuch"));
		assertEquals("411 usage: trace on|off <traceFlagName>\n           trace log console|<log file name\n.",
			cp.execute("trace on"));

		CommandAdapter failing = new CommandAdapter() {
			public void execute(CommandProcessor processor, String name, QuotedStringTokenizer args) {
				getOutputStream().print("partial ");
				throw new IllegalStateException("failed");
			}
		};
		cp.addCommand("failing", failing);
		PrintStream own = failing.getOutputStream();
		assertThrows(IllegalStateException.class, () -> cp.execute("failing"));
		assertEquals(own, failing.getOutputStream());
		assertEquals("200 No deadlocks detected.", cp.execute("deadlocks"));
	}

	@Test
	void runReadsTypedLinesUntilEndOfInput() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		cp.setReader(new BufferedReader(new StringReader("memory\n\"deadlocks\"\n")));
		cp.setOutputStream(new PrintStream(bytes, true));
		assertThrows(EOFException.class, cp::run);
		String out = bytes.toString();
		assertTrue(out.startsWith(">> 200 "), out);
		assertTrue(out.contains(">> 200 No deadlocks detected."), out);
	}
}
