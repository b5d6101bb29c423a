/*
 * onCreate sets up an empty grid and starts ListPhotosTask, which walks Pictures and DCIM off the
 * UI thread, sorts the files by modification time and hands back their paths. onPostExecute then
 * fills photos on the UI thread and refreshes the adapter. getView tags each cell with its path
 * and starts a ThumbnailTask. The task sets its bitmap only if the tag still matches. isSelected
 * only colours a cell's background and can be overridden.
 */
package com.km.gallerywithstickerlibrary.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.km.faceswap.R;
import com.km.faceswap.util.BitmapLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A grid of the photos under the public Pictures and DCIM folders, newest first. A tap on one
 * finishes with its path in the extra "path". GalleryMultiSelectionActivity shares this grid.
 */
public class GalleryTabActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Only onPostExecute changes this list, on the UI thread; the adapter reads it directly.
     */
    private final ArrayList<String> photos = new ArrayList<>();
    protected BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getIntent().getStringExtra(GalleryExtras.EXTRA_TITLE));

        GridView gridView = (GridView) findViewById(R.id.gridViewPhotos);
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // The grid stays empty until the background scan finishes.
        new ListPhotosTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's getItem, which is the path string, hence the
        // cast.
        setResult(RESULT_OK, new Intent().putExtra("path", (String) parent.getItemAtPosition(position)));
        finish();
    }

    /** Whether the grid marks the photo as chosen; a single pick marks none. */
    protected boolean isSelected(String path) {
        return false;
    }

    /**
     * The walk recurses into every subfolder. listFiles returns null for a folder that is missing
     * or can't be read, and that folder is skipped. The name is lower-cased with Locale.US, so
     * ".JPG" matches and the device language can't change how letters are cased.
     */
    private static void addPhotos(File folder, List<File> found) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (file.isDirectory()) {
                addPhotos(file, found);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                found.add(file);
            }
        }
    }

    private class ListPhotosTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            List<File> found = new ArrayList<>();
            addPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), found);
            addPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), found);
            Collections.sort(found, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // b is compared before a to reverse the order, so the newest file comes first.
                    // Long.compare avoids the overflow that subtracting the times could cause.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            List<String> paths = new ArrayList<>();
            for (File file : found) {
                paths.add(file.getAbsolutePath());
            }
            return paths;
        }

        @Override
        protected void onPostExecute(List<String> paths) {
            photos.addAll(paths);
            adapter.notifyDataSetChanged();
            ((GridView) findViewById(R.id.gridViewPhotos)).setEmptyView(findViewById(R.id.textViewEmpty));
        }
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The column width makes each cell square and is also the decode bound for its
            // thumbnail.
            int size = ((GridView) parent).getColumnWidth();
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(GalleryTabActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(6, 6, 6, 6);
            }
            String path = photos.get(position);
            // a chosen photo is framed in the accent colour
            imageView.setBackgroundColor(isSelected(path) ?
                    ContextCompat.getColor(GalleryTabActivity.this, R.color.colorAccent) : Color.TRANSPARENT);
            // A reused cell that already shows this path is not reloaded. Otherwise the old
            // picture is cleared so it doesn't show while the new one decodes.
            if (!path.equals(imageView.getTag())) {
                imageView.setTag(path);
                imageView.setImageDrawable(null);
                // The thread pool lets thumbnails decode in parallel, instead of one after another
                // on AsyncTask's default serial executor.
                new ThumbnailTask(imageView, path, size).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return imageView;
        }
    }

    /** Decodes a thumbnail off the UI thread; a cell reused for another photo meanwhile is left alone. */
    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView imageView;
        private final String path;
        private final int size;

        ThumbnailTask(ImageView imageView, String path, int size) {
            this.imageView = imageView;
            this.path = path;
            this.size = size;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // For a 4000 x 3000 photo and a size of 300, the sample size doubles to 8 (500 x
                // 375), because 16 would make the width 250, below 300. If the file is gone, the
                // result is null and the cell stays blank.
                return BitmapLoader.loadBitmap(path, size, size);
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (path.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
