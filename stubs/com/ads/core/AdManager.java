/*
 * Stand-in for the ad network's interstitial manager, which is not rebuilt here: it never has an
 * ad ready, so nothing is ever shown.
 */
package com.ads.core;

import android.app.Activity;
import android.app.Application;

public class AdManager {

    public static void initialize(Activity activity, Application application, boolean adFree) {
    }

    public static void initialize(Application application) {
    }

    public static boolean isAdReady(Application application) {
        return false;
    }

    public static void showAd(Activity activity) {
    }
}
