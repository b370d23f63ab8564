package com.google.pay.utils;

import android.util.Log;

/**
 * Logs the billing module's messages under one tag.
 */
public class LogUtil {
    /**
     * Every billing log line carries this one tag, so a single logcat filter shows them all.
     */
    private static final String TAG = "GooglePayModule";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
