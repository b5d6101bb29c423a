package com.km.faceswap.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How many times the app has been launched, kept in the app's preferences.
 */
public class LaunchCounter {

    private static final String PREFS = "launch_prefs";
    private static final String KEY = "launch_count";

    public static int getLaunchCount(Context context) {
        return context.getSharedPreferences(PREFS, 0).getInt(KEY, 0);
    }

    public static void setLaunchCount(Context context, int count) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, 0).edit();
        editor.putInt(KEY, count);
        editor.commit();
    }
}
