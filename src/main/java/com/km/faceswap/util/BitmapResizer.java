/*
 * Scales a bitmap to fit inside width x height while keeping its proportions.
 */
package com.km.faceswap.util;

import android.graphics.Bitmap;

public class BitmapResizer {

    public enum ScaleMode {
        /** Scaled to fit inside the bounds, its proportions kept. */
        FIT
    }

    public static Bitmap resize(Bitmap bitmap, int width, int height, ScaleMode mode) {
        // The smaller of the two ratios decides: 400 x 200 into 100 x 100 gives 0.25, so 100 x 50.
        // max(1, …) keeps a very thin side from rounding down to zero.
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
