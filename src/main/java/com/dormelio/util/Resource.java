package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A <code>Resource</code> instance represents a disk file named by a specified
 * relative path name.
 * <p>
 * When a <code>Resource</code> instance is constructed, a path identifies a resource file that may
 * or may not be present. The existence of the file may be tested by calling {@link #exists()}. 
 * If the file exists, access to it may be had by calling {@link #load} and related methods.
 * <p>
 * The easiest way to locate a resource is to store it in the same package as the code
 * using it. When the resource is in the same package the [@link Resource} class is created with
 * the package name prepended by the resource name. For example,
 * 
 * <pre>
 * Resource r = new Resource(null, "/com/samples/Resources/text/HelloWorld.txt");
 * String txt = r.readString();
 * </pre>
 * <p>
 * An equivalent <code>Resource</code> instance can be created like this:
 * 
 * <pre>
 * Resource r = new Resource(myObject, "/Resources/text/HelloWorld.txt");
 * String txt = r.readString();
 * </pre>
 * <p>
 * If <code>myObject</code> is instantiable, if its fully qualified class name is
 * <code>com.samples.Resources.MyObject</code>, and if the text file is contained in the package,
 * <code>com.samples.Resources.text</code>.
 */
public class Resource {
    // ==================== Instance Data ====================
    /** The context object used for the resource search. */
    private Object context;

    /** The relative path to the resource */
    private String relPath;

    // ==================== Constructors ====================
    /**
     * Construct a <code>Resource</code> instance based on the given path.
     * The resource is taken relative to the context of the application's class loader.
     * 
     * @param path
     *            a string identifying the resource
     */
    public Resource(String path) {
        context = null;
        relPath = path;
    }

    /**
     * Construct a <code>Resource</code> based on the given context object's class.
     * The context may be an {@link #Object object} or a {@link #Class class}.
     * 
     * @param context
     *            may be a {@link #Class class} or an {@link #Object object}.
     * @param path
     *            a string identifying the resource
     */
    public Resource(Object context, String path) {
        this.context = context;
        relPath = path;
    }

    // ==================== Instance Methods ====================
    /** Return the path to the resource. */
    public String getPath() {
        return relPath;
    }

    /** Test the existence of the resource. */
    public boolean exists() {
        URL url = find();
        InputStream str = null;

        if (url == null)
            return (false);

        // Attempt to open the resource stream to verify its existence.
        try {
            // Finding a URL is not taken as proof; the resource counts as present only if a stream
            // on it can actually be opened.
            str = url.openStream();
            str.close();

            return (true);
        } catch (IOException ex) {
            return (false);
        } catch (NullPointerException ne) {
            // Catch the NPE if the inputstream is null
            return false;
        }
    }

    /**
     * Find the resource that this <code>Resource</code> instance represents.
     * The resource may be found relative to either the context object passed to the constructor or
     * the class loader that loaded this object. If the resource is not found relative to a
     * context, the class loader that loaded this class and the system class loader are searched
     * in that order.
     * 
     * @return the <code>URL</code> for the resource.
     */
    public URL find() {
        URL url = null;

        // Try to find the resource relative to the context class if one was
        // supplied.
        if (context != null) {
            // A Class context resolves a relative path such as "text/x.txt" against that class's
            // own package. Any other object resolves it against the package of its runtime class.
            if (context instanceof Class)
                url = ((Class) context).getResource(relPath);
            else
                url = context.getClass().getResource(relPath);
        }

        // Failing that, try to find the resource relative to the class
        // loader that was used to load this class.
        if (url == null) {
            // Classes loaded by the bootstrap loader report a null class loader, so this step is
            // skipped for them.
            ClassLoader cl = getClass().getClassLoader();

            if (cl != null) {
                // ClassLoader.getResource takes names without a leading slash, so only the first
                // "/" is dropped; for example, "/com/a/b.txt" becomes "com/a/b.txt".
                url = cl.getResource(relPath.replaceFirst("^/", ""));
            } // end if(cl != null)
        } // end if(url == null)

        // If the resource cannot be found with the class loader that
        // loaded this object, try the class loader the VM used as the
        // system class loader.
        if (url == null)
            url = ClassLoader.getSystemResource(relPath.replaceFirst("^/", ""));

        return (url);
    }

    /**
     * Load the resource.
     * 
     * @return the array of bytes loaded.
     */
    public byte[] load() throws IOException {
        URL resourceURL = find();

        // If the resourceURL is not null, then the Resource exists.
        if (resourceURL != null) {
            InputStream resourceStm = null;
            // The initial capacity is 0x8000 (32768) bytes, and the buffer grows for larger
            // resources.
            ByteArrayOutputStream dataStm = new ByteArrayOutputStream(0x8000);
            byte[] resource = null;

            try {
                resourceStm = resourceURL.openStream();

                copy(resourceStm, dataStm);
                resource = dataStm.toByteArray();
            } // end try
            finally {
                // Make sure the input stream on the resource is closed.
                if (resourceStm != null)
                    try {
                        resourceStm.close();
                    } catch (Throwable t) {
                    }

                if (dataStm != null)
                    try {
                        dataStm.close();
                    } catch (Throwable t) {
                    }
            } // end finally

            // This line is reached only after copy returned normally, so resource is non-null
            // here.
            if (UtilDebug.RESOURCE.show())
                LogSupport.message(this, "load", "Read " + resource.length + " bytes from "
                        + relPath);

            return (resource);
        } // end if (resourceURL != null)
        else
            return (null);
    }

    /**
     * Read the resource as a string. The resource is assumed to contain text characters.
     * 
     * @return the String loaded, or <code>null</code> if the resource is not found.
     */
    public String readString() throws IOException {
        String result = null;

        // Find the resource on the local file system, if it exists. The
        // resource may be anywhere there.
        URL resourceURL = find();

        // If the resourceURL is not null, then the Resource exists.
        if (resourceURL != null) {
            // length() performs a separate full load of the resource to size the buffer. It yields
            // 0 if that load fails, which only affects the starting capacity.
            StringBuffer resbuf = new StringBuffer(length());
            // Without an explicit charset, the bytes are decoded with the platform default
            // charset.
            InputStreamReader reader = new InputStreamReader(resourceURL.openStream());

            try {
                while (true) {
                    int ch = reader.read();

                    // read() returns -1 at end of stream, and any other value is a single char.
                    if (ch < 0)
                        break;

                    resbuf.append((char) ch);
                } // end while (true)
            } // end try
            finally {
                reader.close();
            } // end finally

            result = resbuf.toString();

            if (UtilDebug.RESOURCE.show())
                LogSupport.message(this, "readString", "Read " + result.length()
                        + " characters from " + relPath);
        } // end if (resourceURL != null)

        return (result);
    }

    /**
     * Get the length of the resource, if present. This method does not work for a resource that
     * does not exist; it loads the resource and returns <code>0</code> if that fails.
     * 
     * @return the length in bytes of the resource, or <code>0</code> if the resource cannot
     *         be loaded.
     */
    public int length() {
        byte[] resource = null;

        try {
            // Any failure, including unchecked exceptions, is reported as 0. A 0 result therefore
            // means either an empty resource or one that could not be read.
            resource = load();
        } catch (Throwable t) {
            return (0);
        } // end try/catch

        if (resource == null)
            return (0);

        return (resource.length);
    }

    /**
     * Allow the resource to be saved as a normal disk file.
     * 
     * @param filePath
     *            the path to which the resource is to be copied
     */
    public void save(String filePath) throws IOException {
        URL resourceURL = find();

        // If the resource is missing, no target file is created and no error is raised.
        if (resourceURL == null)
            return;

        File targetFile = new File(filePath);
        FileOutputStream targetStm = null;
        InputStream resourceStm = null;

        try {
            // Open an input stream on the resource.
            resourceStm = resourceURL.openStream();

            // Copy the bytes from the resource to the output file.
            targetStm = new FileOutputStream(targetFile);

            int nBytes = copy(resourceStm, targetStm);

            if (UtilDebug.RESOURCE.show())
                LogSupport.message(this, "save", "Saved " + nBytes + " bytes from " + relPath
                        + " to file " + filePath);
        } // end try
        finally {
            if (resourceStm != null)
                try {
                    resourceStm.close();
                } catch (Throwable t) {
                }

            if (targetStm != null)
                try {
                    targetStm.close();
                } catch (Throwable t) {
                }
        } // end finally
    }

    /**
     * Return a resource bundle using the specified base name, the default locale and the class
     * load for the specified class. If no resource bundle is found, <code>null</code> is returned.
     * 
     * @param pkg
     *            the package in which to find base name
     * @param bndle
     *            the base name of the resource bundle, a fully qualified class name
     * @param cls
     *            the class from which to get a class loader
     * @return the resource bundle or <code>null</code>
     */
    public static ResourceBundle getResourceFor(String pkg, String bndle, Class cls) {
        ResourceBundle rsrc = null;
        // A class loaded by the bootstrap loader has no loader of its own, so the system class
        // loader is used instead.
        ClassLoader loader = cls.getClassLoader();

        if (loader == null)
            loader = ClassLoader.getSystemClassLoader();

        try {
            // The bundle name is pkg + "." + bndle; for example, "com.x" and "Msgs" give
            // "com.x.Msgs". Any exception, including a missing bundle, leads to null.
            rsrc = ResourceBundle.getBundle(pkg + "." + bndle, Locale.getDefault(), loader);
        } // end try
        catch (Exception ex) {
            return null;
        } // end catch

        return (rsrc);
    }

    /**
     * Copy all bytes from the input stream to the output stream, retrying with short pauses
     * while reads return no data.
     */
    private int copy(InputStream is, OutputStream os) throws IOException {
        int result = 0;
        int retryCount = 0;
        int nRead = 0;
        byte[] buffer = new byte[1024 * 4];

        // The loop runs until read() returns -1 or throws EOFException. Any other IOException
        // propagates to the caller.
        while (nRead >= 0) {
            try {
                nRead = is.read(buffer);
            } // end try
            catch (EOFException eofx) {
                nRead = -1;
            } // end catch

            if (nRead > 0) {
                // Any read that returns data resets the stall counter, so only consecutive empty
                // reads count toward the limit.
                retryCount = 0;

                os.write(buffer, 0, nRead);
                result += nRead;
                continue;
            } // end if (nRead > 0)

            if (nRead == 0) {
                // Consecutive zero-byte reads are handled in stages. The first four retry at once.
                // The next nine sleep 25 * retryCount ms, from 100 to 300 ms, for 1800 ms in
                // total. The fourteenth empty read throws.
                if (retryCount > 12)
                    throw new IOException("Transfer stalled.");

                if (retryCount > 3) {
                    try {
                        Thread.sleep(25 * retryCount);
                    } // end sleep
                    catch (InterruptedException ix) {
                    } // end catch
                } // end if (retryCount > 3)
                ++retryCount;
            } // end if (nRead == 0)
        } // end while (nRead >= 0)

        // Buffered output is flushed before returning, so the byte count matches what reached the
        // target.
        os.flush();
        return (result);
    }
}
