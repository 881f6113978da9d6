package com.dormelio.util.image;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Interface API for image loading and saving services.  Provides basic methods
 * for these operations.
 *
 *
 * ClassName:   ImageProviderAPI
 */
public interface ImageProviderAPI
{
    /**
     * Constant defining the minimum acceptable quality/compression for loading/saving a JPEG image
     */
    public static final int JPEG_MIN_QUALITY = 1;
    /**
     * Constant defining the maximum acceptable quality/compression for loading/saving a JPEG image
     */
    public static final int JPEG_MAX_QUALITY = 100;
    /**
     * Constant defining the minimum acceptable quality/compression for loading/saving a PNG image
     */
    public static final int PNG_MIN_COMPRESS = 1;
    /**
     * Constant defining the maximum acceptable quality/compression for loading/saving a PNG image
     */
    public static final int PNG_MAX_COMPRESS = 9;
    /**
     * Defines the maximum expected byte size of an ImageInputStream
     */
    public static final int MAX_MEMORY_CACHE_SIZE = 1024 * 128;

    /**
     * Gets an array of all the suppported input types.
     *
     * @return a String array of all the supported input types.
     */
    public String [] getInputTypes();

    /**
     * Gets an array of all the suppported output types.
     *
     * @return a String array of all the supported output types.
     */
    public String [] getOutputTypes();

    /**
     * Tests if the passed type is a suppported input type.
     *
     * @param type the type to test.
     *
     * @return true if the type is suppported.
     */
    public boolean isSupportedInputType(String type);

    /**
     * Tests if the passed type is a suppported output type.
     *
     * @param type the type to test.
     *
     * @return true if the type is suppported.
     */
    public boolean isSupportedOutputType(String type);


    /**
     * Sets the maximum size at which an image should be manageable.  This size is then automatically
     * applied when loading an image into memory.  Any larger images will cause an OversizeImageException to be thrown.
     *
     * @param size the maximum manageable image size
     */
    public void setMaxSize(Dimension size);

    /**
     * Loads and image from memory.
     *
     * @param imageData the data to load.
     * @param mime      the type of data to load.
     *
     * @return the loaded Image object.
     *
     * @exception IOException    if any exceptional IO conditions occur.
     */
    public Image loadImage(byte[] imageData,
                           String mime) throws IOException;

    /**
     * Loads and image from the URL provided.
     *
     * @param url the URL to load the image from.
     *
     * @return the loaded Image object.
     *
     * @exception IOException    if any exceptional IO conditions occur.
     */
    public Image loadImage(URL url) throws IOException;

    /**
     * Loads and image from the file provided.
     *
     * @param file the File to load the image from.
     *
     * @return the loaded Image object.
     *
     * @exception IOException    if any exceptional IO conditions occur.
     */
    public Image loadImage(File file) throws IOException;

    /**
     * Optionally scaled loads from memory and returns an ImageInfo object.
     * The scaling is only performed if the scaling is needed, that is, if the original
     * image exceeds the auto-scale size set.
     *
     * @param imageData - the data to load the image from.
     * @param mime - the image mime type.
     * @param scale - true if the image needs to be scaled if original images is too large.
     * @return the ImageInfo object
     * @throws IOException if any exceptional IO conditions occur.
     */
    public ImageInfo loadImage(byte[] imageData, String mime, boolean scale) throws IOException;

    /**
     * Optionally scaled loads from the file provided.
     * The scaling is only performed if the scaling is needed, that is, if the original
     * image exceeds the auto-scale size set.
     *
     * @param file the File to load the image from.
     * @param scale - true if image needs scaling.
     * @return the loaded Image object
     * @throws IOException if any exceptional IO conditions occur.
     */
    public Image loadImage(File file, boolean scale) throws IOException;

    /**
     * Saves the image to the output stream provided.
     *
     * @param image  the Image object to save.
     * @param strm   the stream to save the image to.
     * @param mime   the type of the image to save.
     * @param param  additional parameter either the quality or the compression level.
     * <p>
     * jpeg the param parameter represents the quality value.  The valid range is from
     * {@link #JPEG_MIN_QUALITY} to {@link #JPEG_MAX_QUALITY}.
     * <p>
     * png the param represents the compression level.  The valid range is from
     * {@link #PNG_MIN_COMPRESS} to {@link #PNG_MAX_COMPRESS}.
     *
     * @return true if everything went ok, false if there are some problems.
     *
     * @exception IOException    if any exceptional IO conditions occur.
     */

    public boolean storeImage(Image image,
                              OutputStream strm,
                              String mime,
                              int param) throws IOException;

    /**
     * Provide a sizeProvider other than the default provider that uses Maxsize
     * @param sizeProvider the provider of the auto-scale size
     */
    public void setAutoScaleSizeProvider(SizeProvider sizeProvider);
}
