package com.km.faceswap.fruitface;

import android.content.Context;
import android.graphics.Bitmap;

import com.km.faceswap.util.BitmapLoader;
import com.km.faceswap.util.BitmapResizer;

import java.io.FileNotFoundException;

/**
 * Loads a picture for bounds of the given size, without turning it.
 */
public class ImageLoader {

    private final int width;
    private final int height;

    public ImageLoader(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The file decoded sub-sampled for the bounds, and scaled to fit them when fit is set; null
     * when it can't be read.
     */
    public Bitmap loadBitmap(String path, boolean fit) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapLoader.decodeSampled(path, width, height);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bitmap != null && fit) {
            bitmap = BitmapResizer.resize(bitmap, width, height, BitmapResizer.ScaleMode.FIT);
        }
        return bitmap;
    }
}
