package com.dormelio.util.image;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * {@code PICTImageProvider} provides an {@link ImageProviderAPI} for loading 
 * PICT images where the platform provides support. 
 * 
 * @see      com.dormelio.util.image.ImageProviderAPI
 * @see      com.dormelio.util.image.PICTImporter
 */
public class PICTImageProvider implements ImageProviderAPI {

	private static final String PICT_TYPES[] = { "image/pict", "image/x-pict" };
	/**
	 * Reads maxSize on every call, so a later setMaxSize also moves the auto-scale limit, unless
	 * setAutoScaleSizeProvider has installed another provider.
	 */
	private SizeProvider autoScaleSizeProvider = new SizeProvider() {
		@Override
		public Dimension getSize() {
			return PICTImageProvider.this.maxSize;
		}
	};
	/**
	 * Each side starts at Integer.MAX_VALUE, so no image counts as oversize until setMaxSize is
	 * called.
	 */
	private Dimension maxSize = new Dimension(Integer.MAX_VALUE,
			Integer.MAX_VALUE);
	private ScaleUtil scaleUtil = new ScaleUtil(Runtime.getRuntime());

	/**
	 * Construction fails with an unchecked exception where PICT import is unavailable, so an
	 * instance exists only where isSupported() was true at that moment.
	 */
	PICTImageProvider() {
		if (!PICTImporter.isSupported()) {
			throw new RuntimeException("PICT import not supported.");
		}
	}

	/**
	 * The MIME types this PICT image provided can support for input
	 * 
	 * @return the supported MIME types
	 */
	@Override
	public String[] getInputTypes() {

		// Returns a fresh copy on each call, so callers may change the array freely.
		return PICTImporter.getMIMETypes();
	}

	/**
	 * The MIME types this PICT image provided can support for output
	 * 
	 * @return the supported MIME types
	 */
	@Override
	public String[] getOutputTypes() {
		// Empty rather than null, because this provider never writes images.
		return new String[0];
	}

	/**
	 * Does this PICT image provider support the provided MIME type for input
	 * 
	 * @param mime the MIME type in question
	 * 
	 * @return true if supported
	 */
	@Override
	public boolean isSupportedInputType(String mime) {
		if (mime == null) {
			return false;
		}
		return PICTImporter.isPICT(mime);
	}

	/**
	 * Does this PICT image provider support the provided MIME type for output
	 * 
	 * @param mime the MIME type in question
	 * 
	 * @return true if supported
	 */
	@Override
	public boolean isSupportedOutputType(String mime) {
		return false;
	}

	/**
	 * Sets the max height, width that this provider can handle. This is used in
	 * scaling to determine if an image can be scaled. If an image cannot be
	 * scaled within this limit the image is considered too large and an error
	 * is thrown.
	 * 
	 * @param d the maximum size
	 */
	@Override
	public void setMaxSize(Dimension d) {
		this.maxSize = d;

	}

	/**
	 * Loads a PICT image, if the supplied data is in PICT format.
	 * 
	 * @param imageData the PICT image data
	 * @param mime MIME type of the provided image data
	 * @return new image, or null if not an image format supported by this
	 *         provider or this operation is not supported on this platform
	 * @exception IOException if error loading image data
	 */
	@Override
	public Image loadImage(byte[] imageData, String mime) throws IOException {
		if (!PICTImporter.isPICT(mime)) {
			return null;
		}

		// A null image from the importer skips the size checks in checkImageSize.
		return checkImageSize(PICTImporter.convertPICT(imageData));

	}

	/**
	 * Loads a PICT image from the supplied data.
	 * 
	 * @param imageData the PICT image data
	 * @param mime MIME type of the provided image data
	 * @param autoScale whether the images should be automatically scaled down
	 *            if necessary
	 * @return the image info for the loaded image
	 * @throws IOException if error loading image data
	 */
	@Override
	public ImageInfo loadImage(byte[] imageData, String mime, boolean autoScale)
			throws IOException {
		return checkImageSize(PICTImporter.convertPICT(imageData), autoScale);
	}

	/**
	 * Loads a PICT image from a url, if the url is in PICT format.
	 * 
	 * @param url where the image source is located
	 * @return new image, or null if not an image format supported by this
	 *         provider or this operation is not supported on this platform
	 * @throws IOException if error specified in opening or connection the url
	 *             provided
	 */
	@Override
	public Image loadImage(URL url) throws IOException {
		Image img = null;
		URLConnection con = url.openConnection();
		if (!PICTImporter.isPICT(con.getContentType())) {
			return null;
		} else {
			InputStream is = con.getInputStream();

			// pad is false, so the stream data is converted without a 512-byte header in front.
			return checkImageSize(PICTImporter.convertPICT(is, false));
		}
	}

	/**
	 * Loads a PICT image, if the File reference is in PICT format.
	 * 
	 * @param f (used only if the mime type is supported).
	 * 
	 * @return the new image, or null if not an image format supported by this
	 *         provider or this operation is not supported on this platform
	 * 
	 * @throws IOException if error specified in opening or connection the
	 *             provided file
	 */
	@Override
	public Image loadImage(File f) throws IOException {
		if (!PICTImporter.isPICT(f)) {
			return null;
		}

		return checkImageSize(PICTImporter.loadPICT(f));
	}

	/**
	 * Loads a PICT image, if the File reference is in PICT format.
	 * 
	 * @param f (used only if the mime type is supported).
	 * @param autoScale whether the image should be scaled down automatically if
	 *            necessary.
	 * 
	 * @return the new image, or null if not an image format supported by this
	 *         provider or this operation is not supported on this platform
	 * 
	 * @throws IOException if error specified in opening or connection the
	 *             provided file
	 */
	@Override
	public Image loadImage(File f, boolean autoScale) throws IOException {
		if (!PICTImporter.isPICT(f)) {
			return null;
		}

		return checkImageSize(PICTImporter.loadPICT(f), autoScale).getImage();
	}

	/**
	 * This operation is not supported by PICT format. This method will always
	 * return false, no output will be written to the OutputStream.
	 * 
	 * @param img to be stored
	 * @param outStrm stream to write the image data to
	 * @param mime type of the image to write. This type must be one of the
	 *            types supported by this provider, see
	 *            {@link ImageProviderAPI#getOutputTypes()}.
	 * @param param an output parameter, ignored by this provider
	 * @return always false
	 * @see #isSupportedOutputType(String)
	 */
	@Override
	public boolean storeImage(Image img, OutputStream outStrm, String mime,
			int param) {
		return false;
	}

	/**
	 * Checks the image size against the runtime constraints. This method will
	 * disallow auto scaling of images, callers that need automatic scaling should use
	 * {@link PICTImageProvider#checkImageSize(BufferedImage, boolean)}. If a problem is
	 * encountered with loading an image that is too large then the image will be
	 * flushed as part of the exception handling.
	 * 
	 * @param img the img to check
	 * @return the checked image
	 */

	private Image checkImageSize(BufferedImage img) {

		return checkImageSize(img, false).getImage();
	}
	
	/**
	 * Checks the image size against the runtime constraints. If a problem is
	 * encountered with loading an image that is too large then the image will be
	 * flushed as part of the exception handling.
	 * 
	 * @param img the img to check
	 * @param autoScale if necessary scale an image instead of throwing an exception
	 * @return the image info holding the checked, possibly scaled, image
	 */
	private ImageInfo checkImageSize(BufferedImage img, boolean autoScale) {
		ImageInfo result = new ImageInfo();
		result.setImage(img);
		if (img != null) {
			int w = img.getWidth(null);
			int h = img.getHeight(null);
			// Without auto-scaling, anything wider or taller than maxSize is rejected. The image
			// is flushed first so its resources are released before the exception leaves. The
			// limit is reported as a pixel count: 1000 x 800 gives 800000.
			if ((!autoScale) && isBigger(w, h, this.maxSize)) {
				img.flush();
				throw new ImageSupport.OversizeImageException(maxSize.width
						* maxSize.height);
			} else {
				// With auto-scaling, maxSize is not enforced here, and only the provider's size
				// decides whether to scale.
				Dimension autoScaleSize = autoScaleSizeProvider.getSize();
				if (autoScale && isBigger(w, h, autoScaleSize)) {
					// Scaling holds the source and the target in memory together. If free memory
					// is still short after ScaleUtil's retries, the exception carries a reduced
					// size that would fit.
					if (scaleUtil.canScale(w * h, autoScaleSize)) {
						Image scaledImg = scaleUtil.scaleToLimit(img,
								autoScaleSize);
						result.setImage(scaledImg);
						// scaleToLimit returns the same instance when no size change is needed, so
						// identity shows whether scaling actually happened.
						result.setScaled(img != scaledImg);
					} else {
						throw new ImageSupport.InsufficientMemoryExcetpion(
								scaleUtil.calcSizeReductionRequiredToLoad(w, h,
										autoScaleSize));
					}
				}
			}

		}

		return result;
	}

	private boolean isBigger(int w, int h, Dimension s) {
		// Either side over the limit is enough, and a side equal to the limit is not bigger.
		return (w > s.width || h > s.height);
	}
	
	public void setAutoScaleSizeProvider(SizeProvider sp) {
		this.autoScaleSizeProvider = sp;
	}
}
