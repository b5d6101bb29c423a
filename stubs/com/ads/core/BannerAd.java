/*
 * Stand-in for the ad network's banner, which is not rebuilt here: it leaves its container empty.
 */
package com.ads.core;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerAd {

    public static void load(Activity activity, FrameLayout container, int type) {
    }
}
