package com.lyft.android.scissors;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/** Resolves urls with Universal Image Loader. */
public class i_2 implements BitmapLoader {

  private final ImageLoader a;
  private final BitmapDisplayer b;

  public i_2(ImageLoader loader, BitmapDisplayer displayer) {
    this.a = loader;
    this.b = displayer;
  }

  public static BitmapLoader b(CropView view) {
    return c(view, ImageLoader.getInstance());
  }

  public static BitmapLoader c(CropView view, ImageLoader loader) {
    return new i_2(loader, j_2.a(
            view.getViewportWidth(), view.getViewportHeight()));
  }

  @Override public void load(Object model, ImageView target) {
    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(false)
        .cacheOnDisk(false)
        .displayer(b)
        .build();
    if (model instanceof String || model == null) {
      a.displayImage((String) model, target, options);
    } else {
      throw new IllegalArgumentException("Unsupported model " + model);
    }
  }
}
