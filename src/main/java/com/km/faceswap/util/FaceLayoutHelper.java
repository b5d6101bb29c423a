/*
 * populate decodes each mask resource at reduced size, keeps the result in a static list, and adds
 * a tappable square ImageView for it to the strip. release recycles everything in that list and
 * empties it, so it belongs after the strip stops showing those thumbnails. The list is static, so
 * thumbnails from several populate calls add up until release runs.
 */
package com.km.faceswap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.km.faceswap.MaskSelectListener;

import java.util.ArrayList;

/**
 * Fills a strip with a thumbnail per mask; a tap on one tells the listener its index.
 */
public class FaceLayoutHelper {

    private static final ArrayList<Bitmap> thumbnails = new ArrayList<>();

    public static void populate(Context context, LinearLayout layout, final MaskSelectListener listener,
                                int[] resIds) {
        // 64 dp converted to pixels: at density 2 each cell is 128 x 128.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < resIds.length; i++) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of the width and height, one sixteenth of the
            // pixels.
            options.inSampleSize = 4;
            Bitmap thumbnail = BitmapFactory.decodeResource(context.getResources(), resIds[i], options);
            // A failed decode adds null to the list; release skips nulls.
            thumbnails.add(thumbnail);
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(thumbnail);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(4, 4, 4, 4);
            // index is a final copy of i for the click listener, so each tap reports its own
            // position in resIds.
            final int index = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMaskSelected(index);
                }
            });
            layout.addView(imageView, new LinearLayout.LayoutParams(size, size));
        }
    }

    /**
     * Frees the thumbnails that populate made.
     */
    public static void release() {
        for (Bitmap thumbnail : thumbnails) {
            if (thumbnail != null) {
                thumbnail.recycle();
            }
        }
        thumbnails.clear();
    }
}
