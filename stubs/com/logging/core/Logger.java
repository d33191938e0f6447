package com.logging.core;

import android.util.Log;

/**
 * Stand-in for the game's logging library, which no registry serves: hands every call on to
 * android.util.Log.
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void log(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
