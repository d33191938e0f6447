package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for Answers, which no registry serves: logCustom writes the event to android.util.Log
 * under the tag "Answers" instead of sending it.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
