package com.logging.lib.core;

/**
 * Stand-in for the game's logging library, which no registry serves: hands every call on to
 * android.util.Log.
 */
public class Log {
    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void debugf(String tag, String format, Object... args) {
        android.util.Log.d(tag, String.format(format, args));
    }
}
