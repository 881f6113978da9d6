package com.dormelio.util.image;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.StringUtils;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.log.LogSupport;

import java.awt.AlphaComposite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * This is a central point to access an {@link ImageProviderAPI} for various image tasks.
 * It automatically knows about certain providers that are known. <BR>
 * <BR>
 * Image providers permit using other image types. To define your own provider, add it
 * to the fixed list in the {@link #PROVIDER_CLASS} array.
 */
public class ImageSupport
{
    // Local Constants
    //////////////////////////////////////////////////////

    /**
     * The <tt>image/jpeg</tt> MIME type for storing images using the JPEG format.
     */
    public static final String JPEG_MIME_TYPE = "image/jpeg";

    /**
     * The <tt>image/png</tt> MIME type for storing images using the PNG format.
     */
    public static final String PNG_MIME_TYPE = "image/png";

    /**
     * The most allowed compression quality parameter. 9 is the JDK zlib maximum.
     */
    public static final int MAX_COMPRESSION = 9;

    /**
     * The least allowed compression quality parameter. 0 is the JDK zlib minimum.
     */
    public static final int MIN_COMPRESSION = 0;

    /**
     * The JPEG marker block types.
     */
    private enum JpegBlock
    {
        // Start of image, marks start of JPEG stream.
        SOI(0xD8),

        // Start of frame, marks this block as the beginning of a frame, 
        // and includes information on the height, width, number of bits 
        // per sample and number of color components per pixel in the image.
        SOF0(0xC0),

        // Start of frame (non-baseline). SOF2 is progressive DCT.
        SOF1(0xC1),
        SOF2(0xC2),
        SOF3(0xC3),
        SOF5(0xC5),
        SOF6(0xC6),
        SOF7(0xC7),
        SOF8(0xC8),
        SOF9(0xC9),
        SOF10(0xCA),
        SOF11(0xCB),
        SOF13(0xCD),
        SOF14(0xCE),
        SOF15(0xCF),

        // Define huffman table
        DHT(0xC4),

        // Define arithmetic coding conditioning
        DAT(0xCC),

        // Restart marker 0-7
        // Restart with modulo 8 count “m” -- range: 0 - 7
        RST0(0xD0),
        RST1(0xD1),
        RST2(0xD2),
        RST3(0xD3),
        RST4(0xD4),
        RST5(0xD5),
        RST6(0xD6),
        RST7(0xD7),

        // Quantization table-specification
        DQT(0xDB),

        // Start of Scan or Start of stream -- The <compressed image data> 
        // is basically unknown by the standard and has no fixed length.
        SOS(0xDA),

        // Define number of lines
        DNL(0xDC),

        // Define restart interval
        DRI(0xDD),

        // Define hierarchical progression
        DHP(0xDE),

        // Expand reference component (EXP)
        EXP(0xDF),

        // These are reserved for applications.
        APP0(0xE0),
        APP1(0xE1),
        APP2(0xE2),
        APP3(0xE3),
        APP4(0xE4),
        APP5(0xE5),
        APP6(0xE6),
        APP7(0xE7),
        APP8(0xE8),
        APP9(0xE9),
        APP10(0xEA),
        APP11(0xEB),
        APP12(0xEC),
        APP13(0xED),
        APP14(0xEE),
        APP15(0xEF),

        // Reserved JPEG extensions.
        EXT0(0xF0),
        EXT1(0xF1),
        EXT2(0xF2),
        EXT3(0xF3),
        EXT4(0xF4),
        EXT5(0xF5),
        EXT6(0xF6),
        EXT7(0xF7),
        EXT8(0xF8),
        EXT9(0xF9),
        EXTA(0xFA),
        EXTB(0xFB),
        EXTC(0xFC),
        EXTD(0xFD),

        // Comment.
        COM(0xFE),

        // End of image, marks EOF in a JPEG Image file.
        EOI(0xD9);

        /**
         * The marker code byte that follows the 0xFF prefix, from 0xC0 to 0xFE.
         */
        int code;

        /**
         * Create the block marker.
         * 
         * @param code The byte value identifying the block type.
         */
        JpegBlock(int code)
        {
            this.code = code;
        }

        /**
         * Find a Jpeg Block Enum by code lookup.
         * 
         * @param code The code to look up.
         * @return The block found, or <code>null</code>.
         */
        static JpegBlock find(int code)
        {
            // Linear scan over all 63 constants. It returns null for unlisted codes so the caller
            // can skip them.
            for (JpegBlock blk : values())
            {
                if (blk.code == code)
                {
                    return blk;
                }
            }
            return null;
        }
    }

    // Class Variables
    //////////////////////////////////////////////////////

    /**
     * The loaded providers.
     */
    private static final ArrayList<ImageProviderAPI> providers;

    /**
     * The {@link MediaTracker} we use for waiting on images to load.
     */
    private static final MediaTracker tracker;

    /**
     * The post-increment ID used with the tracker.
     */
    private static int trackerID;

    /**
     * The most recent MIME image input types set.
     */
    private static final LinkedHashSet<String> inputTypes;

    /**
     * The most recent MIME image output types set.
     */
    private static final LinkedHashSet<String> outputTypes;

    /**
     * Fixed list of classes to build providers list from.
     */
    private final static String[] PROVIDER_CLASS =
    {
        "com.dormelio.util.image.IIOImageProvider",
        "com.dormelio.util.image.PICTImageProvider"
    };

    /**
     * The current maximum size of images to support, to avoid using up too much memory
     * trying to manage stupidly large images.
     */
    private static Dimension maxSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    
    static
    {
        providers = new ArrayList<>();
        
        // Each class is loaded by name, so a provider whose class or dependencies are absent is
        // only left out. Catching Throwable also covers linkage and initializer errors. Providers
        // are tried in the order of PROVIDER_CLASS, so the first listed provider that handles a
        // type wins.
        for (String name : PROVIDER_CLASS)
        {
            try
            {
                Class<?> cls = Class.forName(name);
                ImageProviderAPI prov = (ImageProviderAPI) cls.newInstance();
                providers.add(prov);
            }
            catch (Throwable t)
            {
                if (UtilDebug.IMAGE_LOADING.show())
                {
                    LogSupport.message(ImageSupport.class, "<clinit>",
                        "Failed to initialize image loading provider " + name 
                            + "\n" + Debug.getStackTrace(t));
                }
            }
        }

        inputTypes = new LinkedHashSet<>();
        outputTypes = new LinkedHashSet<>();
        // Must run after the providers list is filled, since the type sets are built from it.
        updateImageTypes();

        // MediaTracker needs a component, and this otherwise unused container serves only that
        // role.
        tracker = new MediaTracker(new Container()
        {
            private static final long serialVersionUID = 1L;
        });
        trackerID = 0;
    }

    // Local Classes
    //////////////////////////////////////////////////////

    /**
     * An exception thrown when the image data is too large and exceeds the configured
     * options.
     */
    public static class OversizeImageException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Return the exception with the given limit.
         * 
         * @param max The max number of pixels allowed in an image.
         */
        public OversizeImageException(long max)
        {
            super("Image too large, exceeds pixel limit of " + max);
        }
    }

    /**
     * An exception thrown when the image data can't be decoded or its type is not
     * supported.
     */
    public static class UnsupportedImageDataTypeOrContentException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Return the exception for the given source.
         * 
         * @param source The name of the image data type or source load source image.
         */
        public UnsupportedImageDataTypeOrContentException(String source)
        {
            // Unchecked, so callers of loadImage that catch only IOException do not catch it.
            super("Failed to decode image data: " + source);
        }
    }

    /**
     * An exception thrown when the image data is too large and exceeds the configured
     * options. This offers a suggested reduction on the image. 
     */
    public static class InsufficientMemoryExcetpion extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        private Dimension sr;

        /**
         * Return the exception with the given suggested size.
         *
         * @param sr The suggested reduced size of the image.
         */
        @SuppressWarnings("exports")
        InsufficientMemoryExcetpion(Dimension sr)
        {
            // RuntimeException gets no message here, so getMessage() returns null and the
            // suggested size is carried only by getReducedSize(). The package-private constructor
            // limits creation to this package.
            this.sr = sr;
        }

        /**
         * The suggested reduced size of the image.
         *
         * @return The suggested reduced size.
         */
        @SuppressWarnings("exports")
        public Dimension getReducedSize()
        {
            return sr;
        }
    }

    // Class Methods
    //////////////////////////////////////////////////////

    /**
     * The most recent MIME image input types set.
     *
     * @return The array of Mime image input types.
     */
    public static String[] getInputTypes()
    {
        // Returns a new array each time, so callers may change it without touching the set.
        return inputTypes.toArray(new String[inputTypes.size()]);
    }

    /**
     * The most recent MIME image output types set.
     *
     * @return The array of Mime image output types.
     */
    public static String[] getOutputTypes()
    {
        return outputTypes.toArray(new String[outputTypes.size()]);
    }

    /**
     * Get the current maximum image size allowed by this service.
     *
     * @return The maximum image size.
     */
    @SuppressWarnings("exports")
    public static Dimension getMaxSize()
    {
        // Returns the stored object, not a copy.
        return maxSize;
    }

    /**
     * Get the maximum number of total pixels permitted in an image.
     *
     * @return The number of pixels.
     */
    public static long getMaxPixels()
    {
        // Both factors are widened to long before multiplying. 50000 x 50000 is 2,500,000,000,
        // which would overflow int. The default Integer.MAX_VALUE squared, about 4.6e18, still
        // fits in a long.
        return (long)maxSize.height * (long)maxSize.width;
    }

    /**
     * Set the maximuze size of image to use/process. This also updates all current
     * {@link #providers} to use this size setting.
     *
     * @param maxSize The size to set.
     */
    @SuppressWarnings("exports")
    public static void setMaxSize(Dimension maxSize)
    {
        // The given Dimension is stored as is, and getMaxSize returns that same object. Providers
        // learn of a new limit only through this call. Null is not rejected.
        ImageSupport.maxSize = maxSize;
        for (Iterator<ImageProviderAPI> itr = providers.iterator(); itr.hasNext();)
        {
            ImageProviderAPI ip = itr.next();
            ip.setMaxSize(maxSize);
        }
    }

    /**
     * Set the auto-scale size provider on all current providers.
     *
     * @param sp The sized provider.
     */
    @SuppressWarnings("exports")
    public static void setAutoScaleSizeProvider(SizeProvider sp)
    {
        // The size provider is not kept here. Only providers already in the list receive it, and
        // the list is fixed once the class is initialized.
        for (Iterator<ImageProviderAPI> itr = providers.iterator(); itr.hasNext();)
        {
            ImageProviderAPI ip = itr.next();
            ip.setAutoScaleSizeProvider(sp);
        }
    }

    // Local Methods
    //////////////////////////////////////////////////////

    private static void updateImageTypes()
    {
        // Clearing first keeps repeated calls from accumulating stale types. LinkedHashSet drops
        // duplicates offered by several providers while keeping first-seen order. Null and blank
        // entries are left out.
        inputTypes.clear();
        outputTypes.clear();
        for (Iterator<ImageProviderAPI> itr = providers.iterator(); itr.hasNext();)
        {
            ImageProviderAPI ip = itr.next();
            if (UtilDebug.IMAGE_LOADING.show())
            {
                LogSupport.message(ImageSupport.class, "updateImageTypes",
                    ip.getClass().getName()
                        + " input=" + StringUtils.getStringValue(ip.getInputTypes())
                        + " output=" + StringUtils.getStringValue(ip.getOutputTypes()));
            }
            for (String t : ip.getInputTypes())
            {
                if (t != null && t.trim().length() != 0)
                {
                    inputTypes.add(t);
                }
            }
            for (String t : ip.getOutputTypes())
            {
                if (t != null && t.trim().length() != 0)
                {
                    outputTypes.add(t);
                }
            }
        }

        if (UtilDebug.IMAGE_LOADING.show())
        {
            LogSupport.message(ImageSupport.class, "updateImageTypes",
                "inputTypes:  " + inputTypes + "\n"
                    + "outputTypes: " + outputTypes);
        }
    }

    // Public Methods
    //////////////////////////////////////////////////////

    /**
     * Load an image that is in byte array form. The type of image, either supported by the
     * platform or explicitly by an installed provider will be used for loading the image.
     *
     * @param mime The MIME type of the image.
     * @param imageBytes The image as a byte array.
     * @return The loaded image.
     * @exception IOException Loading error.
     */
    public static Image loadImage(String mime, byte[] imageBytes) throws IOException
    {
        Image result = null;
        // Providers are tried in list order. The first that accepts the type and returns non-null
        // wins, and a null result lets the next provider try. An IOException from a provider is
        // not caught and ends the search. If no provider returns an image, an unchecked
        // UnsupportedImageDataTypeOrContentException is thrown.
        for (Iterator<ImageProviderAPI> itr = providers.iterator(); itr.hasNext() && result == null;)
        {
            ImageProviderAPI ip = itr.next();
            if (ip.isSupportedInputType(mime))
            {
                result = ip.loadImage(imageBytes, mime);
                if (result != null && UtilDebug.IMAGE_LOADING.show())
                {
                    LogSupport.message(ImageSupport.class, "loadImage", "Loaded " + mime
                        + " using " + ip);
                }
            }
        }
        if (result == null)
        {
            throw new UnsupportedImageDataTypeOrContentException(mime);
        }
        return result;
    }

    /**
     * Load an image that is in byte array form. The type of image, either supported by the
     * platform or explicitly by an installed provider will be used for loading the image.
     *
     * @param mime The MIME type of the image.
     * @param imageBytes The image as a byte array.
     * @param autoScale Set to <code>true<code> if very large iamges should be autoscaled.
     * @return The loaded image.
     * @exception IOException Loading error.
     */
    @SuppressWarnings("exports")
    public static ImageInfo loadImage(String mime, byte[] imageBytes, boolean autoScale)
        throws IOException
    {
        ImageInfo result = null;
        // Same search as the byte array overload, with the autoScale choice passed to the
        // provider.
        for (Iterator<ImageProviderAPI> itr = providers.iterator(); itr.hasNext() && result == null;)
        {
            ImageProviderAPI ip = itr.next();
            if (ip.isSupportedInputType(mime))
            {
                result = ip.loadImage(imageBytes, mime, autoScale);
                if (result != null && UtilDebug.IMAGE_LOADING.show())
                {
                    LogSupport.message(ImageSupport.class, "loadImage", "Loaded " + mime
                        + " using " + ip);
                }
            }
        }
        if (result == null)
        {
            throw new UnsupportedImageDataTypeOrContentException(mime);
        }
        return result;
    }

    /**
     * Load an image. The type of image, either supported by the platform or explicitly by an
     * installed provider will be used for loading the image.
     * 
     * @param imageBytes The image as a byte array.
     * @param f The image file. This is used to determine the image MIME type for loading.
     * @return The loaded image.
     * @exception IOException Loading error.
     */
    public static Image loadImage(byte[] imageBytes, File f) throws IOException
    {
        // The MIME type comes from the file, not from the bytes.
        String mimeType = Platform.getMimeType(f);

        return loadImage(mimeType, imageBytes);
    }

    /**
     * Load an image from a URL. The type of image, either supported by the platform or
     * explicitly by an installed provider will be used for loading the image.
     * 
     * @param url The image URL.
     * @return The loaded image.
     * @exception IOException Loading error.
     */
    @SuppressWarnings("exports")
    public static Image loadImage(URL url) throws IOException
    {
        Image result = null;
        // The connection is opened only to learn the content type. Each provider is then given the
        // URL itself to load from.
        URLConnection connect = url.openConnection();
        String mimeType = connect.getContentType();
        try
        {
            connect.getInputStream().close(); // only the type was wanted
        }
        catch (IOException ignored)
        {
            // the provider's own load reports it
        }
        for (Iterator<ImageProviderAPI> itr = providers.iterator(); itr.hasNext() && result == null;)
        {
            ImageProviderAPI ip = itr.next();
            if (ip.isSupportedInputType(mimeType))
            {
                result = ip.loadImage(url);
                if (result != null && UtilDebug.IMAGE_LOADING.show())
                {
                    LogSupport.message(ImageSupport.class, "loadImage", "Loaded " + url
                        + " using " + ip);
                }
            }
        }
        if (result == null)
        {
            throw new UnsupportedImageDataTypeOrContentException(url.toString());
        }
        return result;
    }

    /**
     * Load an image. The type of image, either supported by the platform or explicitly by an
     * installed provider will be used for loading the image.
     * 
     * @param f The image file.
     * @return The loaded image.
     * @exception IOException Loading error.
     */
    public static Image loadImage(File f) throws IOException
    {
        return loadImage(f, false);
    }

    /**
     * Load an image. The type of image, either supported by the platform or explicitly by an
     * installed provider will be used for loading the image.
     * 
     * @param f The image file.
     * @param autoScale Set to <code>true</code> if the image loading should be subject to
     *            automatic scaling capabilities.
     * @return The loaded image.
     * @exception IOException Loading error.
     */
    @SuppressWarnings("exports")
    public static Image loadImage(File f, boolean autoScale) throws IOException
    {
        Image result = null;
        String mimeType = Platform.getMimeType(f);
        // Same search as for bytes. The MIME type comes from the file, and the provider receives
        // the file itself.
        for (Iterator<ImageProviderAPI> itr = providers.iterator(); itr.hasNext() && result == null;)
        {
            ImageProviderAPI ip = itr.next();
            if (ip.isSupportedInputType(mimeType))
            {
                result = ip.loadImage(f, autoScale);
                if (result != null && UtilDebug.IMAGE_LOADING.show())
                {
                    LogSupport.message(ImageSupport.class, "loadImage", "Loaded " + f.getName()
                        + " using " + ip);
                }
            }
        }
        if (result == null)
        {
            throw new UnsupportedImageDataTypeOrContentException(f.getName());
        }
        return result;
    }

    /**
     * Whether the image has a color model that supports transparency.
     * 
     * @param img The input image (may be <code>null</code>).
     * @return #true if the image has a &quot;Translucent&quot; or &quot;Bitmask&quot;
     *         transparent color model.
     */
    @SuppressWarnings("exports")
    public static boolean hasTransparencySupport(Image img)
    {
        if (img == null)
        {
            return false;
        }
        if (img instanceof Transparency)
        {
            return (((Transparency) img).getTransparency() != Transparency.OPAQUE);
        }

        try
        {
            // Reflection reaches images that expose a public getColorModel without implementing
            // Transparency. A missing method, a null model (NullPointerException) or a
            // non-ColorModel return (ClassCastException) all land in the catch and yield false.
            Method getColorModel = img.getClass().getMethod("getColorModel");
            ColorModel cm = (ColorModel) getColorModel.invoke(img);
            return (cm.getTransparency() != Transparency.OPAQUE);
        }
        catch (Throwable ignored)
        {
            /* Correct behavior. */
        }
        return false;
    }

    /**
     * Convert from the supplied image to a buffered image, using a TYPE_INT_ARGB or
     * TYPE_INT_RGB based on the transparency of the supplied image.
     * 
     * @param img The input image (may be <code>null</code>).
     * @return The converted buffered image, or <code>null</code> if the input was
     *         <code>null</code>
     */
    public static BufferedImage toBufferedImage(Image img)
    {
        return toBufferedImage(img, -1);
    }

    /**
     * Convert from the supplied image to a buffered image, using the supplied type.
     * 
     * @param img The input image (may be <code>null</code>).
     * @param type The buffered image graphic type.
     * @return The converted buffered image, or <code>null</code> if the input was
     *         <code>null</code>
     * @see BufferedImage#TYPE_INT_ARGB
     * @see BufferedImage#TYPE_INT_RGB
     */
    @SuppressWarnings("exports")
    public static BufferedImage toBufferedImage(Image img, int type)
    {
        return toBufferedImage(img, type, null);
    }

    /**
     * Convert from the supplied image to a buffered image, using a TYPE_INT_ARGB or
     * TYPE_INT_RGB based on the specified alpha composite object.
     * 
     * @param img The input image (may be <code>null</code>).
     * @param type The buffered image graphic type.
     * @param alpha Alpha composition information to apply to the copied image (may be
     *            <code>null</code>.)
     * @return The converted buffered image, or <code>null</code> if the input was
     *         <code>null</code>
     * @see BufferedImage#TYPE_INT_ARGB
     * @see BufferedImage#TYPE_INT_RGB
     */
    @SuppressWarnings("exports")
    public static BufferedImage toBufferedImage(Image img, int type, AlphaComposite alpha)
    {
        if (img == null)
        {
            return null;
        }

        // When the input is already a BufferedImage and type is -1 or matches, the input itself is
        // returned, not a copy. In that case alpha is not applied, and changes to the result
        // change the input.
        if (img instanceof BufferedImage)
        {
            BufferedImage bufferedImage = (BufferedImage) img;
            if (type == -1)
            {
                return bufferedImage;
            }
            else
            {
                if (bufferedImage.getType() == type)
                {
                    return bufferedImage;
                }
            }
        }

        // -1 is the sentinel for choosing the type from the image: ARGB when it has any
        // transparency, RGB otherwise.
        if (type == -1)
        {
            if (hasTransparencySupport(img))
            {
                type = BufferedImage.TYPE_INT_ARGB;
            }
            else
            {
                type = BufferedImage.TYPE_INT_RGB;
            }
        }

        // create a new image to replace this one
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        // The image must already be loaded. getWidth(null) and getHeight(null) return -1 while the
        // size is unknown, and BufferedImage rejects sizes that are not positive.
        BufferedImage result = new BufferedImage(w, h, type);

        Graphics2D g = null;
        try
        {
            g = result.createGraphics();
            // The composite applies while drawing onto the new target, whose pixels start fully
            // transparent for ARGB or black for RGB. Null keeps the default SrcOver.
            if (alpha != null)
            {
                g.setComposite(alpha);
            }
            g.drawImage(img, 0, 0, null);
        }
        finally
        {
            if (g != null)
            {
                g.dispose();
            }
        }
        return result;
    }

    /**
     * Convenience method that returns a scaled instance of the provided
     * <code>Image</code>.
     *
     * @param img the original image to be scaled
     * @param targetWidth the desired width of the scaled instance, in pixels
     * @param targetHeight the desired height of the scaled instance, in pixels
     * @param hint one of the rendering hints that corresponds to {@link
     * RenderingHints#KEY_INTERPOLATION} (e.g.
     * {@link RenderingHints#VALUE_INTERPOLATION_NEAREST_NEIGHBOR},
     * {@link RenderingHints#VALUE_INTERPOLATION_BILINEAR},
     * {@link RenderingHints#VALUE_INTERPOLATION_BICUBIC})
     * @param higherQuality if true, this method will use a multi-step
     * scaling technique that provides higher quality than the usual
     * one-step technique (only useful in down-scaling cases, where
     * <code>targetWidth</code> or <code>targetHeight</code> is
     * smaller than the original dimensions, and generally only when
     * the {@link RenderingHints#VALUE_INTERPOLATION_BILINEAR} hint is
     * specified)
     *
     * @return a scaled version of the original <code>Image</code>
     */
    public static BufferedImage getScaledInstance(Image img,
        int targetWidth, int targetHeight, Object hint,
        boolean higherQuality)
    {

        if (img == null)
        {
            return null;
        }
        int type = hasTransparencySupport(img) ? BufferedImage.TYPE_INT_ARGB
            : BufferedImage.TYPE_INT_RGB;
        BufferedImage result = null;

        Image toPaint = img;
        int w;
        int h;
        if (higherQuality)
        {
            // Use multi-step technique: start with original size,
            // then
            // scale down in multiple passes with drawImage()
            // until the target size is reached
            w = img.getWidth(null);
            h = img.getHeight(null);
        }
        else
        {
            // Use one-step technique: scale directly from original
            // size to target size with a single drawImage() call
            w = targetWidth;
            h = targetHeight;
        }

        // Each pass at most halves a dimension and never goes below the target. For 1000x800 to
        // 300x200 with higherQuality, pass one draws 500x400 and pass two draws 300x200 (250 is
        // clamped up to 300), then the loop ends. Without higherQuality, or when a dimension is
        // already at or below its target, that dimension jumps to the target in the first pass.
        do
        {
            if (higherQuality && w > targetWidth)
            {
                w /= 2;
                if (w < targetWidth)
                {
                    w = targetWidth;
                }
            }
            else
            {
                w = targetWidth; // enlarging takes one step
            }

            if (higherQuality && h > targetHeight)
            {
                h /= 2;
                if (h < targetHeight)
                {
                    h = targetHeight;
                }
            }
            else
            {
                h = targetHeight; // enlarging takes one step
            }

            // Every pass uses the same type, chosen once from the source's transparency, so alpha
            // is kept through all intermediates. Target sizes must be positive or BufferedImage
            // throws IllegalArgumentException.
            BufferedImage tmp = new BufferedImage(w, h, type);
            Graphics2D g2 = null;
            try
            {
                g2 = tmp.createGraphics();

                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
                g2.drawImage(toPaint, 0, 0, w, h, null);
            }
            finally
            {
                g2.dispose();
            }
            // The previous intermediate is flushed once it has been drawn into tmp. The caller's
            // original image is never flushed, since result is still null on the first pass.
            if (result != null)
            {
                result.flush();
            }
            result = tmp;
            toPaint = tmp;
        }
        while (w != targetWidth || h != targetHeight);

        return result;
    }

    /**
     * Convert the image into an array of pixel colors. Each entry in the returned array is
     * a single ARGB color value.
     * 
     * @param image The image to convert (may be <code>null</code>).
     * @return The image as a pixel array, or <code>null</code> if the input was
     *         <code>null</code>.
     */
    public static int[] getImageArray(Image image)
    {
        if (image == null)
        {
            return null;
        }
        int imgW = image.getWidth(null);
        int imgH = image.getHeight(null);
        // Row-major with scan width imgW, so pixel (x, y) is at index y * imgW + x. A 640x480
        // image gives 307200 entries.
        int[] imageRaster = new int[imgW * imgH];
        getImageArray(image, imgW, imgH, imageRaster);
        return imageRaster;
    }

    /**
     * Convert the image into an array of pixel colors. Each entry in the returned array is
     * a single ARGB color value.
     * 
     * @param image The image to convert to raw data (must not be <code>null</code>.)
     * @param imgW The image width.
     * @param imgH The image height.
     * @param imageRaster The raw data.
     */
    public static void getImageArray(Image image, int imgW, int imgH, int[] imageRaster)
    {
        if (image == null)
        {
            throw new IllegalArgumentException("image is null");
        }
        if (image instanceof BufferedImage)
        {
            BufferedImage bi = (BufferedImage) image;
            // getRGB converts any image type to default ARGB ints, matching what PixelGrabber
            // delivers for other images.
            bi.getRGB(0, 0, imgW, imgH, imageRaster, 0, imgW);
            return;
        }
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, imgW, imgH,
            imageRaster, 0, imgW);
        try
        {
            grabber.grabPixels();
        }
        catch (InterruptedException ex)
        {
            // An interrupt is logged and the thread's interrupt flag restored instead of thrown.
            // The caller gets no exception, and the array may be only partly filled.
            LogSupport.exception(ImageSupport.class, "getImageArray", ex, true);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Return the image in PNG format as a byte array, using a specific compression option
     * level. This should be avoided when at all possible and instead the image should be
     * saved directly using other methods such as {@link #saveAsPNG(Image, int, File)} and
     * then access the data directly as a file stream.
     * 
     * @param img The image (may be <code>null</code>).
     * @param compression The compression level {@link #MIN_COMPRESSION} to
     *            {@link #MAX_COMPRESSION}.
     * @return The PNG formatted image (as a new byte array).
     */
    public static byte[] encodeAsPNG(Image img, int compression)
    {
        return encodeImage(img, PNG_MIME_TYPE, compression);
    }

    /**
     * Return the image in PNG format as a byte array, using the default maximum
     * compression option level. This should be avoided when at all possible and instead the
     * image should be saved directly using other methods such as
     * {@link #saveAsPNG(Image, int, File)} and then access the data directly as a file
     * stream.
     * 
     * @param img The image (may be <code>null</code>).
     * @return The PNG formatted image (as a new byte array).
     */
    public static byte[] encodeAsPNG(Image img)
    {
        return encodeImage(img, PNG_MIME_TYPE, MAX_COMPRESSION);
    }

    /**
     * Return the image in JPEG format as a byte array. This should be avoided when at all
     * possible and instead the image should be saved directly using other methods such as
     * {@link #saveAsJPEG(Image, int, File)} and then access the data directly as a file
     * stream.
     * 
     * @param img The image (may be <code>null</code>).
     * @param quality The JPEG quality.
     * @return The JPEG formatted image (as a new byte array).
     */
    public static byte[] encodeAsJPEG(Image img, int quality)
    {
        return encodeImage(img, JPEG_MIME_TYPE, quality);
    }

    /**
     * Return the image in the specified MIME output format as a byte array. This should be
     * avoided when at all possible and instead the image should be saved directly using
     * other methods such as {@link #saveToFile(Image, File, String)} and then access the
     * data directly as a file stream.
     * 
     * @param img The image (may be <code>null</code>).
     * @param mime The requested MIME format of the image.
     * @param param The parameter which is usually compression or quality.
     * @return The encoded formatted image (as a new byte array).
     */
    public static byte[] encodeImage(Image img, String mime, int param)
    {
        if (img == null)
        {
            return null;
        }

        // The match ignores case. Drawing onto a fresh TYPE_INT_RGB image composites over its
        // zero-filled black pixels, so fully transparent areas are written as black.
        if (JPEG_MIME_TYPE.equalsIgnoreCase(mime) && hasTransparencySupport(img))
        {
            // JPEG can't store transparency
            img = toBufferedImage(img, BufferedImage.TYPE_INT_RGB);
        }

        byte[] result = null;
        for (Iterator<ImageProviderAPI> itr = providers.iterator(); itr.hasNext();)
        {
            ImageProviderAPI ip = itr.next();
            // A fresh buffer per provider keeps bytes from a provider that failed partway out of
            // the result. Exceptions are swallowed and the next provider is tried. If none
            // succeeds, the result is null rather than an exception.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try
            {
                if (ip.isSupportedOutputType(mime)
                    && ip.storeImage(img, bos, mime, param))
                {
                    result = bos.toByteArray();
                    break;
                }
            }
            catch (Exception ignored)
            {
                // Try next
            }
        }
        return result;
    }

    /**
     * Save the given image to the File as a PNG file image, using a specific compression
     * option level.
     * 
     * @param img The image (must not be <code>null</code>.)
     * @param compression The compression level {@link #MIN_COMPRESSION} to
     *            {@link #MAX_COMPRESSION}.
     * @param f The target file.
     * @exception IOException Saving error.
     */
    public static void saveAsPNG(Image img, int compression, File f) throws IOException
    {
        saveToFile(img, f, PNG_MIME_TYPE, compression);
    }

    /**
     * Save the given image to the File as a JPEG file image.
     * 
     * @param img The image (must not be <code>null</code>.)
     * @param quality The JPEG quality.
     * @param f The target file.
     * @exception IOException Saving error.
     */
    public static void saveAsJPEG(Image img, int quality, File f) throws IOException
    {
        saveToFile(img, f, JPEG_MIME_TYPE, quality);
    }

    /**
     * Save the given image to the File as an image. The MIME type selects the format as
     * well, either JPEG or PNG for this simple save.
     * 
     * @param img The image (must not be <code>null</code>.)
     * @param f The target file.
     * @param mime The selected MIME image type either JPEG or PNG for this simple save.
     * @exception IOException Saving error.
     */
    public static void saveToFile(Image img, File f, String mime) throws IOException
    {
        int param = 0;
        // Matched case-sensitively, so "IMAGE/PNG" falls through with param 0, while the JPEG
        // check in saveToStream ignores case. 85 is the JPEG quality used when none is given.
        if (PNG_MIME_TYPE.equals(mime))
        {
            param = MAX_COMPRESSION;
        }
        else if (JPEG_MIME_TYPE.equals(mime))
        {
            param = 85;
        }
        saveToFile(img, f, mime, param);
    }

    /**
     * Save the given image to the File as an image. The MIME type selects the format as
     * well. The parameter usually selects some quality or compression option.
     * 
     * @param img The image (must not be <code>null</code>.)
     * @param f The target file.
     * @param mime The selected MIME image type either JPEG or PNG for this simple save.
     * @param param The parameter which is usually compression or quality.
     * @exception IOException Saving error.
     */
    public static void saveToFile(Image img, File f, String mime, int param) throws IOException
    {
        if (img == null)
        {
            throw new IllegalArgumentException("image is null");
        }
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try
        {
            fos = new FileOutputStream(f);
            bos = new BufferedOutputStream(fos, 0x4000); // 16k buffer.
            saveToStream(img, bos, mime, param);
            bos.flush(); // a failure to write the last bytes is a saving error
        }
        finally
        {
            // Closing bos also closes fos, and the separate close covers a failure before bos
            // exists. Close errors are ignored. On failure, the partly written file is left in
            // place.
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (Throwable ignored)
                {
                    // Safe to ignore here.
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Throwable ignored)
                {
                    // Safe to ignore here.
                }
            }
        }
    }

    /**
     * Save the given image to the stream as an image. The MIME type selects the format as
     * well. The parameter usually selects some quality or compression option.
     * 
     * @param img The image to save (must not be <code>null</code>.)
     * @param outStrm The output stream to save to. This must already be buffered if needed.
     * @param mime The MIME image type to save as.
     * @param param The parameter which is usually compression or quality.
     * @exception IOException Saving error.
     */
    public static void saveToStream(Image img, OutputStream outStrm, String mime, int param) throws IOException
    {
        if (img == null)
        {
            throw new IllegalArgumentException("image is null");
        }

        if (JPEG_MIME_TYPE.equalsIgnoreCase(mime) && hasTransparencySupport(img))
        {
            // JPEG can't do transparency so ensure we are in good shape.
            img = toBufferedImage(img, BufferedImage.TYPE_INT_RGB);
        }

        boolean success = false;
        for (Iterator<ImageProviderAPI> itr = providers.iterator(); itr.hasNext();)
        {
            ImageProviderAPI ip = itr.next();
            // Unlike encodeImage, there is no isSupportedOutputType check and provider exceptions
            // are not caught. The search relies on storeImage returning false, and the first
            // exception stops it. If no provider accepts,
            // UnsupportedImageDataTypeOrContentException is thrown.
            if (ip.storeImage(img, outStrm, mime, param))
            {
                success = true;
                break;
            }
        }
        if (!success)
        {
            throw new UnsupportedImageDataTypeOrContentException(mime);
        }
    }

    /**
     * Wait for an image to finish loading
     * 
     * @param image The image in question.
     * @return whether it loaded ok or not.
     */
    public static boolean waitForImage(Image image)
    {
        return waitForImage(image, 5000L);
    }

    /**
     * Wait for an image to finish loading
     * 
     * @param image The image in question.
     * @return whether it loaded ok or not.
     */
    public boolean waitFor(Image image)
    {
        return waitForImage(image);
    }

    /**
     * Wait for an image to finish loading
     * 
     * @param image The image in question.
     * @param timeout Number of milliseconds to wait before giving up.
     * @return whether it loaded ok or not.
     */
    public static boolean waitForImage(Image image, long timeout)
    {
        if (image == null)
        {
            return false;
        }
        int id;
        synchronized (tracker)
        {
            // IDs are handed out under the tracker lock, so concurrent callers each wait on their
            // own ID and not on each other's images. The counter wraps to negative after
            // Integer.MAX_VALUE; until then every ID is distinct.
            id = trackerID++;
        }
        tracker.addImage(image, id);
        try
        {
            try
            {
                tracker.waitForID(id, timeout);
                // The false argument keeps this query from starting a load that has not begun. A
                // status of 0 means loading never started within the timeout.
                int status = tracker.statusID(id, false);
                if (status == 0)
                {
                    LogSupport.message(ImageSupport.class, "waitForImage", "Failed to start loading image"
                        + ", status=" + status);
                    return false;
                }
                if (UtilDebug.IMAGE_LOADING.show() && (status & ~MediaTracker.COMPLETE) != 0)
                {
                    StringBuilder buf = new StringBuilder();
                    if ((status & MediaTracker.ERRORED) != 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(",");
                        }
                        buf.append("errored");
                    }
                    if ((status & MediaTracker.ABORTED) != 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(",");
                        }
                        buf.append("aborted");
                    }
                    if ((status & MediaTracker.LOADING) != 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(",");
                        }
                        buf.append("loading");
                    }
                    if ((status & MediaTracker.COMPLETE) != 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(",");
                        }
                        buf.append("complete");
                    }
                    final int allKnownFlags = MediaTracker.COMPLETE | MediaTracker.LOADING
                        | MediaTracker.ABORTED | MediaTracker.ERRORED;
                    if ((status & ~allKnownFlags) != 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(",");
                        }
                        buf.append("UNKNOWN");
                    }
                    LogSupport.message(ImageSupport.class, "waitForImage", "Incomplete image load"
                        + ", status=" + buf + "=0x" + Integer.toHexString(status));
                }
                // True only when none of LOADING, ERRORED or ABORTED is set, so a timeout that
                // leaves LOADING set gives false. COMPLETE alone (8) gives true. ERRORED|COMPLETE
                // (0xC) gives false and, with logging on, logs "errored,complete=0xc".
                return ( (status & (MediaTracker.LOADING | MediaTracker.ERRORED | MediaTracker.ABORTED)) == 0);
            }
            catch (Exception ex)
            {
                LogSupport.exception(ImageSupport.class, "waitForImage", ex, true);
                return false;
            }
        }
        finally
        {
            // Removing the image in finally keeps the shared static tracker from holding every
            // image ever waited on, even when the wait throws.
            tracker.removeImage(image, id);
        }
    }

    /**
     * Return whether the range specifies a JPEG with RGBA components (4), or RGB (3).
     * 
     * @param bytes The data to read the contents from.
     * @return <code>true</code> if a 4 component JPEG.
     * @throws IOException Parsing error.
     */
    public static boolean isJpegRGBA(byte[] bytes) throws IOException
    {
        DataInputStream istr = null;
        try
        {
            istr = new DataInputStream(new ByteArrayInputStream(bytes));
            return isJpegRGBA(istr);
        }
        finally
        {
            if (istr != null)
            {
                istr.close();
            }
        }
    }

    /**
     * Specific parsing of a JPEG stream to see whether it is RGBA (4 component) or not. This
     * supports both baseline and progressive scans JPEGs.
     * 
     * @param istr The stream to process to find out.
     * @return <code>true</code> if RGBA, <code>false</code> otherwise.
     * @throws IOException Parsing error.
     * @throws IllegalArgumentException If the stream is not actually a JPEG.
     */
    public static boolean isJpegRGBA(DataInputStream istr) throws IOException
    {
        JpegBlock block = null;

        try
        {
            // The first marker must be SOI. Any other marker, or a failure to read one, becomes
            // IllegalArgumentException. Read failures after this point propagate as IOException.
            block = nextBlock(istr);
            if (block != JpegBlock.SOI)
            {
                throw new IllegalArgumentException("Stream is not a JPEG stream");
            }
        }
        catch (IOException iox)
        {
            throw new IllegalArgumentException("Stream is not a JPEG stream");
        }

        // Ok, we should have the start of image marker block to begin parsing.
        do
        {
            int len;

            switch (block)
            {
                // These blocks have no data, so treat as no-op.
                case SOI:
                case EOI:
                    break;

                case DNL:
                    istr.skip(2); // Unsupported.
                    break;

                // Only SOF0 and SOF2 frames are inspected. Every other SOFn marker falls to the
                // default branch and is skipped like any other segment.
                case SOF2: // progressive scans.
                    // fall through
                case SOF0: // baseline scan
                    // The frame header holds the segment length, the sample precision byte,
                    // height, width, then the component count. Only the count decides the result:
                    // 4 gives true, while 1 or 3 give false. The rest of the segment is left
                    // unread, so on return the stream is not at a block boundary.
                    len = istr.readUnsignedShort();
                    byte bitsPerSample = istr.readByte();
                    int height = istr.readUnsignedShort();
                    int width = istr.readUnsignedShort();
                    byte nComponents = istr.readByte();

                    if (UtilDebug.JPEG.show())
                    {
                        System.out.print("(" + width + "x" + height + "," + nComponents
                            + " components x " + bitsPerSample + " bits)");
                    }
                    return (nComponents == 4);
                    
                default:
                    // All other segments. Skip past and continue.
                    len = istr.readUnsignedShort(); // segment marker len, includes this field.
                    // The length counts its own two bytes, so an APP0 segment with len 16 is
                    // followed by 14 more bytes. A length of 0 to 2 skips nothing.
                    if (len > 2)
                    {
                        istr.skip(len - 2); // so 2 is the minimum value.
                    }
                    break;
            }

            // Advance the data stream to the next block to process.
            block = nextBlock(istr);
        }
        while (true);
    }

    /**
     * Read the next block marker, skipping marker codes that are not known block types.
     * 
     * @param istr The input stream to scan.
     * @return The found JPEG block marker.
     * @throws IOException Parsing error, or the next byte is not a 0xFF marker prefix.
     */
    private static JpegBlock nextBlock(DataInputStream istr) throws IOException
    {
        JpegBlock blk;
        int tag;
        
        do
        {
            // Every block must start with the 0xFF prefix. Any other byte, or the end of data
            // (-1), ends parsing with EOFException. A stream that runs out before a frame header
            // is therefore reported as an IOException, not as false.
            if ((tag = istr.read()) != 0xFF)
            {
                throw new EOFException();
            }
            tag = istr.read();
            if (tag < 0)
            {
                throw new EOFException();
            }
            // JpegBlock.find returns null for marker codes not listed in JpegBlock, such as 0x01,
            // so the loop drops that marker and reads the next pair. FF 01 FF D8 yields SOI. The
            // two bytes after an unlisted code must themselves be FF and a code.
            blk = JpegBlock.find(tag);
        }
        while (blk == null);

        return blk;
    }
}
