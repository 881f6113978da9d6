package com.dormelio.util.image;

import com.dormelio.platform.Platform;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Provide access to constants and information about images such as
 * designators for the supported mime types.
 *
 */
public class ImageInformation
{
    /**
     * List of all of the supported mime types. This array can be accessed
     * using a mime type of interest's static variable.
     */
    private static final String[] mimeTypes = {"image/apf", // Enigma Apex Image File
                                               "image/bmp", // Windows Bitmap file
                                               "image/cur", // Windows Cursor Image File
                                               "image/gif", // GIF image file
                                               "image/ico", // Windows Icon Image File
                                               "image/jpeg", // JPEG image file
                                               "image/pcx", // PCX image file
                                               "image/png", // PNG image file
                                               "image/psd", // PSD (Photoshop) image file
                                               "image/targa", // TARGA image file
                                               "image/tiff"
    }; // TIFF image file

    /**
     * Integer identifier which can be used to access the information about
     * an Enigma Apex Image File in the mimeTypes array directly.
     */
    public static final int APF_IMAGE  = 0;
    /**
     * Integer identifier which can be used to access the information about
     * a Windows Bitmap File in the mimeTypes array directly.
     */
    public static final int BMP_IMAGE  = 1;
    /**
     * Integer identifier which can be used to access the information about
     * a Windows Cursor Resource File in the mimeTypes array directly.
     */
    public static final int CUR_IMAGE  = 2;
    /**
     * Integer identifier which can be used to access the information about
     * a GIF File in the mimeTypes array directly.
     */
    public static final int GIF_IMAGE  = 3;
    /**
     * Integer identifier which can be used to access the information about
     * a Windows Icon File in the mimeTypes array directly.
     */
    public static final int ICO_IMAGE  = 4;
    /**
     * Integer identifier which can be used to access the information about
     * a JPEG File in the mimeTypes array directly.
     */
    public static final int JPEG_IMAGE = 5;
    /**
     * Integer identifier which can be used to access the information about
     * a PCX File in the mimeTypes array directly.
     */
    public static final int PCX_IMAGE  = 6;
    /**
     * Integer identifier which can be used to access the information about
     * a PNG File in the mimeTypes array directly.
     */
    public static final int PNG_IMAGE  = 7;
    /**
     * Integer identifier which can be used to access the information about
     * a PSD (Photoshop) File in the mimeTypes array directly.
     */
    public static final int PSD_IMAGE  = 8;
    /**
     * Integer identifier which can be used to access the information about
     * a TARGA File in the mimeTypes array directly.
     */
    public static final int TARGA_IMAGE = 9;
    /**
     * Integer identifier which can be used to access the information about
     * a TIFF File in the mimeTypes array directly.
     */
    public static final int TIFF_IMAGE = 10;
    /** Definition of an Enigma Apex Image File format signature. */
    public static final byte[][] APF_FORMAT_SIGNATURES = {{(byte) 'A', // 0
                                  (byte) 'P', // 1
                                  (byte) 'F'}}; // 2 - ASCII "APF"
    // BMP header constants
    static final short BMP_FILETYPE    = 19778;  // "BM"
    /**
     * Info-header sizes that select the reader for that header layout. Any other size ends the BMP
     * parse with width and height left at -1.
     */
    static final short BMP_VERSION_2X  = 12;     // DIB header size
    static final short BMP_VERSION_3X  = 40;
    static final short BMP_VERSION_4X  = 108;

    // BMP-specific fields
    short bmpFileType = BMP_FILETYPE;

    // variable for the mimeType of the image file
    private String mimeType;
    // variable for the File of the image file
    private File file;
    // variable for the image width
    private int width = -1;
    // variable for the image height
    private int height = -1;
    // variable for the number of bits-per-pixel
    private int depth = -1;
    // variable for the time delay if rendered as a slide show
    private int delay = -1;
    // variable for the number of images stored in the file
    private int imageCount = 0;

    /**
     * Holds the last byte returned by nextByte.
     */
    int dataByte;

    /**
     * Takes an image file and creates an object that contains information about the file. This information could
     * include things from the width and height of the image and mime type of the image.  If the file does not exist and/or
     * if an exception has occured reading the information constructing this object, some default values are set.
     *
     * @param file the file to proccess.
     */
    public ImageInformation(File file)
    {
        // set variable fileName to the filename that is passed
        mimeType = Platform.getMimeType(file);
        this.file = file;

        // Missing files and directories skip all reading. The fields then keep their initial
        // values: width, height, depth and delay -1, imageCount 0.
        if (file.isFile())
        {
            long fileLength = file.length();
            // A null stream makes the parser throw, and the catch below absorbs it.
            DataInputStream data = getDataStream(file);

            // get information about the file based on it's mime type
            try
            {
                // Any exception, including EOF on a truncated file, is swallowed. Fields set
                // before the failure keep their values, so results can be partial.
                switch (decodeMimeType(mimeType))
                {
                    case APF_IMAGE:
                        getAPFImageInfo(data, fileLength);
                        break;
                    case BMP_IMAGE:
                        getBMPImageInfo(data, fileLength);
                        break;
                    case CUR_IMAGE:
                        getCURImageInfo(data, fileLength);
                        break;
                    case GIF_IMAGE:
                        getGIFImageInfo(data, fileLength);
                        break;
                    case ICO_IMAGE:
                        getICOImageInfo(data, fileLength);
                        break;
                    case JPEG_IMAGE:
                        getJPEGImageInfo(data, fileLength);
                        break;
                    case PCX_IMAGE:
                        getPCXImageInfo(data, fileLength);
                        break;
                    case PNG_IMAGE:
                        getPNGImageInfo(data, fileLength);
                        break;
                    case PSD_IMAGE:
                        getPSDImageInfo(data, fileLength);
                        break;
                    case TARGA_IMAGE:
                        getTARGAImageInfo(data, fileLength);
                        break;
                    case TIFF_IMAGE:
                        getTIFFImageInfo(data, fileLength);
                        break;
                    default: // not a supported mime type
                        break;
                } // end switch
            }
            catch (Exception e)
            {
            }
            // The stream is closed on every path once parsing ends.
            if (data != null)
            {
                try
                {
                    data.close();
                }
                catch (IOException e)
                {
                }
            }
        } // end if
    } // end constructor

    /**
     * Constructor that takes the name of a file and creates an object that contains information about the file.
     *
     * @param file the File to proccess.
     */
    public ImageInformation(String file)
    {
        this(new File(file));
    } // end constructor

    /**
     * Converts a String representing the mime type to an integer that can be used to access a static variable in the mimeType
     * array. If the string is not a valid mime type, -1 is returned.
     */
    private int decodeMimeType(String mimeType)
    {
        // Lower-casing with Locale.ENGLISH avoids locale-specific case rules. Only an exact match
        // counts, so a type with parameters attached returns -1.
        String localMimeType = mimeType.toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < mimeTypes.length; i++)
        {
            if (localMimeType.equals(mimeTypes[i]))
            {
                return i;
            }
        }

        // -1 falls into the default branch, so no fields are read.
        return -1;
    } // end method decodeMimeType

    /**
     * Used to create a data input stream that can be later used to read the file. If the file does not exist, a null is
     * returned.
     */
    private DataInputStream getDataStream(File file)
    {
        DataInputStream data = null;
        try
        {
            data = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        }
        catch (FileNotFoundException fnfe)
        {
            return null;
        }

        return data;
    } // end private method getDataStream

    /***********************************************************************************************************************/
    /**  THE FOLLOWING METHODS ARE USED TO ACQUIRE INFORMATION ABOUT A PARTICULAR IMAGE FILE TYPE.  **/
    /**
     * Gets the width and height of an APF image in pixels.  Takes a DataInputStream containing
     * the data on an image and also the length of the file.  Nothing is set if the "APF" signature
     * does not match.
     */
    private void getAPFImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        // Compared byte by byte. On a mismatch, width and height stay -1 and imageCount stays 0.
        byte[] formatSignature = APF_FORMAT_SIGNATURES[0];
        for (int i = 0; i < formatSignature.length; i++)
        {
            if (formatSignature[i] != data.readByte())
            {
                return;
            }
        }

        // dimenstions
        width = data.readInt();
        // Both dimensions are big-endian 4-byte ints that immediately follow the signature.
        height = data.readInt();

        // only 1 image in an APF image file
        imageCount = 1;
    } // end private method getAPFImageInfo

    /**
     * Gets the width and height of a BMP image in pixels.  Takes a DataInputStream containing
     * the data on an image and also the length of the file.
     */
    private void getBMPImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        boolean topDown = false;
        int actualColorsUsed = 0;
        int actualSizeOfBitmap = 0;
        int sizeOfBitmap = 0;
        int bitsPerPixel = 0;
        int noOfPixels = 0;
        int scanLineSize = 0;
        int colorsUsed = 0;

        // These are set before the signature check, so a file that fails the check still reports 1
        // image and depth 0.
        imageCount = 1;//BMPs are 1 page
        depth = 0;//unspecified and not used
        delay = -1;//Don't know

        // Read file header; return if first word isn't "BM"
        // bfSize(long), bfReserved1-2(short), bfOffBits(long)
        short fileType = Short.reverseBytes(data.readShort());
        // BMP is little-endian but DataInputStream reads big-endian. The bytes 'B','M' are read as
        // 0x424D and reversed to 0x4D42, which is 19778.
        if (fileType != BMP_FILETYPE)
        {
            return;
        }

        // These four reads skip the rest of the 14-byte file header, leaving the stream at the
        // start of the info header.
        data.readInt(); // file size, not used
        data.readShort(); // reserved, not used
        data.readShort(); // reserved, not used
        data.readInt(); // bitmap offset, not used

        // Read info header
        int size = Integer.reverseBytes(data.readInt());

        // The info header starts with its own size, which tells which layout follows.
        if (size == BMP_VERSION_2X)
        {
            topDown = readVersion2x(data);
        }
        else if (size == BMP_VERSION_3X)
        {
            topDown = readVersion3x(data);
        }
        else if (size == BMP_VERSION_4X)
        {
            topDown = readVersion4x(data);
        }
        else
        {
            return;
        }

        // Top-down bitmaps (stored with a negative height) are not examined further
        if (topDown)
        {
            // A top-down bitmap stores a negative height. It is made positive here, so callers
            // always see a positive height.
            height = -height;
            return;
        }

        noOfPixels = width * height;

        // Scan line must be padded to an even 4-byte boundary
        int bitsPerLine = width * bitsPerPixel;
        bitsPerLine = (bitsPerLine + 31) / 32 * 32;
        scanLineSize = bitsPerLine / 8;

        if (sizeOfBitmap != 0)
        {
            actualSizeOfBitmap = sizeOfBitmap;
        }
        else
        {
            actualSizeOfBitmap = scanLineSize * height;
        }

        if (colorsUsed != 0)
        {
            actualColorsUsed = colorsUsed;
        }
        else
        {
            // a value of 0 for colorsUsed means maximum value corresponding to bitsPerPixel
            if (bitsPerPixel < 16)
            {
                actualColorsUsed = 1 << bitsPerPixel;
            }
            else
            {
                actualColorsUsed = 0; // no palette
            }
        }
    } // end private method getBMPImageInfo

    /**
     * Sets default information for a CUR image; the file data is not read.
     */
    private void getCURImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        // Width and height are not read for this type and stay -1.
        depth = 0; //not used/unknown
        delay = -1;//not used/unknown
        imageCount = 1;

    } // end private method getCURImageInfo

    /**
     * GIF images are not examined; the default values are kept.
     */
    private void getGIFImageInfo(DataInputStream data, long fileLength) throws IOException
    {

    } // end private method getGIFImageInfo

    /**
     * Sets default information for an ICO image; the file data is not read.
     * NOTE: NEEDS TO BE FURTHER DEVELOPED
     * Currently, it just assumes there is only one image with 0 bits.
     */
    private void getICOImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0; //not used/unknown
        delay = -1;//not used/unknown
        imageCount = 1;
    } // end private method getICOImageInfo

    /**
     * Gets the width and height of a JPEG image in pixels.  Takes a DataInputStream containing
     * the data on an image and also the length of the file.
     *
     * Note: Only a baseline (SOF0) frame header is recognized; progressive JPEG is not supported.
     */
    private void getJPEGImageInfo(DataInputStream data, long fileLength) throws IOException
    {

        int index = 0;
        // Scanning stops 10 bytes short of the end. nextByte returns values from 0 to 255, so the
        // marker compares against 255 and 192.
        while (index < fileLength - 10)
        {
            // look for the FF C0 marker
            if (nextByte(data) != 255 || nextByte(data) != 192)
            {
                index++;
                continue;
            }

            // After the marker the layout is: 2-byte length, 1-byte precision, 2-byte height,
            // 2-byte width, 1-byte component count. All values are big-endian.
            data.readShort(); // Skip segment length
            depth = nextByte(data); // sample precision

            height = data.readShort(); // lines (Y)
            width = data.readShort(); // samples (X)

            int components = nextByte(data);
            break;
        }//end while

        // Set even when no frame marker was found, in which case width and height stay -1.
        imageCount = 1;
    } // end private method getJPEGImageInfo

    /**
     * Sets default information for a PCX image; the file data is not read.
     */
    private void getPCXImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0; //not used/unknown
        delay = -1;//not used/unknown
        imageCount = 1;
    } // end private method getPCXImageInfo

    /**
     * Sets default information for a PNG image; the file data is not read.
     */
    private void getPNGImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0; //not used/unknown
        delay = -1;//not used/unknown
        imageCount = 1;
    } // end private method getPNGImageInfo

    /**
     * Sets default information for a PSD image; the file data is not read.
     */
    private void getPSDImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0; //not used/unknown
        delay = -1;//not used/unknown
        imageCount = 1;
    } // end private method getPSDImageInfo

    /**
     * Sets default information for a TARGA image; the file data is not read.
     */
    private void getTARGAImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0; //not used/unknown
        delay = -1;//not used/unknown
        imageCount = 1;
    } // end private method getTARGAImageInfo

    /**
     * Sets default information for a TIFF image; the file data is not read.
     */
    private void getTIFFImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0; //not used/unknown
        delay = -1;//not used/unknown
        imageCount = 1;
    } // end private method getTIFFImageInfo
    /* End section for image reading methods. */

    /**
     * returns the value contained in the next byte in the data stream.
     */
    private int nextByte(DataInputStream data) throws IOException
    {
        // Masking with 0xff turns the signed byte into 0..255. At end of stream readByte throws
        // EOFException.
        dataByte = data.readByte() & 0xff;
        return dataByte;
    } // end private method nextByte

    // Getters
    /**
     * returns the width of the image file.
     */
    public int getWidth()
    {
        return width;
    }// end method getWidth

    /**
     * returns the height of the image file.
     */
    public int getHeight()
    {
        return height;
    } // end method getHeight

    /**
     * returns the bit depth of the image file.
     */
    public int getDepth()
    {
        return depth;
    } // end method getDepth

    /**
     * Returns the delay time for a slideshow.
     */
    public int getDelay()
    {
        return delay;
    } // end method getDelay

    /**
     * returns the number of different images in this image file or the number of frames in an animation.
     */
    public int getImageCount()
    {
        return imageCount;
    } // end method getImageCount

    boolean readVersion2x(DataInputStream data) throws IOException
    {
        // The 12-byte header has 16-bit dimensions: 4 size bytes + 2 width + 2 height + 2 planes +
        // 2 bpp. The cast keeps the sign, so a negative height is still detected.
        width = (int) Short.reverseBytes(data.readShort());
        height = (int) Short.reverseBytes(data.readShort());
        data.readUnsignedShort(); // planes, not used
        data.readUnsignedShort(); // bits per pixel, not used
        int compression = 0;
        int bmpVersion = 2;

        // A negative height marks a top-down bitmap.
        return (height < 0);
    }

    boolean readVersion3x(DataInputStream data) throws IOException
    {
        // The 40-byte header is 4 size bytes + 4 width + 4 height + 2 planes + 2 bpp + 6 four-byte
        // fields.
        width = Integer.reverseBytes(data.readInt());
        height = Integer.reverseBytes(data.readInt());
        data.readUnsignedShort(); //not used
        int bitsPerPixel = Short.reverseBytes(data.readShort()) & 0xFFFF;
        int compression = Integer.reverseBytes(data.readInt());
        data.readInt(); // image size, not used
        data.readInt(); // x pixels per meter, not used
        data.readInt(); // y pixels per meter, not used
        data.readInt(); // colors used, not used
        data.readInt(); // colors important, not used
        // With compression 3, three 4-byte masks follow the header. They are read here to keep the
        // stream position consistent.
        boolean hasXtraData = (compression == 3);
        if (hasXtraData)
        {
            // bitfield masks follow the header
            data.readInt();
            data.readInt();
            data.readInt();
        }
        else
        { //set default rgba bitfields for 16-bit word
            if (bitsPerPixel == 16)
            {
                int redMask = 0x7C00;
                int greenMask = 0x03E0;
                int blueMask = 0x1F;
                int mode = 0;
            }
        }

        int bmpVersion = 3;

        return (height < 0);
    }

    boolean readVersion4x(DataInputStream data) throws IOException
    {
        width = Integer.reverseBytes(data.readInt());
        height = Integer.reverseBytes(data.readInt());
        int temp = data.readUnsignedShort();
        // Only this layout sets depth. For the 12- and 40-byte headers, depth stays 0.
        depth = Short.reverseBytes(data.readShort()) & 0xFFFF;

        // These reads complete the 108-byte header: 16 bytes up to depth, then 6 + 4 + 1 + 9 + 3 =
        // 23 four-byte fields, which is 92 bytes.
        data.readInt(); // compression
        data.readInt(); // image size
        data.readInt(); // x pixels per meter
        data.readInt(); // y pixels per meter
        data.readInt(); // colors used
        data.readInt(); // colors important
        data.readInt(); // red mask
        data.readInt(); // green mask
        data.readInt(); // blue mask
        data.readInt(); // alpha mask
        data.readInt(); // color space type
        data.readInt(); // red X
        data.readInt(); // red Y
        data.readInt(); // red Z
        data.readInt(); // green X
        data.readInt(); // green Y
        data.readInt(); // green Z
        data.readInt(); // blue X
        data.readInt(); // blue Y
        data.readInt(); // blue Z

        data.readInt(); // gamma red
        data.readInt(); // gamma green
        data.readInt(); // gamma blue
        int bmpVersion = 4;

        if (height < 0)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

}
