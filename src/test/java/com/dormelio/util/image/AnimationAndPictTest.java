package com.dormelio.util.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.util.image.gif.AnimationFrame;
import com.dormelio.util.image.gif.GifFile;
import com.dormelio.util.image.gif.ImageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GIF animation and PICT import; the test images are made with ImageMagick. */
class AnimationAndPictTest {
	@TempDir
	File dir;

	static void magick(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of("/usr/bin/convert"));
		cmd.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/** Runs a class's main in a JVM that takes this machine for a Mac with sips (the stand-in) on its PATH. */
	static String runAsMac(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Dos.name=Mac OS X", "-Dos.version=10.5", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/** Run as a Mac: loads a PICT file through ImageSupport and prints its size, or the I/O error. */
	public static void main(String[] args) throws Exception {
		try {
			java.awt.Image img = ImageSupport.loadImage(new File(args[0]));
			System.out.println("Loaded " + img.getWidth(null) + "x" + img.getHeight(null));
		} catch (IOException ex) {
			System.out.println("Not loaded: " + ex.getMessage());
		}
	}

	@Test
	void animatedGifFramesAndScaledCopy() throws Exception {
		File gif = new File(dir, "anim.gif");
		magick("-delay", "20", "-size", "30x20", "xc:white", "-delay", "30", "-page", "30x20+5+4", "-size", "10x8",
			"xc:red", "-delay", "40", "-page", "30x20+2+3", "-size", "6x6", "xc:blue", "-loop", "0", gif.getPath());

		GifFile file = new GifFile(gif);
		assertEquals(3, file.getImageCount());
		ImageObject anim = new ImageObject(file, "anim");
		assertEquals(3, anim.getFrameCount());
		assertEquals(30, anim.getWidth());
		assertEquals(600 + 80 + 36, anim.getPixelSum());
		AnimationFrame second = anim.getAnimationFrame(1);
		assertEquals(5, second.getLeftOffset());
		assertEquals(4, second.getTopOffset());
		assertEquals(300, second.getAnimationTime());
		assertEquals(500, second.getAnimationEnd());
		assertEquals(900, anim.getAnimationFrame(2).getAnimationEnd());

		ImageObject half = new ImageObject(anim, "half", 15, 15, true, false, true);
		assertEquals(15, half.getWidth());
		assertEquals(10, half.getHeight());
		assertEquals(3 * 150, half.getPixelSum());
		assertEquals(900, half.getAnimationFrame(2).getAnimationEnd());

		ImageObject same = new ImageObject(anim, "same", 60, 60, true, false, true);
		assertEquals(30, same.getWidth());
		assertEquals(3 * 600, same.getPixelSum());
		ImageObject doubled = new ImageObject(anim, "doubled", 60, 60, true, true, false);
		assertEquals(60, doubled.getWidth());
		assertEquals(40, doubled.getHeight());

		File png = new File(dir, "not.png");
		magick("-size", "4x4", "xc:red", png.getPath());
		assertThrows(IOException.class, () -> new GifFile(new FileInputStream(png)));
	}

	@Test
	void pictImportsOnAMac() throws Exception {
		File pict = new File(dir, "red.pict");
		magick("-size", "40x30", "xc:red", pict.getPath());

		String out = runAsMac(PICTImporter.class, pict.getPath());
		assertTrue(out.contains("Small -- " + pict + " 40x30"), out);
		assertTrue(out.contains("Big -- " + pict + " 1024x768"), out);
		assertTrue(runAsMac(AnimationAndPictTest.class, pict.getPath()).contains("Loaded 40x30"));
		File broken = new File(dir, "broken.pict");
		Files.writeString(broken.toPath(), "not a picture");
		assertTrue(runAsMac(AnimationAndPictTest.class, broken.getPath()).contains("Not loaded: Failed to convert PICT"));
	}

	@Test
	void pictIsNotSupportedElsewhere() {
		PrintStream old = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		try {
			PICTImporter.main(new String[] { "any.pict" });
		} finally {
			System.setErr(old);
		}
		assertEquals("Not supported.\n", bytes.toString());
	}
}
