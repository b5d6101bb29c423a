/*
 * Robolectric tests of SwapWithEmojiActivity, which covers the detected faces in a generated photo
 * with emoji stickers on a StickerView. AsyncTasks wait in a paused executor until runTasks. shot,
 * touch and tap give the tests a picture of the view and single-finger input, and look draws one
 * sticker alone for pixel comparison. The tests cover placement on two faces, saving, replacing
 * every sticker from the emoji panel, back handling, removing and dragging stickers, the no-face
 * case and an unreadable file.
 */
package com.km.faceswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.km.faceswap.emoji.sticker.EmojiSticker;
import com.km.faceswap.emoji.view.StickerView;
import com.km.faceswap.fruitface.touch.StickerItem;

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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwapWithEmojiActivityTest {
    private static final int SKIN = Color.rgb(224, 172, 140);
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** A 320x240 photo (it fits the 320x470 test screen unscaled) with faces centred at (80 + 160 i, 110). */
    private File photo(int faces) throws Exception {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(235, 235, 235));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Steps 160 px per face, so photo(0) draws no oval and leaves plain grey; each oval spans
        // y 60 to 160, with its centre at 110.
        for (int x = 40; x < 40 + 160 * faces; x += 160) {
            p.setColor(SKIN);
            c.drawOval(new RectF(x, 60, x + 80, 160), p);
            p.setColor(Color.rgb(20, 20, 20));
            c.drawOval(new RectF(x + 15, 85, x + 30, 95), p);
            c.drawOval(new RectF(x + 50, 85, x + 65, 95), p);
            c.drawOval(new RectF(x + 25, 130, x + 55, 140), p);
        }
        // Each call overwrites the same cache file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private SwapWithEmojiActivity start(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwapWithEmojiActivity.class)
                .putExtra("url", file.getPath());
        SwapWithEmojiActivity activity = Robolectric.buildActivity(SwapWithEmojiActivity.class, intent).setup().get();
        runTasks();
        return activity;
    }

    private void runTasks() {
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shot(View view) {
        // The view must already be laid out, since a bitmap of width or height 0 cannot be
        // created.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event whose down and event times are both 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The sticker alone, drawn unscaled and unturned. */
    private static Bitmap look(StickerItem sticker) {
        // update is applied to the sticker passed in, so the placement set here stays on it;
        // callers read its centre before calling look.
        StickerItem.ItemListener place = new StickerItem.ItemListener();
        place.set(100, 100, false, 0, true, 1, 1, true, 0);
        sticker.update(place);
        // A fixed 200x200 canvas lets two stickers be compared with sameAs wherever they sat on
        // screen.
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(b));
        return b;
    }

    @Test
    public void twoFacesGetAStickerEachAndSaveOpensSharing() throws Exception {
        SwapWithEmojiActivity activity = start(photo(2));
        StickerView view = activity.findViewById(R.id.photoView);
        // The unscaled photo is centred vertically, so photo row r shows at view row top + r.
        int top = (view.getHeight() - 240) / 2;
        assertEquals(2, view.getImages().size());
        Bitmap shown = shot(view);
        for (int i = 0; i < 2; i++) {
            EmojiSticker sticker = view.getImages().get(i);
            assertEquals(80 + 160 * i, sticker.getCenterX(), 1.5);
            assertEquals(top + 110, sticker.getCenterY(), 1.5);
            // The test treats a sticker's unscaled side as 200 px (see look and the corner maths
            // below), so this asks for an on-screen width of about 81 px, close to the 80-px face.
            assertEquals(81, 200 * sticker.getScaleX(), 2);
            // The sticker hides the skin at the face centre.
            assertNotEquals(SKIN, shown.getPixel(80 + 160 * i, top + 110));
        }
        // Between the faces, 20 rows into the photo, no sticker covers the background.
        assertEquals(Color.rgb(235, 235, 235), shown.getPixel(160, top + 20));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        runTasks();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), next.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(next.getStringExtra("imageUrl"));
        // The saved picture keeps the photo's own 320x240 size rather than the view's size.
        assertEquals(320, saved.getWidth());
        assertEquals(240, saved.getHeight());
    }

    @Test
    public void panelEmojiReplacesAllStickersAndBackClosesThePanelFirst() throws Exception {
        SwapWithEmojiActivity activity = start(photo(2));
        StickerView view = activity.findViewById(R.id.photoView);
        List<EmojiSticker> before = new ArrayList<>(view.getImages());
        View panel = activity.findViewById(R.id.emojiPanel);
        assertEquals(View.GONE, panel.getVisibility());
        ((ViewGroup) activity.findViewById(R.id.emojiCategories)).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first TextView of the panel's first child group is the emoji to pick.
        TextView item = (TextView) ((ViewGroup) ((ViewGroup) panel).getChildAt(0)).getChildAt(0);
        item.performClick();

        // Picking closes the panel and swaps every sticker for a new object at the same centre
        // that draws like the picked emoji.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(2, view.getImages().size());
        Resources res = activity.getResources();
        Bitmap picked = look(new EmojiSticker(item.getText().toString(), res));
        // The picked emoji must draw differently from the escaped literal one.
        assertFalse(picked.sameAs(look(new EmojiSticker("\uD83D\uDE00", res))));
        for (int i = 0; i < 2; i++) {
            EmojiSticker sticker = view.getImages().get(i);
            assertFalse(before.contains(sticker));
            // Centres are read before look(sticker) changes this sticker's placement.
            assertEquals(before.get(i).getCenterX(), sticker.getCenterX(), 0.01);
            assertEquals(before.get(i).getCenterY(), sticker.getCenterY(), 0.01);
            assertTrue(look(sticker).sameAs(picked));
        }

        ((ViewGroup) activity.findViewById(R.id.emojiCategories)).getChildAt(0).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSelectedStickersCloseIconRemovesItAndFingersMoveStickers() throws Exception {
        SwapWithEmojiActivity activity = start(photo(2));
        StickerView view = activity.findViewById(R.id.photoView);
        EmojiSticker first = view.getImages().get(0), second = view.getImages().get(1);
        float half = 100 * first.getScaleX();
        // Top-left corner of the first sticker: its centre minus half of 200 * scale on each axis.
        int x = Math.round(first.getCenterX() - half), y = Math.round(first.getCenterY() - half);
        // The close icon's colour, sampled at (24, 24) of its drawable.
        int icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.btn_close_normal).getPixel(24, 24);
        // Before selection, the corner does not show that colour.
        assertNotEquals(icon, shot(view).getPixel(x, y));

        // The first tap on the corner selects the sticker, which then shows its close icon there.
        tap(view, x, y);
        assertEquals(2, view.getImages().size());
        assertEquals(icon, shot(view).getPixel(x, y));
        // Tapping the now visible icon removes the first sticker, leaving the second as the only
        // one.
        tap(view, x, y);
        assertEquals(1, view.getImages().size());
        assertSame(second, view.getImages().get(0));

        float cx = second.getCenterX(), cy = second.getCenterY();
        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        touch(view, MotionEvent.ACTION_MOVE, cx - 30, cy + 20);
        touch(view, MotionEvent.ACTION_UP, cx - 30, cy + 20);
        // A drag moves the sticker's centre by exactly the finger's offset, here -30 and +20.
        assertEquals(cx - 30, second.getCenterX(), 0.01);
        assertEquals(cy + 20, second.getCenterY(), 0.01);
    }

    @Test
    public void noFaceGetsOneCentredStickerAndANonPictureClosesWithAToast() throws Exception {
        StickerView view = start(photo(0)).findViewById(R.id.photoView);
        assertEquals(1, view.getImages().size());
        // With no face found, the single sticker sits at the view's centre.
        assertEquals(view.getWidth() / 2f, view.getImages().get(0).getCenterX(), 0.01);
        assertEquals(view.getHeight() / 2f, view.getImages().get(0).getCenterY(), 0.01);

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Text bytes under a .jpg name, so decoding the file as a picture fails.
            out.write("not a picture".getBytes());
        }
        SwapWithEmojiActivity activity = start(file);
        assertEquals(activity.getString(R.string.not_supported_file), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
