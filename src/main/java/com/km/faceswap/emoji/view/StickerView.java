package com.km.faceswap.emoji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.km.faceswap.emoji.sticker.EmojiSticker;
import com.km.faceswap.emoji.sticker.event.StickerEvent;
import com.km.faceswap.fruitface.touch.GestureHandler;
import com.km.faceswap.fruitface.touch.StickerItem;

import java.util.ArrayList;

/**
 * Shows a picture centred in the view, with emoji stickers drawn on top in list order. A gallery
 * picture is drawn at its own size (the caller has fitted it to the screen, and gives face
 * rectangles in its pixels); any other is fitted to the view. While the first bitmap is shown
 * (setShowFirstBitmap), it is drawn instead of the current one. Touches go to GestureHandler,
 * which calls back through the TouchCallback methods below; a tap selects a sticker, and a tap on
 * a selected sticker's close icon removes it.
 */
public class StickerView extends View implements GestureHandler.TouchCallback {

    public interface OnTapListener {
        void onStickerEvent(Object sticker, StickerEvent stickerEvent);

        void onItemToggled(Object sticker, boolean added);

        void onItemChanged(Object sticker, boolean selected);
    }

    private Bitmap bitmap;
    private Bitmap firstBitmap;
    private boolean showFirstBitmap;
    private boolean isBGGallery;

    private ArrayList<EmojiSticker> items = new ArrayList<>();
    // Stickers added since the last loadImages call.
    private ArrayList<EmojiSticker> newItems = new ArrayList<>();

    private GestureHandler gestureHandler = new GestureHandler(this);
    private OnTapListener listener;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private float downX, downY;
    private boolean tap;
    private boolean moved;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTapListener(OnTapListener listener) {
        this.listener = listener;
    }

    public void setIsBGGallery(boolean isBGGallery) {
        this.isBGGallery = isBGGallery;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap, boolean first) {
        this.bitmap = bitmap;
        if (first) {
            firstBitmap = bitmap;
        }
    }

    public void setShowFirstBitmap(boolean showFirstBitmap) {
        this.showFirstBitmap = showFirstBitmap;
    }

    public void addImage(EmojiSticker sticker) {
        items.add(sticker);
        newItems.add(sticker);
        listener.onItemToggled(sticker, true);
    }

    public void removeAllImages() {
        items.clear();
        newItems.clear();
    }

    /**
     * Fits the stickers added since the last call into the rectangle and centres them there.
     */
    public void loadImages(Context context, RectF rect) {
        for (EmojiSticker sticker : newItems) {
            sticker.load(context.getResources(), rect);
        }
        newItems.clear();
    }

    /**
     * Returns the live list, so callers' changes affect drawing and hit-testing.
     */
    public ArrayList<EmojiSticker> getImages() {
        return items;
    }

    /**
     * Where the picture is drawn: centred, at its own size for a gallery picture, else fitted.
     */
    private Rect pictureRect(Bitmap picture) {
        float scale = isBGGallery ? 1 : Math.min(getWidth() / (float) picture.getWidth(),
                getHeight() / (float) picture.getHeight());
        int width = Math.round(picture.getWidth() * scale);
        int height = Math.round(picture.getHeight() * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap picture = showFirstBitmap ? firstBitmap : bitmap;
        // The screens recycle their bitmaps as they close, while the view may still be drawn.
        if (picture != null && !picture.isRecycled()) {
            canvas.drawBitmap(picture, null, pictureRect(picture), paint);
        }
        for (EmojiSticker sticker : items) {
            sticker.draw(canvas);
        }
    }

    /**
     * The picture with its stickers as shown, cropped to the picture.
     */
    public Bitmap getSavedBitmap() {
        Bitmap shown = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(shown));
        Rect crop = pictureRect(bitmap);
        crop.intersect(0, 0, getWidth(), getHeight());
        return Bitmap.createBitmap(shown, crop.left, crop.top, crop.width(), crop.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap: one finger that goes down and up without moving further than the touch slop.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tap = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tap = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    tap = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tap) {
                    onTap(downX, downY);
                }
                break;
            default:
                break;
        }
        return gestureHandler.onTouchEvent(event);
    }

    /**
     * A tap on a selected sticker's close icon removes that sticker; otherwise the topmost
     * unlocked sticker under the tap becomes the only selected one (none when there is none).
     */
    private void onTap(float x, float y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            EmojiSticker sticker = items.get(i);
            if (sticker.isOnCloseIcon(x, y)) {
                items.remove(i);
                newItems.remove(sticker);
                listener.onStickerEvent(sticker, StickerEvent.CLOSE);
                listener.onItemToggled(sticker, false);
                invalidate();
                return;
            }
        }
        EmojiSticker tapped = findItem(x, y);
        for (EmojiSticker sticker : items) {
            boolean selected = sticker == tapped;
            if (sticker.isSelected() != selected) {
                sticker.setSelected(selected);
                listener.onItemChanged(sticker, selected);
            }
        }
        invalidate();
    }

    @Override
    public Object findObject(GestureHandler.TouchState touchState) {
        moved = false;
        return findItem(touchState.getX(), touchState.getY());
    }

    /**
     * Topmost item first. A locked item under the point returns null instead of falling through to
     * items beneath it, so it blocks them.
     */
    private EmojiSticker findItem(float x, float y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            EmojiSticker sticker = items.get(i);
            if (sticker.containsPoint(x, y)) {
                if (sticker.isLocked())
                    return null;
                return sticker;
            }
        }
        return null;
    }

    @Override
    public void reportItemState(Object item, StickerItem.ItemListener listener) {
        StickerItem sticker = (StickerItem) item;
        listener.set(sticker.getCenterX(), sticker.getCenterY(),
                true, (sticker.getScaleX() + sticker.getScaleY()) / 2f,
                false, sticker.getScaleX(), sticker.getScaleY(),
                true, sticker.getAngle());
    }

    @Override
    public boolean applyTouch(Object item, StickerItem.ItemListener listener, GestureHandler.TouchState state) {
        boolean changed = ((StickerItem) item).update(listener);
        if (changed) {
            moved = true;
            invalidate();
        }
        return changed;
    }

    @Override
    public void updateTouch(Object item, GestureHandler.TouchState state) {
    }

    @Override
    public void onTouchEnded(Object item, GestureHandler.TouchState state) {
        if (moved) {
            listener.onStickerEvent(item, StickerEvent.MOVE);
        }
    }
}
