/*
 * Loads a photo from the path in the "url" extra, shrinks it by a power of two, turns it upright
 * from its EXIF orientation and shows it in a StickerView, then swaps the first two detected faces
 * with each other on a background task. The task first runs the Play services face detector, which
 * stores its faces in the shared faces field, and then the platform FaceDetector, which fills
 * eyePairs; swapFaces reads both, so it must run after them. swapFaces builds a closed outline for
 * each face from its landmarks, cuts each face out, scales it so its eye span matches the other
 * face, and blends each onto the other's eye position through BitmapSwapper. A successful result
 * replaces resultBitmap and the view's image, and the save action hands that bitmap to
 * SaveImageTask. A failed detection opens FaceSwapDemoActivity instead.
 */
package com.km.faceswap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ads.core.AdManager;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.km.faceswap.emoji.view.StickerView;
import com.km.faceswap.util.BitmapLoader;
import com.km.faceswap.util.ImageSaveListener;
import com.km.faceswap.util.SaveImageTask;
import com.km.faceswap.twophotoswap.BitmapSwapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class FaceSwapActivity extends AppCompatActivity implements ImageSaveListener {

    /**
     * Same value as imageUrl; the path that loadBitmap decodes.
     */
    private String imagePath;
    /**
     * Holds the loaded photo until the background task replaces it with the swapped image; the
     * save menu writes whatever it holds at that moment, and onBackPressed recycles it.
     */
    private Bitmap resultBitmap;
    private StickerView stickerView;
    private String imageUrl;
    /**
     * Written by FaceDetectTask.detectFaces and read by swapFaces, which iterates it without a
     * null check, so detection must have run first.
     */
    private SparseArray<Face> faces;
    private Point screenSize;
    /**
     * Filled by detectEyePairs. Each inner list holds exactly two points on the same y: the
     * smaller-x eye first and the larger-x eye second.
     */
    private ArrayList<ArrayList<PointF>> eyePairs = new ArrayList<ArrayList<PointF>>();

    /**
     * Reads the image path from the "url" extra, decodes and shows the image, and starts face
     * detection. Without the extra nothing is loaded and no task starts, but the screen size and
     * touch listener are still set.
     */
    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_face_swap);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is wrapped in an HTML font tag so the toolbar shows it in white.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"" + "#FFFFFF" + "\">" + getString(R.string.one_photo_swap) + "</font>"));

        stickerView = (StickerView) findViewById(R.id.sticker);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            imageUrl = extras.getString("url");
        }

        imagePath = imageUrl;
        if (imagePath != null) {
            Bitmap bm = null;
            try {
                // loadBitmap returns a downsampled, EXIF-rotated bitmap; a FileNotFoundException
                // is only logged and leaves bm null, which the next check handles.
                bm = loadBitmap(imagePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // A file that cannot be decoded ends the activity here, before the touch listener is
            // attached.
            if (bm == null) {
                Toast.makeText(this, getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The view gets true as the second argument here; showResult later passes false along
            // with the swapped image.
            stickerView.setBitmap(bm, true);
            stickerView.invalidate();
            // Detection and swapping run off the main thread, and the task receives the same
            // bitmap object that the view is drawing.
            new FaceDetectTask().execute(bm);
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenSize = getDisplaySize(display);

        // While a finger is down the view is told to draw its first bitmap, and on lift it is told
        // to stop.
        stickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stickerView.setShowFirstBitmap(true);
                        stickerView.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        stickerView.setShowFirstBitmap(false);
                        stickerView.invalidate();
                }
                // Returning false leaves each event to StickerView's own touch handling as well.
                // The rest of a gesture, ACTION_UP included, reaches this listener only if that
                // handling takes the ACTION_DOWN.
                return false;
            }
        });

    }

    /**
     * Returns the display size in pixels from Display.getSize, falling back to the older getWidth
     * and getHeight when that method does not exist on the running platform.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }


    /**
     * Finds up to 20 faces with the platform FaceDetector and stores, for each, a left and a right
     * eye point derived from the face midpoint and eye distance. It returns true on every path,
     * and prepareFaces does not use the result.
     */
    private boolean detectEyePairs(Bitmap bitmap) {
        // Cleared first so pairs from an earlier bitmap never mix with this one; a null bitmap
        // leaves the list empty.
        eyePairs.clear();

        if (null != bitmap) {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // The size arguments must match the bitmap given to findFaces, and 20 caps how many
            // faces it reports, which is why the array below has the same length.
            FaceDetector detector = new FaceDetector(width, height, 20);
            FaceDetector.Face[] faces = new FaceDetector.Face[20];

            // The platform FaceDetector only accepts RGB_565 bitmaps, so the input is redrawn into
            // a 565 bitmap of the same size.
            Bitmap editedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Paint facePortraitPaint = new Paint();
            facePortraitPaint.setDither(true);

            Canvas canvas = new Canvas();
            canvas.setBitmap(editedBitmap);
            canvas.drawBitmap(bitmap, 0, 0, facePortraitPaint);

            // findFaces fills the array from index 0 and returns how many slots it filled; the
            // remaining slots stay null and are skipped below.
            int facesFound = detector.findFaces(editedBitmap, faces);

            PointF midPoint = new PointF();
            Log.i("FaceDetector", "Number of faces found: " + facesFound);

            if (facesFound > 0) {

                for (FaceDetector.Face face : faces) {
                    PointF eyeLeftPoint = new PointF();
                    PointF eyeRightPoint = new PointF();


                    if (face == null)
                        continue;

                    // The distance is truncated to an int and then halved with integer division.
                    // For a midpoint of (200.6, 150.3) and a distance of 61.8: 61 / 2 = 30, so the
                    // eyes become (170, 150) and (230, 150).
                    int eyeDistance = (int) face.eyesDistance();

                    // midPoint is reused for every face; its values are copied into new points, so
                    // no pair shares it.
                    face.getMidPoint(midPoint);

                    eyeLeftPoint.x = (int) (midPoint.x - eyeDistance / 2);
                    eyeLeftPoint.y = (int) (midPoint.y);

                    eyeRightPoint.x = (int) (midPoint.x + eyeDistance / 2);
                    eyeRightPoint.y = (int) (midPoint.y);

                    ArrayList<PointF> pointFArrayList = new ArrayList<PointF>();
                    pointFArrayList.add(eyeLeftPoint);
                    pointFArrayList.add(eyeRightPoint);
                    eyePairs.add(pointFArrayList);
                }

                return true;
            }
        }
        return true;

    }


    /**
     * Swaps the first two faces in faces. It gathers their eye, cheek and mouth landmarks and head
     * angles, fills gaps from the eye positions, outlines and cuts out each face, scales each crop
     * to the other's eye span, and blends each crop onto the other face. It returns the blended
     * bitmap, or null unless both eye landmarks were found on both faces.
     */
    public Bitmap swapFaces(Bitmap bitmap) {
        Path mPath = new Path();
        Path mPath2 = new Path();

        PointF point4_0 = null;
        PointF point10_0 = null;
        PointF point4_1 = null;
        PointF point10_1 = null;
        PointF point0_1 = null;
        PointF point0_0 = null;
        PointF point5_0 = null;
        PointF point11_0 = null;
        float eulerZ0 = 0;
        float eulerZ1 = 0;
        PointF point5_1 = null;
        PointF point11_1 = null;
        PointF point1_0 = null;
        PointF point1_1 = null;
        PointF point7_0 = null;
        PointF point7_1 = null;

        float eulerY0 = 0;
        float eulerY1 = 0;

        // Collect the landmark positions of the first two faces
        for (int i = 0; i < faces.size(); i++) {
            // Only indexes 0 and 1 are recorded, face 0 into the _0 variables and face 1 into the
            // _1 variables; any further faces are visited, but their landmarks fall through every
            // branch.
            Face currentFace = faces.valueAt(i);

            if (i == 0) {
                // getEulerY is the head's turn left or right and getEulerZ its tilt in the image
                // plane, both in degrees.
                eulerY0 = currentFace.getEulerY();
                eulerZ0 = currentFace.getEulerZ();
            } else if (i == 1) {
                eulerY1 = currentFace.getEulerY();
                eulerZ1 = currentFace.getEulerZ();
            }

            // Each landmark type is checked on its own; a type that is not found leaves its
            // variable null, and the estimates below fill those gaps.
            for (Landmark landmark : currentFace.getLandmarks()) {
                if (landmark.getType() == Landmark.LEFT_EYE) {
                    if (i == 0) {
                        point4_0 = landmark.getPosition();
                    } else if (i == 1) {
                        point4_1 = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.LEFT_CHEEK) {
                    if (i == 0) {
                        point1_0 = landmark.getPosition();
                    } else if (i == 1) {
                        point1_1 = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.RIGHT_CHEEK) {
                    if (i == 0) {
                        point7_0 = landmark.getPosition();
                    } else if (i == 1) {
                        point7_1 = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.RIGHT_EYE) {
                    if (i == 0) {
                        point10_0 = landmark.getPosition();
                    } else if (i == 1) {
                        point10_1 = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.LEFT_MOUTH) {
                    if (i == 0) {
                        point5_0 = landmark.getPosition();
                    } else if (i == 1) {
                        point5_1 = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.RIGHT_MOUTH) {
                    if (i == 0) {
                        point11_0 = landmark.getPosition();
                    } else if (i == 1) {
                        point11_1 = landmark.getPosition();
                    }
                }
                if (landmark.getType() == Landmark.BOTTOM_MOUTH) {
                    if (i == 0) {
                        point0_0 = landmark.getPosition();
                    } else if (i == 1) {
                        point0_1 = landmark.getPosition();
                    }
                }
            }
        }

        // Both eyes of both faces are required; with fewer than two faces the _1 points stay null
        // and the method returns null.
        if (point4_0 != null && point10_0 != null && point4_1 != null && point10_1 != null) {

            // After these swaps point4 never has the larger x of a face's two eyes, whichever
            // landmark type it came from.
            if (point4_0.x > point10_0.x) {
                PointF _point = point10_0;
                point10_0 = point4_0;
                point4_0 = _point;
            }
            if (point4_1.x > point10_1.x) {
                PointF _point = point10_1;
                point10_1 = point4_1;
                point4_1 = _point;
            }
            // Take the x positions from a nearby detected eye pair unless its eulerY lies within (-2, 2)
            if (this.eyePairs.size() >= 2) {
                // Each detected eye point is grown into a 70 x 70 square, 35 pixels to each side.
                // A face whose type-4 point falls in either square takes that pair's x values,
                // unless its eulerY lies within (-2, 2). There is no break, so a later matching pair
                // overwrites an earlier one.
                for (int i = 0; i < this.eyePairs.size(); i++) {
                    ArrayList<PointF> listTemp = this.eyePairs.get(i);
                    RectF rectEye0 = new RectF(listTemp.get(0).x, listTemp.get(0).y, listTemp.get(0).x, listTemp.get(0).y);
                    RectF rectEye1 = new RectF(listTemp.get(1).x, listTemp.get(1).y, listTemp.get(1).x, listTemp.get(1).y);
                    rectEye0.inset(-35, -35);
                    rectEye1.inset(-35, -35);
                    // Each pair's first point has the smaller x, so the replaced values keep
                    // point4 left of point10.
                    if (rectEye0.contains(point4_1.x, point4_1.y) || rectEye1.contains(point4_1.x, point4_1.y)) {
                        if (!(eulerY1 > -2.f && eulerY1 < 2.f)) {
                            point4_1.x = listTemp.get(0).x;
                            point10_1.x = listTemp.get(1).x;
                        }
                    }
                    if (rectEye0.contains(point4_0.x, point4_0.y) || rectEye1.contains(point4_0.x, point4_0.y)) {
                        if (!(eulerY0 > -2.f && eulerY0 < 2.f)) {
                            point4_0.x = listTemp.get(0).x;
                            point10_0.x = listTemp.get(1).x;
                        }
                    }
                }
            }

            // Horizontal eye distances, truncated to ints. Every estimate, the outline margins and
            // the scaling below are measured in these units; eyes at x 170.2 and 230.7 give 60.
            int eyeSpan0 = (int) (point10_0.x - point4_0.x);
            int eyeSpan1 = (int) (point10_1.x - point4_1.x);

            // Estimate missing landmarks from the eye positions
            if (point0_1 == null) {
                // The chin point sits midway between the eyes and 1.5 spans below the left eye: a
                // left eye at (170, 150) with span 60 gives (200, 240).
                point0_1 = new PointF();
                point0_1.x = point4_1.x + eyeSpan1 / 2;
                point0_1.y = point4_1.y + eyeSpan1 * 1.5f;
            }
            if (point0_0 == null) {
                point0_0 = new PointF();
                point0_0.x = point4_0.x + eyeSpan0 / 2;
                point0_0.y = point4_0.y + eyeSpan0 * 1.5f;
            }

            // With neither mouth corner found, each is put one span straight below an eye, at
            // (170, 210) and (230, 210) for the example above. When only one is missing, point5
            // goes one span below point10, or point11 one span below point4; the x ordering below
            // decides which side each ends up on.
            if (point5_0 == null && point11_0 == null) {
                point5_0 = new PointF();
                point5_0.x = point4_0.x;
                point5_0.y = point4_0.y + eyeSpan0;

                point11_0 = new PointF();
                point11_0.x = point10_0.x;
                point11_0.y = point10_0.y + eyeSpan0;
            } else if (point5_0 == null && point11_0 != null) {
                point5_0 = new PointF();
                point5_0.x = point10_0.x;
                point5_0.y = point10_0.y + eyeSpan0;
            } else if (point5_0 != null && point11_0 == null) {
                point11_0 = new PointF();
                point11_0.x = point4_0.x;
                point11_0.y = point4_0.y + eyeSpan0;
            }

            // Same rules for the second face, using eyeSpan1.
            if (point5_1 == null && point11_1 == null) {
                point5_1 = new PointF();
                point5_1.x = point4_1.x;
                point5_1.y = point4_1.y + eyeSpan1;

                point11_1 = new PointF();
                point11_1.x = point10_1.x;
                point11_1.y = point10_1.y + eyeSpan1;
            } else if (point5_1 == null && point11_1 != null) {
                point5_1 = new PointF();
                point5_1.x = point10_1.x;
                point5_1.y = point10_1.y + eyeSpan1;
            } else if (point5_1 != null && point11_1 == null) {
                point11_1 = new PointF();
                point11_1.x = point4_1.x;
                point11_1.y = point4_1.y + eyeSpan1;
            }


            // Cheeks follow the mouth pattern, except that a point1 estimate sits only half a span
            // below its eye (integer division) while a point7 estimate sits a full span below:
            // (170, 180) and (230, 210) for the example.
            if (point1_0 == null && point7_0 == null) {
                point1_0 = new PointF();
                point1_0.x = point4_0.x;
                point1_0.y = point4_0.y + eyeSpan0 / 2;

                point7_0 = new PointF();
                point7_0.x = point10_0.x;
                point7_0.y = point10_0.y + eyeSpan0;
            } else if (point1_0 == null && point7_0 != null) {
                point1_0 = new PointF();
                point1_0.x = point10_0.x;
                point1_0.y = point10_0.y + eyeSpan0 / 2;
            } else if (point1_0 != null && point7_0 == null) {
                point7_0 = new PointF();
                point7_0.x = point4_0.x;
                point7_0.y = point4_0.y + eyeSpan0;
            }

            // Same cheek rules for the second face.
            if (point1_1 == null && point7_1 == null) {
                point1_1 = new PointF();
                point1_1.x = point4_1.x;
                point1_1.y = point4_1.y + eyeSpan1 / 2;

                point7_1 = new PointF();
                point7_1.x = point10_1.x;
                point7_1.y = point10_1.y + eyeSpan1;
            } else if (point1_1 == null && point7_1 != null) {
                point1_1 = new PointF();
                point1_1.x = point10_1.x;
                point1_1.y = point10_1.y + eyeSpan1 / 2;
            } else if (point1_1 != null && point7_1 == null) {
                point7_1 = new PointF();
                point7_1.x = point4_1.x;
                point7_1.y = point4_1.y + eyeSpan1;
            }

            PointF leftmostMouth0, rightmostMouth0, leftmostMouth1, rightmostMouth1;

            // These pairs are ordered by x so the outline runs down the right side and back up the
            // left without crossing.
            if (point5_0.x > point11_0.x) {
                leftmostMouth0 = point11_0;
                rightmostMouth0 = point5_0;
            } else {
                leftmostMouth0 = point5_0;
                rightmostMouth0 = point11_0;
            }

            if (point5_1.x > point11_1.x) {
                leftmostMouth1 = point11_1;
                rightmostMouth1 = point5_1;
            } else {
                leftmostMouth1 = point5_1;
                rightmostMouth1 = point11_1;
            }

            PointF leftmostCheek0, rightmostCheek0, leftmostCheek1, rightmostCheek1;

            if (point1_0.x > point7_0.x) {
                leftmostCheek0 = point7_0;
                rightmostCheek0 = point1_0;
            } else {
                leftmostCheek0 = point1_0;
                rightmostCheek0 = point7_0;
            }

            if (point1_1.x > point7_1.x) {
                leftmostCheek1 = point7_1;
                rightmostCheek1 = point1_1;
            } else {
                leftmostCheek1 = point1_1;
                rightmostCheek1 = point7_1;

            }

            // The outline starts eyeSpan/1.5 left of and above the left eye and crosses above the
            // right eye. It then runs down the right side past the cheek (span/4 out) and the
            // mouth corner (span/3 out) to the chin (span/2 below), and back up the left side
            // mirrored. With eyes at (170, 150) and (230, 150) and span 60, it starts at (130,
            // 110) and goes next to (270, 110).
            mPath.moveTo(point4_0.x - eyeSpan0 / 1.5f, point4_0.y - eyeSpan0 / 1.5f);
            mPath.lineTo(point10_0.x + eyeSpan0 / 1.5f, point10_0.y - eyeSpan0 / 1.5f);
            mPath.lineTo(rightmostCheek0.x + eyeSpan0 / 4f, rightmostCheek0.y);
            mPath.lineTo(rightmostMouth0.x + eyeSpan0 / 3f, rightmostMouth0.y);
            mPath.lineTo(point0_0.x, point0_0.y + eyeSpan0 / 2f);
            mPath.lineTo(leftmostMouth0.x - eyeSpan0 / 3f, leftmostMouth0.y);
            mPath.lineTo(leftmostCheek0.x - eyeSpan0 / 4f, leftmostCheek0.y);
            mPath.lineTo(point4_0.x - eyeSpan0 / 1.5f, point4_0.y - eyeSpan0 / 1.5f);

            // The second face's outline uses the same offsets, scaled by eyeSpan1.
            mPath2.moveTo(point4_1.x - eyeSpan1 / 1.5f, point4_1.y - eyeSpan1 / 1.5f);
            mPath2.lineTo(point10_1.x + eyeSpan1 / 1.5f, point10_1.y - eyeSpan1 / 1.5f);
            mPath2.lineTo(rightmostCheek1.x + eyeSpan1 / 4f, rightmostCheek1.y);
            mPath2.lineTo(rightmostMouth1.x + eyeSpan1 / 3f, rightmostMouth1.y);
            mPath2.lineTo(point0_1.x, point0_1.y + eyeSpan1 / 2f);
            mPath2.lineTo(leftmostMouth1.x - eyeSpan1 / 3f, leftmostMouth1.y);
            mPath2.lineTo(leftmostCheek1.x - eyeSpan1 / 4f, leftmostCheek1.y);
            mPath2.lineTo(point4_1.x - eyeSpan1 / 1.5f, point4_1.y - eyeSpan1 / 1.5f);

            mPath.close();
            mPath2.close();

            RectF rectF = new RectF();
            RectF rectF2 = new RectF();
            // computeBounds with exact set to true gives the tight box of each outline. The box
            // sets where each face is cut from and, for the blends, the area of the face being
            // covered.
            mPath.computeBounds(rectF, true);
            mPath2.computeBounds(rectF2, true);

            // Both faces are cut from the unblended input before any blending, so the second blend
            // never pastes pixels that the first one already moved.
            Bitmap firstFaceCrop = cropFace(bitmap, rectF, mPath, eulerZ0);
            Bitmap secondFaceCrop = cropFace(bitmap, rectF2, mPath2, eulerZ1);

            int secondFaceWidth = secondFaceCrop.getWidth();
            int secondFaceHeight = secondFaceCrop.getHeight();
            int firstFaceWidth = firstFaceCrop.getWidth();
            int firstFaceHeight = firstFaceCrop.getHeight();

            // Scale each face so that its eye span matches the other face
            float newHeight0 = 0;
            float newWidth0 = 0;
            // A larger face shrinks in 0.25 percent steps until its shrunk span is within one
            // pixel of the other's. With spans 80 and 60, j = 25 gives 80 - 20 - 60 = 0, so the
            // crop is scaled to 75 percent.
            if (eyeSpan0 - eyeSpan1 > 0) {
                for (float j = 0.25f; j < 500f; j = j + 0.25f) {
                    newHeight0 = firstFaceHeight - firstFaceHeight * j / 100;
                    newWidth0 = firstFaceWidth - firstFaceWidth * j / 100;
                    float less0 = eyeSpan0 - eyeSpan0 * j / 100 - eyeSpan1;
                    if (less0 > -1 && less0 < 1) {
                        break;
                    }
                }
            } else {
                // Otherwise the face grows in 0.25 percent steps until its span is within one
                // pixel of the other's or at least 2 above it. Spans 60 and 80 stop at j = 31.75
                // (add0 = -0.95), a 31.75 percent growth; equal spans stop at the first step, j =
                // 0.25, so the crop still grows slightly.
                for (float j = 0.25f; j < 500f; j = j + 0.25f) {
                    newHeight0 = firstFaceHeight + firstFaceHeight * j / 100;
                    newWidth0 = firstFaceWidth + firstFaceWidth * j / 100;
                    float add0 = eyeSpan0 + eyeSpan0 * j / 100 - eyeSpan1;
                    if ((add0 > -1 && add0 < 1) || add0 >= 2) {
                        break;
                    }
                }
                Log.e("Face", "newHeight = " + newHeight0 + "  newWidth = " + newWidth0);
            }

            float newHeight2 = 0;
            float newWidth2 = 0;
            // Same search for the second face, measured against eyeSpan0.
            if (eyeSpan1 - eyeSpan0 > 0) {
                for (float j = 0.25f; j < 500f; j = j + 0.25f) {
                    newHeight2 = secondFaceHeight - secondFaceHeight * j / 100;
                    newWidth2 = secondFaceWidth - secondFaceWidth * j / 100;
                    float less2 = eyeSpan1 - eyeSpan1 * j / 100 - eyeSpan0;
                    if (less2 > -1 && less2 < 1) {
                        break;
                    }
                }
            } else {
                for (float j = 0.25f; j < 500f; j = j + 0.25f) {
                    newHeight2 = secondFaceHeight + secondFaceHeight * j / 100;
                    newWidth2 = secondFaceWidth + secondFaceWidth * j / 100;
                    float add2 = eyeSpan1 + eyeSpan1 * j / 100 - eyeSpan0;
                    // Together the two clauses amount to add2 > -1, so this growth stops at the
                    // first step that comes within one pixel below the target or goes anywhere
                    // above it.
                    if ((add2 > -1 && add2 < 1) || add2 >= 1) {
                        break;
                    }
                }
                Log.e("Face", "newHeight = " + newHeight2 + "  newWidth = " + newWidth2);
            }

            // The sizes are truncated to ints here, while the h and w ratios below use the
            // untruncated floats.
            secondFaceCrop = Bitmap.createScaledBitmap(secondFaceCrop, (int) newWidth2, (int) newHeight2, true);
            firstFaceCrop = Bitmap.createScaledBitmap(firstFaceCrop, (int) newWidth0, (int) newHeight0, true);

            // Each call writes a new PNG of a scaled crop, named by the current time, to the temp
            // folder; the returned paths are not kept.
            saveBitmap(firstFaceCrop);
            saveBitmap(secondFaceCrop);

            // Offsets of each eye from the top-left of its own face box, in source pixels.
            // deltaX_0 and deltaY_0 belong to the second face's point4, and deltaX_1 and deltaY_1
            // to its point10.
            float deltaX_0 = point4_1.x - rectF2.left;
            float deltaY_0 = point4_1.y - rectF2.top;

            float point4_0_deltaX = point4_0.x - rectF.left;
            float point4_0_deltaY = point4_0.y - rectF.top;

            float deltaX_1 = point10_1.x - rectF2.left;
            float deltaY_1 = point10_1.y - rectF2.top;

            float point10_0_deltaX = point10_0.x - rectF.left;
            float point10_0_deltaY = point10_0.y - rectF.top;

            // Unscaled-to-scaled size ratios; dividing an offset by one moves it into scaled-crop
            // pixels. A 120-pixel-wide crop scaled to 90 gives w0 = 1.333, so an offset of 40
            // becomes 30.
            float h0 = (float) firstFaceHeight / newHeight0;
            float w0 = (float) firstFaceWidth / newWidth0;

            float h1 = (float) secondFaceHeight / newHeight2;
            float w1 = (float) secondFaceWidth / newWidth2;

            point4_0_deltaX = point4_0_deltaX / w0;
            point4_0_deltaY = point4_0_deltaY / h0;

            point10_0_deltaX = point10_0_deltaX / w0;
            point10_0_deltaY = point10_0_deltaY / h0;

            deltaX_0 = deltaX_0 / w1;
            deltaY_0 = deltaY_0 / h1;

            deltaX_1 = deltaX_1 / w1;
            deltaY_1 = deltaY_1 / h1;

            float[] firstEyePoints = {point4_0_deltaX, point4_0_deltaY, point10_0_deltaX, point10_0_deltaY};
            float[] secondEyePoints = {deltaX_0, deltaY_0, deltaX_1, deltaY_1};

            Matrix firstMatrix = new Matrix();
            Matrix secondMatrix = new Matrix();

            // The offsets are turned by eulerZ0 and then by -eulerZ1 about the scaled crop's
            // centre, so the net turn is the difference of the two. For example, 10 and 4 degrees
            // give a net turn of 6 degrees. The order of the two rotations must match the order
            // used for the second crop below, with the angles swapped.
            firstMatrix.setRotate(eulerZ0, firstFaceCrop.getWidth() / 2, firstFaceCrop.getHeight() / 2);
            // mapPoints rewrites the array in place, so the second mapping applies to the already
            // rotated values.
            firstMatrix.mapPoints(firstEyePoints);
            firstMatrix.reset();
            firstMatrix.postRotate(-eulerZ1, firstFaceCrop.getWidth() / 2, firstFaceCrop.getHeight() / 2);
            firstMatrix.mapPoints(firstEyePoints);

            float point4_0_origin_deltaX = firstEyePoints[0];
            float point4_0_origin_deltaY = firstEyePoints[1];

            float point10_0_origin_deltaX = firstEyePoints[2];
            float point10_0_origin_deltaY = firstEyePoints[3];


            // The second crop's offsets get the mirror-image treatment: turned by eulerZ1, then by
            // -eulerZ0.
            secondMatrix.setRotate(eulerZ1, secondFaceCrop.getWidth() / 2, secondFaceCrop.getHeight() / 2);
            secondMatrix.mapPoints(secondEyePoints);
            secondMatrix.reset();
            secondMatrix.postRotate(-eulerZ0, secondFaceCrop.getWidth() / 2, secondFaceCrop.getHeight() / 2);
            secondMatrix.mapPoints(secondEyePoints);

            float deltaX_1_origin = secondEyePoints[0];
            float deltaY_1_origin = secondEyePoints[1];

            float deltaX_2_origin = secondEyePoints[2];
            float deltaY_2_origin = secondEyePoints[3];

            // Top-left position for the second crop: face 0's left eye minus the crop's left-eye
            // offset, so that the crop's eye lands on face 0's left eye. An eye at (400, 150) with
            // an offset of (30, 45) gives (370, 105).
            float deltaX_01 = point4_0.x - deltaX_1_origin;
            float deltaY_01 = point4_0.y - deltaY_1_origin;

            // The first face goes onto the second face's position, with the target's tilt, then
            // the source's tilt, and the target's face box; the second blend then works on this
            // result.
            bitmap = BitmapSwapper.blend(bitmap,
                    firstFaceCrop,
                    point4_1.x - point4_0_origin_deltaX,
                    point4_1.y - point4_0_origin_deltaY,
                    eulerZ1, eulerZ0, rectF2);

            // The second face goes onto the first face's position, with the angles in the opposite
            // order and face 0's box.
            bitmap = BitmapSwapper.blend(bitmap,
                    secondFaceCrop,
                    deltaX_01,
                    deltaY_01,
                    eulerZ0, eulerZ1, rectF);
        } else return null;

        return bitmap;
    }


    /**
     * Returns the part of b inside path as an ARGB_8888 bitmap the size of the box r, with
     * everything outside the outline transparent, and then passes it through
     * BitmapSwapper.trimBitmap.
     */
    private Bitmap cropFace(Bitmap b, RectF r, Path path, float eulerZ) {
        // copy gives a mutable ARGB_8888 bitmap, so the clearing below can write alpha without
        // touching b.
        Bitmap transparentBitmap = b.copy(Bitmap.Config.ARGB_8888, true);

        // Clear everything outside the face outline
        Canvas canvas = new Canvas(transparentBitmap);
        canvas.drawBitmap(b, 0, 0, null);
        // DIFFERENCE limits drawing to the area outside the outline, and CLEAR mode sets those
        // pixels to fully transparent.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        // The box is truncated to whole pixels for both the new bitmap's size and the source
        // rectangle, and the box's content is drawn at the new bitmap's top-left.
        Bitmap cropped = Bitmap.createBitmap((int) (r.width()), (int) (r.height()), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(cropped);
        Rect dst = new Rect(0, 0, (int) (r.width()), (int) (r.height()));
        canvas.drawBitmap(transparentBitmap, new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom), dst, null);

        cropped = BitmapSwapper.trimBitmap(cropped);

        return cropped;
    }


    /**
     * Saves the bitmap as a PNG into the "temp" folder on external storage
     * and returns the file's path.
     */
    private String saveBitmap(Bitmap bitmap) {
        // The temp folder sits at the root of external storage and is created on each call if it
        // is absent; the current time in milliseconds names the file.
        File imageFileFolder = new File(Environment.getExternalStorageDirectory()
                + File.separator + "temp");
        imageFileFolder.mkdirs();
        File mFile = new File(imageFileFolder, System.currentTimeMillis() + ".png");
        String mPath = mFile.getAbsolutePath();
        Uri uri = Uri.fromFile(mFile);
        if (uri != null) {
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    // PNG is lossless, so the encoder ignores the quality value 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }
            } catch (IOException e) {
                Log.e("TAG", "Cannot open file: " + uri, e);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("TAG", "uri is null");
        }
        // The path is returned even when opening or writing the file failed.
        return mPath;
    }

    /**
     * Inflates menu_main into the toolbar; returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The save item passes resultBitmap to SaveImageTask with this activity as its
     * ImageSaveListener. Before detection finishes that bitmap is the unswapped photo, and it is
     * null if no image was loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            new SaveImageTask(this, this.resultBitmap, this).execute();
            return true;
        }
        // Home closes the activity and then still falls through to the superclass handler.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recycles resultBitmap because the activity is closing, then shows an ad from AdManager if
     * one is ready before the normal back handling.
     */
    @Override
    public void onBackPressed() {

        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }

        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd(FaceSwapActivity.this);
        }
        super.onBackPressed();
    }


    /**
     * Runs detection and swapping on a background thread. onPreExecute shows a progress dialog,
     * doInBackground does the work through prepareFaces, and onPostExecute hands the outcome to
     * showResult on the main thread.
     */
    class FaceDetectTask extends AsyncTask<Bitmap, Void, Object[]> {

        private ProgressDialog progressDialog;

        @Override
        protected Object[] doInBackground(Bitmap... bitmaps) {
            return prepareFaces(bitmaps);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the user waits until showResult dismisses it.
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(FaceSwapActivity.this);
                this.progressDialog.setTitle(getString(R.string.please_wait_dialoge));
                this.progressDialog.setMessage(getString(R.string.detecting_faces));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }

        /**
         * Runs on the background thread, and the order of its calls matters: detectFaces fills
         * faces and detectEyePairs fills eyePairs, and swapFaces reads both. A success returns the
         * face array and the swapped bitmap, which also replaces resultBitmap.
         */
        protected Object[] prepareFaces(Bitmap... params) {
            resultBitmap = params[0];
            SparseArray<Face> faceSparseArray = detectFaces(resultBitmap);
            detectEyePairs(resultBitmap);

            // Fewer than two faces, a detector that is not operational, or faces without the eye
            // landmarks that the swap needs give null. showResult then switches to the demo screen.
            if (faceSparseArray == null || faceSparseArray.size() == 0)
                return null;
            // A single face cannot be swapped, so it takes the same fallback as no face at all.
            if (faceSparseArray.size() == 1)
                return null;
            Bitmap swapped = swapFaces(resultBitmap);
            if (swapped == null)
                return null;
            resultBitmap = swapped;
            return new Object[]{faceSparseArray, resultBitmap};
        }

        /**
         * On the main thread, closes the dialog and then either opens the demo screen and
         * finishes, or shows the swapped bitmap. The demo screen gets
         * face_swap_type_single_image_2_face set to true and the other two type flags set to
         * false.
         */
        protected void showResult(Object[] result) {

            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }

            stickerView.invalidate();
            if (result == null) {
                Intent intent = new Intent(FaceSwapActivity.this, FaceSwapDemoActivity.class);
                intent.putExtra("face_swap_type_animal", false);
                intent.putExtra("face_swap_type_single_image_2_face", true);
                intent.putExtra("face_swap_type_two_image", false);
                startActivity(intent);
                finish();

                return;
            }
            // A non-null result from prepareFaces always has two elements, the second being the
            // swapped bitmap, which the view receives with false where onCreate passed true.
            if (result != null && result.length == 2) {
                stickerView.setBitmap((Bitmap) result[1], false);
                stickerView.invalidate();
            }

            // An ad is offered only after a successful swap; the failure path returns before this
            // point.
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd(FaceSwapActivity.this);
            }
        }


        /**
         * Runs the Play services face detector on one frame of the bitmap, with tracking, all
         * landmarks and all classifications, and stores the result in faces before returning it.
         * isOperational is false while the detector's native parts are unavailable, for example
         * not yet downloaded. In that case it returns null and faces keeps its previous value. The
         * detector is released on both paths.
         */
        public SparseArray<Face> detectFaces(Bitmap bitmap) {
            com.google.android.gms.vision.face.FaceDetector detector =
                    new com.google.android.gms.vision.face.FaceDetector.Builder(FaceSwapActivity.this)
                            .setTrackingEnabled(true)
                            .setLandmarkType(com.google.android.gms.vision.face.FaceDetector.ALL_LANDMARKS)
                            .setClassificationType(com.google.android.gms.vision.face.FaceDetector.ALL_CLASSIFICATIONS)
                            .build();
            if (detector.isOperational()) {
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                SparseArray<Face> sparseArray = detector.detect(frame);
                // The shared field is assigned here so that swapFaces, called next on the same
                // thread, can read it.
                faces = sparseArray;
                detector.release();
                return faces;
            }
            detector.release();
            return null;
        }

    }

    /**
     * Decodes the image at url with a power-of-two sample size based on the screen's shorter side,
     * then rotates it upright according to its EXIF orientation.
     */
    private Bitmap loadBitmap(String url) throws FileNotFoundException {

        int angle = 0;

        Display display = getWindowManager().getDefaultDisplay();

        // The shorter screen side becomes the target that each decoded side should stay at or
        // above.
        int width = display.getWidth();
        int height = display.getHeight();
        int newwidth = 0;

        if (width < height)
            newwidth = width;
        else
            newwidth = height;

        Bitmap bitmap = null;
        File f = new File(url);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first decode only reads the size into outWidth and outHeight; no pixels are
        // allocated.
        o.inJustDecodeBounds = true;

        BitmapLoader.decode(f, o);

        int width_tmp = o.outWidth;

        int height_tmp = o.outHeight;

        int scale = 1;


        try {
            // Only 90, 180 and 270 degree orientations are applied; flips and any EXIF read error
            // leave the angle at 0.
            ExifInterface exif = new ExifInterface(url);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                angle = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                angle = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                angle = 270;

            Log.v("KM", "Angle =" + angle);
        } catch (IOException e) {

        }

        // Halves while both halved sides stay at or above the target. With a 1080-pixel target, a
        // 4000 x 3000 image halves once to 2000 x 1500 and then stops because 1000 < 1080, so
        // scale is 2 and the decode is about 2000 x 1500.
        while (true) {
            if (width_tmp / 2 < newwidth || height_tmp / 2 < newwidth) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();

        // A sample size of 2 makes the decoder keep every second pixel in each direction.
        o2.inSampleSize = scale;

        bitmap = BitmapLoader.decode(f, o2);

        if (angle != 0) {
            Matrix m = new Matrix();
            m.postRotate(angle);
            // createBitmap with the rotation matrix builds a new, turned bitmap, and the unrotated
            // one is recycled because it is no longer needed.
            Bitmap b = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), m,
                    true);
            bitmap.recycle();
            bitmap = b;
        }


        return bitmap;
    }

    /**
     * Receives the saved file and opens SharingActivity with its path under the "imageUrl" extra.
     */
    @Override
    public void onImageSaved(File filepath)
    {

        Intent intent = new Intent(this, SharingActivity.class);
        intent.putExtra("imageUrl", filepath.getPath());
        startActivity(intent);
    }


}
