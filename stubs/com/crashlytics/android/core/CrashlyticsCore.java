package com.crashlytics.android.core;

import android.util.Log;

/**
 * Stand-in for the Crashlytics core, which no registry serves: logException writes the throwable
 * to android.util.Log under the tag "Crashlytics" instead of reporting it.
 */
public class CrashlyticsCore {
    public void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
