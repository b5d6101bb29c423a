package com.km.faceswap.emoji;

import android.support.v4.app.Fragment;

// SKELETON: to be written
public class EmojiFragment extends Fragment {
    public enum DisplayMode { SHOW_ONLY_CATEGORY }

    public enum Arrangement { EMOJIS_ABOVE_CATEGORY }

    public static EmojiFragment newInstance(DisplayMode displayMode, Arrangement arrangement, int itemLayout, int itemSize) {
        return new EmojiFragment();
    }

    public void setOnEmojiSelectedListener(EmojiSelector.OnEmojiSelectedListener listener) {
    }

    public int getPanelVisibility() {
        return 8;
    }

    public void setPanelVisibility(int visibility) {
    }

    public void closePanel() {
    }
}
