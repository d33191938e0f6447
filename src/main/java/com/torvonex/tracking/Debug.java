package com.torvonex.tracking;

/**
 * The debug flag that the trackers read: Tracker's, which Options.apply() sets.
 */
public class Debug {
    /**
     * Read on every call, so each later Options.apply() takes effect at once.
     */
    public static boolean isDebug() {
        return Tracker.isDebugEnabled();
    }
}
