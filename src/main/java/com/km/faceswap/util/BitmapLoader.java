package com.km.faceswap.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    /**
     * Decodes the file sub-sampled by powers of two while it stays at least width x height, turned
     * upright by its EXIF orientation; null when the file is not a picture.
     */
    public static Bitmap loadBitmap(String path, int width, int height) throws FileNotFoundException {
        return ImageHelper.adjustBitmap(path, decodeSampled(path, width, height));
    }

    /**
     * Decodes the file sub-sampled by powers of two while it stays at least width x height, as it
     * is stored; null when the file is not a picture.
     */
    public static Bitmap decodeSampled(String path, int width, int height) throws FileNotFoundException {
        File file = new File(path);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(file, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return decode(file, options);
    }

    /** Decodes the file with the given options and closes the stream it opened. */
    public static Bitmap decode(File file, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
