package com.dormelio.util.image.gif;

import java.awt.image.BufferedImage;

/**
 * One frame of a GIF file.
 */
public class GifImage
{
   private final BufferedImage image;
   private final long delay;
   private final int left;
   private final int top;

   /**
    * Creates a frame.
    *
    * @param image the frame's image
    * @param delay the time the frame is shown, in milliseconds
    * @param left the frame's offset from the left of the logical screen
    * @param top the frame's offset from the top of the logical screen
    */
   GifImage(BufferedImage image, long delay, int left, int top)
   {
      this.image = image;
      this.delay = delay;
      this.left = left;
      this.top = top;
   }

   /**
    * @return the frame's image
    */
   public BufferedImage getImage()
   {
      return image;
   }

   /**
    * @return the time the frame is shown, in milliseconds, from its graphic control extension
    */
   public long getDelay()
   {
      return delay;
   }

   /**
    * @return the frame's offset from the left of the logical screen
    */
   public int getLeftOffset()
   {
      return left;
   }

   /**
    * @return the frame's offset from the top of the logical screen
    */
   public int getTopOffset()
   {
      return top;
   }
}
