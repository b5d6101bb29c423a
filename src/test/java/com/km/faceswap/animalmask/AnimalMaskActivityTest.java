/*
 * Robolectric tests of AnimalMaskActivity, which places an animal mask on a detected face in a
 * generated picture. AsyncTasks are kept in a static queue by queueTasks and run in order by
 * finishTasks, so a test can draw the view before detection ends. assertPlaced recomputes the
 * expected mask centre from MaskPointTable. The tests cover placement, colouring and picking
 * masks, one- and two-finger gestures, saving, a missing file, a wide picture after a tall one,
 * and a picture without a face.
 */
package com.km.faceswap.animalmask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.km.faceswap.FaceSwapDemoActivity;
import com.km.faceswap.R;
import com.km.faceswap.SharingActivity;
import com.km.faceswap.fruitface.touch.StickerItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnimalMaskActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Static because the static queueTasks and finishTasks use it; it outlives a single test,
     * which is why queueTasks clears it.
     */
    private static final List<Runnable> tasks = new ArrayList<>();
    private AnimalMaskActivity activity;
    private AnimalMaskView view;

    /** AsyncTasks wait in a queue for finishTasks. */
    public static void queueTasks() {
        tasks.clear();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    /** Runs the queued AsyncTasks to the end, the main looper after each. */
    public static void finishTasks() {
        // The emptiness check runs again after each task, so work queued while a task or its
        // posted results run is finished too; tasks are taken from the front to keep submission
        // order.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            // Idling after each task delivers its results to the main thread before the next task
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A 400x400 picture, with a face (eyes at x 160 and 240, y 162) or without. */
    public static String picture(File dir, boolean face) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 235, 235));
        Paint paint = new Paint();
        if (face) {
            paint.setColor(Color.rgb(224, 172, 140));
            // The oval covers x 100 to 300 and y 60 to 340; the eye ovals are centred at x 160 and
            // 240, y 162.5.
            canvas.drawOval(new RectF(100, 60, 300, 340), paint);
            paint.setColor(Color.rgb(20, 20, 20));
            canvas.drawOval(new RectF(140, 150, 180, 175), paint);
            canvas.drawOval(new RectF(220, 150, 260, 175), paint);
            canvas.drawOval(new RectF(160, 260, 240, 285), paint);
        }
        File file = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A touch event with one pointer per x, y pair. */
    public static MotionEvent touch(int action, float... xy) {
        // Values are read as x, y pairs; an odd last value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow pair order: 0 for the first finger and 1 for the second.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Meta and button state are 0 and precision is 1 on both axes; for ACTION_POINTER_DOWN the
        // caller puts the pointer index into action.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void start(boolean face) throws Exception {
        // The queue must be in place before the activity starts its tasks.
        queueTasks();
        Intent intent = new Intent().putExtra("url", picture(folder.getRoot(), face));
        activity = Robolectric.buildActivity(AnimalMaskActivity.class, intent).setup().get();
        view = (AnimalMaskView) activity.findViewById(R.id.animal_mask_view);
        // Idles the main looper so work posted during setup runs before the first draw.
        shadowOf(Looper.getMainLooper()).idle();
        // as on a device, the screen is drawn before the detection ends
        draw();
        finishTasks();
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private StickerItem onlyMask() {
        assertEquals(1, view.getImages().size());
        return view.getImages().get(0);
    }

    /** The mask's centre: its template's first point on the left-hand eye, scaled by the eye gap. */
    private void assertPlaced(int row) {
        // The picture is drawn scaled into dest, so a photo x maps to dest.left + x * scale.
        float scale = view.getDest().width() / 400f;
        float eyeX = 159.5f * scale + view.getDest().left, eyeY = 162f * scale + view.getDest().top;
        Point[] template = MaskPointTable.points[row];
        // size grows by 1/100 for each pixel by which the on-screen eye gap, 80 * scale, exceeds
        // the template's gap. For scale 1 and a template gap of 60, size = 1 + 20 / 100 = 1.2.
        float size = 1 + ((int) (80 * scale) - (template[1].x - template[0].x)) / 100f;
        StickerItem mask = onlyMask();
        // Template point (150, 150) lands on the mask centre: with size 1.2 and template[0].x =
        // 100, centreX = eyeX + 50 * 1.2 = eyeX + 60.
        assertEquals(eyeX + (150 - template[0].x) * size, mask.getCenterX(), 2);
        assertEquals(eyeY + (150 - template[0].y) * size, mask.getCenterY(), 2);
    }

    private boolean maskIsGrey() {
        StickerItem mask = onlyMask();
        int pixel = draw().getPixel((int) mask.getCenterX(), (int) mask.getCenterY());
        // The mask must cover its own centre, so background grey there fails the test.
        assertNotEquals(Color.rgb(235, 235, 235), pixel);
        // Equal red and blue is taken to mean the grey, uncoloured mask.
        return Color.red(pixel) == Color.blue(pixel);
    }

    @Test
    public void masksTheFaceThenColoursAndPicksAnother() throws Exception {
        start(true);
        assertPlaced(0);
        assertTrue(maskIsGrey());

        shadowOf(activity).clickMenuItem(R.id.action_colored);
        finishTasks();
        assertPlaced(0);
        // After colouring, the placement stays the same but the mask is coloured.
        assertTrue(!maskIsGrey());

        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.animal_face_layout);
        // One button per mask; picking the fourth places template row 3 and shows it grey again.
        assertEquals(14, strip.getChildCount());
        strip.getChildAt(3).performClick();
        finishTasks();
        assertPlaced(3);
        assertTrue(maskIsGrey());
    }

    @Test
    public void fingersMoveAndScaleTheMaskAndSaveShares() throws Exception {
        start(true);
        StickerItem mask = onlyMask();
        float x = mask.getCenterX(), y = mask.getCenterY();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 30, y + 20));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 30, y + 20));
        assertEquals(x + 30, mask.getCenterX(), 0.01);
        assertEquals(y + 20, mask.getCenterY(), 0.01);

        x += 30;
        y += 20;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 20, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - 20, y, x + 20, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y));
        // The finger gap doubles from 40 to 80 px, so scale 2 is expected, with the centre kept at
        // the fingers' midpoint x.
        assertEquals(2, mask.getScaleX(), 0.01);
        assertEquals(x, mask.getCenterX(), 0.01);

        shadowOf(activity).clickMenuItem(R.id.action_save);
        finishTasks();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
        // Save writes a non-empty file and hands its path to SharingActivity.
        assertTrue(new File(share.getStringExtra("imageUrl")).length() > 0);
    }

    @Test
    public void aMissingPhotoClosesTheScreenWithANote() {
        queueTasks();
        activity = Robolectric.buildActivity(AnimalMaskActivity.class, new Intent().putExtra("url", "/no/such.png")).setup().get();
        finishTasks();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.not_supported_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWidePictureAfterATallOneIsDrawnFromTheLeftEdge() throws Exception {
        start(false);
        // A tall picture and then a wide one are each drawn, because dest is checked only after
        // drawing; the wide picture must span the full view width from x 0.
        view.setBitmap(Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888));
        draw();
        view.setBitmap(Bitmap.createBitmap(1000, 100, Bitmap.Config.ARGB_8888));
        draw();
        assertEquals(0, view.getDest().left);
        assertEquals(view.getWidth(), view.getDest().right);
    }

    @Test
    public void noFaceOpensTheDemo() throws Exception {
        start(false);
        Intent demo = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceSwapDemoActivity.class.getName(), demo.getComponent().getClassName());
        // Without a face, the demo opens in animal mode and this screen finishes.
        assertTrue(demo.getBooleanExtra("face_swap_type_animal", false));
        assertTrue(activity.isFinishing());
    }
}
