/*
 * Robolectric test of FaceTrackerActivity's camera path. It draws a frame with one face, converts
 * it to NV21 as a camera preview delivers it, and feeds it through the shadow camera's preview
 * callback. It then draws the activity's content to check that the frame and the eye landmarks
 * appear, and that pausing releases the camera.
 */
package com.km.faceswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceTrackerActivityTest {

    /** The picture as the camera hands it over: NV21 (luma plane, then V and U at half size). */
    private static byte[] nv21(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        // A full luma plane plus one V,U pair per 2x2 block: 640x480 gives 307200 + 153600 =
        // 460800 bytes.
        byte[] data = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = picture.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Integer BT.601 conversion. For the grey 235 background, Y = ((220 * 235 + 128)
                // >> 8) + 16 = 218, and V and U both come out at 128 because the chroma weights of
                // each row sum to zero.
                data[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is sampled once per 2x2 block, from its top-left pixel.
                if (y % 2 == 0 && x % 2 == 0) {
                    // Each chroma row serves two picture rows and holds w bytes, that is w / 2
                    // interleaved pairs; an even x lands on the pair's first byte, V, with U after
                    // it.
                    int uv = w * h + (y / 2) * w + x;
                    data[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    data[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return data;
    }

    @Test
    public void showsEachFrameWithTheLandmarksOfItsFaces() {
        ActivityController<FaceTrackerActivity> controller = Robolectric.buildActivity(FaceTrackerActivity.class).setup();
        // The activity keeps its camera in a private field, which is read here by reflection.
        Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(235, 235, 235));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(224, 172, 140));
        canvas.drawOval(220, 100, 420, 380, paint);
        paint.setColor(Color.rgb(20, 20, 20));
        canvas.drawCircle(280, 200, 12, paint);
        canvas.drawCircle(360, 200, 12, paint);
        canvas.drawOval(290, 300, 350, 320, paint);
        shadowOf(camera).invokePreviewCallback(nv21(picture));

        View overlay = controller.get().findViewById(android.R.id.content);
        // The content view is measured and laid out at the frame's size by hand, so draw has a
        // 640x480 area to paint.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 640, 480);
        Bitmap shown = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(shown));
        // the frame itself: skin on the cheek, grey background
        int cheek = shown.getPixel(250, 260);
        assertTrue(Color.red(cheek) > 200 && Color.blue(cheek) < 170);
        assertTrue(Math.abs(Color.red(shown.getPixel(20, 20)) - 235) < 8);
        // the landmark rings (green, radius 3) around each eye's centre
        for (int eyeX : new int[]{280, 360}) {
            // Three pixels right of each eye's centre lies on that eye's ring.
            int ring = shown.getPixel(eyeX + 3, 200);
            assertTrue(Integer.toHexString(ring), Color.green(ring) > 200 && Color.red(ring) < 80);
        }

        // Pausing must release the camera and stop the preview.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(false, shadowOf(camera).isPreviewing());
    }
}
