/*
 * Lets the user cover a face in a photo with a fruit picture. onCreate loads the photo named by
 * the "url" extra into a FaceDetectionView, then an AsyncTask runs the platform face detector on
 * it. The task hands the view eye and mouth boxes as markers: detected boxes mapped from bitmap
 * pixels to screen coordinates, or default boxes placed from the screen size. Tapping done turns
 * the view's marker points into head-sized stickerBounds, and tapping a fruit in the category
 * strip decodes it and sets it as the sticker inside those bounds. Saving writes the view's bitmap
 * through SaveImageTask, and onImageSaved opens the sharing screen with the file path.
 */
package com.km.faceswap.fruitface;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.common.rating.AppRater;
import com.km.faceswap.R;
import com.km.faceswap.SharingActivity;
import com.km.faceswap.util.ImageHelper;
import com.km.faceswap.util.ImageSaveListener;
import com.km.faceswap.util.SaveImageTask;

import java.io.File;
import java.util.ArrayList;

public class FaceDetectionActivity extends AppCompatActivity implements
		View.OnClickListener, ImageSaveListener {

	private Toolbar toolbar;
	private FaceDetectionView faceDetectionView;
	private Point screenSize;
	private Rect leftEyeRect, rightEyeRect, mouthRect;
	private Drawable eyeDrawable, mouthDrawable;
	/**
	 * Resource id of the last fruit picked in the category strip; it starts as the first entry of
	 * fruitDrawables.
	 */
	private int selectedFruit;
	private RelativeLayout categoryLayout, stickerInfoLayout;
	private LinearLayout categoryContainer;
	private String imageUrl;
	private boolean fromActivity;
	/**
	 * Eye and mouth boxes in source-bitmap pixels, appended by detectFaces in the order left eye,
	 * right eye, mouth; nothing in this class clears the list.
	 */
	ArrayList<RectF> detectedFaceRects = new ArrayList<RectF>();
	/**
	 * Boxes in screen coordinates that are passed to the view, filled either by mapRectsToScreen
	 * or by the default placement when no face is found.
	 */
	ArrayList<RectF> displayRects = new ArrayList<RectF>();
	/**
	 * Entry i backs the category item whose view id is 1000 + i.
	 */
	private int[] fruitDrawables = { R.drawable.fruit_1, R.drawable.fruit_2,
			R.drawable.fruit_3, R.drawable.fruit_4, R.drawable.fruit_5,
			R.drawable.fruit_6, R.drawable.fruit_7, R.drawable.fruit_8,
			R.drawable.fruit_9, R.drawable.fruit_10, R.drawable.fruit_11,
			R.drawable.fruit_12, };
	/**
	 * Head-sized box built when done is tapped; it stays null until then, and category clicks pass
	 * whatever value it holds.
	 */
	private RectF stickerBounds;

	/**
	 * Shared by onPreExecute and onDetectionResult; the null check keeps a second dialog from
	 * being created while one is showing.
	 */
	public ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_face_detection);

		// set up toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().show();
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		this.setTitle(Html.fromHtml("<font color='#ffffff'>"
				+ getString(R.string.fruit_faces) + "</font>"));

		// get screen size
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenSize = getScreenSize(display);

		this.faceDetectionView = (FaceDetectionView) this
				.findViewById(R.id.sticker);
		selectedFruit = fruitDrawables[0];

		this.categoryLayout = (RelativeLayout) findViewById(R.id.layoutCategory);

		// load drawables
		Resources resources = this.getResources();
		this.eyeDrawable = resources.getDrawable(R.drawable.eye_detection);
		this.mouthDrawable = resources.getDrawable(R.drawable.mouth_detection);

		Bundle bundle = getIntent().getExtras();
		stickerInfoLayout = (RelativeLayout) this
				.findViewById(R.id.relativeLayoutActivityStickerInfo);
		categoryContainer = (LinearLayout) this
				.findViewById(R.id.containerCategory);
		// The photo is loaded, and detection started, only when the extras carry a "url"; the
		// "activity" flag decides whether done places a default fruit right away.
		if (bundle != null && bundle.getString("url") != null) {
			fromActivity = bundle.getBoolean("activity", false);
			imageUrl = bundle.getString("url");
			loadImage(imageUrl);
		}
		// The category strip is built even when no image was passed in.
		populateCategories();

		if (AppRater.shouldShow(getApplication())) {
			AppRater.show();
		}

	}

	// Create menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	// Check for menu items selected.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_save) {
			Log.e("Jordan", "Here2222222");
			// The activity is passed both as context and as ImageSaveListener, so onImageSaved
			// runs once the file is written.
			SaveImageTask saveTask = new SaveImageTask(this,
					faceDetectionView.getSavedBitmap(), this);
			saveTask.execute();
		} else if (id == android.R.id.home) {
			if (AppRater.shouldShow(getApplication())) {
				AppRater.show();
			}
			this.finish();
		}

		// Returning false leaves the framework free to go on with its normal handling of the item.
		return false;
	}

	/**
	 * Inflates one item per fruit and gives it id 1000 + i, so the click handler can recover the
	 * index from the id. For example, the third item has id 1002 and maps back to
	 * fruitDrawables[2]. A click decodes that fruit without density scaling and sets it as the
	 * sticker.
	 */
	private void populateCategories() {
		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < this.fruitDrawables.length; i++) {
			RelativeLayout layoutCategory = (RelativeLayout) layoutInflater
					.inflate(R.layout.layout_category, null);
			layoutCategory.setId(1000 + i);
			layoutCategory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int imageid = fruitDrawables[v.getId() - 1000];
					selectedFruit = imageid;
					Bitmap returnBitmap = loadFruitBitmap(imageid, false);

					faceDetectionView.setSticker(returnBitmap, stickerBounds);

					faceDetectionView.invalidate();

				}
			});

			ImageView imageViewCategoryIcon = (ImageView) layoutCategory
					.findViewById(R.id.imageViewCategoryIcon);
			imageViewCategoryIcon.setBackgroundResource(fruitDrawables[i]);

			categoryContainer.addView(layoutCategory);
		}
	}

	/**
	 * The bitmap is decoded at most about screen size and passed through ImageHelper.adjustBitmap.
	 * It is set on the view before detection starts, because DetectFacesTask reads it back from
	 * the view.
	 */
	private void loadImage(final String imagePath) {

		ImageLoader imageLoader = new ImageLoader(this, screenSize.x,
				screenSize.y);
		Bitmap bitmap = imageLoader.loadBitmap(imagePath, true);
		bitmap = ImageHelper.adjustBitmap(imagePath, bitmap);
		this.faceDetectionView.setBitmap(bitmap);
		this.faceDetectionView.invalidate();

		// Detect faces in background
		DetectFacesTask detectFacesTask = new DetectFacesTask();
		detectFacesTask.execute();
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
	 * so the bitmap is captured before the background step and the view is updated only
	 * afterwards.
	 */
	class DetectFacesTask extends AsyncTask<Void, Void, Integer> {
		Bitmap bitmap = null;

		@Override
		protected void onPreExecute() {
			bitmap = faceDetectionView.getBitmap();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(FaceDetectionActivity.this);
				progressDialog.setTitle(getString(R.string.text_please_wait));
				progressDialog.setMessage(getString(R.string.text_detecting_faces));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return detectInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDetectionResult(result);
		}

		protected Integer detectInBackground(Void... params) {
			return detectFaces(bitmap);
		}

		protected void onDetectionResult(Integer result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// With no usable face, default markers are built from the screen size. On a 1080x1920
			// screen, offset is 576 and eyeDiff is 216. That puts the eyes at (432,576) and
			// (648,576) and the mouth at (540,792), each then grown into a 216-pixel square.
			if (result == 0) {
				Toast.makeText(FaceDetectionActivity.this,
						"Unable to detect face!", Toast.LENGTH_SHORT).show();

				// No face found: place default markers near the upper middle of the screen
				int offset = (int) (0.3 * screenSize.y);
				Point center = new Point(screenSize.x / 2, offset);
				int eyeDiff = (int) (0.2 * screenSize.x);
				Point leftEye = new Point();
				leftEye.x = center.x - eyeDiff / 2;
				leftEye.y = center.y;

				Point rightEye = new Point();
				rightEye.x = center.x + eyeDiff / 2;
				rightEye.y = center.y;

				Point mouth = new Point();
				mouth.x = center.x;
				mouth.y = center.y + eyeDiff;

				RectF rectLeft = new RectF(leftEye.x, leftEye.y, leftEye.x,
						leftEye.y);
				RectF rectRight = new RectF(rightEye.x, rightEye.y,
						rightEye.x, rightEye.y);
				RectF rectMouth = new RectF(mouth.x, mouth.y, mouth.x, mouth.y);
				// A negative inset grows each zero-size rect by eyeDiff/2 on every side, which
				// centres a square on each point.
				rectLeft.inset(-eyeDiff / 2, -eyeDiff / 2);
				rectRight.inset(-eyeDiff / 2, -eyeDiff / 2);
				rectMouth.inset(-eyeDiff / 2, -eyeDiff / 2);

				displayRects.add(rectLeft);
				displayRects.add(rectRight);
				displayRects.add(rectMouth);
			}

			// The default boxes are already in screen coordinates, so only detected boxes go
			// through the mapping.
			if (result != 0) {
				// Map the returned rects to screen.
				mapRectsToScreen();
			}
			// The view gets the displayRects list itself, so later additions to the list reach it
			// too.
			faceDetectionView.setmListDrawRect(displayRects);
			faceDetectionView.invalidate();
		}

	}

	@Override
	public void onImageSaved(File imageFile) {
		Intent intent = new Intent(FaceDetectionActivity.this,
				SharingActivity.class);
		intent.putExtra("imageUrl", imageFile.getPath());
		FaceDetectionActivity.this.startActivity(intent);
	}

	/**
	 * Method to get screen size.
	 * 
	 * @param d
	 *            Display Object.
	 * @return Point with x representing width and y representing height.
	 */
	@SuppressLint("NewApi")
	@Deprecated
	private static Point getScreenSize(Display d) {
		// Uses Display.getSize and falls back to the older getWidth and getHeight when that method
		// is missing at run time.
		Point p = new Point();

		try {
			d.getSize(p);
		} catch (NoSuchMethodError e) {
			p.x = d.getWidth();
			p.y = d.getHeight();
		}

		return p;
	}

	/**
	 * Detect faces in source bitmap
	 * 
	 * @param sourceBitmap
	 *            Bitmap in which to detect faces
	 * @return 1 if successful else 0
	 */
	private int detectFaces(final Bitmap sourceBitmap) {
		// The detector is created for at most one face. It needs an RGB_565 bitmap, so the source
		// is first drawn with dithering into a new RGB_565 copy of the same size. The method
		// returns the number of faces found, here 0 or 1, and returns 0 for a null bitmap or a
		// face that is rejected.
		if (sourceBitmap != null) {
			int imageWidth = sourceBitmap.getWidth(), imageHeight = sourceBitmap
					.getHeight();
			android.media.FaceDetector faceDetector = new android.media.FaceDetector(
					imageWidth, imageHeight, 1);
			android.media.FaceDetector.Face[] faces = new android.media.FaceDetector.Face[1];
			Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);

			Paint bitmapPaint = new Paint();
			bitmapPaint.setDither(true);
			Canvas bitmapCanvas = new Canvas();
			bitmapCanvas.setBitmap(bitmap);
			bitmapCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
			int facesFound = faceDetector.findFaces(bitmap, faces);
			PointF pointF = new PointF();

			Log.i("FaceDetector", "Number of faces found: " + facesFound);

			if (facesFound > 0) {
				android.media.FaceDetector.Face face = faces[0];
				// The eyes sit at the midpoint plus or minus half the eye distance, and the mouth
				// one eye distance below. With midpoint (400,300) and distance 80, this gives eyes
				// at (360,300) and (440,300) and the mouth at (400,380), each inside an 80-pixel
				// square.
				int eyedistance = (int) face.eyesDistance();
				face.getMidPoint(pointF);

				Point left = new Point();
				left.x = (int) (pointF.x - eyedistance / 2);
				left.y = (int) (pointF.y);

				Point right = new Point();
				right.x = (int) (pointF.x + eyedistance / 2);
				right.y = (int) (pointF.y);

				Point mouth = new Point();
				mouth.x = (int) (pointF.x);
				mouth.y = (int) (pointF.y) + eyedistance;

				RectF rectLeft = new RectF(left.x, left.y, left.x, left.y);
				RectF rectRight = new RectF(right.x, right.y, right.x,
						right.y);
				RectF rectMouth = new RectF(mouth.x, mouth.y, mouth.x, mouth.y);
				rectLeft.inset(-eyedistance / 2, -eyedistance / 2);
				rectRight.inset(-eyedistance / 2, -eyedistance / 2);
				rectMouth.inset(-eyedistance / 2, -eyedistance / 2);

				// Ignore detections whose eyes are too small relative to the image
				if ((rectLeft.width() + rectRight.width()) > 0.15 * sourceBitmap
						.getWidth()) {
					detectedFaceRects.add(rectLeft);
					detectedFaceRects.add(rectRight);
					detectedFaceRects.add(rectMouth);

				} else {
					facesFound = 0;
				}
			}

			return facesFound;
		} else
			return 0;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageButtonActivityStickerCloseNotification:
			stickerInfoLayout.setVisibility(View.GONE);
			break;

		case R.id.imageButtonDone:
			// Hides the done button, shows the category strip, and reads the view's marker points
			// as they are now.
			final FloatingActionButton btnDone = (FloatingActionButton) this
					.findViewById(R.id.imageButtonDone);
			btnDone.setVisibility(View.GONE);
			categoryLayout.setVisibility(View.VISIBLE);
			Point mPointLeftEye = faceDetectionView.getmPointLeftEye();
			Point mPointRightEye = faceDetectionView.getmPointRightEye();
			Point mPointMouth = faceDetectionView.getmPointMouth();
			// The box spans from the left eye x to the right eye x, and from the left eye y to the
			// mouth y.
			RectF mRectBoundingBoxEye = new RectF(mPointLeftEye.x,
					mPointLeftEye.y, mPointRightEye.x, mPointMouth.y);
			float mWidthSquareEye = mRectBoundingBoxEye.width();
			float mHeightSquareEye = mRectBoundingBoxEye.height();

			Log.e("W & H", mWidthSquareEye + "," + mHeightSquareEye);
			Log.e("Rect ", "" + mRectBoundingBoxEye);
			// Enlarge the eyes/mouth box to cover the whole head
			RectF afterReSize = new RectF(mRectBoundingBoxEye.left
					- (mWidthSquareEye * 1.5F), mRectBoundingBoxEye.top
					- (2.0F * mHeightSquareEye), mRectBoundingBoxEye.right
					+ (mWidthSquareEye * 1.5F), mRectBoundingBoxEye.bottom
					+ (0.75F * mHeightSquareEye));

			this.stickerBounds = afterReSize;
			Log.e("test", "final " + stickerBounds);

			// Only when the "activity" extra was true is the first fruit placed at once, decoded
			// with density scaling.
			if (fromActivity) {
				Bitmap returnedbitmap = loadFruitBitmap(R.drawable.fruit_1,
						true);
				faceDetectionView.setSticker(returnedbitmap, this.stickerBounds);
			}
			if (AppRater.shouldShow(getApplication())) {
				AppRater.show();
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Decodes a fruit as dithered RGB_565. When activity is true, BitmapFactory scales the image
	 * for screen density; when it is false, the pixel size stays as stored. Any exception is
	 * logged and null is returned.
	 */
	private Bitmap loadFruitBitmap(final int resourceId, final boolean activity) {
		Bitmap returnBitmap = null;

		try {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inDither = true;
			bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			if (activity) {
				bitmapOptions.inScaled = true;
			} else {
				bitmapOptions.inScaled = false;
			}
			returnBitmap = BitmapFactory.decodeResource(this.getResources(),
					resourceId, bitmapOptions);

		} catch (Exception e) {
			Log.v("ERROR", e.toString());
		}

		return returnBitmap;
	}

	@Override
	public void onBackPressed() {
		// Gives the rating prompt a chance before leaving, as the home button does.
		if (AppRater.shouldShow(getApplication())) {
			AppRater.show();
		}
		super.onBackPressed();
	}

	/**
	 * Method to map the rect to screen location.
	 */
	private void mapRectsToScreen() {
		// Each detected rect is scaled from bitmap pixels to the displayed image, then shifted by
		// the image's offset in the view. The visible size subtracts the offset twice, once per
		// side, so the image is taken to be centred. Example: screen height 1920 with imageRect.top
		// 160 gives 1600 visible; a bitmap 800 high gives a vertical scale of 2.
		for (RectF rect : detectedFaceRects) {
			Bitmap mOriginBitmap = faceDetectionView.getBitmap();
			mOriginBitmap = mOriginBitmap.copy(Bitmap.Config.ARGB_8888, true);
			float mReScaleWidth = screenSize.x;
			float mReScaleHeight = screenSize.y;
			float bitmapHeight = mOriginBitmap.getHeight();
			float bitmapWidth = mOriginBitmap.getWidth();
			// imageRect is read straight from the view; its left and top are the margins between
			// the view edge and the drawn image.
			int mHeightVisible = (int) (mReScaleHeight - 2 * faceDetectionView.imageRect.top);
			int mWidthVisible = (int) (mReScaleWidth - 2 * faceDetectionView.imageRect.left);

			// calculate hight scale
			float mScaleHeight = mHeightVisible / bitmapHeight;
			float mScaleWidth = mWidthVisible / bitmapWidth;

			float mLeft = rect.left;
			float mRight = rect.right;
			float mBottom = rect.bottom;
			float mTop = rect.top;
			mLeft *= mScaleWidth;
			mRight *= mScaleWidth;
			mTop *= mScaleHeight;
			mBottom *= mScaleHeight;

			// For example, with a horizontal scale of 1.08 and imageRect.left of 20, a box from
			// 320 to 400 maps to 365.6 to 452.
			mLeft += faceDetectionView.imageRect.left;
			mRight += faceDetectionView.imageRect.left;
			mTop += faceDetectionView.imageRect.top;
			mBottom += faceDetectionView.imageRect.top;

			RectF mRectDraw = new RectF(mLeft, mTop, mRight, mBottom);
			displayRects.add(mRectDraw);
		}
	}
}
