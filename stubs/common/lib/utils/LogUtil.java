// Stand-in for an outside utility library (not served): logging over android.util.Log.
package common.lib.utils;

import android.util.Log;

/**
 * A class given as the source logs under its simple name.
 */
public class LogUtil {

    /** Tag for messages logged without one. */
    private static final String TAG = "LogUtil";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    /**
     * Logs the throwable's message with its stack trace.
     */
    public static void error(Class<?> source, Throwable error) {
        Log.e(source.getSimpleName(), String.valueOf(error.getMessage()), error);
    }
}
