package com.km.faceswap.emoji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.km.faceswap.emoji.sticker.EmojiSticker;
import com.km.faceswap.emoji.sticker.event.StickerEvent;

import java.util.ArrayList;

// SKELETON: to be written
public class StickerView extends View {
    public interface OnTapListener {
        void onStickerEvent(Object sticker, StickerEvent stickerEvent);

        void onItemToggled(Object sticker, boolean added);

        void onItemChanged(Object sticker, boolean selected);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTapListener(OnTapListener listener) {
    }

    public void setIsBGGallery(boolean isBGGallery) {
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public void setBitmap(Bitmap bitmap, boolean first) {
    }

    public void setShowFirstBitmap(boolean showFirstBitmap) {
    }

    public void addImage(EmojiSticker sticker) {
    }

    public void removeAllImages() {
    }

    public void loadImages(Context context, RectF rect) {
    }

    public ArrayList<Object> getImages() {
        return new ArrayList<>();
    }

    public Bitmap getSavedBitmap() {
        return null;
    }
}
