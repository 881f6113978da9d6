package com.dormelio.util.image.gif;

import com.dormelio.util.image.ImageSupport;

import java.awt.Image;

/**
 * One frame of an {@link ImageObject}: its image, offsets and timing.
 */
public class AnimationFrame
{
   private final Image image;
   private final int left;
   private final int top;
   private final long animationTime;
   private final long animationEnd;
   private final int pixelCount;

   /**
    * Creates a frame from a GIF frame.
    *
    * @param gifImage the GIF frame
    * @param animationEnd the time, from the start of the animation, at which the frame ends
    * @param index the frame number
    */
   public AnimationFrame(GifImage gifImage, long animationEnd, int index)
   {
      this(gifImage.getImage(), gifImage.getLeftOffset(), gifImage.getTopOffset(), gifImage.getDelay(),
         animationEnd, index);
   }

   /**
    * Creates a frame from an image; the image is loaded fully first.
    *
    * @param image the image
    * @param left the offset from the left
    * @param top the offset from the top
    * @param animationTime the time the frame is shown
    * @param animationEnd the time, from the start of the animation, at which the frame ends
    * @param index the frame number (a frame's place is its position in its ImageObject)
    */
   public AnimationFrame(Image image, int left, int top, long animationTime, long animationEnd, int index)
   {
      ImageSupport.waitForImage(image);
      this.image = image;
      this.left = left;
      this.top = top;
      this.animationTime = animationTime;
      this.animationEnd = animationEnd;
      this.pixelCount = Math.max(0, image.getWidth(null)) * Math.max(0, image.getHeight(null));
   }

   /**
    * @return the number of pixels in the frame's image
    */
   public int getPixelCount()
   {
      return pixelCount;
   }

   /**
    * @return the frame's image
    */
   public Image getImage()
   {
      return image;
   }

   /**
    * @return the offset from the left
    */
   public int getLeftOffset()
   {
      return left;
   }

   /**
    * @return the offset from the top
    */
   public int getTopOffset()
   {
      return top;
   }

   /**
    * @return the time the frame is shown
    */
   public long getAnimationTime()
   {
      return animationTime;
   }

   /**
    * @return the time, from the start of the animation, at which the frame ends
    */
   public long getAnimationEnd()
   {
      return animationEnd;
   }

   /**
    * Releases the frame's image.
    */
   public void flush()
   {
      image.flush();
   }
}
