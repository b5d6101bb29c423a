/*
 * Exercises the gallery pickers. writePhotos() puts three dated images and a text file into public
 * folders. open() and tap() build an activity or tap a grid cell and then idle the main looper, so
 * the gallery's scan and thumbnail loads finish. The tests check listing order, thumbnails,
 * selection limits, results and the empty state. Background tasks run inline through the @Before
 * override, and photos holds absolute paths newest first, matching the expected grid order.
 */
package com.km.gallerywithstickerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.km.faceswap.FaceSwapActivity;
import com.km.faceswap.R;
import com.km.faceswap.WelcomeScreen;
import com.km.gallerywithstickerlibrary.gallery.GalleryConfig;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.gallerywithstickerlibrary.multiselection.GalleryMultiSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Filled by writePhotos; the path at index i is the one expected at grid position i.
     */
    private final String[] photos = new String[3];

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Newest first: a PNG in Pictures, a JPEG in a DCIM sub-folder, a PNG in a Pictures sub-folder. */
    private void writePhotos() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The files lie in a top folder and in sub-folders of two public directories, one with an
        // upper-case extension, and all three must still be listed.
        File[] files = {new File(pictures, "c.png"), new File(dcim, "Camera/b.JPEG"), new File(pictures, "Trip/a.png")};
        for (int i = 0; i < files.length; i++) {
            files[i].getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            // Each file gets its own colour, its red channel 40 times its index.
            bitmap.eraseColor(Color.rgb(40 * i, 90, 200));
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                bitmap.compress(i == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
            }
            // Each file is one minute older than the one before, so index 0 is the newest.
            files[i].setLastModified(1_600_000_000_000L - i * 60_000L);
            photos[i] = files[i].getAbsolutePath();
        }
        // A non-image file that must be left out, as the count of 3 checks.
        new File(pictures, "notes.txt").createNewFile();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tap(Activity activity, int position) {
        ((GridView) activity.findViewById(R.id.gridViewPhotos)).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singlePickerListsPhotosNewestFirstAndReturnsTheTappedOne() throws Exception {
        writePhotos();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeScreen home = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        home.onClickGallaryBtn(null);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();

        GalleryTabActivity picker = open(GalleryTabActivity.class, request.intent);
        assertEquals(picker.getString(R.string.select_image), picker.getSupportActionBar().getTitle().toString());
        GridView grid = picker.findViewById(R.id.gridViewPhotos);
        assertEquals(3, grid.getCount());
        for (int i = 0; i < 3; i++) assertEquals(photos[i], grid.getItemAtPosition(i));
        // Thumbnails must be smaller than the 800-pixel-wide source.
        assertTrue(((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap().getWidth() < 800);
        assertEquals(View.GONE, picker.findViewById(R.id.textViewEmpty).getVisibility());

        tap(picker, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Hands the picker's result to home, which must then open the editor with the chosen path.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(FaceSwapActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photos[1], editor.getStringExtra("url"));
    }

    @Test
    public void multiPickerReturnsTheLimitOfPhotosInTheOrderChosen() throws Exception {
        writePhotos();
        // The limit of 2 drives both the title counter and the selection cap.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryMultiSelectionActivity.class)
                .putExtra(GalleryConfig.TITLE, "Pick").putExtra(GalleryConfig.DONE_BUTTON_DRAWABLE, R.drawable.selector_done_btn)
                .putExtra(GalleryConfig.TITLE_SELECTION_LIMIT, 2).putExtra(GalleryConfig.SELECTION_LIMIT, 2);
        GalleryMultiSelectionActivity picker = open(GalleryMultiSelectionActivity.class, intent);
        Button done = picker.findViewById(R.id.buttonDone);
        assertTrue(done.isShown());
        tap(picker, 2);
        assertEquals("Pick (1 of 2)", picker.getSupportActionBar().getTitle().toString());
        // Done stays disabled until the number chosen reaches the limit.
        assertFalse(done.isEnabled());
        View marked = ((GridView) picker.findViewById(R.id.gridViewPhotos)).getChildAt(2);
        // A selected cell shows the accent colour as its background.
        assertEquals(picker.getColor(R.color.colorAccent), ((ColorDrawable) marked.getBackground()).getColor());
        tap(picker, 0);
        tap(picker, 1); // beyond the limit: ignored
        assertEquals("Pick (2 of 2)", picker.getSupportActionBar().getTitle().toString());
        assertTrue(done.isEnabled());
        tap(picker, 2); // deselects
        assertFalse(done.isEnabled());
        // With position 2 deselected, position 1 becomes the second pick after 0.
        tap(picker, 1);
        assertFalse(picker.isFinishing());

        done.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result list follows tap order, with photos 0 and then 1.
        assertEquals(Arrays.asList(photos[0], photos[1]),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("arrayImage"));
    }

    @Test
    public void emptyDeviceShowsTheEmptyLineAndBackCancels() {
        // No photos are written, so the scan finds none.
        GalleryTabActivity picker = open(GalleryTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryTabActivity.class));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.textViewEmpty).getVisibility());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
