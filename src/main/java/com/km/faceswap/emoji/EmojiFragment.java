package com.km.faceswap.emoji;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.km.faceswap.R;

/**
 * A bar of emoji categories; a tap on a category opens a panel with its emojis above the bar.
 */
public class EmojiFragment extends Fragment {

    public enum DisplayMode {
        /** Only the category bar shows until a category is tapped. */
        SHOW_ONLY_CATEGORY
    }

    public enum Arrangement {
        /** The panel opens above the category bar. */
        EMOJIS_ABOVE_CATEGORY
    }

    private static final String ITEM_LAYOUT = "itemLayout";
    private static final String ITEM_SIZE = "itemSize";

    private EmojiSelector.OnEmojiSelectedListener listener;
    private View panel;

    /**
     * The fragment for the one display mode and arrangement there are; items are inflated from
     * itemLayout, itemSize pixels square.
     */
    public static EmojiFragment newInstance(DisplayMode displayMode, Arrangement arrangement, int itemLayout, int itemSize) {
        Bundle args = new Bundle();
        args.putInt(ITEM_LAYOUT, itemLayout);
        args.putInt(ITEM_SIZE, itemSize);
        EmojiFragment fragment = new EmojiFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnEmojiSelectedListener(EmojiSelector.OnEmojiSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emoji, container, false);
        final int itemLayout = getArguments().getInt(ITEM_LAYOUT);
        final int itemSize = getArguments().getInt(ITEM_SIZE);
        panel = view.findViewById(R.id.emojiPanel);
        final EmojiSelector selector = new EmojiSelector(getContext());
        selector.setColumnCount(Math.max(1, getResources().getDisplayMetrics().widthPixels / itemSize));
        ((ViewGroup) panel).addView(selector);
        LinearLayout categories = view.findViewById(R.id.emojiCategories);
        TypedArray arrays = getResources().obtainTypedArray(R.array.emoji_categories);
        for (int i = 0; i < arrays.length(); i++) {
            final String[] emojis = getResources().getStringArray(arrays.getResourceId(i, 0));
            TextView category = (TextView) inflater.inflate(itemLayout, categories, false);
            category.setText(emojis[0]);
            category.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selector.setEmojis(emojis, itemLayout, itemSize, listener);
                    setPanelVisibility(View.VISIBLE);
                }
            });
            categories.addView(category, new LinearLayout.LayoutParams(itemSize, itemSize));
        }
        arrays.recycle();
        return view;
    }

    /** View.VISIBLE while the panel is open, else View.GONE. */
    public int getPanelVisibility() {
        return panel == null ? View.GONE : panel.getVisibility();
    }

    public void setPanelVisibility(int visibility) {
        panel.setVisibility(visibility);
    }

    public void closePanel() {
        setPanelVisibility(View.GONE);
    }
}
