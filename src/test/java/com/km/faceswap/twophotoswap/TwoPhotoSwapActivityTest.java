/*
 * Tests the two-photo face swap end to end. photo() draws a synthetic face into a PNG in the
 * public Pictures folder. swap() opens the screen, answers its multi-picker request by tapping the
 * first two grid items, and hands the picker's result back. The tests then sample the shown bitmap
 * and the saved files. Background tasks run inline through the @Before executor override, and the
 * main looper is idled after each step so posted work finishes. Modification times set the grid
 * order, so the newer file is item 0.
 */
package com.km.faceswap.twophotoswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.km.faceswap.FaceSwapDemoActivity;
import com.km.faceswap.R;
import com.km.faceswap.SharingActivity;
import com.km.gallerywithstickerlibrary.multiselection.GalleryMultiSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TwoPhotoSwapActivityTest {

    /**
     * The two skin tones differ by more than 12 in every channel, so assertColour can tell them
     * apart.
     */
    private static final int SKIN1 = Color.rgb(224, 172, 140);
    private static final int SKIN2 = Color.rgb(170, 110, 80);

    @Before
    public void runTasksInline() {
        // Runs background tasks on the calling thread, so loading and swapping finish before the
        // asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A 300x400 light grey photo with one face (none when skin is 0) of width w centred at (cx, cy). */
    private static void photo(String name, int skin, float cx, float cy, float w, long modified) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 235, 235));
        if (skin != 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(skin);
            // The face is an oval w wide and 1.3w tall, with eyes and mouth as dark ovals placed
            // relative to w; e.g. w=160 at (150,200) gives eyes centred at x 118 and 182, spanning
            // y 156.8 to 176.
            canvas.drawOval(new RectF(cx - w / 2, cy - w * 0.65f, cx + w / 2, cy + w * 0.65f), paint);
            paint.setColor(Color.rgb(20, 20, 20));
            for (int side = -1; side <= 1; side += 2) {
                float ex = cx + side * w * 0.2f;
                canvas.drawOval(new RectF(ex - w * 0.07f, cy - w * 0.27f, ex + w * 0.07f, cy - w * 0.15f), paint);
            }
            canvas.drawOval(new RectF(cx - w * 0.15f, cy + w * 0.25f, cx + w * 0.15f, cy + w * 0.33f), paint);
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The modification time decides which photo the picker lists first.
        file.setLastModified(modified);
    }

    /** Opens the screen and picks the two photos in the multi picker that it opens (first the newer). */
    private static TwoPhotoSwapActivity swap() {
        TwoPhotoSwapActivity activity = Robolectric.buildActivity(TwoPhotoSwapActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request code the screen uses when it opens the picker.
        assertEquals(1011, request.requestCode);
        GalleryMultiSelectionActivity picker =
                Robolectric.buildActivity(GalleryMultiSelectionActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = picker.findViewById(R.id.gridViewPhotos);
        // Positions 0 and 1 are the two newest photos, and tapping order becomes selection order.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        picker.findViewById(R.id.buttonDone).performClick();
        // Passes the picker's result code and intent back into the waiting activity, as the system
        // would.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Bitmap shown(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewOutput)).getDrawable()).getBitmap();
    }

    /** Asserts the colour at (x, y), given in the 300x400 photo, is near the expected one. */
    private static void assertColour(int expected, Bitmap bitmap, float x, float y) {
        // Sample points are in 300x400 photo coordinates and are scaled by the shown bitmap's
        // width, e.g. a result 600 wide maps (150,215) to (300,430).
        float scale = bitmap.getWidth() / 300f;
        int actual = bitmap.getPixel((int) (x * scale), (int) (y * scale));
        // Each channel must be within 11 of the expected value; the actual pixel in hex is the
        // failure message.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(actual) - Color.red(expected)) < 12
                && Math.abs(Color.green(actual) - Color.green(expected)) < 12
                && Math.abs(Color.blue(actual) - Color.blue(expected)) < 12);
    }

    @Test
    public void swapsTheFacesTogglesAndSaves() throws Exception {
        photo("one.png", SKIN1, 150, 200, 160, 2_000_000_000L);
        photo("two.png", SKIN2, 130, 180, 120, 1_000_000_000L);
        TwoPhotoSwapActivity activity = swap();

        // (150,215) lies inside the first photo's face oval but clear of its eyes and mouth, so it
        // shows whichever skin was pasted there.
        assertColour(SKIN2, shown(activity), 150, 215); // the first photo with the second face
        assertColour(Color.rgb(235, 235, 235), shown(activity), 20, 20);

        // Tapping the output switches between the two swapped results.
        activity.findViewById(R.id.imageViewOutput).performClick();
        assertColour(SKIN1, shown(activity), 130, 195); // the second photo with the first face
        // Saving twice checks that a save leaves the shown result in place.
        for (int i = 0; i < 2; i++) { // each save writes the shown picture
            shadowOf(activity).clickMenuItem(R.id.action_save);
            shadowOf(Looper.getMainLooper()).idle();
            Intent sharing = shadowOf(activity).getNextStartedActivity();
            assertEquals(SharingActivity.class.getName(), sharing.getComponent().getClassName());
            assertColour(SKIN1, BitmapFactory.decodeFile(sharing.getStringExtra("imageUrl")), 130, 195);
        }

        activity.findViewById(R.id.imageViewOutput).performClick();
        activity.onBackPressed(); // the shown result is still drawn while the screen closes
        // Drawing the view after back checks that its bitmap can still be drawn; the test passes
        // if draw does not throw.
        activity.findViewById(R.id.imageViewOutput).draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void withoutFacesOpensTheDemoAndACancelledPickerCloses() throws Exception {
        // Skin 0 draws no face, so detection finds nothing in either photo.
        photo("one.png", 0, 0, 0, 0, 2_000_000_000L);
        photo("two.png", 0, 0, 0, 0, 1_000_000_000L);
        TwoPhotoSwapActivity activity = swap();
        Intent demo = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceSwapDemoActivity.class.getName(), demo.getComponent().getClassName());
        assertTrue(demo.getBooleanExtra("face_swap_type_two_image", false));
        assertTrue(activity.isFinishing());

        TwoPhotoSwapActivity cancelled = Robolectric.buildActivity(TwoPhotoSwapActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(cancelled).getNextStartedActivityForResult();
        // A cancelled picker result with null data must make the screen finish.
        shadowOf(cancelled).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }
}
