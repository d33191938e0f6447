/*
 * Checks how Tracker dispatches events. Events and exceptions reported before build are held and
 * delivered once build runs. A DispatchingEvent reaches only the trackers its visitor picks, and
 * global params are added even when the provider gives null. A throwing tracker or exception
 * handler stops neither the other trackers nor later reports. Each test builds a fresh Tracker and
 * uses drain to wait for the executor.
 */
package com.torvonex.tracking;

import static com.torvonex.tracking.TestSupport.builderOf;
import static com.torvonex.tracking.TestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvonex.tracking.TestSupport.Recorder;
import com.torvonex.tracking.TestSupport.RecordingHandler;
import com.torvonex.tracking.TestSupport.RecordingTracker;
import com.torvonex.tracking.event.DispatchingEvent;
import com.torvonex.tracking.event.Event;
import com.torvonex.tracking.tracker.BaseTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private final Recorder recorder = new Recorder();
    private final RecordingHandler handler = new RecordingHandler();

    @Before
    public void setUp() {
        // The recorder is the global provider, so it also logs every event Tracker dispatches; the
        // first test uses that to show nothing was dispatched early.
        new Tracker.Options().setParamsProvider(recorder).apply();
    }

    @Test
    public void eventsAndExceptionsWaitForBuild() throws Exception {
        // Clears any Tracker built by an earlier test so that this one starts unbuilt.
        TestSupport.forgetTracker();
        RecordingTracker tracker = new RecordingTracker();
        // The extra arguments are a key and value added to the event's params, which arrive as n =
        // 1.
        Tracker.track(new Event("early"), "n", 1);
        Tracker.trackException(new IllegalStateException("early"));
        drain();
        // Before build, neither the global provider nor any tracker has seen the event.
        assertTrue(recorder.events.isEmpty());

        new Tracker.Builder().addTracker(builderOf(tracker)).setExceptionHandler(handler).build();
        drain();
        assertEquals(1, tracker.seen.size());
        assertEquals(1, tracker.seen.get(0).get("n"));
        // The exception reported early reaches the handler given to the later build.
        assertEquals("early", handler.handled.get(0).getMessage());
    }

    @Test
    public void eventReachesTheTrackersItsVisitorChoosesWithGlobalParams() throws Exception {
        final RecordingTracker chosen = new RecordingTracker();
        RecordingTracker other = new RecordingTracker();
        new Tracker.Builder().addTracker(builderOf(chosen)).addTracker(builderOf(other)).build();

        Event event = new DispatchingEvent("level", (e, t) -> {
            if (t == chosen) {
                t.track(e);
            }
        });
        // The global provider sets global to g, and the assert below expects g, so the global
        // value wins over the event's own.
        event.getParams().put("global", "own");
        Tracker.track(event, "level", 3);
        drain();

        Map<String, Object> params = chosen.seen.get(0);
        assertEquals(3, params.get("level"));
        assertEquals("g", params.get("global"));
        // The visitor was also called with other but did not pass the event on.
        assertTrue(other.seen.isEmpty());
    }

    @Test
    public void eventStillDispatchedWhenGlobalProviderGivesNull() throws Exception {
        // A provider that returns null must not stop the event from reaching trackers.
        new Tracker.Options().setParamsProvider(e -> null).apply();
        RecordingTracker tracker = new RecordingTracker();
        new Tracker.Builder().addTracker(builderOf(tracker)).build();
        Tracker.track(new Event("tap"));
        drain();
        assertEquals(1, tracker.seen.size());
    }

    @Test
    public void throwingTrackerDoesNotStopTheOthers() throws Exception {
        RecordingTracker thrower = new RecordingTracker() {
            @Override
            public void track(Event event) {
                throw new IllegalStateException("tracker failed");
            }
        };
        RecordingTracker next = new RecordingTracker();
        // thrower is added first, so next only gets the event if the failure is caught for each
        // tracker separately.
        new Tracker.Builder().addTracker(builderOf(thrower)).addTracker(builderOf(next))
                .setExceptionHandler(handler).build();
        Tracker.track(new Event("tap"));
        drain();

        assertEquals(1, next.seen.size());
        assertEquals("tracker failed", handler.handled.get(0).getMessage());
    }

    @Test
    public void fabricHandlerHandsExceptionsToCrashlytics() throws Exception {
        new Tracker.Builder().setExceptionHandler(new FabricExceptionHandler(RuntimeEnvironment.getApplication())).build();
        Tracker.trackException(new IllegalStateException("boom"));
        drain();
        // Under Robolectric, the handler's report shows up as a Crashlytics log entry that carries
        // the throwable.
        assertEquals("boom", ShadowLog.getLogsForTag("Crashlytics").get(0).throwable.getMessage());
    }

    @Test
    public void failingHandlerDoesNotStopLaterReports() throws Exception {
        new Tracker.Builder().setExceptionHandler((e, debug) -> {
            handler.handleException(e, debug);
            throw new IllegalStateException("handler failed");
        }).build();
        Tracker.trackException(new RuntimeException("first"));
        Tracker.trackException(new RuntimeException("second"));
        drain();
        // Both reports reach the handler, even though it threw on the first.
        assertEquals(2, handler.handled.size());
    }
}
