/*
 * Loads crop images through Universal Image Loader and shows them with a UILBitmapDisplayer sized
 * to the CropView's viewport.
 */
package com.lyft.android.scissors;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/** Resolves urls with Universal Image Loader. */
public class UILBitmapLoader implements BitmapLoader {

  private final ImageLoader imageLoader;
  private final BitmapDisplayer displayer;

  public UILBitmapLoader(ImageLoader loader, BitmapDisplayer displayer) {
    this.imageLoader = loader;
    this.displayer = displayer;
  }

  public static BitmapLoader createUsing(CropView view) {
    return createUsing(view, ImageLoader.getInstance());
  }

  /**
   * The viewport size is read once, here; if the view has no size yet, the displayer gets zeros
   * and shows images unscaled.
   */
  public static BitmapLoader createUsing(CropView view, ImageLoader loader) {
    return new UILBitmapLoader(loader, UILBitmapDisplayer.createUsing(
            view.getViewportWidth(), view.getViewportHeight()));
  }

  @Override public void load(Object model, ImageView target) {
    // Memory and disk caching are both off, so every load decodes the image again.
    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(false)
        .cacheOnDisk(false)
        .displayer(displayer)
        .build();
    // Null is passed on to displayImage; any model that is not a String throws.
    if (model instanceof String || model == null) {
      imageLoader.displayImage((String) model, target, options);
    } else {
      throw new IllegalArgumentException("Unsupported model " + model);
    }
  }
}
