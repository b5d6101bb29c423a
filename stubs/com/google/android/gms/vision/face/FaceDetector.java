/*
 * Stand-in for Google Play services' vision FaceDetector (play-services-vision). The real client
 * hands the picture to Google Play Services on the device, which these machines lack, so this one
 * finds faces itself, plainly: each large 4-connected region of skin-coloured pixels is a face;
 * inside its box the dark, non-skin regions give the eyes (the two largest in the upper half) and
 * the mouth (the largest in the lower half). It sees only frontal faces.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FaceDetector {
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int ALL_CLASSIFICATIONS = 1;

    private final boolean landmarks;

    private FaceDetector(boolean landmarks) {
        this.landmarks = landmarks;
    }

    /**
     * Always true here, whereas the real detector reports false while the native face library it
     * needs is not yet on the device.
     */
    public boolean isOperational() {
        return true;
    }

    /**
     * Does nothing here, since nothing native is held, whereas the real detector frees its native
     * detector.
     */
    public void release() {
    }

    /** The faces in the frame's picture, keyed 0, 1, ... from left to right. */
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) {
            return faces;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] skin = new boolean[w * h];
        boolean[] dark = new boolean[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r = Color.red(pixels[i]), g = Color.green(pixels[i]), b = Color.blue(pixels[i]);
            skin[i] = r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
            dark[i] = !skin[i] && (299 * r + 587 * g + 114 * b) / 1000 < 100;
        }
        List<Region> skinRegions = regions(skin, w, 0, 0, w, h);
        int minSize = Math.max(64, w * h / 400);
        List<Region> boxes = new ArrayList<>();
        for (Region region : skinRegions) {
            if (region.count >= minSize) {
                boxes.add(region);
            }
        }
        Collections.sort(boxes, new Comparator<Region>() {
            @Override
            public int compare(Region a, Region b) {
                return a.minX - b.minX;
            }
        });
        // Keys here are places in left-to-right order, whereas the real detector keys each face by
        // its tracking id. So here one face can get a different key in another frame, and keys
        // shift when a face to its left appears or goes.
        for (int i = 0; i < boxes.size(); i++) {
            faces.put(i, face(boxes.get(i), dark, w));
        }
        return faces;
    }

    private Face face(Region box, boolean[] dark, int w) {
        List<Landmark> found = new ArrayList<>();
        float tilt = 0;
        if (landmarks) {
            float middle = (box.minY + box.maxY + 1) / 2f;
            Region eye1 = null, eye2 = null, mouth = null;
            for (Region region : regions(dark, w, box.minX, box.minY, box.maxX + 1, box.maxY + 1)) {
                if (region.centreY() < middle) {
                    if (eye1 == null || region.count > eye1.count) {
                        eye2 = eye1;
                        eye1 = region;
                    } else if (eye2 == null || region.count > eye2.count) {
                        eye2 = region;
                    }
                } else if (mouth == null || region.count > mouth.count) {
                    mouth = region;
                }
            }
            if (eye1 != null && eye2 != null) {
                Region left = eye1.centreX() < eye2.centreX() ? eye1 : eye2;
                Region right = left == eye1 ? eye2 : eye1;
                found.add(new Landmark(new PointF(right.centreX(), right.centreY()), Landmark.LEFT_EYE));
                found.add(new Landmark(new PointF(left.centreX(), left.centreY()), Landmark.RIGHT_EYE));
                tilt = (float) Math.toDegrees(Math.atan2(left.centreY() - right.centreY(),
                        right.centreX() - left.centreX()));
            }
            if (mouth != null) {
                found.add(new Landmark(new PointF(mouth.centreX(), mouth.maxY), Landmark.BOTTOM_MOUTH));
                found.add(new Landmark(new PointF(mouth.maxX, mouth.centreY()), Landmark.LEFT_MOUTH));
                found.add(new Landmark(new PointF(mouth.minX, mouth.centreY()), Landmark.RIGHT_MOUTH));
            }
        }
        return new Face(new PointF(box.minX, box.minY), box.maxX - box.minX + 1,
                box.maxY - box.minY + 1, tilt, found);
    }

    /** The 4-connected regions of set pixels inside [left, right) x [top, bottom). */
    private static List<Region> regions(boolean[] set, int w, int left, int top, int right, int bottom) {
        List<Region> result = new ArrayList<>();
        boolean[] seen = new boolean[set.length];
        int[] queue = new int[(right - left) * (bottom - top)];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int start = y * w + x;
                if (!set[start] || seen[start]) {
                    continue;
                }
                Region region = new Region(x, y);
                int head = 0, tail = 0;
                queue[tail++] = start;
                seen[start] = true;
                while (head < tail) {
                    int p = queue[head++];
                    int px = p % w, py = p / w;
                    region.add(px, py);
                    int[] next = {px > left ? p - 1 : -1, px < right - 1 ? p + 1 : -1,
                            py > top ? p - w : -1, py < bottom - 1 ? p + w : -1};
                    for (int n : next) {
                        if (n >= 0 && set[n] && !seen[n]) {
                            seen[n] = true;
                            queue[tail++] = n;
                        }
                    }
                }
                result.add(region);
            }
        }
        return result;
    }

    private static class Region {
        int count, minX, minY, maxX, maxY;
        long sumX, sumY;

        Region(int x, int y) {
            minX = maxX = x;
            minY = maxY = y;
        }

        void add(int x, int y) {
            count++;
            sumX += x;
            sumY += y;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        float centreX() {
            return sumX / (float) count;
        }

        float centreY() {
            return sumY / (float) count;
        }
    }

    public static class Builder {
        private int landmarkType;

        /**
         * The context is ignored in this stub.
         */
        public Builder(Context context) {
        }

        /** Tracking across frames: this stand-in treats every frame alone. */
        public Builder setTrackingEnabled(boolean tracking) {
            return this;
        }

        /** Landmarks: NO_LANDMARKS or ALL_LANDMARKS. */
        public Builder setLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        /** Classification (smiles, open eyes): this stand-in classifies nothing. */
        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(landmarkType == ALL_LANDMARKS);
        }
    }
}
