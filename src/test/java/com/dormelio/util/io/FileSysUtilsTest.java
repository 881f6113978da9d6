package com.dormelio.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSysUtilsTest {
	@TempDir
	File dir;

	/** Run in a child JVM: asks for its argument to be deleted at exit. */
	public static void main(String[] args) {
		FileSysUtils.deleteTreeOnExit(new File(args[0]));
	}

	static File tree(File root) throws Exception {
		File sub = new File(root, "a/b");
		assertTrue(sub.mkdirs());
		Files.writeString(new File(sub, "f.txt").toPath(), "x");
		Files.writeString(new File(root, "g.txt").toPath(), "y");
		return root;
	}

	@Test
	void filesAndPaths() throws Exception {
		assertTrue(Arrays.asList(FileSysUtils.getVolumes()).contains(new File("/")));
		assertEquals(new File("/bin", "sh"), FileSysUtils.findFileInPath("sh", "/no/such:/bin", ":"));
		assertNull(FileSysUtils.findFileInPath("no-such-file", "/bin"));
		assertEquals("txt", FileSysUtils.getExtensionString("notes.TXT"));
		assertNull(FileSysUtils.getExtensionString(".profile"));
		assertEquals("notes", FileSysUtils.stripExtension("notes.txt"));
		assertEquals("notes.txt", FileSysUtils.setExtensionDefault("notes.txt", "TXT"));
		assertEquals("notes.md.txt", FileSysUtils.setExtensionDefault("notes.md", "txt"));
		assertEquals("notes.md", FileSysUtils.replaceExtension("notes.txt", "md"));
		assertEquals(dir.getCanonicalPath(), FileSysUtils.getCanonicalPath(new File(dir, "x/..")));
		assertTrue(FileSysUtils.isTraversableDirectory(dir));

		File now = tree(new File(dir, "now"));
		File outside = tree(new File(dir, "outside")); // a link in the tree goes, not what it points to
		Files.createSymbolicLink(new File(now, "a/link").toPath(), outside.toPath());
		assertTrue(FileSysUtils.deleteTree(now));
		assertFalse(now.exists());
		assertTrue(new File(outside, "a/b/f.txt").exists());
	}

	@Test
	void treeIsDeletedAtExit() throws Exception {
		File later = tree(new File(dir, "later"));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), FileSysUtilsTest.class.getName(), later.getPath()).inheritIO()
			.start();
		assertEquals(0, p.waitFor());
		assertFalse(later.exists());
	}

	@Test
	void streamsAndRandomReads() throws Exception {
		File f = new File(dir, "text.txt");
		try (Writer w = IOUtilities.generateEncodedWriterFromFile(f, IOUtilities.ENCODING.UTF16)) {
			w.write("h\u00e9");
		}
		assertArrayEquals("h\u00e9".getBytes(StandardCharsets.UTF_16), Files.readAllBytes(f.toPath()));

		byte[] data = new byte[10000];
		data[9999] = 7;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(10000, IOUtilities.copyStream(new ByteArrayInputStream(data), out));
		assertArrayEquals(data, IOUtilities.readStream(new ByteArrayInputStream(out.toByteArray())));

		File bin = new File(dir, "data.bin");
		Files.write(bin.toPath(), data);
		try (RandomInputFile r = new RandomInputFile(bin, "r")) {
			assertEquals(10000, r.getExpectedLength());
			r.seek(9999);
			assertEquals(7, r.readByte());
			r.seek(0);
			assertEquals(0, r.readInt());
		}
	}
}
