/*
 * Draws a bitmap scaled to fit the view, anchored at the top-left, and marks every landmark of
 * each detected Google Mobile Vision face with a small green circle. onDraw first draws the bitmap
 * and gets its scale factor, then multiplies each landmark position by that factor, which assumes
 * the landmarks are in the bitmap's own pixel coordinates. Faces are drawn only when both a bitmap
 * and a face set are present.
 */
package com.km.faceswap.animalmask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.util.List;

public class FaceOverlayView extends View {
    private Bitmap bitmap;
    private SparseArray<Face> faces;

    public FaceOverlayView(Context context) {
        this(context, null);
    }

    public FaceOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Redraws at once; faces passed earlier are kept and drawn over the new bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            double scaleBitmap = drawBitmapScaled(canvas);
            // setFaces does not invalidate, so new faces show on the next redraw.
            if (faces != null) {
                drawFaces(canvas, scaleBitmap);
            }
        }
    }


    /**
     * Uses the smaller of the two ratios so the whole bitmap fits with its aspect kept: a
     * 2000x1000 bitmap in a 1080x1920 view gets min(0.54, 1.92) = 0.54 and fills 1080x540 from the
     * top-left corner, leaving the rest of the view empty.
     */
    private double drawBitmapScaled(Canvas canvas) {
        double viewWidth = canvas.getWidth();
        double viewHeight = canvas.getHeight();
        double imageWidth = bitmap.getWidth();
        double imageHeight = bitmap.getHeight();
        double scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        Rect destBounds = new Rect(0, 0, (int) (imageWidth * scale), (int) (imageHeight * scale));
        canvas.drawBitmap(bitmap, null, destBounds, null);
        return scale;
    }

    /**
     * Landmark positions are scaled by the same factor and truncated to ints, so a landmark at
     * (1000, 400) with scale 0.54 lands at (540, 216).
     */
    private void drawFaces(Canvas canvas, double scale) {

        Paint pointPaint = new Paint();
        pointPaint.setColor(Color.GREEN);
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setStrokeWidth(5);
        pointPaint.setTextSize(25);

        for (int i = 0; i < faces.size(); i++) {
            Face currentFace = faces.valueAt(i);
            List<Landmark> landmarks = currentFace.getLandmarks();
            for (int j = 0; j < landmarks.size(); j++) {
                Landmark landmark = landmarks.get(j);
                int x = (int) (landmark.getPosition().x * scale);
                int y = (int) (landmark.getPosition().y * scale);
                canvas.drawCircle(x, y, 3, pointPaint);
            }
        }
    }

    public void setFaces(SparseArray<Face> faces) {
        this.faces = faces;
    }
}
