package com.km.faceswap.fruitface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

// SKELETON: to be written
public class FaceDetectionView extends View {
    public RectF imageRect = new RectF();

    public FaceDetectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public Bitmap getBitmap() {
        return null;
    }

    public void setmListDrawRect(ArrayList<RectF> rects) {
    }

    public ArrayList<RectF> getmListDrawRect() {
        return null;
    }

    public Point getmPointLeftEye() {
        return null;
    }

    public Point getmPointRightEye() {
        return null;
    }

    public Point getmPointMouth() {
        return null;
    }

    public void setSticker(Bitmap bitmap, RectF bounds) {
    }

    public Bitmap getSavedBitmap() {
        return null;
    }
}
