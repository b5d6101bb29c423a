/*
 * Stand-in for Google Play services' vision face Face (see FaceDetector in this folder).
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.List;

public class Face {
    private final PointF position;
    private final float width;
    private final float height;
    private final float tilt;
    private final List<Landmark> landmarks;

    Face(PointF position, float width, float height, float tilt, List<Landmark> landmarks) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.tilt = tilt;
        this.landmarks = landmarks;
    }

    /** The top-left corner of the face's box. */
    public PointF getPosition() {
        return new PointF(position.x, position.y);
    }

    /** The box's width. */
    public float getWidth() {
        return width;
    }

    /** The box's height. */
    public float getHeight() {
        return height;
    }

    /** The head's turn to the side: this stand-in sees only frontal faces. */
    public float getEulerY() {
        return 0;
    }

    /** The in-plane tilt in degrees, counter-clockwise positive, from the line through the eyes. */
    public float getEulerZ() {
        return tilt;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
