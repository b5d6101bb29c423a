package com.km.faceswap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.km.faceswap.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a picture as a JPEG, named by the time, into the app's folder under the public Pictures
 * folder, then tells the listener on the UI thread. A null picture or a failed write shows a
 * message and tells nobody.
 */
public class SaveImageTask extends AsyncTask<Void, Void, File> {

    private final Context context;
    private final Bitmap bitmap;
    private final ImageSaveListener listener;

    public SaveImageTask(Context context, Bitmap bitmap, ImageSaveListener listener) {
        this.context = context;
        this.bitmap = bitmap;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(Void... params) {
        if (bitmap == null) {
            return null;
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "FaceSwap");
        folder.mkdirs();
        File file = new File(folder, "FaceSwap_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                return file;
            }
        } catch (IOException e) {
            Log.e("KM", "Cannot save " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            Toast.makeText(context, R.string.unable_to_save, Toast.LENGTH_LONG).show();
        } else {
            listener.onImageSaved(file);
        }
    }
}
