/*
 * Thin static wrappers over android.util.Log at the debug, info and error levels, each with an
 * overload that uses the default tag.
 */
package com.miterio.loggercore;

import android.util.Log;

/**
 * The SDK's log, written to Logcat under the tag "CGLog" unless one is given.
 */
public class CGLogger {
    public static final String TAG = "CGLog";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log; the info and
        // error wrappers do the same.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
