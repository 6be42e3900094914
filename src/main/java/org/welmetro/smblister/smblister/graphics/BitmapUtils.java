package org.welmetro.smblister.smblister.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Helpers for sampling bitmap pixels and judging whether a colour or image reads as light or dark.
 */
public class BitmapUtils
{
  /**
   * Gets the pixels of a rectangle from given position and size
   *
   * @param bitmap       the input image to extract pixels from
   * @param startX       start in x-axis
   * @param startY       start in y-axis
   * @param width        rectangle width in pixels
   * @param height       rectangle height in pixels
   * @return pixels array, the size is width*height
   */
  public static int[] getBitmapPixels(final Bitmap bitmap, final int startX, final int startY, final int width, final int height) {
    // getPixels writes each row at an offset of row times the stride. The buffer therefore uses
    // the bitmap's width as the stride, although only width*height values are kept.
    final int []fullPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(fullPixels, 0, bitmap.getWidth(), startX, startY, width, height);
    final int []squarePixels = new int[width * height];
    for(int row = 0; row < height; ++row) {
      // Packs each stride-spaced row into a dense row that is width values wide.
      System.arraycopy(fullPixels, row * bitmap.getWidth(), squarePixels, row * width, width);
    }
    return squarePixels;
  }

  /**
   * Returns black for a null or empty array. Each channel sum grows by at most 255 per pixel, so
   * an int holds it for up to about 8.4 million pixels. The division truncates.
   */
  public static int getAverageColor(final int []pixels) {
    if(pixels == null || pixels.length == 0) {
      return Color.BLACK;
    }
    int sumRed  = 0;
    int sumGreen = 0;
    int sumBlue= 0;
    for(final int color: pixels) {
      sumRed += Color.red(color);
      sumGreen += Color.green(color);
      sumBlue += Color.blue(color);
    }
    return Color.rgb(sumRed / pixels.length, sumGreen  / pixels.length, sumBlue / pixels.length);
  }

  public static boolean isLightColor(int color) {
    final int red = Color.red(color);
    final int green = Color.green(color);
    final int blue = Color.blue(color);
    // Approximate relative luminance: undo a 2.2 gamma on each channel, then weight the channels
    // with the Rec. 709 coefficients.
    final double Y = (0.2126*Math.pow(red/255.0, 2.2)+ 0.7152*Math.pow(green/255.0, 2.2) + 0.0722*Math.pow(blue/255.0, 2.2));
    // The threshold is the luminance of a mid-grey 0.5 channel, about 0.218. Pure green gives
    // 0.715 and counts as light. Pure red gives 0.213 and counts as dark.
    return Y > Math.pow(0.5,2.2);
  }

  public static boolean isLightImage(Bitmap posterBitmap) {
    // Determine pictures size to sample
    int posterWidth = posterBitmap.getWidth();
    int posterHeight = posterBitmap.getHeight();
    // The square side is a tenth of the height, capped at 100. The square starts one side in from
    // the left and two sides up from the bottom. Height 1500 gives side 100, spanning x 100-199
    // and y 1300-1399.
    int sampleSize = posterHeight / 10;
    if(sampleSize > 100) {
      sampleSize = 100;
    }
    // Below 10 the side becomes half the height. Height 60 gives side 30, starting at row 0.
    if(sampleSize < 10) {
      sampleSize = posterHeight / 2;
    }
    // Sample a square near the bottom left of the picture
    int []pixels = BitmapUtils.getBitmapPixels(posterBitmap, sampleSize, posterHeight - sampleSize*2, sampleSize, sampleSize);
    // Determine average color and check whether it is light.
    int averageColor = BitmapUtils.getAverageColor(pixels);
    return BitmapUtils.isLightColor(averageColor);
  }
}
