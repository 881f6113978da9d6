package com.dormelio.util.image;

import com.dormelio.platform.Platform;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.StringUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Helper class that converts PICT images.
 * <P>
 * 
 * This version of this class executes the Mac OS X SIPS image manipulation
 * command.
 */
class SIPSHelper extends PICTHelper
{

    // CONSTANTS
    //

    private static final boolean IS_SNOW_LEOPARD = Platform.checkOSVersion(Platform.OS_MAC_OS_X, "10.6+");
    /**
     * Together with IS_SNOW_LEOPARD, this decides whether convertImageFile runs sips through arch
     * -arch i386.
     */
    private static final boolean IS_INTEL = (Platform.getArch() == Platform.ARCH_INTELx86);

    // FIELDS
    //

    /**
     * Is the converter available on this system. This is only the case where
     * the sips command ran successfully.
     */
    private boolean available = true;

    /**
     * First line of the probe's output. It stays null when the probe fails, and toString then
     * shows "null".
     */
    private String info;

    /**
     * Constructs a new helper and configure it for use.
     * 
     * @exception IOException if something fails
     */
    SIPSHelper() throws IOException
    {
        super();
        StringBuffer buf = new StringBuffer();
        String[] cmd = { "sips"};
        // Runs sips with no arguments as a probe, and only exit status 0 marks the converter
        // available. Output and error share one buffer so the log shows both.
        int status = ProcessUtils.exec(cmd, buf, buf, 2000L, true);
        if (status != 0)
        {
            available = false;
            info = null;
            LogSupport.message(this, "<init>", "SIPS command failed: " + status + " " + buf.toString());
        }
        else
        {
            available = true;
            info = StringUtils.before(buf.toString(), "\n");
        }
    }

    /**
     * Queries whether the converter is available to be used, or whether it
     * should be avoided.
     * 
     * @return true if so, false if not
     */
    public boolean isAvailable()
    {
        return available;
    }

    /**
     * Converts PICT image data from a file into a
     * <CODE>java.awt.image.BufferedImage</CODE>. Null is returned in error
     * situations.
     * 
     * @param f the file to read
     * @return the resulting <CODE>java.awt.image.BufferedImage</CODE>
     * @exception IOException if a conversion error or other problem happens
     */
    public BufferedImage convertToImage(File f) throws IOException
    {
        return convertToImage(f, null);
    }

    /**
     * Converts PICT image data from a {@link File} into a
     * <CODE>java.awt.image.BufferedImage</CODE>. Null is most likely to be
     * returned if an error occurs.
     * 
     * @param f the file to read
     * @param size the size desired, or null if full size is desired
     * @return the resulting <CODE>java.awt.image.BufferedImage</CODE>
     * @exception IOException if a conversion error or other problem occurs
     */
    public BufferedImage convertToImage(File f, Dimension size) throws IOException
    {
        BufferedImage result = null;
        File out = null;
        try
        {
            // The PNG from sips is temporary and is deleted in every case, whether it was read or
            // the read failed.
            out = convertImageFile(f, size);
            if (out != null)
            {
                // ImageIO.read returns null when no installed reader recognises the file.
                result = ImageIO.read(out);
            }
        }
        finally
        {
            if (out != null)
            {
                out.delete();
            }
        }
        return result;
    }

    /**
     * Converts PICT image data from a byte array into a
     * <CODE>java.awt.image.BufferedImage</CODE>. Null is returned in error
     * situations.
     * 
     * @param data the image data to read
     * @return the resulting <CODE>java.awt.image.BufferedImage</CODE>
     * @exception IOException if a conversion error or other problem happens
     */
    public BufferedImage convertToImage(byte[] data) throws IOException
    {
        return convertToImage(data, null);
    }

    /**
     * Converts PICT image data from an byte array into a
     * <CODE>java.awt.image.BufferedImage</CODE>. Null may be returned in some
     * error situations.
     * 
     * @param data the image data to read
     * @param size the size desired, or null if full size is desired
     * @return the resulting <CODE>java.awt.image.BufferedImage</CODE>
     * @exception IOException if a conversion error or other problem occurs
     */
    public BufferedImage convertToImage(byte[] data, Dimension size) throws IOException
    {
        BufferedImage result = null;
        File f = null;
        File out = null;
        try
        {
            // sips works on files, so the bytes go to a temporary .pict file first. Both temporary
            // files are removed in the finally block.
            f = PICTImporter.saveToTempFile(data, ".pict");
            out = convertImageFile(f, size);
            if (out != null)
            {
                result = ImageIO.read(out);
            }
        }
        finally
        {
            if (f != null)
            {
                f.delete();
            }
            if (out != null)
            {
                out.delete();
            }
        }
        return result;
    }

    /**
     * Returns something descriptive about the implementation.
     * 
     * @return a descriptive string
     */
    public String toString()
    {
        return super.toString() + " " + info;
    }

    private File convertImageFile(File f, Dimension size) throws IOException
    {
        File out;
        // Created before sips runs so --out has a unique path. deleteOnExit covers the case where
        // a caller does not delete it.
        out = File.createTempFile("ImageTemp", ".png", Platform.getTempDir());
        out.deleteOnExit();
        String[] cmd;
        if (size == null)
        {
            // On Intel Mac OS X 10.6+ run sips under the i386 architecture
            if(IS_SNOW_LEOPARD && IS_INTEL ){
                cmd = new String[] {"arch", "-arch", "i386", "sips", "--setProperty", "format", "png", f.getPath(),
                    "--out", out.getPath()};            
            } else {
                cmd = new String[] { "sips", "--setProperty", "format", "png", f.getPath(), "--out", out.getPath()};
            }
        }
        else
        {
            // On Intel Mac OS X 10.6+ run sips under the i386 architecture
            if(IS_SNOW_LEOPARD && IS_INTEL ){
                // --resampleHeightWidth takes the height before the width, and swapping them would
                // transpose the target. Both sides are forced, so the aspect ratio can change.
                cmd = new String[] {"arch", "-arch", "i386", "sips", "--setProperty", "format", "png", "--resampleHeightWidth",
                    "" + size.height, "" + size.width, f.getPath(), "--out", out.getPath()};                
            } else {
                cmd = new String[] { "sips", "--setProperty", "format", "png", "--resampleHeightWidth", "" + size.height, "" + size.width, f.getPath(), "--out", out.getPath()};
            }
            LogSupport.message(this, "convertImageFile", "Warning: PICT aspect ratio not preserved.");
        }
        StringBuffer buf = new StringBuffer();
        int status = ProcessUtils.exec(cmd, buf, buf, 60000L, true);
        // An interrupted run does not throw. The output file is returned as it stands, and the
        // caller reads and deletes it.
        if (status == ProcessUtils.STATUS_INTERRUPTED)
        {
            LogSupport.message(this, "convertImageFile", "Converting PICT interrupted: " + f.getName());
        }
        else if ((status != 0) || (out.length() == 0))
        {
            // A nonzero status or an empty output both count as failure: the output file is
            // removed, the full sips output is logged, and an IOException is raised.
            try
            {
                out.delete();
            } catch (Throwable ignore)
            {
            }
            LogSupport.message(this, "convertImageFile", "Failed to convert PICT (SIPS status " + status + "): "
                    + f.getName() + "\n" + buf.toString() + "\n======== END OUTPUT");
            throw new IOException("Failed to convert PICT: " + f.getName() + " status=" + status);
        }
        return out;
    }

}
