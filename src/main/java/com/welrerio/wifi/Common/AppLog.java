package com.welrerio.wifi.Common;

import android.util.Log;

/**
 * The app's log, under the tag "AppLog" unless a tag is given.
 */
public class AppLog {
    private static final String TAG = "AppLog";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
