/*
 * Lets the user place a chosen animal face image over the face in a picture whose path arrives in
 * the "url" extra. onCreate loads a downsampled, EXIF-rotated copy of the picture, shows it in
 * grayscale once the mask view has been laid out, and starts FaceDetectTask. That task detects
 * faces off the main thread and stores them in detectedFaces. It then calls buildMaskedBitmap,
 * which scales the animal face from the eye and mouth landmarks and writes faceOffset for the
 * view. Picking another mask or the colored menu item reruns the same task, using selectedIndex
 * and applyColor; when no usable face is found, the demo screen opens instead.
 */
package com.km.faceswap.animalmask;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ads.core.AdManager;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.km.faceswap.FaceSwapDemoActivity;
import com.km.faceswap.R;
import com.km.faceswap.SharingActivity;
import com.km.faceswap.util.BitmapLoader;
import com.km.faceswap.util.BitmapResizer;
import com.km.faceswap.util.FaceLayoutHelper;
import com.km.faceswap.util.ImageSaveListener;
import com.km.faceswap.util.SaveImageTask;
import com.km.faceswap.MaskSelectListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AnimalMaskActivity extends AppCompatActivity implements ImageSaveListener, MaskSelectListener {

    /**
     * imagePath is a copy of sourceUrl; when it is null, no bitmap is loaded and no detection ever
     * starts.
     */
    private String imagePath, sourceUrl;
    private AnimalMaskView maskView;
    private RelativeLayout resultLayout;
    private Bitmap sourceBitmap;
    /**
     * Written by detectFaces on the background thread and read right after by buildMaskedBitmap,
     * so detection must finish first; only the face at index 0 is ever used.
     */
    private SparseArray<Face> detectedFaces;
    /**
     * Position in the view for the scaled mask's top-left corner: the left eye minus the scaled
     * template anchor. It is rebuilt on each run and passed to setFaceBitmap.
     */
    int[] faceOffset;
    /**
     * Landmark positions already converted into mask-view coordinates; after the swap in
     * buildMaskedBitmap, leftEyePos holds the smaller x.
     */
    private PointF leftEyePos, rightEyePos, mouthPos;
    /**
     * Taken from the detected face's height and width, so the margins around the eyes and mouth
     * grow with the size of the face.
     */
    private float verticalPadding, horizontalPadding;

    /**
     * Shared index into faceResIds, into MaskPointTable.points and into the face list built from
     * faceResIds; onMaskSelected keeps it within 0 to 13, matching the 14 drawables.
     */
    private int selectedIndex = 0;

    // Prepare Images
    private int faceResIds[] = new int[]
            {R.drawable.face11, R.drawable.face12, R.drawable.face13, R.drawable.face14,
                    R.drawable.face1, R.drawable.face2, R.drawable.face3, R.drawable.face4, R.drawable.face5,
                    R.drawable.face6, R.drawable.face7, R.drawable.face8, R.drawable.face9, R.drawable.face10};

    /**
     * Last mask bitmap produced by processBitmap; it is recycled on back or home so its pixels are
     * freed before the screen closes.
     */
    private Bitmap resultBitmap;
    /**
     * Set only by the colored menu item and cleared by showResult after that colored result is
     * shown, so the next mask change falls back to grayscale.
     */
    boolean applyColor;

    @TargetApi(23)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_animal_mask);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.animal_mask) + "</font>"));

        // With no extras or no "url" entry, imagePath stays null and the screen shows only the
        // mask list.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceUrl = extras.getString("url");
        }

        imagePath = sourceUrl;
        maskView = (AnimalMaskView) findViewById(R.id.animal_mask_view);

        resultLayout = (RelativeLayout) findViewById(R.id.layoutOutput);
        screenSize = getDisplaySize(((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

        // Setup Layout
        selectedIndex = 0;
        setupFaceList();

        if (imagePath != null) {
            sourceBitmap = null;
            try {
                sourceBitmap = loadSampledBitmap(imagePath);
                // A file that is not a picture is handled as a missing one, before the listener
                // that needs the bitmap is added.
                if (sourceBitmap == null) {
                    throw new FileNotFoundException(imagePath);
                }
                // The view's size and drawing area exist only after layout, so the base image is
                // set from a layout listener rather than directly here.
                maskView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                // Removed first so the bitmap is set once, not on every later
                                // layout pass.
                                maskView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                if (applyColor) {
                                    maskView.setBitmap(sourceBitmap);
                                } else {
                                    maskView.setBitmap(AnimalColorizer.decolorize(sourceBitmap));
                                }

                            }
                        });

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Reached both when decoding returned null and after the exception above, so either
            // case ends the screen with a toast.
            if (sourceBitmap == null) {
                Toast.makeText(this, getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The first run uses selectedIndex 0 and grayscale, because applyColor is still false.
            new FaceDetectTask().execute(sourceBitmap);
        }

        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd(AnimalMaskActivity.this);
        }
    }

    /**
     * Uses Display.getSize where it exists; on devices without that method, the NoSuchMethodError
     * falls back to getWidth and getHeight.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    private Point screenSize;

    /**
     * Decodes a drawable as RGB_565 with dithering, which uses two bytes per pixel. With isScaled
     * false, the drawable keeps its stored pixel size regardless of screen density, and maskX and
     * maskY are later scaled against that size. Any exception is logged and gives null.
     */
    private Bitmap loadResourceBitmap(int resourceId, boolean isScaled) {
        Bitmap bitmap = null;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if (isScaled) {
                options.inScaled = true;
            } else {
                options.inScaled = false;
            }

            bitmap = BitmapFactory.decodeResource(getResources(),
                    resourceId, options);

        } catch (Exception e) {
            Log.v("ERROR", e.toString());
        }
        return bitmap;
    }


    /**
     * Builds the scaled animal face for the first detected face and sets faceOffset. It maps the
     * eye and mouth landmarks from source pixels into view coordinates, then grows or shrinks the
     * template by one percent per pixel that the measured eye span exceeds or falls short of the
     * template's gap. It returns null when any of the three landmarks is missing.
     */
    public Bitmap buildMaskedBitmap(Bitmap backgroundImage) {

        Point maskPoint = null, leftEyePoint = null, rightEyePoint = null;
        int backgroundWidth = backgroundImage.getWidth();
        int backgroundHeight = backgroundImage.getHeight();

        // FIT resize to the view's current size; the landmark scaling below uses this size divided
        // by the original one.
        Bitmap resizedSourceBitmap = BitmapResizer.resize(backgroundImage, maskView.getWidth(), maskView.getHeight(), BitmapResizer.ScaleMode.FIT);
        // Loading Faces
        maskPoint = MaskPointTable.points[selectedIndex][0];
        if (MaskPointTable.points[selectedIndex].length > 2) {
            leftEyePoint = MaskPointTable.points[selectedIndex][1];
            rightEyePoint = MaskPointTable.points[selectedIndex][2];
        } else {
            rightEyePoint = MaskPointTable.points[selectedIndex][1];
        }
        int maskX = maskPoint.x;
        int maskY = maskPoint.y;
        // Horizontal gap in template pixels between the anchor and the template's left-eye point,
        // for example 90 - 40 = 50.
        int templateEyeDistance = (maskPoint != null && leftEyePoint != null) ? leftEyePoint.x - maskPoint.x : 0;
        int faceResId = faceResIds[selectedIndex];
        Bitmap selectedAnimalFace = loadResourceBitmap(faceResId, false);

        android.graphics.Rect cropRect = null;


        // Only the face at index 0 is used, even when several faces were found.
        Face face = detectedFaces.valueAt(0);

        verticalPadding = face.getHeight();
        horizontalPadding = face.getWidth();


        // Each landmark is scaled to the fitted size, then shifted by the offset of the drawn
        // image inside the view. For example, a 2000-pixel-wide source fitted to 1000 pixels maps
        // x = 800 to 400 + getDest().left.
        for (Landmark landmark : face.getLandmarks()) {
            if (landmark.getType() == Landmark.LEFT_EYE) {
                leftEyePos = landmark.getPosition();
                leftEyePos.x = (leftEyePos.x * (resizedSourceBitmap.getWidth() / (float) backgroundWidth)) + maskView.getDest().left;
                leftEyePos.y = (leftEyePos.y * (resizedSourceBitmap.getHeight() / (float) backgroundHeight)) + maskView.getDest().top;
            }

            if (landmark.getType() == Landmark.RIGHT_EYE) {
                rightEyePos = landmark.getPosition();
                rightEyePos.x = (rightEyePos.x * (resizedSourceBitmap.getWidth() / (float) backgroundWidth)) + maskView.getDest().left;
                rightEyePos.y = (rightEyePos.y * (resizedSourceBitmap.getHeight() / (float) backgroundHeight)) + maskView.getDest().top;
            }

            if (landmark.getType() == Landmark.BOTTOM_MOUTH) {
                mouthPos = landmark.getPosition();
                mouthPos.x = (mouthPos.x * (resizedSourceBitmap.getWidth() / (float) backgroundWidth)) + maskView.getDest().left;
                mouthPos.y = (mouthPos.y * (resizedSourceBitmap.getHeight() / (float) backgroundHeight)) + maskView.getDest().top;
            }
        }

        // A null result makes showResult open the demo screen instead of drawing a mask.
        if (leftEyePos == null || rightEyePos == null || mouthPos == null) {
            return null;
        } else {
            // Ordering by x keeps the eye span below non-negative whichever eye the detector
            // labels left.
            if (leftEyePos.x > rightEyePos.x) {
                PointF tempPoint = leftEyePos;
                leftEyePos = rightEyePos;
                rightEyePos = tempPoint;
            }

            // Background cropped image
            int left = (int) (leftEyePos.x - horizontalPadding);
            int top = (int) (leftEyePos.y - verticalPadding);
            int right = (int) (rightEyePos.x + horizontalPadding);
            int bottom = (int) (mouthPos.y + verticalPadding);

            if (left < 0) {
                left = 0;
            }

            if (right > resizedSourceBitmap.getWidth()) {
                right = resizedSourceBitmap.getWidth();
            }

            if (top < 0) {
                top = 0;
            }


            if (bottom > resizedSourceBitmap.getHeight()) {
                bottom = resizedSourceBitmap.getHeight();
            }


            cropRect = new android.graphics.Rect(left, top, right, bottom);

            // Calculate Ratio
            int distance = 0;
            if (leftEyePos != null && rightEyePos != null) {
                distance = (int) (rightEyePos.x - leftEyePos.x);
            }

            // Both branches give size * (1 + distance / 100). For example, a 200x240 face with an
            // eye span of 80 against a template gap of 50 gives distance 30, ratio 0.3 and a size
            // of 260x312. The difference must stay above -100 for the size to stay positive.
            distance = distance - templateEyeDistance;
            float newWidth = selectedAnimalFace.getWidth();
            float newHeight = selectedAnimalFace.getHeight();
            if (distance > 0) {
                float ratio = (1.0f * distance) / 100.0f;
                newHeight = newHeight + (newHeight * ratio);
                newWidth = newWidth + (newWidth * ratio);
            } else {
                distance = Math.abs(distance);
                float ratio = (1.0f * distance) / 100.0f;
                newHeight = newHeight - (newHeight * ratio);
                newWidth = newWidth - (newWidth * ratio);
            }

            // These are original size over new size, so dividing by them scales the anchor with
            // the bitmap: with the numbers above, 200 / 260 ≈ 0.769 and maskX 40 becomes 52.
            float widthRatio = selectedAnimalFace.getWidth() / newWidth;
            float heightRatio = selectedAnimalFace.getHeight() / newHeight;

            maskX = (int) (maskX / widthRatio);
            maskY = (int) (maskY / heightRatio);

            Bitmap maskedImage = Bitmap.createScaledBitmap(selectedAnimalFace,
                    (int) newWidth, (int) newHeight, true);

            if (leftEyePos != null && rightEyePos != null && mouthPos != null) {

                Point leftEye = new Point((int) leftEyePos.x, (int) leftEyePos.y);
                Point bottomMouth = new Point((int) mouthPos.x, (int) mouthPos.y);
                if (leftEyePos.x > rightEyePos.x) {
                    PointF tempPoint = leftEyePos;
                    leftEyePos = rightEyePos;
                    rightEyePos = tempPoint;
                }

                // The offset puts the scaled anchor on the left eye: an eye at (300, 420) with an
                // anchor of (52, 65) gives an offset of (248, 355).
                faceOffset = new int[2];
                faceOffset[0] = (int) (leftEyePos.x - maskX);
                faceOffset[1] = (int) (leftEyePos.y - maskY);
                return maskedImage;
            }
            return resizedSourceBitmap;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        getMenuInflater().inflate(R.menu.menu_animal_mask, menu);

        return true;
    }

    /**
     * Save hands the view's composed bitmap to SaveImageTask with this activity as listener. The
     * colored item reruns detection with color. Home frees the bitmaps and closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_save) {
            new SaveImageTask(this, maskView.getResultBitmap(), this).execute();
            return true;
        } else if (id == R.id.action_colored) {

            // Only this run keeps color; showResult clears the flag after drawing it.
            applyColor = true;
            new FaceDetectTask().execute(sourceBitmap);
        } else if (id == android.R.id.home) {
            if (resultBitmap != null) {
                resultBitmap.recycle();
                resultBitmap = null;
            }

            if (sourceBitmap != null) {
                sourceBitmap.recycle();
                sourceBitmap = null;

            }

            // Called before finish, as in onBackPressed, so the mask list's resources are released
            // on either way out.
            FaceLayoutHelper.release();
            finish();
        }

        // The colored item also reaches this line and returns the superclass result, while save
        // returns true directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same cleanup as the home item, done before the ad is shown and the activity closes.
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }

        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;

        }

        FaceLayoutHelper.release();

        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd(AnimalMaskActivity.this);
        }
        super.onBackPressed();
    }

    /**
     * Runs detection and mask building off the main thread behind a modal progress dialog. Each
     * mask change or color request starts a new instance on the same source bitmap.
     */
    class FaceDetectTask extends AsyncTask<Bitmap, Void, Object[]> {

        private ProgressDialog progressDialog;

        @Override
        protected Object[] doInBackground(Bitmap... params) {
            return processBitmap(params);
        }

        @Override
        protected void onPostExecute(Object[] data) {
            showResult(data);
        }

        @Override
        protected void onPreExecute() {
            // The message depends on applyColor at start time, and setCancelable(false) keeps the
            // user from starting another action mid-run.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(AnimalMaskActivity.this);
                progressDialog.setTitle(getString(R.string.please_wait));
                if (applyColor) {
                    progressDialog.setMessage(getString(R.string.applying_color_on_animal_face));
                } else {
                    progressDialog.setMessage(getString(R.string.masking_animal_face));
                }
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }


        /**
         * Returns null when the detector is unavailable or finds no face. Otherwise it returns the
         * faces and the mask bitmap, which may itself be null when landmarks are missing.
         */
        protected Object[] processBitmap(Bitmap... params) {
            Bitmap bmp = params[0];
            SparseArray<Face> faces = detectFaces(bmp);
            if (faces == null) {
                return null;
            } else if (faces.size() == 0) {
                return null;
            } else {
                Log.e("test", "arr " + faces);
                Log.e("test", "size " + faces.size());
                // Called on the background thread; it reads the mask view's size and drawing area
                // set during layout.
                resultBitmap = AnimalMaskActivity.this.buildMaskedBitmap(bmp);
                return new Object[]{faces, resultBitmap};
            }
        }

        protected void showResult(Object[] data) {

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Only a two-element array from processBitmap counts as a detection; null from
            // processBitmap goes to the demo screen below.
            if (data != null && data.length == 2) {
                resultLayout.setVisibility(View.VISIBLE);

                if (applyColor) {
                    // The base image is reset on each result so its color matches the mask added
                    // next.
                    maskView.setBitmap(sourceBitmap);
                } else {
                    maskView.setBitmap(AnimalColorizer.decolorize(sourceBitmap));
                }

                // Earlier masks are cleared first so only the newest animal face is drawn.
                if (maskView.getImages().size() > 0) {
                    maskView.getImages().clear();
                }

                if (data[1] != null) {
                    if (applyColor) {
                        maskView.setFaceBitmap((Bitmap) data[1], faceOffset);
                        // Clearing the flag here limits color to this single result.
                        applyColor = false;
                    } else {
                        maskView.setFaceBitmap(AnimalColorizer.decolorize((Bitmap) data[1]), faceOffset);
                    }
                    maskView.invalidate();
                } else {
                    // Faces were found but a needed landmark was missing, so the demo screen opens
                    // with the animal flag set and this one closes.
                    Intent resultIntent = new Intent(AnimalMaskActivity.this, FaceSwapDemoActivity.class);
                    resultIntent.putExtra("face_swap_type_animal", true);
                    resultIntent.putExtra("face_swap_type_single_image_2_face", false);
                    resultIntent.putExtra("face_swap_type_two_image", false);
                    startActivity(resultIntent);
                    finish();

                }

            } else {
                Intent resultIntent = new Intent(AnimalMaskActivity.this, FaceSwapDemoActivity.class);
                resultIntent.putExtra("face_swap_type_animal", true);
                resultIntent.putExtra("face_swap_type_single_image_2_face", false);
                resultIntent.putExtra("face_swap_type_two_image", false);
                startActivity(resultIntent);
                finish();

            }
        }

        /**
         * Builds a detector with tracking, all landmarks and all classifications, and releases it
         * after one frame. It returns null when the detector is not operational.
         */
        SparseArray<Face> detectFaces(Bitmap bitmap) {
            SparseArray<Face> result = null;
            FaceDetector detector = new FaceDetector.Builder(AnimalMaskActivity.this)
                    .setTrackingEnabled(true)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .build();
            if (detector.isOperational()) {
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                // The field is set here because buildMaskedBitmap reads faces from it rather than
                // from a parameter.
                detectedFaces = detector.detect(frame);
                detector.release();
                result = detectedFaces;
            } else {
                detector.release();
                result = null;
            }
            return result;
        }
    }

    @Override
    public void onImageSaved(File savedFile) {
        Intent intent = new Intent(AnimalMaskActivity.this, SharingActivity.class);
        intent.putExtra("imageUrl", savedFile.getPath());
        this.startActivity(intent);
    }

    /**
     * Decodes the file downsampled by a power of two and turns it upright from its EXIF
     * orientation. The first decode reads only the bounds into options.
     */
    private Bitmap loadSampledBitmap(String path)
            throws FileNotFoundException {

        Display display = getWindowManager().getDefaultDisplay();
        int maxWidth = display.getWidth();
        int maxHeight = display.getHeight();
        File file = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapLoader.decode(file, options);
        int orientation = 0;

        try {
            // A missing tag reads as 1, and a read failure leaves orientation at 0; either way, no
            // rotation is applied.
            int exifOrientation = (new ExifInterface(path)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
                orientation = 90;

            else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                orientation = 180;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                orientation = 270;
            }
            Log.v("KM", "Angle =" + orientation);
        } catch (IOException e) {

        }


        // The limit becomes the smaller screen side, and both image dimensions are compared
        // against it.
        if (maxWidth < maxHeight) {
            maxHeight = maxWidth;
        }
        int sampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        // Each pass halves width, then height, and doubles the sample size only if both stay at or
        // above the limit. For example, 4000x3000 on a 1080x1920 screen gives one full pass
        // (2000x1500, sample 2); the next width of 1000 ends the loop, so the image decodes at
        // 2000x1500.
        while (true) {
            width /= 2;
            if (width < maxHeight) {
                break;
            }
            height /= 2;
            if (height < maxHeight) {
                break;
            }
            sampleSize *= 2;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapLoader.decode(file, opt);
        // Rotates the decoded copy and recycles the unrotated one, so only the upright bitmap
        // stays in memory.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap bmOriginal = bitmap;
            bitmap = Bitmap.createBitmap(bmOriginal, 0, 0,
                    bmOriginal.getWidth(), bmOriginal.getHeight(), matrix,
                    true);
            bmOriginal.recycle();
        }
        return bitmap;
    }


    @Override
    public void onMaskSelected(int pos) {
        // Positions 0 to 13 each select that mask and rerun detection; any other position changes
        // nothing.
        switch (pos) {
            case 0:
                selectedIndex = 0;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 1:
                selectedIndex = 1;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 2:
                selectedIndex = 2;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 3:
                selectedIndex = 3;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 4:
                selectedIndex = 4;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 5:
                selectedIndex = 5;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 6:
                selectedIndex = 6;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 7:
                selectedIndex = 7;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 8:
                selectedIndex = 8;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 9:
                selectedIndex = 9;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 10:
                selectedIndex = 10;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 11:
                selectedIndex = 11;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 12:
                selectedIndex = 12;
                new FaceDetectTask().execute(sourceBitmap);
                break;
            case 13:
                selectedIndex = 13;
                new FaceDetectTask().execute(sourceBitmap);
                break;
        }
    }

    /**
     * Fills the horizontal list from faceResIds, with this activity as the selection listener, so
     * a tapped position arrives in onMaskSelected.
     */
    private void setupFaceList() {

        LinearLayout faceLayout = (LinearLayout) findViewById(R.id.animal_face_layout);

        FaceLayoutHelper.populate(this, faceLayout, this, faceResIds);

    }
}
