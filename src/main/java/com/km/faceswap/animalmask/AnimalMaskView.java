/*
 * Displays a base photo fitted inside the view, with sticker items layered over it, and lets those
 * stickers be moved, scaled and rotated by touch. Touch events go straight to a GestureHandler,
 * which calls back through the TouchCallback methods. findObject picks the topmost unlocked
 * sticker under the finger, reportItemState hands that sticker's current pose to the handler,
 * applyTouch writes the new pose back and redraws, and updateTouch copies the pointer state used
 * to draw touch markers. onDraw computes dest, the on-screen rectangle of the photo.
 * getResultBitmap renders the whole view and crops it to dest, so it must follow at least one draw
 * with a photo set.
 */
package com.km.faceswap.animalmask;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.km.faceswap.R;
import com.km.faceswap.fruitface.touch.FaceItem;
import com.km.faceswap.fruitface.touch.GestureHandler;
import com.km.faceswap.fruitface.touch.StickerItem;

import java.util.ArrayList;

public class AnimalMaskView extends View implements GestureHandler.TouchCallback {

    private Bitmap bitmap;

    private ArrayList<RectF> mListDrawRect;

    /**
     * Stickers in drawing order: later entries are painted over earlier ones, and findItem
     * searches from the end so the topmost sticker wins a touch.
     */
    private ArrayList<StickerItem> items = new ArrayList<>();

    private GestureHandler gestureHandler = new GestureHandler(this);

    /**
     * Copy of the latest pointer state from the gesture handler; drawLandmarks reads it on each
     * draw.
     */
    private GestureHandler.TouchState touchState = new GestureHandler.TouchState();

    private boolean showLandmarks = true;

    // Bit 1: position is enforced; bit 2: scaling is restricted to x/y
    private int flags = 1;

    private Paint drawPaint = new Paint();
    public RectF drawRect = new RectF();

    private ArrayList<PointF> points = new ArrayList<>();

    PointF firstPoint = new PointF();
    PointF secondPoint = new PointF();
    private RectF rect = new RectF();

    private Paint strokePaint = new Paint();
    private Paint xferPaint;
    private Bitmap overlayBitmap;


    /**
     * Called by GestureHandler to choose what a new touch drags; a null result means nothing is
     * picked.
     */
    @Override
    public Object findObject(GestureHandler.TouchState touchState) {
        return findItem(touchState);
    }

    /**
     * Has no methods; setOnActionListener only stores the instance.
     */
    public interface ActionListener {
    }

    public AnimalMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private Drawable eyeDrawable;
    private Drawable mouthDrawable;
    private float scale;
    private boolean active;

    private RectF overlayRect;

    private Context context;

    private Point mPointLeftEye;

    public Point getmPointLeftEye() {
        return mPointLeftEye;
    }

    public void setmPointLeftEye(Point mPointLeftEye) {
        this.mPointLeftEye = mPointLeftEye;
    }

    public Point getmPointRightEye() {
        return mPointRightEye;
    }

    public void setmPointRightEye(Point mPointRightEye) {
        this.mPointRightEye = mPointRightEye;
    }

    public Point getmPointMouth() {
        return mPointMouth;
    }

    public void setmPointMouth(Point mPointMouth) {
        this.mPointMouth = mPointMouth;
    }

    private Point mPointRightEye;
    private Point mPointMouth;

    /**
     * Wraps the given bitmap in a new sticker appended above the others and loads it at the first
     * two entries of point, which must therefore hold at least two values. Setting overlayBitmap
     * also switches onDraw to draw the base photo with the DST_ATOP paint.
     */
    public void setFaceBitmap(Bitmap bitmap, int[] point) {
        this.overlayBitmap = bitmap;
        StickerItem imageItem2 = new StickerItem(this.overlayBitmap, getResources());
        addItem(imageItem2);
        int[] position = new int[]{point[0], point[1]};
        applyToLastItem(context,true,position);
        invalidate();
    }

    private boolean mode;

    public void setMode(boolean mode) {
        this.mode = mode;
    }

    /**
     * Each constructor in the chain calls init, so creating the view through this one runs init
     * three times; init only reloads resources, resets fields and reapplies paint settings, so
     * repeating it ends in the same state.
     */
    public AnimalMaskView(Context context) {
        this(context, null);
        this.context = context;
        init();
    }

    public AnimalMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        init();
    }


    void init() {
        Resources resources = context.getResources();
        eyeDrawable = resources.getDrawable(R.drawable.eye_detection);
        mouthDrawable = resources.getDrawable(R.drawable.mouth_detection);

        scale = 1.0f;
        active = false;
        // This flag is static, so resetting it here affects every user of GestureHandler, not only
        // this view.
        GestureHandler.isActive = false;
        path = new Path();

        float density = getResources().getDisplayMetrics().density;

        // 3 dp scaled to pixels, e.g. 6 px at density 2, white, dashed 10 on and 5 off.
        strokePaint.setStrokeWidth(3 * density);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        // Used by onDraw for the base photo once a face sticker bitmap has been set.
        xferPaint = new Paint();
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
    }

    public void addItem(StickerItem imageItem) {
        items.add(imageItem);
    }

    private ActionListener mActionListener;
    /**
     * Acts only when flip is true, and then loads the last added sticker, so calling it with flip
     * true on an empty list makes get(-1) throw IndexOutOfBoundsException.
     */
    public void applyToLastItem(Context context, boolean flip, int[] position) {
        Resources resources = context.getResources();
        int nItems = items.size();
        if (flip && items.get(nItems - 1) instanceof StickerItem) {
            StickerItem imageItem = (StickerItem) items.get(nItems - 1);
            imageItem.load(resources, position);
        }
    }

    public void setOnActionListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    /**
     * On-screen bounds of the base photo, recomputed on every onDraw while a photo is set; stays
     * null until the first such draw.
     */
    private Rect dest = null;

    public Rect getDest() {
        return dest;
    }

    public void setDest(Rect dest) {
        this.dest = dest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears whatever the canvas holds to fully transparent before the photo and stickers are
        // drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (bitmap != null) {
            // Fit to width first, e.g. an 800x600 bitmap in a 1080x1920 view: ratio 1.333, height
            // 810, top offset (1920 - 810) / 2 = 555. Only top is used as an offset here, and
            // bottom simply mirrors it; left starts at 0.
            float imageRatio = (float) bitmap.getWidth() / bitmap.getHeight();
            float newHeight = getWidth() / imageRatio;
            float newWidth = getWidth();
            drawRect.top = (getHeight() - newHeight) / 2;
            drawRect.bottom = (getHeight() - newHeight) / 2;
            drawRect.left = 0;
            drawRect.right = 0;
            // If the width fit is too tall, fit to height and center horizontally instead: a
            // 600x800 bitmap in a 1080x1080 view gives ratio 0.75 and height 1440, so height
            // becomes 1080, width 810 and left offset (1080 - 810) / 2 = 135.
            if (newHeight > getHeight()) {
                newHeight = getHeight();
                newWidth = getHeight() * imageRatio;
                drawRect.left = (getWidth() - newWidth) / 2;
                drawRect.right = (getWidth() - newWidth) / 2;
                drawRect.top = 0;
                drawRect.bottom = 0;
                Log.e("View", getHeight() + " height" + " : newHeight" + newHeight);
            }

            // Width and height are added to the offsets because right and bottom only repeat them;
            // in the 1080x1080 example dest is (135, 0, 945, 1080).
            dest = new Rect((int) (drawRect.left), (int) (drawRect.top),
                    (int) (newWidth + drawRect.left), (int) (newHeight + drawRect.top));

            if (overlayBitmap != null) {
                canvas.drawBitmap(bitmap, null, dest, xferPaint);
            } else {
                canvas.drawBitmap(bitmap, null, dest, null);
            }

            drawPaint.setColor(Color.BLUE);
        }
        // Stickers are drawn even when no base photo is set.
        int total = items.size();
        for (int i = 0; i < total; i++) {
            items.get(i).draw(canvas);
        }
        if (showLandmarks) {
            drawLandmarks(canvas);
        }
    }

    private void drawOverlay(Canvas canvas) {
        if (overlayBitmap != null) {
            Paint overlayPaint = new Paint();
            overlayPaint.setColor(Color.RED);

            canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
        }
    }

    /**
     * Draws the overlay into a view-sized bitmap, clamps overlayRect to the canvas and crops to
     * it, so overlayRect must already be set. For a 1080x1920 view a rect of (-20, 50, 300, 2000)
     * becomes (0, 50, 300, 1919), giving a 300x1869 crop; the clamped values are written back into
     * overlayRect itself.
     */
    private Bitmap getFruitFaceBitmap() {
        Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(output);
        drawOverlay(c);
        int x = (int) (overlayRect.left < 0 ? 0 : overlayRect.left);
        int endX = (int) (overlayRect.right < c.getWidth() ? overlayRect.right : c.getWidth() - 1);
        int y = (int) (overlayRect.top < 0 ? 0 : overlayRect.top);
        int endY = (int) (overlayRect.bottom < c.getHeight() ? overlayRect.bottom : c.getHeight() - 1);
        overlayRect.set(x, y, endX, endY);
        output = Bitmap.createBitmap(output, (int) overlayRect.left, (int) overlayRect.top, (int) overlayRect.width(), (int) overlayRect.height());
        return output;
    }

    private void drawLandmarks(Canvas canvas) {
        // Markers appear only while a finger is down: each of at most two pointers gets a circle
        // of radius 40 times its pressure, e.g. 20 px at pressure 0.5, and two pointers are joined
        // by a line.
        if (touchState.isDown()) {
            drawPaint.setColor(Color.GREEN);
            drawPaint.setStrokeWidth(1.0f);
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setAntiAlias(true);

            float[] xs = touchState.getXs();
            float[] ys = touchState.getYs();
            float[] press = touchState.getPressures();

            int count = Math.min(touchState.getPointerCount(), 2);
            for (int i = 0; i < count; i++)
                canvas.drawCircle(xs[i], ys[i], 20 * press[i] * 2, drawPaint);
            if (count == 2) {
                drawPaint.setStrokeWidth(2.0f);
                canvas.drawLine(xs[0], ys[0], xs[1], ys[1], drawPaint);
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling is delegated; the handler's return value decides whether the view
        // keeps receiving the rest of the gesture.
        return gestureHandler.onTouchEvent(event);
    }

    public StickerItem findItem(GestureHandler.TouchState state) {
        float tx = state.getX();
        float ty = state.getY();
        // Scans from the top sticker down. A locked sticker under the point stops the search and
        // returns null, so stickers beneath it cannot be grabbed through it.
        for (int i = items.size() - 1; i >= 0; i--) {
            StickerItem imageItem = items.get(i);
            if (imageItem.containsPoint(tx, ty)) {
                if (imageItem.isLocked())
                    return null;
                return imageItem;
            }
        }
        return null;
    }

    @Override
    public void updateTouch(Object state, GestureHandler.TouchState touchState) {
        // Keeps a copy of the handler's touch state and redraws so the markers follow the fingers.
        this.touchState.set(touchState);
        invalidate();
    }

    @Override
    public void reportItemState(Object item, StickerItem.ItemListener listener) {

        // Sends the current center, scale and angle to the listener. With flag bit 2 clear, the
        // uniform-scale option is on and gets the mean of the two scales, e.g. 1.2 and 0.8 give
        // 1.0; with it set, the separate x and y scales are used. Bit 1 sets the boolean passed
        // before the angle, so with the default flags of 1 the three booleans are true, false,
        // true.
        if (item instanceof FaceItem) {
            FaceItem faceItem = (FaceItem) item;
            listener.set(faceItem.getCenterX(), faceItem.getCenterY(),
                    (flags & 2) == 0, (faceItem.getScaleX() + faceItem.getScaleY()) / 2f,
                    (flags & 2) != 0, faceItem.getScaleX(), faceItem.getScaleY(),
                    (flags & 1) != 0, faceItem.getAngle());
        } else {
            StickerItem imageItem = (StickerItem) item;
            listener.set(imageItem.getCenterX(), imageItem.getCenterY(),
                    (flags & 2) == 0, (imageItem.getScaleX() + imageItem.getScaleY()) / 2f,
                    (flags & 2) != 0, imageItem.getScaleX(), imageItem.getScaleY(),
                    (flags & 1) != 0, imageItem.getAngle());
        }
    }

    @Override
    public boolean applyTouch(Object item, StickerItem.ItemListener listener, GestureHandler.TouchState state) {
        touchState.set(state);
        boolean changed = false;
        // Anything that is not a StickerItem is cast to FaceItem, so another type would throw
        // ClassCastException; the view redraws only when the update reports a change.
        if (item instanceof StickerItem) {
            StickerItem imageItem = (StickerItem) item;
            changed = imageItem.update(listener);
        } else {
            changed = ((FaceItem) item).update(listener);
        }
        if (changed)
            invalidate();
        return changed;
    }

    @Override
    public void onTouchEnded(Object item, GestureHandler.TouchState state) {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Stores the bitmap in every case; returns 0 for landscape and 1 when height is at least
     * width, e.g. 800x600 gives 0 and 600x600 gives 1.
     */
    public int setBitmap(Bitmap bitmap) {
        if (bitmap.getWidth() > bitmap.getHeight()) {
            this.bitmap = bitmap;
        } else {
            this.bitmap = bitmap;
            return 1;
        }
        return 0;
    }

    /**
     * Returns the live list, so changes made by callers affect what is drawn and hit-tested.
     */
    public ArrayList<StickerItem> getImages() {
        return items;
    }

    private Path path;

    public ArrayList<RectF> getmListDrawRect() {
        return mListDrawRect;
    }

    public void setmListDrawRect(ArrayList<RectF> mListDrawRect) {
        this.mListDrawRect = mListDrawRect;
    }

    /**
     * Renders the full view, including touch markers while a finger is down, into a view-sized
     * bitmap and crops it to dest. dest must be set by an earlier onDraw with a photo, or this
     * throws NullPointerException; with an 800x600 photo in a 1080x1920 view the crop is the
     * 1080x810 area starting at y 555.
     */
    public Bitmap getResultBitmap() {
        Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        draw(c);
        return Bitmap.createBitmap(bm,dest.left, dest.top, dest.width(), dest.height());
    }
}
