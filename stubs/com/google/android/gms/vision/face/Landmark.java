/*
 * Stand-in for Google Play services' vision face Landmark (see FaceDetector in this folder).
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {
    /** The bottom of the mouth. */
    public static final int BOTTOM_MOUTH = 0;
    public static final int LEFT_CHEEK = 1;
    /** The person's left eye: the eye further right in the picture. */
    public static final int LEFT_EYE = 4;
    /** The mouth's end further right in the picture. */
    public static final int LEFT_MOUTH = 5;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_CHEEK = 7;
    public static final int RIGHT_EYE = 10;
    public static final int RIGHT_MOUTH = 11;

    private final PointF position;
    private final int type;

    Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
