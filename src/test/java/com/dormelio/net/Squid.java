package com.dormelio.net;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Debian's squid on 127.0.0.1 for the tests: open, requiring NTLM (squid's fake helper), or refusing CONNECT. */
public final class Squid implements AutoCloseable {
	public enum Mode {
		OPEN("http_access allow local\n"),
		NTLM("auth_param ntlm program /usr/lib/squid/ntlm_fake_auth\nauth_param ntlm children 2\n"
			+ "acl auth proxy_auth REQUIRED\nhttp_access allow auth\n"),
		NO_CONNECT("acl CONNECT method CONNECT\nhttp_access deny CONNECT\nhttp_access allow local\n");

		final String access;

		Mode(String access) {
			this.access = access;
		}
	}

	public final int port;
	private final Process process;
	private final File dir;

	public Squid(Mode mode) throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		dir = Files.createTempDirectory("squid").toFile();
		dir.setWritable(true, false); // squid drops to its own user
		dir.setReadable(true, false);
		dir.setExecutable(true, false);
		File conf = new File(dir, "squid.conf");
		Files.writeString(conf.toPath(), "http_port 127.0.0.1:" + port + "\npid_filename " + dir + "/squid.pid\n"
			+ "cache_log " + dir + "/cache.log\naccess_log none\ncache deny all\ncoredump_dir " + dir + "\n"
			+ "shutdown_lifetime 0 seconds\nacl local src 127.0.0.1\nhttp_access deny !local\n" + mode.access
			+ "http_access deny all\n");
		process = new ProcessBuilder("/usr/sbin/squid", "-N", "-f", conf.getPath()).redirectErrorStream(true)
			.redirectOutput(new File(dir, "out.txt")).start();
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException ex) {
				if (i > 300 || !process.isAlive()) {
					close();
					throw new IllegalStateException("squid did not start: " + Files.readString(
						new File(dir, "out.txt").toPath()));
				}
				Thread.sleep(50);
			}
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
