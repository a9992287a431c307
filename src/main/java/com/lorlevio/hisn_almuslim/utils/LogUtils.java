/*
 * Writes debug messages to the Android log under a single tag, while the ENABLED flag is true.
 */
package com.lorlevio.hisn_almuslim.utils;

import android.util.Log;

public class LogUtils {
    private static final boolean ENABLED = true;
    private static final String TAG = "HisnAlmuslim";

    @Deprecated
    public static void d(Object msg) {
        // A null msg throws NullPointerException here.
        d(msg.toString());
    }

    @Deprecated
    public static void d(String msg) {
        if (ENABLED) Log.d(TAG, msg);
    }

}
