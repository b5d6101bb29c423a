/*
 * Robolectric tests of FaceSwapActivity on a generated photo of one or two oval faces. AsyncTasks
 * wait in a paused executor until runTasks, so each test drives detection and saving step by step.
 * The tests check that the faces trade places, that a held finger shows the untouched photo, and
 * that save hands the swapped picture to SharingActivity. They also check that too few usable
 * faces or a missing file ends the screen.
 */
package com.km.faceswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;

import com.km.faceswap.emoji.view.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FaceSwapActivityTest {
    /**
     * Two clearly different skins, so a swap shows up as the two colours trading places.
     */
    private static final int SKIN1 = Color.rgb(224, 172, 140), SKIN2 = Color.rgb(150, 90, 60);
    private static final int GREY = Color.rgb(235, 235, 235);
    /**
     * Holds AsyncTask work until runTasks; JUnit builds a fresh instance, and so a fresh executor,
     * for each test method.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Read by start for every face after the first; withoutSecondEyes clears it.
     */
    private boolean secondFaceEyes = true;

    @Before
    public void setUp() {
        // Must come before any activity is built, or that activity's tasks would not be held here.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** A 320x240 photo (shown unscaled on the 320-wide test screen) with faces centred at (80 + 160 i, 110). */
    private FaceSwapActivity start(int... skins) throws Exception {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(GREY);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < skins.length; i++) {
            // Left edge of face i: for i = 1, x = 200, so the oval spans 200 to 280 and its eyes
            // 215 to 230 and 250 to 265.
            int x = 40 + 160 * i;
            p.setColor(skins[i]);
            c.drawOval(new RectF(x, 40, x + 80, 180), p);
            // With secondFaceEyes off, later faces get their eyes in skin colour, leaving no dark
            // eyes to find.
            p.setColor(i == 0 || secondFaceEyes ? Color.rgb(20, 20, 20) : skins[i]);
            c.drawOval(new RectF(x + 15, 85, x + 30, 95), p);
            c.drawOval(new RectF(x + 50, 85, x + 65, 95), p);
            p.setColor(Color.rgb(20, 20, 20));
            c.drawOval(new RectF(x + 25, 140, x + 55, 150), p);
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceSwapActivity.class).putExtra("url", f.getPath());
        FaceSwapActivity activity = Robolectric.buildActivity(FaceSwapActivity.class, intent).setup().get();
        runTasks();
        return activity;
    }

    private void runTasks() {
        // Background bodies run first, then idling the main looper delivers the results they
        // posted.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertColour(int expected, int actual) {
        // Each channel may differ by up to 7; the failure message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    /** The first face's, the second face's and the background's colours in the picture. */
    private static void assertFaces(Bitmap picture, int first, int second) {
        // (80, 120) lies inside the first oval, below the eyes (y 85 to 95) and above the mouth (y
        // 140 to 150), so it is plain skin. (160, 110) is in the gap between an oval ending at x
        // 120 and one starting at x 200. (10, 230) is below both ovals.
        assertColour(first, picture.getPixel(80, 120));
        assertColour(second, picture.getPixel(240, 120));
        assertColour(GREY, picture.getPixel(160, 110));
        assertColour(GREY, picture.getPixel(10, 230));
    }

    @Test
    public void swapsTheTwoFacesShowsTheOriginalWhileHeldAndSaves() throws Exception {
        FaceSwapActivity activity = start(SKIN1, SKIN2);
        StickerView view = activity.findViewById(R.id.sticker);
        // Right after start the faces are already swapped.
        assertFaces(view.getSavedBitmap(), SKIN2, SKIN1);

        // While a finger is down the original photo is shown; lifting it brings the swap back.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertFaces(view.getSavedBitmap(), SKIN1, SKIN2);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        assertFaces(view.getSavedBitmap(), SKIN2, SKIN1);

        shadowOf(activity).clickMenuItem(R.id.action_save);
        runTasks();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), next.getComponent().getClassName());
        // The file named by imageUrl must hold the swapped picture, not the original.
        assertFaces(BitmapFactory.decodeFile(next.getStringExtra("imageUrl")), SKIN2, SKIN1);
    }

    @Test
    public void oneFaceOrASecondFaceWithoutEyesOpensTheDemoScreen() throws Exception {
        // start(SKIN1) is built before withoutSecondEyes turns the eyes off, because array
        // initializer elements are evaluated left to right.
        for (FaceSwapActivity activity : new FaceSwapActivity[]{start(SKIN1), withoutSecondEyes()}) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(FaceSwapDemoActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("face_swap_type_single_image_2_face", false));
            assertTrue(activity.isFinishing());
        }
    }

    private FaceSwapActivity withoutSecondEyes() throws Exception {
        secondFaceEyes = false;
        return start(SKIN1, SKIN2);
    }

    @Test
    public void aMissingPhotoClosesTheScreenWithANote() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceSwapActivity.class).putExtra("url", "/no/such.png");
        FaceSwapActivity activity = Robolectric.buildActivity(FaceSwapActivity.class, intent).setup().get();
        runTasks();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.not_supported_file), ShadowToast.getTextOfLatestToast());
    }
}
