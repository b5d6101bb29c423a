package com.km.faceswap.twophotoswap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Pastes a face cut from one picture onto another.
 */
public class BitmapSwapper {

    /** How many pixels just inside a face's outline fade out. */
    private static final int FADE = 4;

    /**
     * Softens the hard edge of a face cut out along its outline: the alpha fades over the few
     * pixels just inside the outline. The crop keeps its size and origin, so offsets measured
     * from its top-left corner stay valid.
     */
    public static Bitmap trimBitmap(Bitmap crop) {
        int width = crop.getWidth();
        int height = crop.getHeight();
        int[] pixels = new int[width * height];
        crop.getPixels(pixels, 0, width, 0, 0, width, height);
        // Chamfer distance (in pixels, up to FADE + 1) from each pixel to the transparent outside.
        int[] distance = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (Color.alpha(pixels[i]) == 0) {
                    distance[i] = 0;
                } else if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    distance[i] = 1;
                } else {
                    distance[i] = Math.min(FADE + 1, Math.min(distance[i - 1], distance[i - width]) + 1);
                }
            }
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                int i = y * width + x;
                if (x < width - 1) {
                    distance[i] = Math.min(distance[i], distance[i + 1] + 1);
                }
                if (y < height - 1) {
                    distance[i] = Math.min(distance[i], distance[i + width] + 1);
                }
                if (distance[i] > 0 && distance[i] <= FADE) {
                    int c = pixels[i];
                    pixels[i] = Color.argb(Color.alpha(c) * distance[i] / (FADE + 1),
                            Color.red(c), Color.green(c), Color.blue(c));
                }
            }
        }
        Bitmap trimmed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        trimmed.setPixels(pixels, 0, width, 0, 0, width, height);
        return trimmed;
    }

    /**
     * A new bitmap: the target with the face drawn at (left, top), turned by
     * (faceAngle - targetAngle) degrees about the face's centre, and only inside targetBounds, the
     * outline bounds of the face that it replaces. The target itself is left untouched.
     */
    public static Bitmap blend(Bitmap target, Bitmap face, float left, float top,
                               float targetAngle, float faceAngle, RectF targetBounds) {
        Bitmap result = target.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.clipRect(targetBounds);
        Matrix matrix = new Matrix();
        matrix.setRotate(faceAngle - targetAngle, face.getWidth() / 2f, face.getHeight() / 2f);
        matrix.postTranslate(left, top);
        canvas.drawBitmap(face, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }
}
