package com.km.faceswap.fruitface.touch;

import android.view.MotionEvent;

/**
 * Turns one- and two-finger touches into moves, pinches and turns of the item under the first
 * finger. One finger: the item's centre follows it. Two fingers: the centre follows their
 * midpoint, the scale follows the change in their distance and the angle the change in their
 * direction.
 */
public class GestureHandler {

    /** True while a gesture moves an item. */
    public static boolean isActive;

    private final TouchCallback callback;
    private final TouchState state = new TouchState();
    private final StickerItem.ItemListener start = new StickerItem.ItemListener();
    private final StickerItem.ItemListener current = new StickerItem.ItemListener();
    private Object item;
    private float anchorX, anchorY, anchorDistance, anchorAngle;

    public GestureHandler(TouchCallback callback) {
        this.callback = callback;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        state.read(event, lifted, action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                item = callback.findObject(state);
                isActive = item != null;
                anchor();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The gesture starts again from the fingers that are down now.
                anchor();
                break;
            case MotionEvent.ACTION_MOVE:
                if (item != null) {
                    move();
                }
                break;
            default:
                break;
        }
        callback.updateTouch(item, state);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (item != null) {
                callback.onTouchEnded(item, state);
            }
            item = null;
            isActive = false;
        }
        return true;
    }

    private void anchor() {
        if (item == null) {
            return;
        }
        callback.reportItemState(item, start);
        anchorX = state.midX();
        anchorY = state.midY();
        anchorDistance = state.distance();
        anchorAngle = state.direction();
    }

    private void move() {
        float factor = 1;
        float turn = 0;
        if (state.pointerCount >= 2 && anchorDistance > 0) {
            factor = state.distance() / anchorDistance;
            turn = state.direction() - anchorAngle;
        }
        current.set(start.centerX + state.midX() - anchorX, start.centerY + state.midY() - anchorY,
                start.updateScale, start.scale * factor,
                start.updateScaleXY, start.scaleX * factor, start.scaleY * factor,
                start.updateAngle, start.angle + turn);
        callback.applyTouch(item, current, state);
    }

    /**
     * What the view that owns the items answers and does during a gesture.
     */
    public interface TouchCallback {
        /** The item under the first finger, or null. */
        Object findObject(TouchState state);

        /** Fills the listener with the item's centre, scales and angle. */
        void reportItemState(Object item, StickerItem.ItemListener listener);

        /** Gives the item its new state; returns whether it changed. */
        boolean applyTouch(Object item, StickerItem.ItemListener listener, TouchState state);

        /** Called on every event, so that the touch points can be drawn. */
        void updateTouch(Object item, TouchState state);

        /** Called when the last finger lifts. */
        void onTouchEnded(Object item, TouchState state);
    }

    /**
     * The fingers that are down: at most two are followed.
     */
    public static class TouchState {
        private float[] xs = new float[2];
        private float[] ys = new float[2];
        private float[] pressures = new float[2];
        private int pointerCount;
        private boolean down;

        void read(MotionEvent event, int lifted, boolean down) {
            this.down = down;
            pointerCount = 0;
            for (int i = 0; i < event.getPointerCount() && pointerCount < 2; i++) {
                if (i != lifted) {
                    xs[pointerCount] = event.getX(i);
                    ys[pointerCount] = event.getY(i);
                    pressures[pointerCount] = event.getPressure(i);
                    pointerCount++;
                }
            }
        }

        float midX() {
            return pointerCount >= 2 ? (xs[0] + xs[1]) / 2 : xs[0];
        }

        float midY() {
            return pointerCount >= 2 ? (ys[0] + ys[1]) / 2 : ys[0];
        }

        float distance() {
            return pointerCount >= 2 ? (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]) : 0;
        }

        float direction() {
            return pointerCount >= 2 ? (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]) : 0;
        }

        public float getX() {
            return xs[0];
        }

        public float getY() {
            return ys[0];
        }

        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        public int getPointerCount() {
            return pointerCount;
        }

        public boolean isDown() {
            return down;
        }

        public void set(TouchState other) {
            xs = other.xs.clone();
            ys = other.ys.clone();
            pressures = other.pressures.clone();
            pointerCount = other.pointerCount;
            down = other.down;
        }
    }
}
