/*
 * Keeps one bitmap's placement as a centre, two scales and an angle. draw maps the bitmap through
 * translate, rotate and scale about that centre, and containsPoint undoes the same mapping to test
 * a touch. update copies a gesture's ItemListener back into these fields, with its flags choosing
 * which scales and which angle it takes. load puts the fields back to an unscaled, unturned
 * placement.
 */
package com.km.faceswap.fruitface.touch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A bitmap placed by its centre, its x and y scales and its angle (radians), which the fingers
 * move, pinch and turn through GestureHandler.
 */
public class StickerItem {

    /**
     * Every method here reads this bitmap's size, so it must not be null; FaceItem reads it too.
     */
    protected Bitmap bitmap;
    protected float centerX, centerY;
    /**
     * Both scales start at 1, so a new item draws at its natural size. A negative scale mirrors
     * the item, and containsPoint still tests it correctly because it uses absolute values.
     */
    protected float scaleX = 1, scaleY = 1;
    /**
     * The angle is kept in radians and turned into degrees only in draw, since Canvas.rotate takes
     * degrees.
     */
    protected float angle;
    protected boolean locked;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public StickerItem(Bitmap bitmap, Resources resources) {
        this.bitmap = bitmap;
    }

    /**
     * Places the bitmap unscaled and unturned, its top-left corner at position[0], position[1].
     */
    public void load(Resources resources, int[] position) {
        // Dividing by 2f keeps half pixels: a 201 x 100 bitmap placed at (10, 20) gets its centre
        // at (110.5, 70).
        centerX = position[0] + bitmap.getWidth() / 2f;
        centerY = position[1] + bitmap.getHeight() / 2f;
        scaleX = 1;
        scaleY = 1;
        angle = 0;
    }

    public void draw(Canvas canvas) {
        // save and restore keep this item's transform from reaching later drawing on the same
        // canvas. Translating, then rotating, then scaling turns and scales the bitmap about its
        // centre, because it is drawn offset by half its size.
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate((float) Math.toDegrees(angle));
        canvas.scale(scaleX, scaleY);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
        canvas.restore();
    }

    /**
     * Whether the point lies inside the turned and scaled bounds.
     */
    public boolean containsPoint(float x, float y) {
        // The offset from the centre is rotated by -angle into the item's own frame. For angle
        // π/2, a centre at (0, 0) and the point (0, 10): cos = 0 and sin = -1, so localX = 10 and
        // localY = 0. A 40 x 20 bitmap at scale 1 has half-extents 20 and 10, so the point is
        // inside.
        double cos = Math.cos(-angle), sin = Math.sin(-angle);
        double dx = x - centerX, dy = y - centerY;
        double localX = dx * cos - dy * sin;
        double localY = dx * sin + dy * cos;
        // The test uses <=, so a point exactly on the edge counts as inside.
        return Math.abs(localX) <= bitmap.getWidth() * Math.abs(scaleX) / 2f
                && Math.abs(localY) <= bitmap.getHeight() * Math.abs(scaleY) / 2f;
    }

    public boolean isLocked() {
        return locked;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Takes the new state from the listener; returns whether anything changed.
     */
    public boolean update(ItemListener state) {
        // The values start from the current ones, so any flag left unset keeps its part unchanged.
        // The centre is always taken from the listener.
        float newScaleX = scaleX, newScaleY = scaleY, newAngle = angle;
        if (state.updateScale) {
            newScaleX = state.scale;
            newScaleY = state.scale;
        }
        // This is checked after updateScale, so when both flags are set the per-axis scales win.
        if (state.updateScaleXY) {
            newScaleX = state.scaleX;
            newScaleY = state.scaleY;
        }
        if (state.updateAngle) {
            newAngle = state.angle;
        }
        // changed is worked out before the fields are overwritten. It uses exact float comparison,
        // so any difference at all counts as a change.
        boolean changed = centerX != state.centerX || centerY != state.centerY
                || newScaleX != scaleX || newScaleY != scaleY || newAngle != angle;
        centerX = state.centerX;
        centerY = state.centerY;
        scaleX = newScaleX;
        scaleY = newScaleY;
        angle = newAngle;
        return changed;
    }

    /**
     * An item's state as a gesture reads and changes it.
     */
    public static class ItemListener {
        /**
         * These fields are package-private; GestureHandler reads a start state from them.
         */
        float centerX, centerY, scale, scaleX, scaleY, angle;
        boolean updateScale, updateScaleXY, updateAngle;

        /**
         * Each call overwrites all nine fields, flags included.
         */
        public void set(float centerX, float centerY, boolean updateScale, float scale,
                        boolean updateScaleXY, float scaleX, float scaleY,
                        boolean updateAngle, float angle) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }
    }
}
