/*
 * Stand-in for the BitmapLoader interface of the scissors library (com.lyft.android.scissors), which
 * no registry serves; see CropView.
 */
package com.lyft.android.scissors;

import android.widget.ImageView;

public interface BitmapLoader {
    void load(Object model, ImageView view);
}
