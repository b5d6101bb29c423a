/*
 * Opens the camera while the screen is resumed, turns every preview frame from NV21 bytes into an
 * ARGB bitmap, runs a landmark face detector on it and hands both the faces and the bitmap to a
 * full-screen overlay view. The camera is opened in onResume and released in onPause, while the
 * detector lives from onCreate to onDestroy, so frames arrive only between resume and pause.
 */
package com.km.faceswap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.km.faceswap.animalmask.FaceOverlayView;

import java.io.IOException;

/**
 * The live camera: each preview frame is shown with the landmarks of the faces found in it.
 */
public class FaceTrackerActivity extends Activity implements Camera.PreviewCallback {

    private FaceOverlayView overlayView;
    private FaceDetector detector;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlayView = new FaceOverlayView(this);
        setContentView(overlayView);
        // Tracking is on so face ids follow faces between frames; all landmarks are found and no
        // eye or smile classification is run.
        detector = new FaceDetector.Builder(this).setTrackingEnabled(true)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setClassificationType(FaceDetector.NO_CLASSIFICATIONS).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        // Camera.open returns null on a device with no back-facing camera; then no frames arrive.
        if (camera == null) {
            return;
        }
        try {
            // A preview needs a target surface; this unattached texture serves only that purpose,
            // since frames reach the screen through the callback.
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            Log.e("KM", "Cannot preview the camera", e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame reaches the detector after
            // release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        detector.release();
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap frame = nv21ToBitmap(data, size.width, size.height);
        SparseArray<Face> faces = detector.detect(new Frame.Builder().setBitmap(frame).build());
        overlayView.setFaces(faces);
        overlayView.setBitmap(frame);
    }

    /**
     * NV21: a full-size luma plane, then interleaved V and U at half resolution.
     */
    private static Bitmap nv21ToBitmap(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Each chroma row serves two luma rows and holds width bytes of V,U pairs: for y = 3
            // it starts at width*height + width.
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max(0, (data[y * width + x] & 0xff) - 16);
                // x & ~1 picks the pair shared by columns x and x+1, e.g. x = 5 reads V at uv+4
                // and U at uv+5.
                int v = (data[uv + (x & ~1)] & 0xff) - 128;
                int u = (data[uv + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp((1192 * luma + 1634 * v) >> 10);
                int g = clamp((1192 * luma - 833 * v - 400 * u) >> 10);
                int b = clamp((1192 * luma + 2066 * u) >> 10);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
