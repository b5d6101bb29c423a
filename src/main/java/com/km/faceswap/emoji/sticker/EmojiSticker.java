package com.km.faceswap.emoji.sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.km.faceswap.fruitface.touch.StickerItem;

// SKELETON: to be written
public class EmojiSticker extends StickerItem {
    public EmojiSticker(String emoji, Resources resources) {
        super(null, resources);
    }

    public void setText(String text) {
    }

    public void setFlipped(boolean flipped) {
    }

    public void setEditable(boolean editable) {
    }

    public void setAngle(float angle) {
    }

    public void setBorderColor(int color) {
    }

    public void setCloseIcon(Bitmap icon) {
    }

    public void setSelected(boolean selected) {
    }
}
