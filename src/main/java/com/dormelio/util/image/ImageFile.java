package com.dormelio.util.image;

import com.dormelio.util.log.LogSupport;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

/**
 * Utility entity to simplify saving an image.  Provides a static interface for JIT saving.
 *
 * <h1>Example usage:</h1>
 * <pre>
 *      ImageFile.setImageName("detector");
 *
 *      Image img = createImage(...);
 *      ImageFile.writePNG("fingers", img);            // Writes fingers.png
 *      ImageFile.writePNG("", img);                   // Writes detector.1.png
 *      ImageFile.writePNG("", img);                   // Writes detector.2.png
 *
 * </pre>
 *
 *
 * ClassName:   ImageFile
 */
public class ImageFile
{
    //--------------------------------------------------------------------------
    // Members
    //

    private Image image;
    /**
     * Shared by every instance and every call to the static writePNG.
     */
    private static String staticImageName = "ImageFile";
    /**
     * Incremented only for empty names, and incremented even when the save fails.
     */
    private static int staticImageNumber = 1;

    //--------------------------------------------------------------------------
    // Constructor
    //

    /**
     * Constructs a new ImageFile with the given image seed.
     * @param image the JIT source for image data
     */
    public ImageFile(Image image)
    {
        this.image = image;
    }

    //--------------------------------------------------------------------------
    // Implementation methods
    //

    public static void setImageName(String name)
    {
        staticImageName = name;
    }

    /**
     * Writes this image as a PNG; an empty name selects the default numbered name.
     */
    public void writePNG(String name)
    {
        writePNG(name, image);
    }

    /**
     * Writes the image as a PNG, adding the ".png" suffix; an empty name selects the
     * default numbered name.
     */
    public static void writePNG(String name, Image image)
    {
        // An empty name gives, for example, "detector.1.png" after setImageName("detector"). A
        // relative name resolves against the working directory.
        String imageFile = name.equals("") ? staticImageName + "." + staticImageNumber++ + ".png" : name + ".png";

        try
        {
            ImageSupport.saveAsPNG(image, ImageSupport.MAX_COMPRESSION, new File(imageFile));
        }
        catch (IOException ie)
        {
            // On failure the exception is logged and the "Writing file" message is not emitted.
            LogSupport.exception(ImageFile.class, "writePNG", ie, true);
            return;
        }
        LogSupport.message("Writing file: " + imageFile);
    }
}
