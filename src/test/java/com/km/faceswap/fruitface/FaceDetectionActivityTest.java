/*
 * Drives the fruit-face screen under Robolectric on a picture with no detectable face, then checks
 * the fallback markers, marker dragging, the fruit placed by Done, the category strip and saving.
 * start() builds the activity with the picture as its "url" extra and runs its creation between
 * the queueTasks and finishTasks helpers of the animal mask test. Every test must call start()
 * first, because it sets the activity and view fields that the other helpers read. drag() sends
 * touches through the window, and fruitAt() samples the view's saved bitmap, so both depend on the
 * view's position in the window and on its image rectangle.
 */
package com.km.faceswap.fruitface;

import static com.km.faceswap.animalmask.AnimalMaskActivityTest.finishTasks;
import static com.km.faceswap.animalmask.AnimalMaskActivityTest.picture;
import static com.km.faceswap.animalmask.AnimalMaskActivityTest.queueTasks;
import static com.km.faceswap.animalmask.AnimalMaskActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.km.faceswap.R;
import com.km.faceswap.SharingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionActivityTest {
    @Rule
    public TemporaryFolder photos = new TemporaryFolder();
    private FaceDetectionActivity activity;
    private FaceDetectionView view;

    /**
     * Must run before drag or fruitAt, since both read the activity and view fields assigned here.
     */
    private void start() throws Exception {
        queueTasks();
        Intent intent = new Intent().putExtra("url", picture(photos.getRoot(), true)).putExtra("activity", true);
        activity = Robolectric.buildActivity(FaceDetectionActivity.class, intent).setup().get();
        view = (FaceDetectionView) activity.findViewById(R.id.sticker);
        finishTasks();
    }

    /** A finger drag from a point of the view, given to the window, so what lies over the view takes it first. */
    private void drag(float x, float y, float dx, float dy) {
        int[] at = new int[2];
        // Points are given in view coordinates, and adding the view's offset in the window turns
        // them into the coordinates the decor view expects.
        view.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x + at[0], y + at[1]));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx + at[0], y + dy + at[1]));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + dx + at[0], y + dy + at[1]));
    }

    /** Whether the saved picture at a point of the view has about the fruit's colour. */
    private boolean fruitAt(int drawable, float x, float y) {
        // The saved bitmap starts at imageRect's top-left corner, so that corner is subtracted; a
        // point outside the image makes getPixel throw.
        int pixel = view.getSavedBitmap().getPixel((int) (x - view.imageRect.left), (int) (y - view.imageRect.top));
        // The drawable's top-left pixel is taken as the fruit's colour.
        int fruit = BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0);
        // Colours match when the red, green and blue differences sum to under 24, e.g. differences
        // of 10, 8 and 5 give 23 and match, while 10, 8 and 6 give 24 and do not.
        return Math.abs(Color.red(pixel) - Color.red(fruit)) + Math.abs(Color.green(pixel) - Color.green(fruit))
                + Math.abs(Color.blue(pixel) - Color.blue(fruit)) < 24;
    }

    @Test
    public void defaultMarkersAreDraggedAndDonePlacesFruitOverTheHead() throws Exception {
        start();
        assertEquals("Unable to detect face!", ShadowToast.getTextOfLatestToast());
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // Expected default markers: the eyes are 20% of screen width apart at 30% of its height,
        // and the mouth is one gap below; e.g. a 480x800 screen gives gap 96 and top 240, eyes at
        // (192,240) and (288,240), mouth at (240,336).
        int gap = (int) (0.2 * screen.x), top = (int) (0.3 * screen.y);
        assertEquals(3, view.getmListDrawRect().size());
        assertEquals(new Point(screen.x / 2 - gap / 2, top), view.getmPointLeftEye());
        assertEquals(new Point(screen.x / 2 + gap / 2, top), view.getmPointRightEye());
        assertEquals(new Point(screen.x / 2, top + gap), view.getmPointMouth());

        // one finger drags the marker under it; a touch beside the markers moves none
        drag(screen.x / 2 - gap / 2, top, -10, 6);
        Point eye = view.getmPointLeftEye();
        assertEquals(new Point(screen.x / 2 - gap / 2 - 10, top + 6), eye);
        // (2,2) lies far from all three markers, so the left eye must keep its dragged position.
        drag(2, 2, 30, 30);
        assertEquals(eye, view.getmPointLeftEye());

        activity.findViewById(R.id.imageButtonDone).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.imageButtonDone).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutCategory).getVisibility());
        // the head box: the eyes' and mouth's box widened by 1.5 of it on each side, 2 above and
        // 0.75 below; the fruit fits its height, centred (its top is above the picture)
        int width = screen.x / 2 + gap / 2 - eye.x, height = top + gap - eye.y;
        // The head box starts 2*height above the eye and is 3.75*height tall (2 + 1 + 0.75), so
        // centreY is its middle.
        float centreX = eye.x + width / 2f, centreY = eye.y - 2 * height + 3.75f * height / 2;
        assertTrue(fruitAt(R.drawable.fruit_1, centreX, centreY));
        // A fruit fitted to 3.75*height reaches 1.875*height from the centre, so 1.85 lies inside
        // it and 1.9 outside, both downwards and sideways.
        assertTrue(fruitAt(R.drawable.fruit_1, centreX, centreY + 1.85f * height));
        assertFalse(fruitAt(R.drawable.fruit_1, centreX, centreY + 1.9f * height));
        assertTrue(fruitAt(R.drawable.fruit_1, centreX + 1.85f * height, centreY));
        assertFalse(fruitAt(R.drawable.fruit_1, centreX + 1.9f * height, centreY));

        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.containerCategory);
        assertEquals(12, strip.getChildCount());
        // Layout runs only when the main looper idles, so child heights are still zero before
        // this.
        shadowOf(Looper.getMainLooper()).idle();
        // the strip is one row of small squares at the bottom, the fruit above it
        assertTrue(strip.getChildAt(0).getHeight() > 0 && strip.getChildAt(0).getHeight() <= screen.y / 5);
        strip.getChildAt(4).performClick();
        assertTrue(fruitAt(R.drawable.fruit_5, centreX, centreY));

        // the fruit, no longer the markers, follows the finger; the first fruit is gone
        drag(centreX, centreY, 0, 80);
        // After the 80-pixel drag, a point that lay just outside the fruit's lower edge now shows
        // the new fruit.
        assertTrue(fruitAt(R.drawable.fruit_5, centreX, centreY + 1.9f * height));
        // The first fruit would have covered 1.3*height above the centre, so its absence there
        // shows it was replaced rather than kept under the new one.
        assertFalse(fruitAt(R.drawable.fruit_1, centreX, centreY - 1.3f * height));
        assertEquals(eye, view.getmPointLeftEye());
    }

    @Test
    public void closingHidesTheInfoAndSaveSharesThePicture() throws Exception {
        start();
        activity.findViewById(R.id.imageButtonActivityStickerCloseNotification).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutActivityStickerInfo).getVisibility());

        activity.findViewById(R.id.imageButtonDone).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The save runs as a queued task, so the sharing intent exists only after finishTasks.
        finishTasks();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(share.getStringExtra("imageUrl"));
        // The saved picture takes imageRect's size, so only the image area is written, not the
        // whole view.
        assertEquals((int) view.imageRect.width(), saved.getWidth());
        assertEquals((int) view.imageRect.height(), saved.getHeight());
    }
}
