package com.dormelio.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PlatformTest {
	@Test
	void linuxPlatformDescribesItself() throws Exception {
		assertEquals(Platform.PLATFORM_UNIX, Platform.getPlatform());
		assertTrue(Platform.getInfo().startsWith("Linux "), Platform.getInfo());
		assertTrue(Platform.getJavaInfo().startsWith("Java " + System.getProperty("java.version")));
		assertTrue(Platform.getMemoryStatus().matches("\\d+% of memory used \\([\\d,]+ of [\\d,]+ bytes\\)"),
			Platform.getMemoryStatus());
		assertTrue(Platform.getExtendedMemoryStatus().contains("; maximum "));

		for (int i = 0; i < 500 && Platform.getDetailedInfo().isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(Platform.getDetailedInfo().contains("===== cpuinfo ====="), Platform.getDetailedInfo());
		assertTrue(Platform.getDetailedInfo().contains("===== os-release ====="));

		assertEquals("image/png", Platform.getMimeType("a.PNG"));
		assertEquals("png", Platform.getSuffix("IMAGE/PNG"));
		assertEquals(new File(System.getProperty("java.io.tmpdir")), Platform.getTempDir());
		assertEquals(new File(System.getProperty("user.home")), Platform.getPreferencesDir());
		assertEquals("my_file.txt", Platform.cleanFilename("My File.txt", true));
		assertEquals(".my_file.txt", Platform.cleanFilename("My File.txt", false));

		File sh = Platform.findAppByReference("sh");
		assertNotNull(sh);
		assertNull(Platform.findAppByReference("no-such-program-here"));
		assertTrue(Platform.launchApp(Platform.findAppByReference("cat")));

		File script = File.createTempFile("exit0", ".sh");
		script.deleteOnExit();
		Files.writeString(script.toPath(), "#!/bin/sh\nexit 0\n");
		assertTrue(script.setExecutable(true));
		for (int i = 0; i < 20; i++) { // it may have ended by the time launchApp looks
			assertTrue(Platform.launchApp(script), "launch " + i);
		}
	}

	@Test
	void versionPatterns() {
		assertTrue(Platform.checkJavaVersion("1.5+"));
		assertTrue(Platform.checkJavaVersion("1.5.0_19+"));
		assertFalse(Platform.checkJavaVersion("1.4*"));
		assertTrue(VersionSupport.matchVersion("17.0.15+9-LTS", "17*"));
		assertTrue(VersionSupport.matchVersion("1.4.2_05", "1.4*"));
		assertTrue(VersionSupport.matchVersion("1.4.2", "1.4.2"));
		assertFalse(VersionSupport.matchVersion("1.4.2", "1.4.3+"));
		assertFalse(VersionSupport.matchVersion("1.4.2", "1.4"));
	}
}
