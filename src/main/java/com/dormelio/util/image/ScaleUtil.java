package com.dormelio.util.image;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Utility for checking whether an image can be scaled within the currently
 * free memory and for scaling images down to a size limit.
 */
public class ScaleUtil {

	private Runtime runtime;

	public ScaleUtil(Runtime rt) {
		this.runtime = rt;
	}

	public ScaleUtil() {
		this(Runtime.getRuntime());
	}

	/**
	 * 
	 * @param size the pixel count (W * H) of the image to scale
	 * @param targetSize the max size the new image should have
	 * @return whether the supplied image can be handled by the current JVM.
	 */
	public boolean canScale(int size, Dimension targetSize) {

		boolean canScale = false;
		// loop is required when doing an explicit GC
		for (int i = 0; i < 3; i++) {
			// calculate the amount of free memory / bytes that this process
			// of scaling requires ((W * H) + target area) * 4 (argb bytes)
			// plus a transient extra 20%
			double requestedMem = calcRequestedMemory(size, targetSize);

			canScale = (runtime.freeMemory() >= requestedMem);

			if (canScale) {
				break;
			}

			// Collects garbage and waits before the next check, for up to three checks in all.
			runtime.gc();

			try {
				Thread.sleep(100);
			} catch (InterruptedException interrupted) {
				// Restoring the interrupt flag makes any later sleep in this loop throw at once,
				// so the remaining retries run without a pause.
				Thread.currentThread().interrupt();
			}
		}
		return canScale;
	}

	private double calcRequestedMemory(int size, Dimension targetSize) {
		// Example: a 1000x1000 source and an 800x600 target give (1000000 + 480000) * 4 = 5920000
		// bytes, plus 20% = 7104000.
		double requestedMem = ((size + (targetSize.getHeight() * targetSize
				.getWidth())) * 4);
		requestedMem += (requestedMem * 0.2);
		return requestedMem;
	}

	/**
	 * Calculates a new size for an item such that w,h are maintained and
	 * restricted to the area defined by the limtSize
	 * 
	 * @param w the current width
	 * @param h the current height
	 * @param limitSize the size that the image cannot be bigger than (hard
	 *            limit)
	 * @return The Dimension to scale the image to
	 */
	public Dimension calcScaleToLimit(int w, int h, Dimension limitSize) {
		// Example: 1000x2000 into 800x600 first becomes 800x1600 from the width check, then
		// 300x600 from the height check.
		Dimension scaled = new Dimension(w, h);

		if (w > limitSize.width) {
			scaled.width = limitSize.width;
			scaled.height = (int) Math
					.round(h * ((float) limitSize.width / w));
			// carry the reduced size into the height check in
			// case the target dimensions have an odd aspect ratio
			w = scaled.width;
			h = scaled.height;
		}
		if (h > limitSize.height) {
			scaled.height = limitSize.height;
			scaled.width = (int) Math.round(w
					* ((float) limitSize.height / h));
		}

		return scaled;
	}

	public Image scaleToLimit(BufferedImage img, Dimension limitSize) {
		Dimension d = calcScaleToLimit(img.getWidth(), img.getHeight(),
				limitSize);
		if (d.width == img.getWidth() && d.height == img.getHeight()) {
			return img;
		}

		return ImageSupport.getScaledInstance(img, d.width, d.height,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);

	}

	/**
	 * Calculates how much memory is available, at the current time, to scale the
	 * provided image. This will not compensate for a holding system where the
	 * free memory of the JVM has already reached the maximum low memory
	 * constraint and pending allocations and spikes in memory will bring the
	 * system into a low memory type situation.
	 * 
	 * @param w the image width
	 * @param h the image height
	 * @param autoScaleSize the size the image would be scaled to
	 * @return a dimension representing W,H to reduce an image too
	 */
	public Dimension calcSizeReductionRequiredToLoad(int w, int h,
			Dimension autoScaleSize) {
		int size = w * h;
		// Example: with the 7104000-byte estimate and 3552000 bytes free, the share is 50% less
		// 15, which is 35%, so 1000x1000 targets 350000 pixels, about 591x591. Below 15% free the
		// percentage goes negative, Math.sqrt yields NaN and both sides cast to 0.
		int areaReductionPercent = (int) (((runtime.freeMemory() / calcRequestedMemory(
				size, autoScaleSize)) * 100) - 15);
		double aspectRatio = w / (double) h;
		int reducedSize = (int) (size * (areaReductionPercent / 100.0));
		Dimension targetDimension = new Dimension();
		// A width of sqrt(A*r) and a height of sqrt(A/r) keep the area A and the ratio r = w/h.
		targetDimension.width = (int) (Math.sqrt(reducedSize) * Math
				.sqrt(aspectRatio));
		targetDimension.height = (int) (Math.sqrt(reducedSize) / Math
				.sqrt(aspectRatio));

		return targetDimension;
	}

}
