package com.km.gallerywithstickerlibrary.gallery;

/**
 * The extras that the single-photo picker reads.
 */
public class GalleryExtras {
    /**
     * This key has the same string as GalleryConfig.TITLE, so either picker reads the title from
     * the same extra.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SHOW_STICKERS = "show_stickers";
    public static final String EXTRA_MULTI_SELECT = "multi_select";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
}
