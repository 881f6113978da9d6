package com.dormelio.util.command.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.net.Keys;
import com.dormelio.util.command.CommandProcessor;
import com.dormelio.util.command.MemoryCmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class RemoteCommandProcessorTest {
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Endpoint connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return EndpointCaller.direct("127.0.0.1", port);
			} catch (ConnectException ex) {
				if (i > 200) {
					throw ex;
				}
				Thread.sleep(20); // the console is still starting
			}
		}
	}

	/** Sends a command and reads its response: one line, or lines up to a lone ".". */
	static String ask(Endpoint ep, BufferedReader in, String cmd) throws IOException {
		ep.getOutputStream().write((cmd + "\n").getBytes());
		String line = in.readLine();
		StringBuilder response = new StringBuilder(line == null ? "" : line);
		if (line != null && line.length() > 3 && line.charAt(1) == '1') {
			while (!".".equals(line = in.readLine())) {
				response.append('\n').append(line);
			}
		}
		return line == null ? null : response.toString();
	}

	@Test
	void trustedClientsUseTheConsoleOthersAreRefused() throws Exception {
		CommandProcessor cp = new CommandProcessor();
		cp.addCommand("memory", new MemoryCmd());
		RemoteCommandProcessor rcp = new RemoteCommandProcessor(cp);
		rcp.setKeyInfo(Keys.SERVER_KEYS.getPath(), Keys.PASS);
		rcp.setTrustInfo(Keys.SERVER_TRUST.getPath(), Keys.PASS);
		int port = freePort();
		Thread server = new Thread(() -> rcp.listen(port, 0), "console");
		server.setDaemon(true);
		server.start();

		Endpoint stranger = connect(port);
		assertThrows(IOException.class, () -> {
			Endpoint ep = EndpointSecurity.secureClient(stranger, null, null, Keys.CLIENT_TRUST, Keys.PASS,
				"localhost", port);
			if (ask(ep, new BufferedReader(new InputStreamReader(ep.getInputStream())), "memory") == null) {
				throw new IOException("hung up");
			}
		});

		Endpoint ep = EndpointSecurity.secureClient(connect(port), Keys.CLIENT_KEYS, Keys.PASS, Keys.CLIENT_TRUST,
			Keys.PASS, "localhost", port);
		BufferedReader in = new BufferedReader(new InputStreamReader(ep.getInputStream()));
		String help = ask(ep, in, "help");
		assertTrue(help.startsWith("210 List of available commands:"), help);
		assertTrue(help.contains("bye") && help.contains("memory"), help);
		assertTrue(ask(ep, in, "memory").startsWith("200 "));
		assertTrue(rcp.isAttached());
		assertNull(ask(ep, in, "bye"));
		ep.closeForce();
		for (int i = 0; i < 200 && rcp.isAttached(); i++) {
			Thread.sleep(10);
		}
		assertEquals(false, rcp.isAttached());
	}
}
