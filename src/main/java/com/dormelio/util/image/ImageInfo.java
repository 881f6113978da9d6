package com.dormelio.util.image;

import java.awt.Image;

/**
 * Simple struct to encapsulate information about an image operation result.
 *
 *
 * ClassName:   ImageInfo
 */
public class ImageInfo
{
    /**
     * Named values for the boolean scaled argument of the constructor.
     */
    public static final boolean SCALED = true;
    public static final boolean NOT_SCALED = false;

    private Image image;
    private boolean scaled;
    /**
     * IIOImageProvider stores the type exactly as the caller passed it.
     */
    private String mimeType;

    public ImageInfo(Image img, boolean scaled)
    {
        image = img;
        this.scaled = scaled;
    }

    /**
     * Leaves image and mimeType null and scaled false until the setters are called.
     */
    public ImageInfo()
    {

    }

    /**
     * Returns the image.
     * @return the image, or {@code null} if none was set
     */
    public Image getImage()
    {
        return image;
    }

    public void setImage(Image img)
    {
        image = img;
    }

    public void setScaled(boolean b)
    {
        scaled = b;
    }

    /**
     * Returns whether the ImageInfo is scaled
     * @return {@code true} if the image was originally too large to fit into scaling constraints
     *      and it was downscaled to fit, false otherwise
     */
    public boolean isScaled()
    {
        return scaled;
    }

    public void setMimeType(String type)
    {
        mimeType = type;
    }

    public String getMimeType()
    {
        return mimeType;
    }
}
