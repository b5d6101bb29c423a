package com.km.faceswap.emoji;

import com.km.faceswap.emoji.model.Emoji;

// SKELETON: to be written
public class EmojiSelector {
    public interface OnEmojiSelectedListener {
        void onEmojiSelected(Emoji emoji);
    }
}
