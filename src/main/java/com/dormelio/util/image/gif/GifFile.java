package com.dormelio.util.image.gif;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * The frames of a GIF file, read with the JDK's GIF ImageIO reader.
 */
public class GifFile
{
   private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";
   private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";

   private final List<GifImage> images = new ArrayList<GifImage>();
   private int width;
   private int height;

   /**
    * Reads a GIF file.
    *
    * @param file the file
    * @throws IOException if it cannot be read as a GIF
    */
   public GifFile(File file) throws IOException
   {
      this(ImageIO.createImageInputStream(file));
   }

   /**
    * Reads a GIF from a stream.
    *
    * @param in the stream
    * @throws IOException if it cannot be read as a GIF
    */
   public GifFile(InputStream in) throws IOException
   {
      this(ImageIO.createImageInputStream(in));
   }

   private GifFile(ImageInputStream in) throws IOException
   {
      if (in == null)
      {
         throw new IOException("No image stream");
      }
      ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
      try
      {
         if (!reader.getOriginatingProvider().canDecodeInput(in))
         {
            throw new IOException("Not a GIF stream");
         }
         reader.setInput(in, false);
         Node screen = find(reader.getStreamMetadata().getAsTree(STREAM_FORMAT), "LogicalScreenDescriptor");
         width = intAttr(screen, "logicalScreenWidth");
         height = intAttr(screen, "logicalScreenHeight");

         int count = reader.getNumImages(true);
         for (int i = 0; i < count; i++)
         {
            IIOMetadata meta = reader.getImageMetadata(i);
            Node tree = meta.getAsTree(IMAGE_FORMAT);
            Node desc = find(tree, "ImageDescriptor");
            Node control = find(tree, "GraphicControlExtension");
            long delay = control == null ? 0 : 10L * intAttr(control, "delayTime");
            images.add(new GifImage(reader.read(i), delay, intAttr(desc, "imageLeftPosition"),
               intAttr(desc, "imageTopPosition")));
         }
      }
      finally
      {
         reader.dispose();
         in.close();
      }
   }

   private static Node find(Node parent, String name)
   {
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      {
         if (name.equals(n.getNodeName()))
         {
            return n;
         }
      }
      return null;
   }

   private static int intAttr(Node node, String name)
   {
      return Integer.parseInt(node.getAttributes().getNamedItem(name).getNodeValue());
   }

   /**
    * @return the number of frames
    */
   public int getImageCount()
   {
      return images.size();
   }

   /**
    * @return the width of the logical screen
    */
   public int getWidth()
   {
      return width;
   }

   /**
    * @return the height of the logical screen
    */
   public int getHeight()
   {
      return height;
   }

   /**
    * @param index the frame number
    * @return the frame
    */
   public GifImage getGifImage(int index)
   {
      return images.get(index);
   }

   @Override
   public String toString()
   {
      return "GifFile: " + width + "x" + height + ", " + images.size() + " frames";
   }
}
