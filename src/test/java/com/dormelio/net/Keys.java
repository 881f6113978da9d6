package com.dormelio.net;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Key and trust stores made once with the JDK's keytool: a server (CN=localhost) and a client (CN=client). */
public final class Keys {
	public static final char[] PASS = "secret".toCharArray();
	public static final File DIR;
	public static final File SERVER_KEYS;
	public static final File SERVER_TRUST;
	public static final File CLIENT_KEYS;
	public static final File CLIENT_TRUST;

	static {
		try {
			DIR = Files.createTempDirectory("keys").toFile();
			SERVER_KEYS = new File(DIR, "server.p12");
			CLIENT_KEYS = new File(DIR, "client.p12");
			SERVER_TRUST = new File(DIR, "server-trust.p12");
			CLIENT_TRUST = new File(DIR, "client-trust.p12");
			for (String who : new String[] { "server", "client" }) {
				File keys = new File(DIR, who + ".p12");
				keytool("-genkeypair", "-alias", who, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=" + (who.equals("server") ? "localhost" : "client"), "-keystore", keys.getPath());
				keytool("-exportcert", "-alias", who, "-file", new File(DIR, who + ".cer").getPath(), "-keystore",
					keys.getPath());
			}
			keytool("-importcert", "-noprompt", "-alias", "client", "-file", new File(DIR, "client.cer").getPath(),
				"-keystore", SERVER_TRUST.getPath());
			keytool("-importcert", "-noprompt", "-alias", "server", "-file", new File(DIR, "server.cer").getPath(),
				"-keystore", CLIENT_TRUST.getPath());
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	private Keys() {
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(List.of(args));
		cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", new String(PASS)));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + out);
		}
	}
}
