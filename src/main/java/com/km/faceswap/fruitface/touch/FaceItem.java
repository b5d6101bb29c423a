package com.km.faceswap.fruitface.touch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * The fruit placed on a face: a StickerItem fitted, its proportions kept, and centred into given
 * bounds.
 */
public class FaceItem extends StickerItem {

    public FaceItem(Bitmap bitmap, Resources resources) {
        super(bitmap, resources);
    }

    public void load(Resources resources, RectF bounds) {
        float scale = Math.min(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
        centerX = bounds.centerX();
        centerY = bounds.centerY();
        scaleX = scale;
        scaleY = scale;
        angle = 0;
    }
}
