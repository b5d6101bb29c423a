/*
 * Turns a decoded bitmap upright according to the EXIF orientation tag read from its file.
 */
package com.km.faceswap.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ImageHelper {

    /**
     * The bitmap turned upright by the EXIF orientation of the file that it was decoded from.
     */
    public static Bitmap adjustBitmap(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Only the three plain rotations set an angle. Any other tag value, including mirrored
        // ones, leaves 0, and the bitmap is returned as is.
        int angle = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }
        } catch (IOException e) {
            // An unreadable file or missing EXIF data is only logged, and the bitmap comes back
            // unturned.
            Log.v("KM", "No EXIF orientation for " + path, e);
        }
        if (angle == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // This returns a new bitmap. A 90° or 270° turn swaps the sides, so 400 x 300 becomes 300
        // x 400; true filters the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
