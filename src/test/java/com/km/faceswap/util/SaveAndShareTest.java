/*
 * Covers saving through SaveImageTask, sharing from SharingActivity, the demo screen's texts and
 * BitmapLoader's handling of EXIF rotation and non-images. save() runs the task and collects every
 * file the listener receives in the saved list. That relies on the @Before override running
 * background tasks inline and on idling the main looper. Each test gets a fresh instance, so saved
 * starts empty.
 */
package com.km.faceswap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.km.faceswap.FaceSwapDemoActivity;
import com.km.faceswap.R;
import com.km.faceswap.SharingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<File> saved = new ArrayList<>();

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // as on a device, the public folders lie under the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    private void save(Bitmap bitmap) {
        new SaveImageTask(app, bitmap, new ImageSaveListener() {
            @Override
            public void onImageSaved(File file) {
                saved.add(file);
            }
        }).execute();
        // Idles the main looper so anything the task posts there, such as its result, runs before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesAReadablePictureIntoPicturesAndSharesItAsContent() {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        save(bitmap);
        assertEquals(1, saved.size());
        File file = saved.get(0);
        // The file's path is the failure message.
        assertTrue(file.getPath(), file.getPath().startsWith(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        Bitmap read = BitmapFactory.decodeFile(file.getPath());
        assertEquals(120, read.getWidth());
        assertEquals(80, read.getHeight());

        Intent open = new Intent(app, SharingActivity.class).putExtra("imageUrl", file.getPath());
        Activity share = Robolectric.buildActivity(SharingActivity.class, open).setup().get();
        share.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // Sharing must wrap an ACTION_SEND intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream must be a content URI rather than a file path.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void aNullPictureIsNotSaved() {
        // A null bitmap must produce no file and the unable-to-save toast instead.
        save(null);
        assertTrue(saved.isEmpty());
        assertEquals(app.getString(R.string.unable_to_save), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoScreenSaysWhatEachFeatureNeeds() {
        String[] types = {"face_swap_type_animal", "face_swap_type_single_image_2_face", "face_swap_type_two_image"};
        int[] texts = {R.string.demo_animal, R.string.demo_single_image_2_face, R.string.demo_two_image};
        for (int i = 0; i < types.length; i++) {
            Intent intent = new Intent(app, FaceSwapDemoActivity.class);
            for (String type : types) {
                // Exactly one type flag is true in each run and the others are explicitly false,
                // so each expected text is tied to one flag.
                intent.putExtra(type, type.equals(types[i]));
            }
            Activity demo = Robolectric.buildActivity(FaceSwapDemoActivity.class, intent).setup().get();
            assertEquals(app.getString(texts[i]), ((TextView) demo.findViewById(R.id.textViewDemo)).getText().toString());
        }
    }

    @Test
    public void loaderTurnsByExifAndRefusesWhatIsNoPicture() throws Exception {
        // left half red, right half blue; EXIF says: turn 90 degrees clockwise to show upright
        Bitmap sideways = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                // Columns 0 to 19 are red and 20 to 39 blue.
                sideways.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
            }
        }
        File jpeg = new File(app.getCacheDir(), "sideways.jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        sideways.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // ROTATE_90 means the stored image must be turned 90 degrees clockwise, so the 40x20 image
        // becomes 20x40 with its red left half on top.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // The 100x100 bounds are larger than the picture, so only the width and height swap.
        Bitmap upright = BitmapLoader.loadBitmap(jpeg.getPath(), 100, 100);
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        // (10,5) lies in the top half, which must be red, and (10,35) in the bottom, which must be
        // blue; the 200 thresholds leave room for JPEG loss.
        assertTrue(Color.red(upright.getPixel(10, 5)) > 200);
        assertTrue(Color.blue(upright.getPixel(10, 35)) > 200);

        File text = new File(app.getCacheDir(), "notes.jpg");
        FileOutputStream notes = new FileOutputStream(text);
        notes.write("not a picture".getBytes("UTF-8"));
        notes.close();
        // A file with a .jpg name but text content must give null.
        assertNull(BitmapLoader.loadBitmap(text.getPath(), 10, 10));
    }
}
