package com.lyft.android.scissors;

import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

class j_2 implements BitmapDisplayer {

  public j_2(int viewportWidth, int viewportHeight) {
  }

  public static BitmapDisplayer a(int viewportWidth, int viewportHeight) {
    return new j_2(viewportWidth, viewportHeight);
  }
}
