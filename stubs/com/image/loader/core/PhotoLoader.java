/*
 * Stand-in for an outside image-loading library that can't be had. The app only takes its
 * instance and stops and frees it when a screen closes; this one holds no loads, so there is
 * nothing to stop or free.
 */
package com.image.loader.core;

public class PhotoLoader {
    private static PhotoLoader instance;

    public static synchronized PhotoLoader getInstance() {
        if (instance == null) {
            instance = new PhotoLoader();
        }
        return instance;
    }

    public void stop() {
    }

    public void destroy() {
    }
}
