/*
 * Stand-in for the app store's rating prompt, which is not rebuilt here: it never asks.
 */
package com.common.rating;

import android.app.Application;

public class AppRater {

    public static boolean shouldShow(Application application) {
        return false;
    }

    public static void show() {
    }
}
