/*
 * Picks one demo picture and caption from two boolean extras of the starting intent and shows them
 * until the close button finishes the screen.
 */
package com.km.faceswap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Opened when no usable face was found: shows, for the feature that opened it, what kind of photo
 * that feature needs.
 */
public class FaceSwapDemoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_swap_demo);
        ImageView picture = (ImageView) findViewById(R.id.imageViewDemo);
        TextView text = (TextView) findViewById(R.id.textViewDemo);
        // The animal extra is checked first, so it wins when both are true; with neither extra
        // set, including an intent with no extras, the single-image demo is shown.
        if (getIntent().getBooleanExtra("face_swap_type_animal", false)) {
            picture.setImageResource(R.drawable.demo_animal);
            text.setText(R.string.demo_animal);
        } else if (getIntent().getBooleanExtra("face_swap_type_two_image", false)) {
            picture.setImageResource(R.drawable.demo_two_image);
            text.setText(R.string.demo_two_image);
        } else {
            picture.setImageResource(R.drawable.demo_single_image);
            text.setText(R.string.demo_single_image_2_face);
        }
    }

    public void onClickClose(View view) {
        finish();
    }
}
