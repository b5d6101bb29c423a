/*
 * Lets the user pick a fixed number of photos from the inherited gallery grid and return them.
 * Taps toggle paths in selectedPaths, which also answers isSelected. Every change goes through
 * showSelection, which refreshes the title, the done button and the grid.
 */
package com.km.gallerywithstickerlibrary.multiselection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.km.faceswap.R;
import com.km.gallerywithstickerlibrary.gallery.GalleryConfig;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;

import java.util.ArrayList;

/**
 * The photo grid where taps choose up to SELECTION_LIMIT photos; the done button, enabled once
 * that many are chosen, finishes with their paths in the order chosen as "arrayImage".
 */
public class GalleryMultiSelectionActivity extends GalleryTabActivity {

    /**
     * Kept in tap order and never longer than selectionLimit, because onItemClick adds only while
     * the size is below it.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    private int selectionLimit;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 1 when the extra is absent.
        selectionLimit = getIntent().getIntExtra(GalleryConfig.SELECTION_LIMIT, 1);
        doneButton = (Button) findViewById(R.id.buttonDone);
        doneButton.setBackgroundResource(getIntent().getIntExtra(GalleryConfig.DONE_BUTTON_DRAWABLE, 0));
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("arrayImage", selectedPaths));
                finish();
            }
        });
        // Needs doneButton to be set above, since it enables or disables that button.
        showSelection();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = (String) parent.getItemAtPosition(position);
        // A second tap on a chosen photo unchooses it; once the limit is reached, taps on other
        // photos change nothing.
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else if (selectedPaths.size() < selectionLimit) {
            selectedPaths.add(path);
        }
        showSelection();
    }

    @Override
    protected boolean isSelected(String path) {
        return selectedPaths.contains(path);
    }

    private void showSelection() {
        // The shown limit comes from TITLE_SELECTION_LIMIT when that extra is given, else from
        // selectionLimit, so the title may count against a different number than the one that
        // enables done.
        getSupportActionBar().setTitle(getString(R.string.selected_of,
                getIntent().getStringExtra(GalleryConfig.TITLE), selectedPaths.size(),
                getIntent().getIntExtra(GalleryConfig.TITLE_SELECTION_LIMIT, selectionLimit)));
        doneButton.setEnabled(selectedPaths.size() == selectionLimit);
        // Redraws the grid through the inherited adapter after each change.
        adapter.notifyDataSetChanged();
    }
}
