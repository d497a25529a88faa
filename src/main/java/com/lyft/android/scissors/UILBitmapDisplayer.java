/*
 * A Universal Image Loader displayer that scales each loaded bitmap so it covers a fixed viewport,
 * then hands it to the image view.
 */
package com.lyft.android.scissors;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

class UILBitmapDisplayer implements BitmapDisplayer {

  private final int viewportWidth;
  private final int viewportHeight;

  public UILBitmapDisplayer(int viewportWidth, int viewportHeight) {
    this.viewportWidth = viewportWidth;
    this.viewportHeight = viewportHeight;
  }

  public static BitmapDisplayer createUsing(int viewportWidth, int viewportHeight) {
    return new UILBitmapDisplayer(viewportWidth, viewportHeight);
  }

  /** Scales the bitmap so that it fills the viewport (the smaller side fits, the other overflows). */
  @Override public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
    // When any size is zero the bitmap is shown exactly as it was loaded.
    if (viewportWidth > 0 && viewportHeight > 0 && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
      // The larger ratio makes the image cover the whole viewport: a 400x300 viewport and a
      // 200x200 bitmap give max(2, 1.5) = 2, so the result is 400x400 and 100 pixels of height
      // overflow.
      float scale = Math.max((float) viewportWidth / bitmap.getWidth(), (float) viewportHeight / bitmap.getHeight());
      // Math.max keeps each side at least one pixel after rounding.
      bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
          Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
    imageAware.setImageBitmap(bitmap);
  }
}
