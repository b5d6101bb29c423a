/*
 * Lets the user pick two photos, finds a face in each with the Play Services vision face detector,
 * and swaps the faces between the photos. The two picked photos are loaded and resized in
 * onActivityResult and passed to SwapTask. On a background thread, SwapTask runs detection on both
 * photos, which fills detectedFaces in photo order, and then calls computeSwap. computeSwap reads
 * those detections by index, cuts a landmark-based outline around each face, and scales each cut
 * face to the other face's eye distance. It then blends each face into the other photo, which sets
 * firstResult and secondResult. The screen toggles between the two results, and saving hands the
 * shown one to SharingActivity.
 */
package com.km.faceswap.twophotoswap;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import com.km.faceswap.util.ImageSaveListener;
import com.km.faceswap.util.SaveImageTask;
import com.km.gallerywithstickerlibrary.gallery.GalleryConfig;
import com.km.gallerywithstickerlibrary.multiselection.GalleryMultiSelectionActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class TwoPhotoSwapActivity extends AppCompatActivity implements ImageSaveListener {

    /**
     * Paths returned by the gallery; only the first two are loaded, as the first and the second
     * photo in that order.
     */
    ArrayList<String> selectedPaths;
    /**
     * True while firstResult is on screen. It starts false because the view first shows the bitmap
     * computeSwap returns, which is secondResult. The save action also uses this flag to pick the
     * bitmap to write.
     */
    boolean showingSwapped;
    /**
     * After loading, these hold the resized photos that detection and computeSwap work on, so all
     * landmark coordinates are in their pixel space.
     */
    Bitmap firstPhoto;
    Bitmap secondPhoto;
    private ImageView resultView;

    /**
     * Filled by detectFaces on the background thread, with one entry for each non-null detection,
     * and read by position in computeSwap. There, index 0 is taken as the first photo and index 1
     * as the second, so detection must run in that order before computeSwap. Nothing here clears
     * the list, and computeSwap stores landmarks only for indexes 0 and 1.
     */
    private ArrayList<SparseArray<Face>> detectedFaces =
            new ArrayList<>();

    /**
     * Set to the bitmap computeSwap returns, so it is the same object as secondResult;
     * onBackPressed recycles it.
     */
    private Bitmap lastResult;
    /**
     * firstResult is the first photo's face placed on the second photo, and secondResult is the
     * reverse. Both stay null until a swap has finished.
     */
    private Bitmap firstResult;
    private Bitmap secondResult;

    /**
     * Bounds used when loading and resizing the picked photos; they must be set before
     * onActivityResult runs.
     */
    private int screenLongSide;
    private int screenShortSide;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_photo_swap);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.two_face_swap) + "</font>"));


        resultView = (ImageView) findViewById(R.id.imageViewOutput);

        setScreenSize(getResources());
        openGallery();
    }

    /**
     * In landscape, screenLongSide gets the larger display dimension and in portrait the smaller
     * one, and screenShortSide gets the other. For example, a 1080x1920 portrait screen gives
     * screenLongSide 1080 and screenShortSide 1920, so the pair follows the current width and
     * height.
     */
    private void setScreenSize(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        screenLongSide = resources.getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ?
                Math.max(metrics.widthPixels, metrics.heightPixels) :
                Math.min(metrics.widthPixels, metrics.heightPixels);

        screenShortSide = resources.getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ?
                Math.min(metrics.widthPixels, metrics.heightPixels) :
                Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Toggles the view between the two results. Because the flag starts false, the first tap shows
     * firstResult. If no swap has finished yet, both results are null and the view is cleared.
     */
    public void onClickSwapFace(View v) {
        if (showingSwapped) {
            resultView.setImageBitmap(secondResult);


            showingSwapped = false;
        } else {
            resultView.setImageBitmap(firstResult);
            showingSwapped = true;

        }
    }

    /**
     * Opens the multi-select gallery with the camera hidden and both the selection cap and the
     * title's limit set to two, which matches the two photos onActivityResult reads.
     */
    private void openGallery() {
        Intent intent = new Intent().setClass(this, GalleryMultiSelectionActivity.class);

        intent.putExtra(GalleryConfig.TITLE, getString(R.string.gallary_title));

        intent.putExtra(GalleryConfig.DONE_BUTTON_DRAWABLE, R.drawable.selector_done_btn);

        intent.putExtra(GalleryConfig.HIDE_CAMERA, true);

        intent.putExtra(GalleryConfig.TITLE_SELECTION_LIMIT, 2);

        intent.putExtra(GalleryConfig.SELECTION_LIMIT, 2);

        startActivityForResult(intent, 1011);//here 1011 is request code
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any non-OK result, such as leaving the gallery without choosing, closes this screen
        // after showing an ad if one is ready.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1011) {

                selectedPaths = new ArrayList<>();
                if (data != null) {
                    // The gallery returns the picked paths under "arrayImage". If either the data
                    // or the list is null, nothing further happens and the screen stays empty.
                    selectedPaths = data.getStringArrayListExtra("arrayImage");

                    if (selectedPaths != null) {

                        try {
                            // Needs at least two paths. A FileNotFoundException on either photo
                            // leaves that field at its earlier value, which is null on a first
                            // load, so the null check below takes the error branch.
                            firstPhoto = BitmapLoader.loadBitmap(selectedPaths.get(0), screenLongSide,
                                    screenShortSide);

                            secondPhoto = BitmapLoader.loadBitmap(selectedPaths.get(1),
                                    screenLongSide,
                                    screenShortSide);

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }


                        if (firstPhoto != null && secondPhoto != null) {

                            // Both photos are resized to the screen bounds in FIT mode before
                            // detection, so face coordinates and crops all refer to these resized
                            // bitmaps.
                            firstPhoto = BitmapResizer.resize(firstPhoto, screenLongSide,
                                    screenShortSide, BitmapResizer.ScaleMode.FIT);
                            secondPhoto = BitmapResizer.resize(secondPhoto, screenLongSide,
                                    screenShortSide, BitmapResizer.ScaleMode.FIT);

                            // Face detection and the swap run in SwapTask, off the main thread;
                            // the result comes back through showResult.
                            new SwapTask().execute(firstPhoto, secondPhoto);
                        } else {
                            // At least one photo could not be read, so the user is told, an ad may
                            // be shown, and the screen closes.
                            Toast.makeText(this,
                                    getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();

                            if (AdManager.isAdReady(getApplication()))
                                AdManager.showAd(TwoPhotoSwapActivity.this);

                            finish();
                        }

                    }
                }
            }
        } else {

            if (AdManager.isAdReady(getApplication()))
                AdManager.showAd(TwoPhotoSwapActivity.this);

            finish();
        }
    }


    /**
     * Public entry used by SwapTask. It has the same precondition as computeSwap: detectedFaces
     * must already hold the detections for both photos, in order.
     */
    public Bitmap swapFaces(Bitmap first, Bitmap second) {
        return computeSwap(first, second);
    }


    /**
     * Writes the bitmap as a PNG named by the current time in milliseconds into a "temp" folder on
     * external storage, creating the folder if needed. An open failure is only logged, and the
     * path is returned anyway, so a returned path does not prove the file was written.
     */
    private String saveTempImage(Bitmap result) {
        File dir = new File(Environment.getExternalStorageDirectory() +
                File.separator + "temp");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".png");
        String path = file.getAbsolutePath();
        Uri tmpImageUri = Uri.fromFile(file);

        if (tmpImageUri != null) {

            OutputStream out = null;
            try {
                out = getContentResolver().openOutputStream(tmpImageUri);
                if (out != null) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    result.compress(Bitmap.CompressFormat.PNG, 100, out);
                }

            } catch (IOException e) {
                Log.e(TwoPhotoSwapActivity.class.getSimpleName(), "Cannot open file: " + tmpImageUri, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        } else {
            Log.e(TwoPhotoSwapActivity.class.getSimpleName(), "uri is null");
        }
        return path;

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Saves whichever result is on screen. SaveImageTask reports back through onImageSaved
        // because this activity is passed as the listener.
        if (id == R.id.action_save) {

            if (showingSwapped) {
                new SaveImageTask(this, firstResult, this).execute();
            } else {
                new SaveImageTask(this, secondResult, this).execute();
            }

            return true;

        } else if (id == android.R.id.home) {
            // After finishing, the call still falls through to super, and its return value is what
            // the method returns.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // lastResult is the same bitmap as secondResult, so this recycles that result as well. The
        // view lets go of it first, since it may still be drawn while the screen closes.
        if (lastResult != null) {
            resultView.setImageDrawable(null);
            lastResult.recycle();
            lastResult = null;
        }


        if (AdManager.isAdReady(getApplication()))
            AdManager.showAd(TwoPhotoSwapActivity.this);

        super.onBackPressed();
    }

    @Override
    public void onImageSaved(File file) {
        // Passes the saved file's path to SharingActivity under "imageUrl"; this screen stays open
        // behind it.
        Intent intent = new Intent(this, SharingActivity.class);
        intent.putExtra("imageUrl", file.getPath());
        startActivity(intent);
    }

    /**
     * Builds a face outline for each photo from the stored landmarks, crops the faces, and scales
     * each crop to the other face's eye distance. It then rotates the eye points to match the
     * target face's angle and blends each crop into the other photo. It returns null when either
     * photo lacks both eyes. Otherwise it sets firstResult and secondResult and returns
     * secondResult.
     */
    public Bitmap computeSwap(Bitmap firstBitmap, Bitmap secondBitmap) {
        Path firstPhotoPath = new Path();
        Path secondPhotoPath = new Path();

        PointF firstLeftResult = null;
        PointF firstRightResult = null;
        PointF secondLeftResult = null;
        PointF secondRightResult = null;


        PointF firstChinResult = null;
        PointF secondChinResult = null;


        PointF firstLeftResult2 = null;
        PointF firstRightResult2 = null;
        PointF secondLeftResult2 = null;
        PointF secondRightResult2 = null;


        PointF firstTopResult2 = null;
        PointF firstBottomResult2 = null;
        PointF secondTopResult2 = null;
        PointF secondBottomResult2 = null;

        float firstAngle = 0;
        float secondAngle = 0;

        // Index i picks the detection result, where 0 is the first photo and 1 the second. Each
        // face j overwrites the values, so when a photo has several faces, the last face holding a
        // given landmark supplies it, and the angle comes from the last face.
        for (int i = 0; i < detectedFaces.size(); i++) {
            SparseArray<Face> faces = detectedFaces.get(i);
            for (int j = 0; j < faces.size(); j++) {
                Face face = faces.valueAt(j);

                if (i == 0) {
                    // getEulerZ is the face's in-plane tilt in degrees, which is the unit
                    // Matrix.setRotate expects below.
                    firstAngle = face.getEulerZ();

                } else if (i == 1) {
                    secondAngle = face.getEulerZ();

                }

                for (Landmark landmark : face.getLandmarks()) {
                    if (landmark.getType() == Landmark.LEFT_EYE) {
                        if (i == 0) {
                            firstLeftResult = landmark.getPosition();
                        } else if (i == 1) {
                            secondLeftResult = landmark.getPosition();
                        }
                    }


                    // The cheek landmarks are stored in the Top and Bottom variables, the mouth
                    // corners in the Left2 and Right2 variables, and BOTTOM_MOUTH in the Chin
                    // variables.
                    if (landmark.getType() == Landmark.LEFT_CHEEK) {
                        if (i == 0) {
                            firstTopResult2 = (landmark.getPosition());
                        } else if (i == 1) {
                            secondTopResult2 = (landmark.getPosition());
                        }
                    }

                    if (landmark.getType() == Landmark.RIGHT_CHEEK) {
                        if (i == 0) {
                            firstBottomResult2 = landmark.getPosition();
                        } else if (i == 1) {
                            secondBottomResult2 = landmark.getPosition();
                        }
                    }

                    if (landmark.getType() == Landmark.RIGHT_EYE) {
                        if (i == 0) {
                            firstRightResult = landmark.getPosition();
                        } else if (i == 1) {
                            secondRightResult = landmark.getPosition();
                        }
                    }

                    if (landmark.getType() == Landmark.LEFT_MOUTH) {
                        if (i == 0) {
                            firstLeftResult2 = landmark.getPosition();
                        } else if (i == 1) {
                            secondLeftResult2 = landmark.getPosition();
                        }
                    }

                    if (landmark.getType() == Landmark.RIGHT_MOUTH) {
                        if (i == 0) {
                            firstRightResult2 = landmark.getPosition();
                        } else if (i == 1) {
                            secondRightResult2 = landmark.getPosition();
                        }
                    }

                    if (landmark.getType() == Landmark.BOTTOM_MOUTH) {
                        if (i == 0) {
                            firstChinResult = landmark.getPosition();
                        } else if (i == 1) {
                            secondChinResult = landmark.getPosition();
                        }
                    }
                }
            }
        }

        // Without both eyes in both photos there is nothing to align, and showResult treats the
        // null as a failed swap.
        if (firstLeftResult == null || firstRightResult == null || secondLeftResult == null || secondRightResult == null)
            return null;

        // After these swaps, "left" names the eye with the larger x in each photo, so the eye
        // distance below is never negative. Equal x values also swap. For example, left.x 300 and
        // right.x 420 swap, which gives a distance of 120.
        if (!(firstLeftResult.x > firstRightResult.x)) {
            PointF temp = firstLeftResult;
            firstLeftResult = firstRightResult;
            firstRightResult = temp;
        }

        if (!(secondLeftResult.x > secondRightResult.x)) {
            PointF temp = secondLeftResult;
            secondLeftResult = secondRightResult;
            secondRightResult = temp;
        }

        // The distance is horizontal only and truncated to an int, so 119.8 becomes 119, and a
        // tilted face's vertical offset between the eyes is ignored.
        int firstEyeDistance = (int) (firstLeftResult.x - firstRightResult.x);
        int secondEyeDistance = (int) (secondLeftResult.x - secondRightResult.x);

        // Fallback chin when BOTTOM_MOUTH is missing. Because the eye distance is an int,
        // distance/2 is integer division. For example, a smaller-x eye at (300,200) with distance
        // 120 gives a chin at (360,380).
        if (secondChinResult == null) {
            secondChinResult = new PointF();
            secondChinResult.x = secondRightResult.x + (secondEyeDistance) / 2;
            secondChinResult.y = secondRightResult.y + (secondEyeDistance) * 1.5f;
        }

        if (firstChinResult == null) {
            firstChinResult = new PointF();
            firstChinResult.x = firstRightResult.x + (firstEyeDistance) / 2;
            firstChinResult.y = firstRightResult.y + (firstEyeDistance) * 1.5f;
        }

        // Fallback mouth corners. When both are missing, they are placed one eye distance below
        // each eye: Left2 under the smaller-x eye and Right2 under the larger-x eye. When one is
        // missing, it is placed one eye distance below the eye of the same name.
        if (firstLeftResult2 == null && firstRightResult2 == null) {
            firstLeftResult2 = new PointF();
            firstLeftResult2.x = firstRightResult.x;
            firstLeftResult2.y = firstRightResult.y + firstEyeDistance;

            firstRightResult2 = new PointF();
            firstRightResult2.x = firstLeftResult.x;
            firstRightResult2.y = firstLeftResult.y + (firstEyeDistance);
        } else if (firstLeftResult2 == null && firstRightResult2 != null) {
            firstLeftResult2 = new PointF();
            firstLeftResult2.x = firstLeftResult.x;
            firstLeftResult2.y = firstLeftResult.y + (firstEyeDistance);
        } else if (firstLeftResult2 != null && firstRightResult2 == null) {
            firstRightResult2 = new PointF();
            firstRightResult2.x = firstRightResult.x;
            firstRightResult2.y = firstRightResult.y + (firstEyeDistance);
        }


        if (secondLeftResult2 == null && secondRightResult2 == null) {
            secondLeftResult2 = new PointF();
            secondLeftResult2.x = secondRightResult.x;
            secondLeftResult2.y = secondRightResult.y + (secondEyeDistance);

            secondRightResult2 = new PointF();
            secondRightResult2.x = secondLeftResult.x;
            secondRightResult2.y = secondLeftResult.y + (secondEyeDistance);
        } else if (secondLeftResult2 == null && secondRightResult2 != null) {
            secondLeftResult2 = new PointF();
            secondLeftResult2.x = secondLeftResult.x;
            secondLeftResult2.y = secondLeftResult.y + (secondEyeDistance);
        } else if (secondLeftResult2 != null && secondRightResult2 == null) {
            secondRightResult2 = new PointF();
            secondRightResult2.x = secondRightResult.x;
            secondRightResult2.y = secondRightResult.y + (secondEyeDistance);
        }


        // Fallback cheeks. When both are missing, Top goes half an eye distance below the
        // smaller-x eye and Bottom a full distance below the larger-x eye. For example, with
        // distance 120 and eyes at (300,200) and (420,205), Top is (300,260) and Bottom is
        // (420,325). When one cheek is missing, it comes from the other eye with the same offset.
        if (firstTopResult2 == null && firstBottomResult2 == null) {
            firstTopResult2 = new PointF();
            firstTopResult2.x = firstRightResult.x;
            firstTopResult2.y = firstRightResult.y + (firstEyeDistance) / 2;

            firstBottomResult2 = new PointF();
            firstBottomResult2.x = firstLeftResult.x;
            firstBottomResult2.y = firstLeftResult.y + (firstEyeDistance);
        } else if (firstTopResult2 == null && firstBottomResult2 != null) {
            firstTopResult2 = new PointF();
            firstTopResult2.x = firstLeftResult.x;
            firstTopResult2.y = firstLeftResult.y + (firstEyeDistance) / 2;
        } else if (firstTopResult2 != null && firstBottomResult2 == null) {
            firstBottomResult2 = new PointF();
            firstBottomResult2.x = firstRightResult.x;
            firstBottomResult2.y = firstRightResult.y + (firstEyeDistance);
        }


        if (secondTopResult2 == null && secondBottomResult2 == null) {
            secondTopResult2 = new PointF();
            secondTopResult2.x = secondRightResult.x;
            secondTopResult2.y = secondRightResult.y + (secondEyeDistance) / 2;

            secondBottomResult2 = new PointF();
            secondBottomResult2.x = secondLeftResult.x;
            secondBottomResult2.y = secondLeftResult.y + (secondEyeDistance);
        } else if (secondTopResult2 == null && secondBottomResult2 != null) {
            secondTopResult2 = new PointF();
            secondTopResult2.x = secondLeftResult.x;
            secondTopResult2.y = secondLeftResult.y + (secondEyeDistance) / 2;
        } else if (secondTopResult2 != null && secondBottomResult2 == null) {
            secondBottomResult2 = new PointF();
            secondBottomResult2.x = secondRightResult.x;
            secondBottomResult2.y = secondRightResult.y + (secondEyeDistance);
        }

        // Each pair is sorted so that Left2 and Top have the smaller x. The outline below relies
        // on this to go down the larger-x side through Bottom and Right2 and come back up the
        // smaller-x side through Left2 and Top.
        PointF temp;
        if (firstLeftResult2.x > firstRightResult2.x) {
            temp = firstRightResult2;
            firstRightResult2 = firstLeftResult2;
            firstLeftResult2 = temp;
        }

        if (secondLeftResult2.x > secondRightResult2.x) {
            temp = secondRightResult2;
            secondRightResult2 = secondLeftResult2;
            secondLeftResult2 = temp;
        }


        if (firstTopResult2.x > firstBottomResult2.x) {
            temp = firstBottomResult2;
            firstBottomResult2 = firstTopResult2;
            firstTopResult2 = temp;
        }

        if (secondTopResult2.x > secondBottomResult2.x) {
            temp = secondBottomResult2;
            secondBottomResult2 = secondTopResult2;
            secondTopResult2 = temp;
        }


        // The divisors 1.5, 4 and 3 set how far the outline reaches past the landmarks. The
        // outline starts d/1.5 outside and above the smaller-x eye and crosses to d/1.5 outside
        // and above the larger-x eye. It then runs down past the cheek (+d/4) and the mouth corner
        // (+d/3) to d/2 below the chin, and back up the other side. With d = 120, those offsets
        // are 80, 30, 40 and 60 px.
        float multi = 1.5f;

        firstPhotoPath.moveTo(
                firstRightResult.x - firstEyeDistance / multi,
                firstRightResult.y - firstEyeDistance / multi);


        firstPhotoPath.lineTo(
                firstLeftResult.x + firstEyeDistance / multi,
                firstLeftResult.y - firstEyeDistance / multi);

        float multi2 = 4f;
        firstPhotoPath.lineTo(
                firstBottomResult2.x + firstEyeDistance / multi2,
                firstBottomResult2.y);

        float multi3 = 3f;
        firstPhotoPath.lineTo(
                firstRightResult2.x + firstEyeDistance / multi3,
                firstRightResult2.y);

        firstPhotoPath.lineTo(
                firstChinResult.x,
                firstChinResult.y + (firstEyeDistance / 2.0f));
        firstPhotoPath.lineTo(
                firstLeftResult2.x - firstEyeDistance / multi3,
                firstLeftResult2.y);

        firstPhotoPath.lineTo(
                firstTopResult2.x - firstEyeDistance / multi2,
                firstTopResult2.y);

        firstPhotoPath.lineTo(
                firstRightResult.x - firstEyeDistance / multi,
                firstRightResult.y - firstEyeDistance / multi);


        // The same seven-point outline, built from the second photo's landmarks and eye distance.
        secondPhotoPath.moveTo(
                secondRightResult.x - secondEyeDistance / multi,
                secondRightResult.y - secondEyeDistance / multi);


        secondPhotoPath.lineTo(
                secondLeftResult.x + secondEyeDistance / multi,
                secondLeftResult.y - secondEyeDistance / multi);
        secondPhotoPath.lineTo(
                secondBottomResult2.x + secondEyeDistance / multi2,
                secondBottomResult2.y);
        secondPhotoPath.lineTo(
                secondRightResult2.x + secondEyeDistance / multi3,
                secondRightResult2.y);
        secondPhotoPath.lineTo(
                secondChinResult.x,
                secondChinResult.y + (secondEyeDistance / 2.0f));
        secondPhotoPath.lineTo(
                secondLeftResult2.x - secondEyeDistance / multi3,
                secondLeftResult2.y);

        secondPhotoPath.lineTo(
                secondTopResult2.x - secondEyeDistance / multi2,
                secondTopResult2.y);

        secondPhotoPath.lineTo(
                secondRightResult.x - secondEyeDistance / multi,
                secondRightResult.y - secondEyeDistance / multi);

        firstPhotoPath.close();
        secondPhotoPath.close();

        RectF firstPhotoPathRect = new RectF();
        RectF secondPhotoPathRect = new RectF();

        // The exact bounds of each outline become the crop rectangle. Their left and top edges are
        // the origin used later to convert eye positions into crop coordinates.
        firstPhotoPath.computeBounds(firstPhotoPathRect, true);
        secondPhotoPath.computeBounds(secondPhotoPathRect, true);


        Bitmap firstFaceCrop = cropToPath(firstBitmap, firstPhotoPathRect,
                firstPhotoPath);

        Bitmap secondFaceCrop = cropToPath(secondBitmap, secondPhotoPathRect,
                secondPhotoPath);

        // These crop sizes are the starting point of the scaling loops below.
        int secondPhotoWidth = secondFaceCrop.getWidth();
        int secondPhotoHeight = secondFaceCrop.getHeight();
        int firstPhotoWidth = firstFaceCrop.getWidth();
        int firstPhotoHeight = firstFaceCrop.getHeight();


        float firstImage_Width = 0;
        float firstImage_Height = 0;

        // shrink or grow the first face until its eye distance matches the second one
        if (firstEyeDistance - secondEyeDistance > 0) {
            // Each 0.25% step is applied equally to width, height and eye distance, so the aspect
            // ratio is kept. For example, with a first distance of 120 and a second of 90, the
            // loop stops at 25.0%, where the new distance is exactly 90, and a 400x480 crop
            // becomes 300x360. If no step meets the condition, the values from the last step,
            // 499.75%, remain.
            for (float percentage = 0.25f; percentage < 500f; percentage += 0.25f) {
                firstImage_Width = firstPhotoWidth - ((firstPhotoWidth * percentage) / 100);
                firstImage_Height = firstPhotoHeight - ((firstPhotoHeight * percentage) / 100);
                float firstNewEyeDistance = (firstEyeDistance -
                        ((firstEyeDistance * percentage) / 100));

                float differance = firstNewEyeDistance - secondEyeDistance;
                if ((differance > -1.00 && differance < 1.00))
                    break;
            }
        } else {
            // This branch also runs when both distances are equal; it then stops at the first step
            // if d*0.0025 is under 1. It stops when the grown distance is within 1 px or
            // overshoots by 2 or more. For example, going from 90 to 120, 32.0% gives 118.8 (diff
            // −1.2) and 32.25% gives 119.025 (diff −0.975), so the loop stops and a 400 px side
            // becomes 529.
            for (float percentage = 0.25f; percentage < 500f; percentage += 0.25f) {
                firstImage_Width = firstPhotoWidth + ((firstPhotoWidth * percentage) / 100);
                firstImage_Height = firstPhotoHeight + ((firstPhotoHeight * percentage) / 100);
                float firstNewEyeDistance = (firstEyeDistance +
                        ((firstEyeDistance * percentage) / 100));

                float differance = firstNewEyeDistance - secondEyeDistance;
                if ((differance > -1.00 && differance < 1.00) || differance >= 2.00)
                    break;
            }

            Log.e("Face", "newHeight = " + firstImage_Height + "  newWidth = " + firstImage_Width);
        }


        float secondImage_Width = 0;
        float secondImage_Height = 0;

        // shrink or grow the second face until its eye distance matches the first one
        if (secondEyeDistance - firstEyeDistance > 0) {
            // Mirrors the first loop, so each crop is sized for the photo it will be placed into.
            for (float percentage2 = 0.25f; percentage2 < 500f; percentage2 += 0.25f) {
                secondImage_Width = secondPhotoWidth - ((secondPhotoWidth * percentage2) / 100);
                secondImage_Height = secondPhotoHeight - ((secondPhotoHeight * percentage2) / 100);
                float secondNewEyeDistance = (secondEyeDistance -
                        ((secondEyeDistance * percentage2) / 100));

                float differance = secondNewEyeDistance - firstEyeDistance;
                if ((differance > -1.00 && differance < 1.00))
                    break;
            }
        } else {
            // Together, the two conditions stop the loop as soon as the difference exceeds −1,
            // that is, within one pixel below the target or anywhere above it.
            for (float percentage2 = 0.25f; percentage2 < 500f; percentage2 += 0.25f) {
                secondImage_Width = secondPhotoWidth + ((secondPhotoWidth * percentage2) / 100);
                secondImage_Height = secondPhotoHeight + ((secondPhotoHeight * percentage2) / 100);
                float secondNewEyeDistance = (secondEyeDistance +
                        ((secondEyeDistance * percentage2) / 100));

                float differance = secondNewEyeDistance - firstEyeDistance;
                if ((differance > -1.00 && differance < 1.00) || differance >= 1.00)
                    break;
            }

            Log.e("Face", "newHeight = " + secondImage_Height + "  newWidth = " + secondImage_Width);
        }

        // The float sizes are truncated to whole pixels, and filtering smooths the resampled crop.
        Bitmap scaledBitmap2 = Bitmap.createScaledBitmap(secondFaceCrop,
                (int) secondImage_Width,
                (int) secondImage_Height,
                true
        );

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(firstFaceCrop,
                (int) firstImage_Width,
                (int) firstImage_Height,
                true
        );


        // Each swap writes both scaled crops to the temp folder as PNG files.
        saveTempImage(scaledBitmap);
        saveTempImage(scaledBitmap2);

        // These convert eye positions from photo coordinates to crop coordinates by subtracting
        // the outline bounds' top-left corner.
        float secondRightX = secondRightResult.x - secondPhotoPathRect.left;
        float secondRightY = secondRightResult.y - secondPhotoPathRect.top;
        float firstRightX = firstRightResult.x - firstPhotoPathRect.left;
        float firstRightY = firstRightResult.y - firstPhotoPathRect.top;
        float secondLeftX = secondLeftResult.x - secondPhotoPathRect.left;
        float secondLeftY = secondLeftResult.y - secondPhotoPathRect.top;
        float firstLeftX = firstLeftResult.x - firstPhotoPathRect.left;
        float firstLeftY = firstLeftResult.y - firstPhotoPathRect.top;

        // Each factor is the original crop size over the scaled size, so dividing by it maps a
        // crop coordinate into the scaled crop. For example, 400 scaled to 300 gives a factor of
        // 1.333, and an eye at x 200 maps to 150.
        float firstScaleX = firstPhotoWidth / firstImage_Width;
        float firstScaleY = firstPhotoHeight / firstImage_Height;
        float secondScaleX = secondPhotoWidth / secondImage_Width;
        float secondScaleY = secondPhotoHeight / secondImage_Height;

        // eye positions inside the scaled face crops
        float[] firstEyePoints = {firstRightX / firstScaleX, firstRightY / firstScaleY,
                firstLeftX / firstScaleX, firstLeftY / firstScaleY};
        // Each array holds the smaller-x eye at indexes 0 and 1 and the larger-x eye at indexes 2
        // and 3. mapPoints below rewrites them in place.
        float[] secondEyePoints = {secondRightX / secondScaleX, secondRightY / secondScaleY,
                secondLeftX / secondScaleX, secondLeftY / secondScaleY};

        Matrix firstMatrix = new Matrix();
        Matrix secondMatrix = new Matrix();

        // The eye points are rotated by this face's own angle and then by minus the target face's
        // angle, both about the scaled crop's centre, for a net turn of (own − target). For
        // example, 10° and 4° give 6°. The reset stops the second rotation from adding onto the
        // first.
        firstMatrix.setRotate(firstAngle, scaledBitmap.getWidth() / 2, scaledBitmap.getHeight() / 2);
        firstMatrix.mapPoints(firstEyePoints);
        firstMatrix.reset();
        firstMatrix.postRotate(-secondAngle, scaledBitmap.getWidth() / 2, scaledBitmap.getHeight() / 2);
        firstMatrix.mapPoints(firstEyePoints);

        // The same adjustment for the second crop, with the angles exchanged.
        secondMatrix.setRotate(secondAngle, scaledBitmap2.getWidth() / 2, scaledBitmap2.getHeight() / 2);
        secondMatrix.mapPoints(secondEyePoints);
        secondMatrix.reset();
        secondMatrix.postRotate(-firstAngle, scaledBitmap2.getWidth() / 2, scaledBitmap2.getHeight() / 2);
        secondMatrix.mapPoints(secondEyePoints);

        // Placing the second crop's top-left corner at this offset puts its adjusted smaller-x eye
        // point on the first photo's matching eye. For example, a target eye at (300,200) and an
        // adjusted point at (150,120) give an offset of (150,80).
        float secondXOffset = firstRightResult.x - secondEyePoints[0];
        float secondYOffset = firstRightResult.y - secondEyePoints[1];

        // firstResult places the first face on the second photo, using an offset computed the same
        // way inline, the two angles, and the second outline's bounds. secondResult does the
        // reverse onto the first photo.
        firstResult = BitmapSwapper.blend(secondBitmap, scaledBitmap,
                secondRightResult.x - firstEyePoints[0], secondRightResult.y - firstEyePoints[1],
                secondAngle, firstAngle, secondPhotoPathRect);

        secondResult = BitmapSwapper.blend(firstBitmap, scaledBitmap2,
                secondXOffset, secondYOffset, firstAngle, secondAngle, firstPhotoPathRect);

        // Returning secondResult makes it the first image shown, which matches showingSwapped
        // starting false.
        return secondResult;

    }

    /**
     * Copies the source into a mutable ARGB bitmap and makes every pixel outside the outline
     * transparent. It then copies the outline's bounding rectangle into a new bitmap of the same
     * truncated size and passes that to BitmapSwapper.trimBitmap.
     */
    private Bitmap cropToPath(Bitmap source, RectF rectF, Path bPath) {
        Bitmap extract = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(extract);
        canvas.drawBitmap(source, 0, 0, null);
        // A DIFFERENCE clip leaves only the area outside the path drawable, so the CLEAR fill
        // erases that area and keeps the face.
        canvas.clipPath(bPath, Region.Op.DIFFERENCE);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


        Bitmap newBitmap = Bitmap.createBitmap((int) rectF.width(), (int) rectF.height(), Bitmap.Config.ARGB_8888);

        Canvas temp = new Canvas(newBitmap);
        Rect src = new Rect(0, 0, (int) rectF.width(), (int) rectF.height());
        // Despite its name, the Rect called src is the destination here. Both rectangles have the
        // same truncated size, so the face area copies across 1:1.
        temp.drawBitmap(extract, new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom), src, null);

        return BitmapSwapper.trimBitmap(newBitmap);
    }

    /**
     * Runs detection and the swap off the main thread while a progress dialog is shown. It must be
     * executed with the first and second photo in that order.
     */
    private class SwapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            // The dialog cannot be cancelled, so it stays up until showResult dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(TwoPhotoSwapActivity.this);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.swapping_faces));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return swapFaces(params);
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            showResult(image);
        }

        /**
         * Detecting the first photo before the second is what puts their results at indexes 0 and
         * 1 of detectedFaces. Null is returned only when both detections are null or empty. If
         * only one photo has faces, the method goes on, and computeSwap returns null because eyes
         * are missing.
         */
        protected Bitmap swapFaces(Bitmap... params) {
            SparseArray<Face> firstFaces =
                    detectFaces(params[0]);

            SparseArray<Face> secondFaces =
                    detectFaces(params[1]);

            if (firstFaces != null || secondFaces != null) {
                if ((firstFaces != null ? firstFaces.size() : 0) ==
                        0 &&
                        (secondFaces != null ? secondFaces.size() : 0) ==
                                0) {
                    return null;
                }
            } else {
                return null;
            }

            // Set on the background thread; it refers to the same bitmap as secondResult.
            lastResult = TwoPhotoSwapActivity.this.swapFaces(params[0], params[1]);
            return lastResult;

        }

        /**
         * Runs on the main thread. A null image sends the user to FaceSwapDemoActivity with flags
         * for the two-image mode and closes this screen. Otherwise the result is shown and an ad
         * may follow.
         */
        protected void showResult(Bitmap image) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (image == null) {
                Intent i = new Intent(TwoPhotoSwapActivity.this, FaceSwapDemoActivity.class);
                i.putExtra("face_swap_type_animal", false);
                i.putExtra("face_swap_type_single_image_2_face", false);
                i.putExtra("face_swap_type_two_image", true);
                startActivity(i);
                finish();
            }

            if (image != null) {
                resultView.setImageBitmap(image);

                if (AdManager.isAdReady(getApplication()))
                    AdManager.showAd(TwoPhotoSwapActivity.this);
            }
        }

        /**
         * Builds a new detector for each call, with tracking, all landmarks and all
         * classifications. If the detector is not operational, it is released and null is returned
         * without touching detectedFaces. Otherwise the non-null result is appended and the
         * detector is released.
         */
        SparseArray<Face> detectFaces(Bitmap image) {
            FaceDetector detector =
                    new FaceDetector.Builder(TwoPhotoSwapActivity.this)
                            .setTrackingEnabled(true)
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS).build();

            SparseArray<Face> faces = null;
            if (detector.isOperational()) {
                faces = detector.detect(new Frame.Builder().setBitmap(image).build());
            } else {
                detector.release();
                return null;
            }

            if (faces != null)
                detectedFaces.add(faces);

            detector.release();

            return faces;
        }
    }
}
