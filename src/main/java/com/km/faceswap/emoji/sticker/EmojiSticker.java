package com.km.faceswap.emoji.sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.km.faceswap.fruitface.touch.FaceItem;

/**
 * A sticker that shows an emoji's text, drawn into a square bitmap and put into given bounds like
 * a FaceItem. A selected sticker shows a border and its close icon at the top-left corner.
 */
public class EmojiSticker extends FaceItem {

    /** The side of the square that the emoji is drawn into, in pixels. */
    private static final int SIZE = 200;

    private String text;
    private boolean flipped;
    private boolean selected;
    private Bitmap closeIcon;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EmojiSticker(String emoji, Resources resources) {
        super(null, resources);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * resources.getDisplayMetrics().density);
        setText(emoji);
    }

    public void setText(String text) {
        this.text = text;
        bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (flipped) {
            canvas.scale(-1, 1, SIZE / 2f, SIZE / 2f);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(SIZE * 0.8f);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, SIZE / 2f - bounds.exactCenterX(), SIZE / 2f - bounds.exactCenterY(), paint);
    }

    /** Draws the emoji mirrored. */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
        setText(text);
    }

    /** A sticker that is not editable is locked: the fingers can't move it. */
    public void setEditable(boolean editable) {
        locked = !editable;
    }

    /** The angle in radians. */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    public void setCloseIcon(Bitmap icon) {
        closeIcon = icon;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (selected) {
            float halfWidth = bitmap.getWidth() * Math.abs(scaleX) / 2f;
            float halfHeight = bitmap.getHeight() * Math.abs(scaleY) / 2f;
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.rotate((float) Math.toDegrees(angle));
            canvas.drawRect(-halfWidth, -halfHeight, halfWidth, halfHeight, borderPaint);
            if (closeIcon != null) {
                canvas.drawBitmap(closeIcon, -halfWidth - closeIcon.getWidth() / 2f,
                        -halfHeight - closeIcon.getHeight() / 2f, null);
            }
            canvas.restore();
        }
    }

    /**
     * Whether the point lies on the close icon that a selected sticker shows.
     */
    public boolean isOnCloseIcon(float x, float y) {
        if (!selected || closeIcon == null) {
            return false;
        }
        double cos = Math.cos(-angle), sin = Math.sin(-angle);
        double dx = x - centerX, dy = y - centerY;
        double localX = dx * cos - dy * sin + bitmap.getWidth() * Math.abs(scaleX) / 2f;
        double localY = dx * sin + dy * cos + bitmap.getHeight() * Math.abs(scaleY) / 2f;
        return Math.abs(localX) <= closeIcon.getWidth() / 2f && Math.abs(localY) <= closeIcon.getHeight() / 2f;
    }
}
