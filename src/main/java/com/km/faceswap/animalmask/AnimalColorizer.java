/*
 * Converts a bitmap to greyscale by weighting each pixel's red, green and blue, keeping its alpha,
 * into a new ARGB bitmap.
 */
package com.km.faceswap.animalmask;

import android.graphics.Bitmap;
import android.graphics.Color;

public class AnimalColorizer {

    /**
     * A grey copy of the bitmap; the input is left as it is.
     */
    public static Bitmap decolorize(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Weights sum to 1000, so pure grey keeps its level: (128,128,128) gives 128, while
            // pure red 255 gives 76.
            int grey = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
            pixels[i] = Color.argb(Color.alpha(c), grey, grey, grey);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
