/*
 * Loads the picture at the file path in the "imageUrl" extra, scaled against the screen width,
 * into an image view, and on the share button sends that file through a content Uri from the app's
 * FileProvider to an app the user picks. Without the extra the screen shows no picture and sharing
 * does nothing.
 */
package com.km.faceswap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.km.faceswap.util.BitmapLoader;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shows a saved picture (the extra "imageUrl") and shares it through a chooser.
 */
public class SharingActivity extends AppCompatActivity {

    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share_image);

        imageUrl = getIntent().getStringExtra("imageUrl");
        if (imageUrl != null) {
            // The screen width is passed as both bounds to the loader.
            int size = getResources().getDisplayMetrics().widthPixels;
            try {
                Bitmap bitmap = BitmapLoader.loadBitmap(imageUrl, size, size);
                ((ImageView) findViewById(R.id.imageViewShare)).setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                // A missing file only leaves the image view empty.
                e.printStackTrace();
            }
        }
    }

    public void onClickShare(View view) {
        if (imageUrl == null) {
            return;
        }
        // A content Uri: Android 7 and later refuse to hand a file Uri to another app.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(imageUrl));
        Intent share = new Intent(Intent.ACTION_SEND);
        // The type is always sent as JPEG, whatever the file holds.
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the chosen app read access to the content Uri; without it the receiver could not
        // open the stream.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.share_image)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
