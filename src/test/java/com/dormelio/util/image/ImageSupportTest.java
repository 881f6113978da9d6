package com.dormelio.util.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageSupportTest {
	@TempDir
	File dir;

	static BufferedImage picture(int w, int h, int type) {
		BufferedImage img = new BufferedImage(w, h, type);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, w / 2, h);
		g.dispose();
		return img;
	}

	File write(String name, String format, BufferedImage img) throws Exception {
		File f = new File(dir, name);
		assertTrue(ImageIO.write(img, format, f));
		return f;
	}

	@AfterEach
	void noLimit() {
		ImageSupport.setMaxSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
	}

	@Test
	void imagesLoadFromFilesUrlsAndBytes() throws Exception {
		BufferedImage rgb = picture(40, 30, BufferedImage.TYPE_INT_RGB);
		for (String format : new String[] { "png", "jpeg", "gif", "bmp" }) {
			File f = write("pic." + format, format, rgb);
			Image fromFile = ImageSupport.loadImage(f);
			assertEquals(40, fromFile.getWidth(null), format);
			assertEquals(30, ImageSupport.loadImage(f.toURI().toURL()).getHeight(null), format);
			Image fromBytes = ImageSupport.loadImage("image/" + format, Files.readAllBytes(f.toPath()));
			assertEquals(40, fromBytes.getWidth(null), format);
		}
		byte[] jpeg = Files.readAllBytes(new File(dir, "pic.jpeg").toPath());
		assertEquals(40, ImageSupport.loadImage("IMAGE/JPG; q=0.5", jpeg).getWidth(null)); // an alias type
	}

	@Test
	void sizeLimitsRefuseOrScale() throws Exception {
		File f = write("big.png", "png", picture(400, 200, BufferedImage.TYPE_INT_RGB));
		ImageSupport.setMaxSize(new Dimension(100, 100));
		assertThrows(ImageSupport.OversizeImageException.class, () -> ImageSupport.loadImage(f));

		Image scaled = ImageSupport.loadImage(f, true);
		assertEquals(100, scaled.getWidth(null));
		assertEquals(50, scaled.getHeight(null));
		ImageInfo info = ImageSupport.loadImage("image/png", Files.readAllBytes(f.toPath()), true);
		assertTrue(info.isScaled());
		assertEquals("image/png", info.getMimeType());

		assertThrows(ImageSupport.UnsupportedImageDataTypeOrContentException.class,
			() -> ImageSupport.loadImage("image/x-nosuch", new byte[10]));
	}

	@Test
	void imagesEncodeAndSave() throws Exception {
		BufferedImage argb = picture(40, 30, BufferedImage.TYPE_INT_ARGB);
		byte[] png = ImageSupport.encodeAsPNG(argb);
		assertEquals(40, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
		byte[] good = ImageSupport.encodeAsJPEG(argb, 95);
		byte[] poor = ImageSupport.encodeAsJPEG(argb, 5);
		assertEquals(30, ImageIO.read(new ByteArrayInputStream(good)).getHeight());
		assertFalse(ImageSupport.isJpegRGBA(good));

		Image toolkitImage = argb.getScaledInstance(20, 15, Image.SCALE_FAST);
		for (String[] type : new String[][] { { "png", "image/png" }, { "jpg", "image/jpeg" },
			{ "gif", "image/gif" }, { "bmp", "image/bmp" } }) {
			File f = new File(dir, "saved." + type[0]);
			Image img = type[0].equals("jpg") ? toolkitImage
				: type[0].equals("bmp") ? picture(40, 30, BufferedImage.TYPE_INT_RGB) : argb;
			ImageSupport.saveToFile(img, f, type[1]);
			BufferedImage back = ImageIO.read(f);
			assertEquals(type[0].equals("jpg") ? 20 : 40, back.getWidth(), type[0]);
		}
		assertTrue(good.length > poor.length);
	}

	@Test
	void scaling() {
		BufferedImage img = picture(400, 200, BufferedImage.TYPE_INT_RGB);
		BufferedImage half = ImageSupport.getScaledInstance(img, 200, 100,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
		assertEquals(200, half.getWidth());
		assertEquals(Color.ORANGE.getRGB(), half.getRGB(10, 10));
		BufferedImage wider = org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
			() -> ImageSupport.getScaledInstance(img, 800, 50, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true));
		assertEquals(new Dimension(800, 50), new Dimension(wider.getWidth(), wider.getHeight()));

		ScaleUtil util = new ScaleUtil();
		assertEquals(new Dimension(100, 50), util.calcScaleToLimit(400, 200, new Dimension(100, 100)));
		Image limited = util.scaleToLimit(img, new Dimension(100, 100));
		assertEquals(100, limited.getWidth(null));
		assertEquals(100, util.scaleToLimit(picture(1, 150, BufferedImage.TYPE_INT_RGB), new Dimension(10, 100))
			.getHeight(null));
		assertTrue(util.canScale(400 * 200, new Dimension(100, 100)));
		assertFalse(util.canScale(Integer.MAX_VALUE, new Dimension(50000, 50000)));
		assertTrue(util.calcSizeReductionRequiredToLoad(400, 200, new Dimension(100, 100)).width > 0);

		BufferedImage buffered = ImageSupport.toBufferedImage(img.getScaledInstance(40, 20, Image.SCALE_FAST));
		assertEquals(40, buffered.getWidth());
		int[] pixels = ImageSupport.getImageArray(buffered);
		assertEquals(40 * 20, pixels.length);
		assertEquals(Color.ORANGE.getRGB(), pixels[0]);
	}

	@Test
	void headersGiveTheSizeWithoutDecoding() throws Exception {
		ImageInformation jpeg = new ImageInformation(write("h.jpg", "jpeg", picture(41, 31,
			BufferedImage.TYPE_INT_RGB)));
		assertEquals(41, jpeg.getWidth());
		assertEquals(31, jpeg.getHeight());
		assertEquals(8, jpeg.getDepth());

		ImageInformation bmp = new ImageInformation(write("h.bmp", "bmp", picture(43, 33,
			BufferedImage.TYPE_INT_RGB)));
		assertEquals(43, bmp.getWidth());
		assertEquals(33, bmp.getHeight());
		File topDown = new File(dir, "td.bmp"); // its header gives the height negated
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(topDown))) {
			out.writeBytes("BM");
			out.write(new byte[12]);
			for (int field : new int[] { 40, 43, -33 }) {
				out.writeInt(Integer.reverseBytes(field));
			}
			out.write(new byte[28]);
		}
		assertEquals(33, new ImageInformation(topDown).getHeight());

		File apf = new File(dir, "h.apf");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(apf))) {
			out.writeBytes("APF");
			out.writeInt(640);
			out.writeInt(480);
		}
		ImageInformation info = new ImageInformation(apf);
		assertEquals(640, info.getWidth());
		assertEquals(480, info.getHeight());
		assertEquals(1, info.getImageCount());
	}
}
