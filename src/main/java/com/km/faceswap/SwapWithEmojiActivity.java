/*
 * Lets the user cover the faces in a gallery photo with emoji stickers and save the result. On
 * creation it loads the image named in the launching intent, scales it to fit the screen, shows it
 * in the sticker view and runs face detection in the background. Detection fills two parallel
 * lists with face rectangles in screen coordinates and face tilt angles. A random emoji is then
 * placed on every face, or as one centered sticker if no face was found. Picking an emoji from the
 * fragment replaces all stickers the same way, and saving deselects the stickers, writes the
 * view's bitmap and opens the sharing screen.
 */
package com.km.faceswap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.image.loader.core.PhotoLoader;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.km.faceswap.emoji.EmojiFragment;
import com.km.faceswap.emoji.EmojiSelector;
import com.km.faceswap.emoji.model.Emoji;
import com.km.faceswap.emoji.sticker.EmojiSticker;
import com.km.faceswap.emoji.sticker.event.StickerEvent;
import com.km.faceswap.emoji.view.StickerView;
import com.km.faceswap.util.BitmapLoader;
import com.km.faceswap.util.BitmapResizer;
import com.km.faceswap.util.ImageSaveListener;
import com.km.faceswap.util.SaveImageTask;
import com.ads.core.AdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class SwapWithEmojiActivity extends AppCompatActivity implements ImageSaveListener,
        EmojiSelector.OnEmojiSelectedListener, StickerView.OnTapListener {

    Resources resources;
    Bitmap originalBitmap;
    /**
     * Face bounds in screen coordinates, filled by detectFaces; index i matches index i of
     * faceAngles, and addEmojiSticker reads the two lists together.
     */
    private ArrayList<RectF> faceRects = new ArrayList<>();
    /**
     * Negated Euler Z angle of each detected face, in the same order as faceRects.
     */
    private ArrayList<Float> faceAngles = new ArrayList<>();
    private StickerView stickerView;

    private EmojiFragment emojiFragment;
    private Bitmap cachedBitmap;
    private int screenWidth;
    private int screenHeight;
    private PhotoLoader imageLoader;
    private SparseArray<Face> faces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_with_emoji);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.emoji_face_swap) + "</font>"));
        updateScreenSize(getResources());

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_image));
        progressDialog.setCancelable(false);
        imageLoader = PhotoLoader.getInstance();
        stickerView = findViewById(R.id.photoView);
        stickerView.setOnTapListener(this);
        resources = getResources();
        Intent intent = getIntent();
        // The "isGallery" extra defaults to true, so only an explicit false skips loading; in that
        // case no bitmap, detection or sticker is set up here.
        if (intent != null) {
            String uri = intent.getStringExtra("url");
            boolean isGallery = intent.getBooleanExtra("isGallery", true);
            try {
                if (isGallery) {
                    originalBitmap = BitmapLoader.loadBitmap(uri, screenWidth, screenHeight);
                    if (originalBitmap != null) {
                        // The loaded bitmap is fitted to the screen size and then centered, and
                        // detectFaces relies on that centering when it turns face positions into
                        // screen coordinates.
                        Bitmap resized = BitmapResizer.resize(originalBitmap, screenWidth, screenHeight, BitmapResizer.ScaleMode.FIT);
                        stickerView.setIsBGGallery(true);
                        stickerView.setBitmap(resized);
                        detectFaces(resized);
                    } else {
                        Toast.makeText(this, getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();
                finish();
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // Emoji items in the fragment are sized at a tenth of the display width, for example 108
        // px on a 1080 px wide screen.
        int size = metrics.widthPixels / 10;
        emojiFragment = EmojiFragment.newInstance(EmojiFragment.DisplayMode.SHOW_ONLY_CATEGORY,
                EmojiFragment.Arrangement.EMOJIS_ABOVE_CATEGORY, R.layout.emoji_item_sticker_activity, size);
        addFragment(R.id.fragment_container, emojiFragment, "emojiFragment");
        emojiFragment.setOnEmojiSelectedListener(this);

        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd(SwapWithEmojiActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            saveImage();
            return true;
        }
        // Home finishes the activity but still falls through to the superclass call below.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the face detector off the main thread, rewrites faceRects and faceAngles, then places
     * the first stickers once detection is done. onPostExecute runs on the main thread only after
     * doInBackground returns, so addEmojiSticker always sees the finished lists.
     */
    private void detectFaces(final Bitmap resized) {
        new AsyncTask<Void, Void, Void>() {
            public ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {

                progressDialog = new ProgressDialog(SwapWithEmojiActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.detecting_face));
                progressDialog.show();

            }

            @Override
            protected Void doInBackground(Void... voids) {

                FaceDetector.Builder builder = new FaceDetector.Builder(SwapWithEmojiActivity.this);
                // Tracking is off because a single still frame is analysed; the detector is
                // released right after use.
                FaceDetector detector = builder.setTrackingEnabled(false)
                        .setLandmarkType(FaceDetector.NO_LANDMARKS)
                        .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS).build();
                Frame f = new Frame.Builder().setBitmap(resized).build();

                faces = detector.detect(f);
                detector.release();

                Log.e("SwapWithEmojiActivity", "doInBackground: faces.size() = " + faces.size());

                // The lists are cleared first so a repeated detection does not keep rectangles
                // from an earlier image.
                faceRects.clear();
                faceAngles.clear();
                for (int i = 0; i < faces.size(); i++) {
                    Face face = faces.valueAt(i);
                    // Face positions are relative to the bitmap, which is centered on the screen
                    int leftOfFace = (int) (face.getPosition().x + (screenWidth - resized.getWidth()) / 2);
                    int topOfFace = (int) (face.getPosition().y + (screenHeight - resized.getHeight()) / 2);
                    RectF rect = new RectF(leftOfFace, topOfFace, leftOfFace + face.getWidth(), topOfFace + face.getHeight());

                    faceRects.add(rect);
                    // The Euler Z angle is stored negated, so a face reporting 30 is kept as -30.
                    faceAngles.add(-face.getEulerZ());

                    Log.e("SwapWithEmojiActivity", "doInBackground: faceRects.size() = " + faceRects.size());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                // Passing true makes a face-less image center its sticker on the screen size
                // rather than the view size.
                addEmojiSticker(randomEmoji(), true);
            }
        }.execute();
    }

    /**
     * Returns one of a fixed list of fifteen strings chosen uniformly at random, used for the
     * automatic first sticker.
     */
    private String randomEmoji() {
        String[] emojiList = {
                "\uD83D\uDE00",
                "\uD83D\uDE2C",
                "\uD83D\uDE01",
                "\uD83D\uDE02",
                "\uD83D\uDE03",
                "\uD83D\uDE04",
                "\uD83D\uDE05",
                "\uD83D\uDE06",
                "\uD83D\uDE07",
                "\uD83D\uDE09",
                "\uD83D\uDE0A",
                "\uD83D\uDE42",
                "\uD83D\uDE43",
                "\uD83D\uDE0B",
                "\uD83D\uDE0C"
        };
        Random random = new Random();
        int randomIndex = random.nextInt(emojiList.length);
        return emojiList[randomIndex];
    }

    /**
     * The isAdded check keeps the same fragment from being added a second time; the tag lets the
     * fragment manager find it again.
     */
    private void addFragment(int container, Fragment fragment, String TAG) {
        if (!fragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(container, fragment, TAG);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press hides an open panel; only a back press with the panel hidden leaves
        // the activity.
        if (emojiFragment.getPanelVisibility() == View.VISIBLE)
            emojiFragment.setPanelVisibility(View.GONE);
        else {
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd(SwapWithEmojiActivity.this);
            }
            super.onBackPressed();
        }
    }

    /**
     * Without a loaded image there is nothing to save, so only a toast is shown.
     */
    public void saveImage() {
        if (originalBitmap != null) {

            // Selection is cleared before taking the bitmap so no sticker is captured in its
            // selected state.
            clearStickerSelection();

            // The save runs in a task, and on success this activity's onImageSaved is called with
            // the written file.
            SaveImageTask saveImageTask = new SaveImageTask(this, stickerView.getSavedBitmap(), this);
            saveImageTask.execute();
        } else {
            Toast.makeText(this, R.string.unable_to_save, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only EmojiSticker items are deselected; other image types in the view are left untouched.
     */
    public void clearStickerSelection() {
        for (int i = 0; i < stickerView.getImages().size(); i++) {
            if (stickerView.getImages().get(i) instanceof EmojiSticker) {
                ((EmojiSticker) stickerView.getImages().get(i)).setSelected(false);
                stickerView.invalidate();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are recycled and their fields nulled so later code cannot draw a recycled
        // bitmap.
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }

        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.destroy();
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Orients the display size by the current configuration: in landscape the longer side becomes
     * the width, otherwise the shorter side does. Metrics of 1080x1920 in portrait give
     * screenWidth 1080 and screenHeight 1920.
     */
    private void updateScreenSize(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        screenWidth = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels, metrics.heightPixels);
        screenHeight = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public void onEmojiSelected(Emoji emoji) {
        // The panel is closed before the sticker is added, and false centers a face-less sticker
        // on the view's own size.
        emojiFragment.closePanel();
        addEmojiSticker(emoji.getEmoji(), false);
    }

    /**
     * Replaces every sticker in the view with the given emoji. With detected faces, each face
     * rectangle gets its own sticker; otherwise one 200x200 sticker is centered. A null emoji
     * leaves the current stickers as they are.
     */
    private void addEmojiSticker(String emoji, boolean useScreenCenter) {
        if (emoji != null) {
            // Removing everything first means each new pick replaces earlier stickers instead of
            // stacking on them.
            stickerView.removeAllImages();

            if (faceRects.size() > 0) {
                for (int i = 0; i < faceRects.size(); i++) {
                    EmojiSticker emojiSticker = new EmojiSticker(emoji, getResources());
                    emojiSticker.setFlipped(false);
                    emojiSticker.setEditable(true);
                    // The sticker is added to the view before loadImages is given this face's
                    // rectangle.
                    stickerView.addImage(emojiSticker);
                    emojiSticker.setText(emoji);
                    RectF rect = faceRects.get(i);
                    emojiSticker.setBorderColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.btn_close_normal);
                    emojiSticker.setCloseIcon(icon);
                    stickerView.loadImages(this, rect);
                    Log.e("SwapWithEmojiActivity", "addEmoji 1: rect=rect.width() " + rect.width() + "rect.height() " + rect.height());
                    // The stored angle is divided by 60 before it reaches the sticker, so a stored
                    // -30 becomes -0.5.
                    emojiSticker.setAngle(faceAngles.get(i) / 60f);
                    Log.e("SwapWithEmojiActivity", "faceAngle.get(i): " + String.valueOf(faceAngles.get(i)));
                    stickerView.invalidate();
                }
            } else {
                EmojiSticker emojiSticker = new EmojiSticker(emoji, getResources());
                emojiSticker.setFlipped(false);
                emojiSticker.setEditable(true);
                stickerView.addImage(emojiSticker);
                emojiSticker.setText(emoji);

                // With useScreenCenter the center is the screen middle, otherwise the view middle;
                // a 1080x1920 screen gives center (540, 960).
                int lX = useScreenCenter ? screenWidth / 2 : stickerView.getWidth() / 2;
                int lY = useScreenCenter ? screenHeight / 2 : stickerView.getHeight() / 2;
                int rX = lX + 100;
                int rY = lY + 100;

                // The square reaches 100 px on each side of the center, so center (540, 960) gives
                // the rectangle (440, 860, 640, 1060).
                RectF rect = new RectF(lX - 100, lY - 100, rX, rY);
                Log.e("SwapWithEmojiActivity", "addEmoji 2: rect=rect.width() " + rect.width() + "rect.height() " + rect.height());
                emojiSticker.setBorderColor(ContextCompat.getColor(this, R.color.colorPrimary));
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.btn_close_normal);
                emojiSticker.setCloseIcon(icon);
                stickerView.loadImages(this, rect);
                stickerView.invalidate();
            }

        }
    }


    @Override
    public void onImageSaved(File file) {
        // The saved file's path is passed to the sharing screen under the "imageUrl" extra.
        Intent intent = new Intent(this, SharingActivity.class);
        intent.putExtra("imageUrl", file.getPath());
        startActivity(intent);
    }

    /**
     * Sticker events, toggles and selection changes from the view need no handling in this
     * activity.
     */
    @Override
    public void onStickerEvent(Object sticker, StickerEvent stickerEvent) {

    }

    @Override
    public void onItemToggled(Object sticker, boolean added) {

    }

    @Override
    public void onItemChanged(Object sticker, boolean selected) {

    }
}
