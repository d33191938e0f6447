/*
 * Measures how long the app stays in the foreground, and how long it stays offline while in the
 * foreground, and reports both in seconds as tracking events. Activity resume and pause callbacks
 * move the app between foreground and background. A connectivity receiver updates the cached
 * connected flag. Both paths open or close the offline period through counting and
 * offlineStartTime. Both kinds of callback arrive on the main thread. An inconsistent counting
 * state or an out-of-range duration is reported as an exception instead of an event.
 */
package com.torvonex.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;

import com.logging.core.Logger;
import com.torvonex.tracking.event.DispatchingEvent;
import com.torvonex.tracking.tracker.MxTracker;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ScreenTimeTracker {
    public static String TAG = "OfflineTracker";
    private static ScreenTimeTracker instance;

    private Context context;
    private boolean debug;
    private Set<Activity> resumedActivities;
    private boolean connected; // true if network connected
    private boolean counting; // true if started to count offline time
    private long offlineStartTime;
    private BroadcastReceiver connectivityReceiver;
    private long presentStartTime;
    private boolean inForeground; // true if the app is in foreground

    /**
     * Each call builds a new instance, which registers one more receiver and one more set of
     * lifecycle callbacks.
     */
    static void init(Application application, boolean debug) {
        instance = new ScreenTimeTracker(application, debug);
    }

    private ScreenTimeTracker(Application application, boolean debug) {
        this.context = application;
        this.debug = debug;
        resumedActivities = new HashSet<>();
        // Runs before the lifecycle callbacks are registered, so connected already holds the real
        // state when the first activity resumes.
        registerNetworkReceiver();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities.add(activity);
                // Foreground begins when the set grows from empty to one activity. The old
                // activity pauses before the next one resumes, so switching screens drops the set
                // to zero and back, and present time is therefore reported per screen.
                if (resumedActivities.size() == 1) {
                    inForeground = true;
                    onAppForeground();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivities.remove(activity);
                if (resumedActivities.size() == 0) {
                    inForeground = false;
                    // The paused activity is passed on so that its class name labels the
                    // present-time event.
                    onAppBackground(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private void onAppForeground() {
        // Coming to the foreground while offline opens an offline period. A period that is still
        // open here was never closed, and that is reported before restarting.
        if (!connected) {
            // previous counting was not finished
            if (counting) {
                Tracker.trackException(new RuntimeException(TAG + " counting status error"));
            }
            // start a new one
            counting = true;
            offlineStartTime = SystemClock.elapsedRealtime();
        }

        presentStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Going to the background closes an open offline period if still offline, then reports present
     * time, so offline time is counted only in the foreground.
     */
    private void onAppBackground(Activity activity) {
        // report previous counting
        if (!connected) {
            // report last period of counted offline time
            reportOfflineTime();
        }

        reportPresentTime(activity);
    }

    private void onNetworkConnected() {
        // Reconnecting closes the period only in the foreground; in the background none is open,
        // because going to the background already closed it.
        if (inForeground) {
            reportOfflineTime();
        }
    }

    private void onNetworkDisconnected() {
        // Losing the network in the background starts nothing; onAppForeground opens the period
        // later if the app is still offline.
        if (inForeground) {
            // previous counting was not finished
            if (counting) {
                Tracker.trackException(new RuntimeException(TAG + " counting status error"));
            }
            // start a new one;
            counting = true;
            offlineStartTime = SystemClock.elapsedRealtime();
        }
    }

    private void reportOfflineTime() {
        if (!counting) {
            Tracker.trackException(new RuntimeException(TAG + " counting status error"));
        }
        // Cleared before the range check, so a rejected duration still closes the period.
        counting = false;
        long offlineDuration = (SystemClock.elapsedRealtime() - offlineStartTime) / 1000;
        // Durations are whole seconds and are accepted from 0 to 43200 (twelve hours). A
        // 50000-second period is reported as an exception, and no event is sent.
        if (offlineDuration < 0 || offlineDuration > 43200) {
            Tracker.trackException(new RuntimeException(TAG + " offline time exception." + offlineDuration));
            return;
        }
        // The seconds go out as the value parameter of an Offline_Time event created with
        // MxTracker.LISTENER.
        Tracker.track(new DispatchingEvent("Offline_Time", MxTracker.LISTENER), "value", offlineDuration);
    }

    private void reportPresentTime(Activity activity) {
        String name = activity.getClass().getSimpleName();
        long duration = (SystemClock.elapsedRealtime() - presentStartTime) / 1000;
        if (duration < 0 || duration > 43200) {
            Tracker.trackException(new RuntimeException(TAG +" present time exception." + duration));
            return;
        }
        // The present-time event carries both the seconds and the screen's simple class name.
        DispatchingEvent event = new DispatchingEvent("Z_Present_Time", MxTracker.LISTENER);
        Map<String, Object> params = event.getParams();
        params.put("value", duration);
        params.put("screen", name);
        Tracker.track(event);
    }

    private void registerNetworkReceiver() {
        // Prevents the same instance from registering a second receiver.
        if (connectivityReceiver != null) {
            return;
        }

        // determine initial connected state
        connected = isNetworkConnected();

        // register listener
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isConnected = isNetworkConnected();
                // check if connection state changed
                if (isConnected == connected) {
                    // Broadcasts that leave the cached state unchanged, such as repeats, are
                    // ignored.
                    return;
                }
                if (debug) {
                    Logger.debug(TAG, "network status changed. connected is " + isConnected);
                }
                connected = isConnected;
                if (connected) {
                    onNetworkConnected();
                } else {
                    onNetworkDisconnected();
                }
            }
        };
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, connectivityFilter);
    }

    private boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Throwable e) {
            // Any failure while querying connectivity counts as disconnected.
            return false;
        }
    }
}
