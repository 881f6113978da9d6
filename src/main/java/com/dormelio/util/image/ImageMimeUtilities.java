package com.dormelio.util.image;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers for image MIME types.
 */
public class ImageMimeUtilities
{
    /** The usual aliases of the MIME types that ImageIO knows. */
    private static final Map<String, String> ALIASES = new HashMap<String, String>();

    static
    {
        ALIASES.put("image/jpg", "image/jpeg");
        ALIASES.put("image/pjpeg", "image/jpeg");
        ALIASES.put("image/x-png", "image/png");
        ALIASES.put("image/x-bmp", "image/bmp");
        ALIASES.put("image/x-ms-bmp", "image/bmp");
        ALIASES.put("image/x-windows-bmp", "image/bmp");
        ALIASES.put("image/x-pict", "image/pict");
    }

    /** Not instantiable. */
    private ImageMimeUtilities()
    {
    }

    /**
     * Gets the bare MIME type that ImageIO knows: parameters stripped, lower case, aliases mapped.
     *
     * @param mime a MIME type, e.g. "IMAGE/JPG; q=0.5"
     * @return the bare type, e.g. "image/jpeg"
     */
    public static String getRawImageMimeType(String mime)
    {
        int semi = mime.indexOf(';');
        String raw = (semi >= 0 ? mime.substring(0, semi) : mime).trim().toLowerCase(Locale.ENGLISH);
        String alias = ALIASES.get(raw);
        return alias != null ? alias : raw;
    }
}
