/*
 * Lets the user correct three face markers over a fitted picture and then place a fruit bitmap on
 * it. Before a fruit is set, one finger drags whichever marker rect it lands on, moving that rect
 * inside the caller's list; after setSticker, every touch goes to GestureHandler, which reaches
 * the fruit, its state and its updates through the TouchCallback methods. onDraw recomputes
 * imageRect, which setSticker and getSavedBitmap then rely on.
 */
package com.km.faceswap.fruitface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.km.faceswap.R;
import com.km.faceswap.fruitface.touch.FaceItem;
import com.km.faceswap.fruitface.touch.GestureHandler;
import com.km.faceswap.fruitface.touch.StickerItem;

import java.util.ArrayList;

/**
 * Shows the picture fitted to the view with the eye and mouth markers over it, which one finger
 * drags. Once a fruit is set the markers are hidden and touches move, pinch and turn the fruit
 * through GestureHandler.
 */
public class FaceDetectionView extends View implements GestureHandler.TouchCallback {

    private Bitmap bitmap;

    // Left eye, right eye and mouth, in view coordinates.
    private ArrayList<RectF> mListDrawRect = new ArrayList<>();

    private Drawable eyeDrawable;
    private Drawable mouthDrawable;

    private FaceItem sticker;

    private GestureHandler gestureHandler = new GestureHandler(this);

    /**
     * A reference into mListDrawRect, so offsetting it moves the caller's rect; null when no
     * marker is held.
     */
    private RectF draggedRect;
    /**
     * Position of the previous touch event; moves are applied as the difference from it.
     */
    private float lastX, lastY;

    // Where the bitmap is drawn; set on each draw.
    public RectF imageRect = new RectF();

    public FaceDetectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eyeDrawable = getResources().getDrawable(R.drawable.eye_detection);
        mouthDrawable = getResources().getDrawable(R.drawable.mouth_detection);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Keeps the list itself: dragging a marker moves its rect in the caller's list.
     */
    public void setmListDrawRect(ArrayList<RectF> mListDrawRect) {
        this.mListDrawRect = mListDrawRect;
    }

    public ArrayList<RectF> getmListDrawRect() {
        return mListDrawRect;
    }

    /**
     * Each getter truncates the rect's centre, so a centre of 10.7 gives 10; with fewer than three
     * rects, get throws IndexOutOfBoundsException.
     */
    public Point getmPointLeftEye() {
        return centerOf(mListDrawRect.get(0));
    }

    public Point getmPointRightEye() {
        return centerOf(mListDrawRect.get(1));
    }

    public Point getmPointMouth() {
        return centerOf(mListDrawRect.get(2));
    }

    private Point centerOf(RectF rect) {
        return new Point((int) rect.centerX(), (int) rect.centerY());
    }

    /**
     * Places the fruit, replacing the one placed before, fitted into the bounds; with no bounds
     * it is centred in the picture, unscaled.
     */
    public void setSticker(Bitmap bitmap, RectF bounds) {
        sticker = new FaceItem(bitmap, getResources());
        if (bounds != null) {
            sticker.load(getResources(), bounds);
        } else {
            // The centre minus half the fruit's size: a picture centre of (540, 800) and a 200x100
            // fruit give (440, 750). Before the first draw imageRect is empty, so this centre is
            // the view's origin.
            sticker.load(getResources(), new int[]{(int) imageRect.centerX() - bitmap.getWidth() / 2,
                    (int) imageRect.centerY() - bitmap.getHeight() / 2});
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPicture(canvas);
        // Markers show only while no fruit is placed.
        if (sticker == null) {
            for (int i = 0; i < mListDrawRect.size(); i++) {
                // Rects 0 and 1 are the eyes, any later one a mouth.
                Drawable marker = i < 2 ? eyeDrawable : mouthDrawable;
                Rect bounds = new Rect();
                mListDrawRect.get(i).round(bounds);
                marker.setBounds(bounds);
                marker.draw(canvas);
            }
        }
    }

    /**
     * The bitmap fitted and centred, with the fruit over it.
     */
    private void drawPicture(Canvas canvas) {
        if (bitmap != null) {
            // The smaller ratio fits the whole bitmap: a 2000x1000 bitmap in a 1080x1920 view
            // scales by 0.54 to 1080x540, placed from top 690.
            float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            imageRect.set((getWidth() - width) / 2, (getHeight() - height) / 2,
                    (getWidth() + width) / 2, (getHeight() + height) / 2);
            canvas.drawBitmap(bitmap, null, imageRect, null);
        }
        // Drawn after the bitmap so the fruit sits on top, both on screen and in the saved
        // picture.
        if (sticker != null) {
            sticker.draw(canvas);
        }
    }

    /**
     * The picture with the fruit and without the markers, cropped to imageRect.
     */
    public Bitmap getSavedBitmap() {
        Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // drawPicture instead of draw, so the markers are left out; imageRect must already be
        // non-empty, or the zero-width crop makes createBitmap throw.
        drawPicture(new Canvas(output));
        return Bitmap.createBitmap(output, (int) imageRect.left, (int) imageRect.top,
                (int) imageRect.width(), (int) imageRect.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a fruit placed, markers can no longer be dragged.
        if (sticker != null) {
            return gestureHandler.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedRect = null;
                for (RectF rect : mListDrawRect) {
                    // No break: when rects overlap, the last one in the list under the finger is
                    // taken.
                    if (rect.contains(event.getX(), event.getY())) {
                        draggedRect = rect;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedRect != null) {
                    draggedRect.offset(event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedRect = null;
                break;
            default:
                break;
        }
        // Updated on every event, including down, so the first move's delta starts where the
        // finger went down.
        lastX = event.getX();
        lastY = event.getY();
        // Returning true on down keeps the view receiving the rest of the gesture.
        return true;
    }

    @Override
    public Object findObject(GestureHandler.TouchState touchState) {
        return sticker.containsPoint(touchState.getX(), touchState.getY()) ? sticker : null;
    }

    @Override
    public void reportItemState(Object item, StickerItem.ItemListener listener) {
        FaceItem faceItem = (FaceItem) item;
        // The uniform scale reported is the mean of both axes: scales 1.0 and 0.5 give 0.75.
        listener.set(faceItem.getCenterX(), faceItem.getCenterY(),
                true, (faceItem.getScaleX() + faceItem.getScaleY()) / 2f,
                false, faceItem.getScaleX(), faceItem.getScaleY(),
                true, faceItem.getAngle());
    }

    @Override
    public boolean applyTouch(Object item, StickerItem.ItemListener listener, GestureHandler.TouchState state) {
        // Redraws only when the update changed the fruit.
        boolean changed = ((FaceItem) item).update(listener);
        if (changed)
            invalidate();
        return changed;
    }

    @Override
    public void updateTouch(Object item, GestureHandler.TouchState state) {
    }

    @Override
    public void onTouchEnded(Object item, GestureHandler.TouchState state) {
    }
}
