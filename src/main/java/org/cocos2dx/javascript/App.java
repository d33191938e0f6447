/*
 * On process start, reads whether the app is debuggable from its ApplicationInfo flags and passes
 * that to both tracking set-up calls, initGlobal first and then initDelay.
 */
package org.cocos2dx.javascript;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.cocos2dx.javascript.track.Tracking;

/**
 * Starts tracking when the game's process starts.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Tracking.initGlobal(this, debug);
        Tracking.initDelay(this, debug, null, null);
    }
}
