/*
 * Static logging helpers that forward to android.util.Log under the fixed RemoteDesktop tag.
 */
package com.welletro.pocketcloudfull.helper;

import android.util.Log;

/**
 * Sends every log line of the app to android.util.Log under one tag.
 */
public class LogWrapper {
    public static final String TAG = "RemoteDesktop";

    public static void v(String msg) {
        // String.valueOf turns a null message into "null", so Log always gets text.
        Log.v(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String msg, Throwable t) {
        Log.i(TAG, String.valueOf(msg), t);
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
