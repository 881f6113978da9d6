package com.dormelio.util.image;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Concrete implementation of ImageProviderAPI based on the javax.imageio API.
 *
 *      Any custom image formats can be used as long as they are converted to image MIME types
 *      supported by ImageIO (perhaps the getRawImageMimeType() method in ImageMimeUtilities
 *      can come in handy).
 *
 *      This class can be used by any code which requires an implementation of
 *      ImageProviderAPI.
 *
 *
 * ClassName:   IIOImageProvider
 */
public class IIOImageProvider implements ImageProviderAPI
{
    //--------------------------------------------------------------------------
    // Constants
    //

    private static final boolean AUTO_SCALE_OFF = false;


    //--------------------------------------------------------------------------
    // Members
    //

    private Dimension maxSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    /**
     * The Runtime is handed to ScaleUtil, which makes the canScale and size-reduction decisions
     * used by auto-scaling.
     */
    private ScaleUtil scaleUtil = new ScaleUtil(Runtime.getRuntime());
    /**
     * This default provider is what makes auto-scaling fall back to maxSize until
     * setAutoScaleSizeProvider replaces it.
     */
    private SizeProvider autoScaleSizeProvider = new AutoScaleSizeProvider();

    /**
     * SizeProvider impl that uses maxSize to provide Dimensions used in auto scaling
     * operations.
     */
    private class AutoScaleSizeProvider implements SizeProvider
    {
        /**
         * Return value of {@link IIOImageProvider#maxSize}
         * @return the maximum size an image may be scaled out to
         */
        public Dimension getSize()
        {
            // Reads the field at each call, so a later setMaxSize is seen without replacing this
            // provider.
            return maxSize;
        }
    }

    //--------------------------------------------------------------------------
    // Implementation methods
    //

    /* (non-Javadoc)
     * @see com.dormelio.util.image.ImageProviderAPI#getInputTypes()
     */
    public String [] getInputTypes()
    {
        return ImageIO.getReaderMIMETypes();
    }

    /* (non-Javadoc)
     * @see com.dormelio.util.image.ImageProviderAPI#getOutputTypes()
     */
    public String [] getOutputTypes()
    {
        return ImageIO.getWriterMIMETypes();
    }

    /* (non-Javadoc)
     * @see com.dormelio.util.image.ImageProviderAPI#isSupportedInputType(String)
     */
    public boolean isSupportedInputType(String mime)
    {
        // A null type is reported as unsupported and is not normalised.
        boolean result = false;
        if (mime != null)
        {
            mime = ImageMimeUtilities.getRawImageMimeType(mime);
            // Both sides pass through getRawImageMimeType and are compared ignoring case, so the
            // query and ImageIO's list are matched in the same form.
            for (String t: getInputTypes())
            {
                String raw = ImageMimeUtilities.getRawImageMimeType(t);
                if (mime.equalsIgnoreCase(raw))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.dormelio.util.image.ImageProviderAPI#isSupportedOutputType(String)
     */
    public boolean isSupportedOutputType(String mime)
    {
        boolean result = false;

        if (mime != null)
        {
            mime = ImageMimeUtilities.getRawImageMimeType(mime);

            for (String t: getOutputTypes())
            {
                if (mime.equalsIgnoreCase(ImageMimeUtilities.getRawImageMimeType(t)))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.dormelio.util.image.ImageProviderAPI#setMaxSize(java.awt.Dimension)
     */
    public void setMaxSize(Dimension max)
    {
        // The default of Integer.MAX_VALUE on both axes disables the oversize check. This value is
        // both the hard limit for unscaled loads and the default auto-scale target.
        this.maxSize = max;
    }

    /* (non-Javadoc)
     * @see com.dormelio.util.image.ImageProviderAPI#loadImage(
     * byte[], java.lang.String)
     */
    public Image loadImage(byte[] imageData, String mime) throws IOException
    {
        // Auto-scaling is off, so an image larger than maxSize throws OversizeImageException
        // instead of being scaled.
        ImageInfo info = loadImage(imageData, mime, AUTO_SCALE_OFF);
        return info == null  ? null : info.getImage();
    }

    /**
     * Get an Image from a byte array.
     * @param imageData the byte array containing an image
     * @param mime an image mime type to specify the format
     * @param autoScale whether to downscale automatically to fit
     * {@link IIOImageProvider#maxSize} if the manageable size is exceeded
     * @return an ImageInfo object containing pertinent information about the image or {@code null}
     * if the requested type cannot be loaded
     * @throws IOException if an IO error occurs
     */
    public ImageInfo loadImage(byte[] imageData, String mime, boolean autoScale) throws IOException
    {
        // The reader is chosen by the declared type, not by the bytes. Only the first registered
        // reader is used.
        Iterator<ImageReader> itr = ImageIO.getImageReadersByMIMEType(ImageMimeUtilities.getRawImageMimeType(mime));

        // Returns before any stream is opened when ImageIO has no reader for this type.
        if (!itr.hasNext())
        {
            return null;
        }

        ImageSourceInfo sourceInfo = null;

        try
        {
            // If this constructor throws, it has already closed what it opened, and sourceInfo
            // stays null for the finally block.
            sourceInfo = new ImageSourceInfo(imageData);

            ImageInfo info = loadImage(sourceInfo.getImageInputStream(), itr.next(), autoScale);
            // Records the type as the caller gave it, not the raw form used for the reader lookup.
            info.setMimeType(mime);
            return info;
        }
        finally
        {
            // Safe to close here because the image has been fully decoded by this point.
            if (sourceInfo != null)
                sourceInfo.close();
        }
    }

    /**
     * Convenience wrapper of {@link IIOImageProvider#loadImage(ImageInputStream, ImageReader, boolean)}
     * <p><b>Note:</b> This does not automatically scale the given Image</p>
     * @param url the URL pointing to a remote or local image object
     * @return the loaded image or {@code null} if the operation fails
     * @throws IOException if an IO error occurs
     */
    public Image loadImage(URL url) throws IOException
    {
        ImageSourceInfo sourceInfo = null;

        try
        {
            sourceInfo = new ImageSourceInfo(url);
            // The reader for URL and File loads is found by sniffing the stream content, because
            // no type is known.
            return loadImage(sourceInfo.getImageInputStream(), AUTO_SCALE_OFF);
        }
        finally
        {
            if (sourceInfo != null)
                sourceInfo.close();
        }
    }

    /**
     * Convenience wrapper of {@link IIOImageProvider#loadImage(ImageInputStream, ImageReader, boolean)}
     * <p><b>Note:</b> This does not automatically scale the given Image</p>
     * @param f the File object abstracting a local image object
     * @return the loaded image or {@code null} if the operation fails
     * @throws IOException if an IO error occurs
     */
    public Image loadImage(File f) throws IOException
    {
        return loadImage(f, false);
    }

    /* (non-Javadoc)
     * @see com.dormelio.util.image.ImageProviderAPI#loadImage(java.io.File, boolean)
     */
    public Image loadImage(File f, boolean autoScale) throws IOException
    {
        ImageSourceInfo sourceInfo = null;

        try
        {
            sourceInfo = new ImageSourceInfo(f);
            return loadImage(sourceInfo.getImageInputStream(), autoScale);
        }
        finally
        {
            if (sourceInfo != null)
                sourceInfo.close();
        }
    }

    /**
     * Owns both the underlying InputStream and the ImageInputStream wrapped around it. The caller
     * must call close, which releases both.
     */
    public static class ImageSourceInfo
    {

        //--------------------------------------------------------------------------
        // Members
        //

        private long length;
        private InputStream source;
        private ImageInputStream stream;

        /**
         * Opens a stream to a File object and provides an ImageInputStream wrapping it.
         * @param f the File object to open a stream to
         * @throws IOException if the requested File cannot be opened as a stream
         */
        public ImageSourceInfo(File f) throws IOException
        {
            // The length is used only to choose the caching strategy in open().
            this.length = f.length();
            source = new FileInputStream(f);
            open();
        }

        /**
         * Opens a stream to a remote/local object with a URL and provides an ImageInputStream wrapping it.
         * @param url the URL to open a stream to
         * @throws IOException if the requested URL cannot be opened as a stream
         */
        public ImageSourceInfo(URL url) throws IOException
        {
            URLConnection connect = url.openConnection();
            // URLConnection reports -1 when the length is unknown, which sends open() to
            // ImageIO.createImageInputStream.
            this.length = connect.getContentLength();
            source = connect.getInputStream();
            open();
        }

        /**
         * Opens a stream to a byte array and provides an ImageInputStream wrapping it.
         * @param imageData the array to open a stream to
         * @throws IOException if the array cannot be opened as a stream
         */
        public ImageSourceInfo(byte[] imageData) throws IOException
        {
            this.length = imageData.length;
            source = new ByteArrayInputStream(imageData);
            open();
        }

        /**
         * Returns the negotiated ImageInputStream or {@code null} if it could not be opened
         * @return the negotiated ImageInputStream
         */
        public ImageInputStream getImageInputStream()
        {
            return stream;
        }

        /**
         * Wraps the source in an ImageInputStream, closing everything if that fails.
         * @throws IOException according to the failure cased IOExceptions
         */
        private void open() throws IOException
        {
            boolean succeeded = false;

            try
            {
                // Only a known length from 1 to MAX_MEMORY_CACHE_SIZE (1024 * 128 = 131072 bytes)
                // gets an in-memory cache. Unknown or larger lengths let ImageIO choose the
                // stream, which can be null when no stream provider fits.
                if (this.length <= 0 ||
                    this.length > MAX_MEMORY_CACHE_SIZE)
                {
                    stream = ImageIO.createImageInputStream(source);
                }
                else
                {
                    stream = new MemoryCacheImageInputStream(source);
                }
                succeeded = true;
            }
            finally
            {
                // On failure both streams are closed, so a throwing constructor leaves nothing
                // open.
                if (!succeeded)
                    close();
            }
        }

        /**
         * Casually close both objects.
         */
        public void close()
        {
            // The wrapper is closed before the stream it wraps. Failures are ignored and the
            // fields are nulled, so calling close again does nothing.
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Throwable ignore)
                {
                }
                stream = null;
            }

            if (source != null)
            {
                try
                {
                    source.close();
                }
                catch (Throwable ignore)
                {
                }
                source = null;
            }
        }


    }

    /**
     * Convenience wrapper of {@link IIOImageProvider#loadImage(ImageInputStream, ImageReader, boolean)}
     * @param strm the ImageInputStream to load the image from
     * @param autoScale whether to downscale automatically to fit
     * {@link IIOImageProvider#maxSize} if the manageable size is exceeded
     * @return the loaded image or {@code null} if the operation fails
     * @throws IOException if an IO error occurs
     */
    private Image loadImage(ImageInputStream strm, boolean autoScale) throws IOException
    {
        // A null stream here means ImageIO could not wrap the source.
        if (strm == null)
            return null;

        Iterator<ImageReader> itr = ImageIO.getImageReaders(strm);

        if (!itr.hasNext())
            return null;

        // Stream and reader are both non-null here, so the ImageInfo returned is never null.
        return loadImage(strm, itr.next(), autoScale).getImage();
    }

    /**
     * Returns an ImageInfo object representing the image opened by the passed ImageInputStream
     * using the passed in ImageReader.
     * @param strm the ImageInputStream to open
     * @param reader the ImageReader to use in transforming the stream into an image object
     * @param autoScale whether to downscale automatically to fit
     * {@link IIOImageProvider#maxSize} if the manageable size is exceeded
     * @return the an ImageInfo object
     * @throws IOException if an IO error occurs
     */
    private ImageInfo loadImage(ImageInputStream strm, ImageReader reader, boolean autoScale) throws IOException
    {
        if (strm == null || reader == null)
            return null;

        try
        {
            // Not seek-forward-only, so the header can be read for the size and the stream can
            // still be read for pixels afterwards. Metadata is skipped.
            reader.setInput(strm, false, true);

            // Only the first image in the stream is considered. The size comes from the header,
            // before any pixels are decoded.
            int w = reader.getWidth(0);
            int h = reader.getHeight(0);

            // Without auto-scale, either dimension above maxSize rejects the image before
            // decoding.
            if (!autoScale &&
                (w > maxSize.width ||
                 h > maxSize.height))
            {
                throw new ImageSupport.OversizeImageException(maxSize.height * maxSize.width);
            }

            // The provider's size is used only when it is strictly smaller than maxSize on both
            // axes. For example, with maxSize 4000x4000, a provider size of 1024x768 is kept, but
            // 5000x768 is replaced by 4000x4000.
            Dimension autoScaleSize =  autoScaleSizeProvider.getSize();
            if (!isSmallerThanMaxSize(autoScaleSize))
            {
                autoScaleSize = maxSize;
            }

            // The test uses >=, so an image exactly at the auto-scale size also goes through
            // scaleToLimit. With auto-scale on there is no oversize rejection; large images are
            // scaled instead.
            if (autoScale &&
                (w >= autoScaleSize.width ||
                 h >= autoScaleSize.height))
            {
                // The memory check uses the pixel count from the header and runs before the
                // full-size image is decoded.
                if (!scaleUtil.canScale(w * h, autoScaleSize))
                {
                    throw new ImageSupport.InsufficientMemoryExcetpion(scaleUtil.calcSizeReductionRequiredToLoad(w, h, autoScaleSize));
                }

                BufferedImage img = reader.read(0);

                Image scaledImg = scaleUtil.scaleToLimit(img, autoScaleSize);
                // This is an identity test: scaleToLimit returning the same object means no
                // scaling took place.
                boolean scaled = img != scaledImg;

                if (scaled)
                {
                    // The full-size image is released only when a separate scaled copy replaced
                    // it.
                    img.flush();
                }

                return new ImageInfo(scaledImg, scaled);
            }

            return new ImageInfo(reader.read(0), ImageInfo.NOT_SCALED);
        }
        finally
        {
            // The reader is disposed on every path. The input stream is not closed here because it
            // belongs to the caller's ImageSourceInfo.
            if (reader != null)
                reader.dispose();
        }
    }

    /**
     * Checks if the passed Dimension is smaller than the maxSize
     * @param autoScaleSize the Dimension to check
     * @return {@code true} if it is smaller, {@code false} if it is greater than or equal to the max size
     */
    private boolean isSmallerThanMaxSize(Dimension autoScaleSize)
    {
        // Strict on both axes: an equal width or height counts as not smaller.
        return autoScaleSize.width < maxSize.width && autoScaleSize.height < maxSize.height;
    }

    /* (non-Javadoc)
     * @see com.dormelio.util.image.ImageProviderAPI#storeImage(java.awt.Image, java.io.OutputStream, java.lang.String, int)
     */
    public boolean storeImage(Image img,
                              OutputStream outStrm,
                              String mime,
                              int param) throws IOException
    {
        mime = ImageMimeUtilities.getRawImageMimeType(mime);
        // The writer lookup uses the raw type, and prepareParam below compares against that raw
        // type.
        Iterator<ImageWriter> itr = ImageIO.getImageWritersByMIMEType(mime);

        // Returns false, without touching the stream, when no writer exists for the type.
        if (itr.hasNext())
        {
            ImageWriter writer = null;
            ImageOutputStream imgStrm = null;

            try
            {
                writer = itr.next();
                BufferedImage bImage = ImageSupport.toBufferedImage(img);
                // This can be null when no output stream provider fits, which leads to a false
                // return. Closing it flushes into outStrm but leaves the caller's OutputStream
                // open.
                imgStrm = ImageIO.createImageOutputStream(outStrm);

                if (imgStrm != null)
                {
                    writer.setOutput(imgStrm);

                    // Written with no thumbnails and no metadata.
                    IIOImage iioImage = new IIOImage(bImage, null, null);
                    // A null param makes the writer use its own defaults.
                    ImageWriteParam iwParam = prepareParam(writer, mime, param);

                    writer.write(null, iioImage, iwParam);
                    return true;
                }
            }
            finally
            {
                if (imgStrm != null)
                    imgStrm.close();
                if (writer != null)
                    writer.dispose();
            }
        }

        return false;
    }

    /**
     * Returns null for types other than JPEG and PNG, for writers that cannot compress, and when
     * any step throws. In those cases the writer defaults apply.
     */
    private ImageWriteParam prepareParam(ImageWriter writer, String mime, int param)
    {
        ImageWriteParam result = null;

        if (ImageSupport.JPEG_MIME_TYPE.equalsIgnoreCase(mime))
        {
            // The value is clamped to 1..100 and mapped to 0..1. For example, 85 gives 0.85, and 0
            // is clamped to 1, giving 0.01.
            if (param > JPEG_MAX_QUALITY)
                param = JPEG_MAX_QUALITY;

            if (param < JPEG_MIN_QUALITY)
                param = JPEG_MIN_QUALITY;

            try
            {
                ImageWriteParam iwp = writer.getDefaultWriteParam();

                if (iwp.canWriteCompressed())
                {
                    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    iwp.setCompressionQuality(param / 100f);
                    result = iwp;
                }
            }
            catch (Throwable ignore)
            {
            }
        }
        else if (ImageSupport.PNG_MIME_TYPE.equalsIgnoreCase(mime))
        {
            // The value is clamped to 1..9 and inverted, because lower quality means stronger
            // compression. For example, 9 gives 0.0 and 1 gives about 0.889.
            if (param > PNG_MAX_COMPRESS)
                param = PNG_MAX_COMPRESS;

            if (param < PNG_MIN_COMPRESS)
                param = PNG_MIN_COMPRESS;

            try
            {
                ImageWriteParam iwp = writer.getDefaultWriteParam();

                if (iwp.canWriteCompressed())
                {
                    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    iwp.setCompressionQuality(1 - (param / (float) PNG_MAX_COMPRESS));
                    result = iwp;
                }
            }
            catch (Throwable ignore)
            {
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.dormelio.util.image.ImageProviderAPI#setAutoScaleSizeProvider(com.dormelio.util.image.SizeProvider)
     */
    public void setAutoScaleSizeProvider(SizeProvider sp)
    {
        // Whatever size this provider returns is still capped by maxSize at load time.
        this.autoScaleSizeProvider = sp;
    }
}
