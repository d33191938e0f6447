/*
 * Drives a Robolectric activity and faked network changes through the tracking set-up, and checks
 * the timing events that result. It covers time on a screen when the activity pauses, time spent
 * offline while in the foreground, and an out-of-range duration that goes to the exception handler
 * instead of being tracked. The recorder sees every dispatched event because it is the global
 * params provider.
 */
package com.torvonex.tracking;

import static com.torvonex.tracking.TestSupport.drain;
import static com.torvonex.tracking.TestSupport.setConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.torvonex.tracking.TestSupport.Recorder;
import com.torvonex.tracking.TestSupport.RecordingHandler;
import com.torvonex.tracking.event.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTimeTrackerTest {
    private final Recorder recorder = new Recorder();
    private final RecordingHandler handler = new RecordingHandler();
    private Application app;
    private ActivityController<Activity> activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setConnected(true);
        // Options are static, so they are applied again before each test; the Tracker is then
        // built with the recording exception handler.
        new Tracker.Options().setApplication(app).setParamsProvider(recorder).setOfflineTracking(true).apply();
        new Tracker.Builder().setExceptionHandler(handler).build();
        // The activity resumes at the virtual clock's current time, which each test then advances.
        activity = Robolectric.buildActivity(Activity.class).create().start().resume();
    }

    @Test
    public void presentTimeOfAScreen() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        activity.pause();
        drain();

        Event event = recorder.find("Z_Present_Time");
        // Durations arrive as whole seconds in a Long, so 5 s of virtual time gives 5L; screen is
        // the activity's simple class name.
        assertEquals(5L, event.getParams().get("value"));
        assertEquals("Activity", event.getParams().get("screen"));
    }

    @Test
    public void offlineTimeInTheForeground() throws Exception {
        changeNetwork(false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        changeNetwork(true);
        drain();

        assertEquals(7L, recorder.find("Offline_Time").getParams().get("value"));
    }

    @Test
    public void durationOutOfRangeIsReportedAsException() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(43201));
        activity.pause();
        drain();

        assertNull(recorder.find("Z_Present_Time"));
        // The test expects 43201 s to be out of range. No screen-time event is tracked, and the
        // exception message ends with the number of seconds.
        assertEquals("OfflineTracker present time exception.43201", handler.handled.get(0).getMessage());
    }

    private void changeNetwork(boolean connected) {
        setConnected(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the clock moves, so the offline
        // period starts and ends where the test expects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
