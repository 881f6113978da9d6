package com.dormelio.util.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * General IO utilities.  Methods that don't fit elsewhere and are IO-specific
 * go here.
 *
 */
public class IOUtilities
{
   /** Common encoding enumerations */
   public static enum ENCODING {
      ASCII("US-ASCII"),
      ISO88591("ISO-8859-1"),
      UTF8("UTF-8"),
      UTF16("UTF-16");

      private String encodingName = null;

      private ENCODING(String name) {
         encodingName = name;
      }

      /**
       * Return a string containing the name of the encoding suitable for naming
       * in properties files, XML files, etc.
       *
       * @return Name of the encoding
       */
      public String getEncoding()
      {
         // Returns the canonical charset name. All four names are charsets every Java platform
         // must support, so forName does not fail for them.
         return Charset.forName(encodingName).name();
      }
   }

   /**
    * Utility method to generate a nice UTF-8 writer from a file object
    *
    * @param f the file to get the output stream from
    * @throws IOException
    */
   public static OutputStreamWriter generateUTF8WriterFromFile(File f) throws IOException
   {
      return generateEncodedWriterFromFile(f, IOUtilities.ENCODING.UTF8);
   }

   /**
    * Utility method to generate a writer from a file object and a named encoding
    *
    * @param f the file to get the output stream from
    * @param encoding A character encoding enumeration
    * @throws IOException
    */
   public static OutputStreamWriter generateEncodedWriterFromFile(File f, IOUtilities.ENCODING encoding) throws IOException
   {
      // Creates or truncates the file. The returned writer owns this stream, and closing the
      // writer closes it.
      FileOutputStream fos = new FileOutputStream(f);

      return new OutputStreamWriter(fos, encoding.getEncoding());
   }

   /**
    * Copy data from an open input stream to an open output stream.  The caller
    * must close the streams if necessary. Uses a 4k buffer.
    *
    * @param is   Stream to read from
    * @param os   Stream to write to
    * @return     Number of bytes written
    * @throws IOException    If an I/O error occurs
    */
   public static int copyStream(InputStream is, OutputStream os)
      throws IOException
   {
      byte buf[] = new byte[4096];
      int nRead;
      int totalBytesCopied = 0;

      try
      {
         // read returns -1 at end of stream, ending the loop. A zero-byte read writes nothing and
         // continues.
         while ((nRead = is.read(buf)) >= 0)
         {
            os.write(buf, 0, nRead);
            // The running count is an int, as is the return value.
            totalBytesCopied+=nRead;
         }
      }
      catch (EOFException ignored)
      {
         // Done reading
      }
      return totalBytesCopied;
   }

   /**
    * Read data from an open input stream and return as a byte array.  The caller
    * must close the stream if necessary. The whole stream is held in memory,
    * so this should only be used for small streams.
    *
    * @param is   Stream to read from
    * @return     The byte array of data's found on the input stream
    * @throws IOException    If an I/O error occurs
    */
   public static byte[] readStream(InputStream is)
      throws IOException
   {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Any IOException propagates, and the bytes read so far are discarded.
      copyStream(is, bos);
      return bos.toByteArray();
   }
}
