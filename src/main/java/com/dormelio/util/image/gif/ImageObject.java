package com.dormelio.util.image.gif;

import com.dormelio.util.image.ImageInfo;

import java.awt.Image;

/**
 * A wrapper for an image, animated gif, or any object containing
 * frames to be displayed.
 *
 */
public class ImageObject
{
   private AnimationFrame[] imageArray;
   private long animationTimes[] = new long[0];
   private int frameCount = 0;
   private long cycleTime = 0;
   private int width, height;
   /**
    * Sum of getPixelCount over all frames, accumulated as each frame is built.
    */
   private int pixelCountSum = 0;
   private boolean scaled;
   private String mimeType;
   private GifFile gifFile;
   
   @Override
   public String toString()
   {
      StringBuffer str = new StringBuffer();
      str.append("ImageObject: " + width + "x" + height + " " + gifFile + ", frames: " + imageArray.length);
      return str.toString();
   }
   
   /**
    * Creates a ImageObject for a given GifFile, using the image dimensions
    *
    * @param gifFile Gif file object
    * @param name Name of the image object
    * @throws InterruptedException
    */
   public ImageObject(GifFile gifFile, String name) throws InterruptedException
   {
      this.gifFile = gifFile;
      this.frameCount = gifFile.getImageCount();
      width = gifFile.getWidth();
      height = gifFile.getHeight();

      imageArray = new AnimationFrame[frameCount];
      for (int i = 0; i < imageArray.length; i++)
      {
         GifImage gifImage = gifFile.getGifImage(i);
         
         // Each frame's end time is the running total of frame durations, with delays under 10
         // counted as 10. Example: delays 0, 50, 5 give end times 10, 60, 70 and a cycleTime of
         // 70.
         cycleTime += Math.max(10L, gifImage.getDelay());
         imageArray[i] = new AnimationFrame(gifImage, cycleTime, i);
         pixelCountSum += imageArray[i].getPixelCount();
      }
   }

   /**
    * Creates a ImageObject for a given GifFile, using the specified width and height
    *
    * @param gifFile Gif file object
    * @param name Name of the image object
    * @param width Desired width of scaled images
    * @param height Desired height of scaled images
    * @throws InterruptedException
    */
   public ImageObject(GifFile gifFile, String name, int width, int height) throws InterruptedException
   {
      this.gifFile = gifFile;
      this.frameCount = gifFile.getImageCount();
      this.width = width;
      this.height = height;
      imageArray = new AnimationFrame[frameCount];

      for (int i = 0; i < imageArray.length; i++)
      {
         GifImage gifImage = gifFile.getGifImage(i);
         Image orig = gifImage.getImage();
         Image scaled = orig.getScaledInstance(width, height, Image.SCALE_SMOOTH);

         cycleTime += Math.max(10L, gifImage.getDelay());
         // The GIF offsets are passed through unscaled, while the image itself takes the requested
         // size.
         imageArray[i] = new AnimationFrame(scaled, 
               gifImage.getLeftOffset(), gifImage.getTopOffset(), gifImage.getDelay(), 
               cycleTime, i);
         pixelCountSum += imageArray[i].getPixelCount();
         // The original is flushed once its scaled instance exists, releasing its pixel resources.
         orig.flush();
      }

   }

   /**
    * Creates a new single-frame ImageObject from an Image.
    * 
    * @param image Image to create the ImageObject from
    * @param name Name of the image object
    */
   public ImageObject(Image image, String name)
   {
      this.frameCount = 1;
      // AWT returns -1 here if the image dimensions are not yet known.
      this.width = image.getWidth(null);
      this.height = image.getHeight(null);
      imageArray = new AnimationFrame[frameCount];

      // A single frame with zero offsets, delay and end time, so cycleTime stays 0.
      imageArray[0] = new AnimationFrame(image, 0, 0, 0L, 0, 0);
      pixelCountSum += imageArray[0].getPixelCount();
   }

   /**
    * Creates a new ImageObject whose frames are scaled copies of the frames
    * of an existing ImageObject.
    */
   public ImageObject(ImageObject oldObject, String name, int maxWidth, int maxHeight, 
         boolean retainAspect, boolean scaleUp, boolean scaleDown)
   {
      int newWidth, newHeight;

      // Scale relative to the dimensions of the source object
      width = oldObject.getWidth();
      height = oldObject.getHeight();

      // Example: a 400x200 source with max 100x100 gives factors 0.25 and 0.5. Keeping the aspect
      // ratio uses the smaller one, giving 100x50; otherwise the result is 100x100.
      double scaleWidth = (double) maxWidth / (double) width;
      double scaleHeight = (double) maxHeight / (double) height;

      // Resize only in a permitted direction; otherwise the source size is kept. With scaleDown
      // set, one dimension over its limit is enough to trigger scaling, even if the other is
      // under.
      if ((scaleDown && (maxWidth < width || maxHeight < height)) || 
            (scaleUp && (maxWidth > width || maxHeight > height)))
      {
         if (retainAspect)
         {
            if (scaleWidth < scaleHeight)
            {
               // The int cast truncates, so a result can come out one pixel short of the exact
               // product.
               newWidth = (int) (scaleWidth * width);
               newHeight = (int) (scaleWidth * height);
            }
            else
            {
               newWidth = (int) (scaleHeight * width);
               newHeight = (int) (scaleHeight * height);
            }
         }
         else
         {
            newWidth = (int) (scaleWidth * width);
            newHeight = (int) (scaleHeight * height);
         }
      }
      else
      {
         newWidth = width;
         newHeight = height;
      }

      this.frameCount = oldObject.getFrameCount();
      this.imageArray = new AnimationFrame[frameCount];
      for (int i = 0; i < frameCount; i++)
      {
         Image image = oldObject.imageArray[i].getImage();
         // Offsets, delay and end time are copied unchanged from the source frame. Only the pixels
         // are rescaled.
         this.imageArray[i] = new AnimationFrame(
            image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH), 
            oldObject.imageArray[i].getLeftOffset(), oldObject.imageArray[i].getTopOffset(),
            oldObject.imageArray[i].getAnimationTime(), oldObject.imageArray[i].getAnimationEnd(), i
         );
         pixelCountSum += imageArray[i].getPixelCount();
      }
      // Assigned only after the loop, because the scale factors above are computed from the source
      // dimensions held in these fields.
      width = newWidth;
      height = newHeight;
   }

   /**
    * Creates a new ImageObject from an ImageInfo object. Note that animated
    * GIFs won't work with this constructor.
    * 
    * @param imgInfo ImageInfo object to create the ImageObject from
    * @param name Name to assign to the new ImageObject
    */
   public ImageObject(ImageInfo imgInfo, String name)
   {
      // Delegates to the Image constructor, so the result always has exactly one frame.
      this(imgInfo.getImage(), name);
      this.scaled = imgInfo.isScaled();
      this.mimeType = imgInfo.getMimeType();
   }

   /**
    * True if this image was scaled.
    *
    * @return returns scaled
    */
   public boolean isScaled()
   {
      return scaled;
   }

   /**
    * The MimeType of the original image.
    * @return the mimeType
    */
   public String getMimeType()
   {
      return mimeType;
   }

   public int getFrameCount()
   {
      return frameCount;
   }

   /**
    * Flush the image frames
    */
   public void flush()
   {
      for (int i = 0; i < imageArray.length; i++)
      {
         // Entries are nulled after flushing, so repeated calls skip them. Afterwards
         // getAnimationFrame returns null for those indices.
         if (imageArray[i] != null)
         {
            imageArray[i].flush();
            imageArray[i] = null;
         }
      }
   }

   /**
    * Gets an animationFrame object for a given frame number
    * @param index The frame number for the desired animation frame
    * @return the AnimationFrame at the specified index
    */
   public AnimationFrame getAnimationFrame(int index)
   {
      return imageArray[index];
   }

   /**
    * Returns frame 0 of the imageArray
    * @return the first frame of the animationFrame array
    */
   public AnimationFrame getAnimationFrame()
   {
      // Throws ArrayIndexOutOfBoundsException when the object has zero frames, e.g. a GifFile
      // reporting no images.
      return imageArray[0];
   }

   /** Returns the width of this ImageObject.
    *
    * @return  the width of this ImageObject.
    */
   public int getWidth()
   {
      return width;
   }

   /** Returns the height of this ImageObject.
    *
    * @return  the height of this ImageObject.
    */
   public int getHeight()
   {
      return height;
   }

   /**
    * Get the number of pixels in this Image.
    *
    * @return number of pixels.
    */
   public int getPixelSum()
   {
      return pixelCountSum;
   }


}
