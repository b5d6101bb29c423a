/*
 * Keys for the Intent extras that carry the multi-picker's title, done-button drawable, camera
 * switch, and selection limit with its title.
 */
package com.km.gallerywithstickerlibrary.gallery;

/**
 * The extras that the multi-photo picker reads.
 */
public class GalleryConfig {
    public static final String TITLE = "title";
    public static final String DONE_BUTTON_DRAWABLE = "done_button_drawable";
    public static final String HIDE_CAMERA = "hide_camera";
    public static final String TITLE_SELECTION_LIMIT = "title_selection_limit";
    public static final String SELECTION_LIMIT = "selection_limit";
}
