package com.dormelio.util.image;

import com.dormelio.platform.Platform;
import com.dormelio.util.io.IOUtilities;
import com.dormelio.util.log.LogSupport;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Utility to allow loading of Macintosh-specific PICT data into Java, as an
 * {@link java.awt.Image} or {@link java.awt.image.BufferedImage} object.
 * <P>
 * The actual conversion is delegated to a {@link PICTHelper}.
 */

public class PICTImporter
{

    // CONSTANTS
    //

    private static final String[] PICT_MIME_TYPES = { "image/pict", "image/x-pict", };
    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean IS_MAC = (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH);

    /**
     * True if the PICT import is supported on this platform. This only
     * returns true on the Macintosh platform.
     */
    public static boolean isSupported()
    {
        if (IS_MAC)
        {
            boolean available = false;
            // Any Throwable from looking up or querying the helper, including linkage errors, is
            // logged and reported as unsupported instead of propagating.
            try {
            	PICTHelper importer = PICTHelper.getInstance();
                if (importer == null)
                {
                    return false;
                }
                else
                {
                	return importer.isAvailable();
                }
            } catch (Throwable x) {
            	LogSupport.exception(PICTImporter.class, "isSupported", x, true);
            	available = false;
            }
            return available;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the MIME types understood by this importer. The list is not
     * dependent on the existence of the PICT converter helper -- on any
     * platform where the converter can exist, these are the MIME types it will
     * understand.
     * 
     * @return the MIME types understood, as an array
     */
    public static String[] getMIMETypes()
    {
        // Cloned so callers cannot alter the shared table.
        return (String[]) PICT_MIME_TYPES.clone();
    }

    /**
     * Returns true if the given MIME type can be handled by this import utility.
     * The results of this method should agree with the list returned by
     * {@link #getMIMETypes}.
     * 
     * @param mimeType the MIME type to test
     * @return true if the format is understood, false otherwise
     */
    public static boolean isPICT(String mimeType)
    {
        if (mimeType == null)
        {
            return false;
        }
        else
        {
            // The raw type from ImageMimeUtilities is matched case-insensitively, so "IMAGE/PICT"
            // counts as PICT.
            String type = ImageMimeUtilities.getRawImageMimeType(mimeType); 
        	for (String t : PICT_MIME_TYPES)
            {
	            if (type.equalsIgnoreCase(t))
	            {
	                return true;
	            }
            }
            return false;
        }
    }

    /**
     * Returns true if the given File may be a PICT image, based on the MIME
     * type the platform reports for it.
     * 
     * @param f the file to check
     * @return true if the file should be treated as a PICT, false if not
     */
    public static boolean isPICT(File f)
    {
        // Decides by the MIME type the platform reports, not by reading the file contents.
        return isPICT(Platform.getMimeType(f));
    }

    /**
     * Loads a PICT file and converts it into a
     * <CODE>java.awt.image.BufferedImage</CODE>. Null is returned in
     * non-Macintosh environments.
     * 
     * @param f the file to read
     * @return the resulting <CODE>BufferedImage</CODE>
     * @exception IOException if a conversion error or other problem happens
     */
    public static BufferedImage loadPICT(File f) throws IOException
    {
        /*
         * loadPICT() may be invoked to examine PICT images as part of
         * pre-load for mime type analysis. Consequently, we do not guard
         * against OutOfMemoryErrors when invoking loadPICT(). The caller may
         * choose to catch those Errors (or not) depending upon the intent of
         * this load operation.
         */
        BufferedImage result = null;
        if (f != null)
        {
            if (isSupported())
            {
                PICTHelper importer = PICTHelper.getInstance();
                if (importer != null)
                {
                    result = importer.convertToImage(f);
                }
            }
        }
        return result;
    }

    /**
     * Loads a PICT file and converts it into a
     * <CODE>java.awt.Image</CODE>, scaled so that it fits in the desired
     * size. Null is returned in non-Macintosh environments.
     * <P>
     * 
     * This form is recommended when the file is expected to be large -- if the
     * image will eventually be scaled down due to size -- because the scaling
     * is then performed during the conversion.
     * 
     * @param f the file to read
     * @param size the size desired, or null if full size is desired
     * @return the resulting <CODE>java.awt.Image</CODE>
     * @exception IOException if a conversion error or other problem happens
     */
    public static Image loadPICT(File f, Dimension size) throws IOException
    {
        Image result = null;
        if (f != null)
        {
            if (isSupported())
            {
            	PICTHelper importer = PICTHelper.getInstance();
                if (importer != null)
                {
                    result = importer.convertToImage(f, size);
                }
            }
        }
        return result;
    }

    /**
     * Converts PICT data from an <CODE>InputStream</CODE> into a
     * <CODE>java.awt.image.BufferedImage</CODE>. Null is returned in
     * non-Macintosh environments.
     * 
     * @param is the InputStream to read
     * @param pad true if a 512-byte PICT header should be prepended to the
     *            data, or false if not
     * @return the resulting <CODE>java.awt.image.BufferedImage</CODE>
     * @exception IOException if a conversion error or other problem happens
     */
    public static BufferedImage convertPICT(InputStream is, boolean pad) throws IOException
    {
        BufferedImage result = null;
        byte[] data = null;
        if (is != null)
        {
            // The stream is read only when import is supported, so on other platforms it is left
            // unconsumed and null is returned.
            if (isSupported())
            {
                data = IOUtilities.readStream(is);
            }
        }
        // An empty stream yields null without calling the helper, and padding is applied only to
        // non-empty data.
        if ((data != null) && (data.length > 0))
        {
            if (pad)
            {
                data = padHeader(data);
            }
            PICTHelper importer = PICTHelper.getInstance();
            if (importer != null)
            {
                result = importer.convertToImage(data);
            }
        }
        return result;
    }

    /**
     * Converts PICT data from an array of bytes into a
     * <CODE>java.awt.image.BufferedImage</CODE>. Null is returned in
     * non-Macintosh environments.
     * 
     * @param data the bytes to read
     * @return the resulting <CODE>java.awt.image.BufferedImage</CODE>
     * @exception IOException if a conversion error or other problem happens
     */
    public static BufferedImage convertPICT(byte[] data) throws IOException
    {
        BufferedImage result = null;
        if (data != null)
        {
            if (isSupported())
            {
            	PICTHelper importer = PICTHelper.getInstance();
                if (importer != null)
                {
                    result = importer.convertToImage(data);
                }
            }
        }
        return result;
    }

    /**
     * Converts PICT data from an array of bytes into a
     * <CODE>java.awt.Image</CODE>, scaled so that it fits the
     * desired size. Null is returned in non-Macintosh environments.
     * <P>
     * 
     * This form is recommended when the data is expected to be large because
     * the scaling is then performed during the conversion.
     * 
     * @param data the bytes to read
     * @param size the size desired, or null if full size is desired
     * @return the resulting <CODE>java.awt.Image</CODE>
     * @exception IOException if a conversion error or other problem happens
     */
    public static Image convertPICT(byte[] data, Dimension size) throws IOException
    {
        Image result = null;
        if (data != null)
        {
            if (isSupported())
            {
            	PICTHelper importer = PICTHelper.getInstance();
                if (importer != null)
                {
                    result = importer.convertToImage(data, size);
                }
            }
        }
        return result;
    }

    /**
     * Utility to pad data in a buffer with a PICT header, required by some
     * PICT conversion algorithms. The PICT header is a 512-byte block of null
     * data that precedes the real PICT data. The header is always added.
     * <P>
     * 
     * This method creates a new buffer large enough for the input data plus
     * the 512-byte header.
     * 
     * @param buf the buffer with PICT data in it
     * @return the buffer with the header padding added, or null if buf is null
     */
    public static byte[] padHeader(byte[] buf)
    {
        byte[] result;
        if (buf == null)
        {
            result = null;
        }
        else
        {
            // Indexes 0 to 511 hold the zero header and the data starts at 512. For example, 1000
            // input bytes give a 1512-byte result.
            result = new byte[buf.length + 512];
            Arrays.fill(result, 0, 512, (byte) 0);
            System.arraycopy(buf, 0, result, 512, buf.length);
        }
        return result;
    }

    /**
     * Saves the given byte data to a temporary file with the provided extension.
     * 
     * @param data the byte data to save
     * @param ext the extension to use, or ".tmp" if null
     * @return the created temp file with the content in it
     * @exception IOException if a problem occurs
     */
    static File saveToTempFile(byte[] data, String ext) throws IOException
    {
        File f = File.createTempFile("ImageTemp", ext, Platform.getTempDir());
        // Callers delete the file when they are done, and deleteOnExit covers any case where they
        // do not.
        f.deleteOnExit();
        FileOutputStream fos = null;
        try
        {
            // A write failure propagates after the stream is closed, while a failure during close
            // is ignored.
            fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                } catch (Throwable ignore)
                {
                }
                fos = null;
            }
        }
        return f;
    }

    /**
     * Reads the contents of a file into its equivalent byte-array
     * representation.
     * 
     * @param f the File to read
     * @return the contents of the file as an array of bytes
     * @exception IOException if an error happens
     */
    static byte[] readFileData(File f) throws IOException
    {
        byte[] pictData = null;
        InputStream istrm = null;
        ByteArrayOutputStream ostrm = null;
        try
        {
            byte[] buf = new byte[4096];
            int nRead;
            istrm = new BufferedInputStream(new FileInputStream(f));
            // Presizing the buffer to the file length avoids regrowing it for typical files.
            ostrm = new ByteArrayOutputStream((int) f.length());

            for (;;)
            {
                nRead = 0;
                try
                {
                    // Only a negative count ends the loop. Zero-byte reads are skipped and an
                    // EOFException is ignored.
                    nRead = istrm.read(buf, 0, buf.length);
                    if (nRead < 0)
                    {
                        break;
                    }
                    if (nRead > 0)
                    {
                        ostrm.write(buf, 0, nRead);
                    }
                } catch (EOFException eofx)
                {
                }
            }
            ostrm.flush();
            pictData = ostrm.toByteArray();
        }
        finally
        {
            if (istrm != null)
            {
                try
                {
                    istrm.close();
                } catch (Throwable ignore)
                {
                }
                istrm = null;
            }
        }
        return pictData;
    }

    /**
     * Manual check that converts each named file at full size and resampled to 1024x768, then
     * prints both sizes.
     */
    public static void main(String[] args)
    {
        if (!isSupported())
        {
            System.err.println("Not supported.");
            return;
        }
        System.err.println("Testing: " + PICTHelper.getInstance());
        File f;
        Image img, imgBig;
        byte[] pictData;
        for (int ix = 0; ix < args.length; ix++)
        {
            pictData = null;
            // Each file's failure is caught and printed so the remaining arguments are still
            // processed.
            try
            {
                f = new File(args[ix]);
                System.err.println("Processing: " + f.getName());
                if (!f.isFile())
                {
                    System.err.println("Not a file: " + args[ix]);
                }
                else
                {
                    pictData = readFileData(f);
                    if (pictData != null)
                    {
                        img = convertPICT(pictData);
                        // "Big" is the 1024x768 resample and "Small" is the full-size conversion.
                        imgBig = convertPICT(pictData, new Dimension(1024, 768));
                    }
                    else
                    {
                        img = null;
                        imgBig = null;
                    }
                    if (img != null)
                    {
                        System.err.println("Small -- " + f + " " + img.getWidth(null) + "x" + img.getHeight(null));
                    }
                    if (imgBig != null)
                    {
                        System.err
                                .println("Big -- " + f + " " + imgBig.getWidth(null) + "x" + imgBig.getHeight(null));
                    }
                }
            } catch (Throwable t)
            {
                System.err.println("Error processing file " + args[ix]);
                t.printStackTrace();
            }
        }
    }

}
