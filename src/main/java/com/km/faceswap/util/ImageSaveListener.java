package com.km.faceswap.util;

import java.io.File;

/**
 * Called after SaveImageTask has written the picture.
 */
public interface ImageSaveListener {
    void onImageSaved(File file);
}
