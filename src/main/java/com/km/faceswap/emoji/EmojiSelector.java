package com.km.faceswap.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.km.faceswap.emoji.model.Emoji;

/**
 * The panel's grid of one category's emojis; a tap on one tells the listener.
 */
public class EmojiSelector extends GridLayout {

    public interface OnEmojiSelectedListener {
        void onEmojiSelected(Emoji emoji);
    }

    public EmojiSelector(Context context) {
        super(context);
    }

    /**
     * Shows the emojis, each in an item inflated from itemLayout (a TextView), itemSize pixels
     * square.
     */
    public void setEmojis(String[] emojis, int itemLayout, int itemSize, final OnEmojiSelectedListener listener) {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final String emoji : emojis) {
            TextView item = (TextView) inflater.inflate(itemLayout, this, false);
            item.setText(emoji);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEmojiSelected(new Emoji(emoji));
                }
            });
            LayoutParams params = new LayoutParams();
            params.width = itemSize;
            params.height = itemSize;
            addView(item, params);
        }
    }
}
