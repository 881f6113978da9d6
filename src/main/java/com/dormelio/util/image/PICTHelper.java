/*
 * Supplies one shared, lazily created helper whose subclasses turn a file or byte array into an
 * image, some overloads taking a size; getInstance builds it on first call and every later call
 * returns that same result.
 */
package com.dormelio.util.image;

import com.dormelio.util.log.LogSupport;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

abstract class PICTHelper
{
    private static boolean initialized = false;
    private static PICTHelper instance = null;

    static synchronized PICTHelper getInstance()
    {
        if (!initialized)
        {
            // Set before construction, so a failed attempt is never retried and later calls keep
            // returning null.
            initialized = true;
            PICTHelper helper = null;
            try
            {
                helper = new SIPSHelper();
            }
            catch (Throwable t)
            {
                helper = null;
                LogSupport.exception(PICTHelper.class, "getInstance", t, true,
                    "Failed to create SIPSHelper instance.");
            }
            instance = helper;
        }
        // May be null; callers must check before use.
        return instance;
    }

    abstract boolean isAvailable();

    abstract BufferedImage convertToImage(File f) throws IOException;

    abstract BufferedImage convertToImage(File f, Dimension ss) throws IOException;

    abstract BufferedImage convertToImage(byte[] bytes) throws IOException;

    abstract Image convertToImage(byte[] bytes, Dimension ms) throws IOException;
}
