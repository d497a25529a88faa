/*
 * Stand-in for the CropView of the scissors library (com.lyft.android.scissors), which no registry
 * serves. It is a small working replacement with only the members the app calls: an ImageView that
 * shows a bitmap filling its viewport (the view's area inside its padding) and crops the part of the
 * bitmap the viewport shows.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class CropView extends ImageView {

    private Bitmap bitmap;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    public int getViewportWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    public int getViewportHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Crops the part of the bitmap inside the viewport; the whole bitmap if the view has no size yet. */
    Bitmap crop() {
        if (bitmap == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (getViewportWidth() > 0 && getViewportHeight() > 0 && getDrawable() != null
                && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {
            Matrix inverse = new Matrix();
            getImageMatrix().invert(inverse);
            // drawable coordinates to bitmap pixels (the drawable may be density-scaled)
            inverse.postScale((float) bitmap.getWidth() / getDrawable().getIntrinsicWidth(),
                    (float) bitmap.getHeight() / getDrawable().getIntrinsicHeight());
            RectF viewport = new RectF(0, 0, getViewportWidth(), getViewportHeight());
            inverse.mapRect(viewport);
            if (!rect.intersect(viewport)) {
                return null;
            }
        }
        int left = Math.round(rect.left);
        int top = Math.round(rect.top);
        int width = Math.max(1, Math.min(Math.round(rect.width()), bitmap.getWidth() - left));
        int height = Math.max(1, Math.min(Math.round(rect.height()), bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    public Extensions extensions() {
        return new Extensions(this);
    }

    public static class Extensions {
        private final CropView cropView;

        Extensions(CropView cropView) {
            this.cropView = cropView;
        }

        public CropRequest crop() {
            return new CropRequest(cropView);
        }
    }

    public static class CropRequest {
        private final CropView cropView;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private int quality = 100;

        CropRequest(CropView cropView) {
            this.cropView = cropView;
        }

        public CropRequest format(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public CropRequest quality(int quality) {
            this.quality = quality;
            return this;
        }

        /** Crops and writes the result into the file; the returned Future is already done. */
        public Future<Void> into(final File file) {
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Bitmap cropped = cropView.crop();
                    if (cropped == null) {
                        throw new IllegalStateException("no image to crop");
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        cropped.compress(format, quality, out);
                    } finally {
                        out.close();
                    }
                    return null;
                }
            });
            task.run();
            return task;
        }
    }
}
