/*
 * Shared test helpers. drain and waitFor wait on Tracker's executor or on a condition,
 * forgetTracker resets Tracker's static instance, and setConnected fakes the active network that
 * connectivity checks read. Recorder, RecordingTracker, builderOf and RecordingHandler capture
 * what Tracker dispatches so that tests can assert on it.
 */
package com.torvonex.tracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torvonex.tracking.event.Event;
import com.torvonex.tracking.tracker.BaseTracker;
import com.torvonex.tracking.tracker.BaseTracker.BaseTrackerBuilder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Helpers for tests: waiting for Tracker's executor, and recording what it dispatches.
 */
public class TestSupport {
    /** Waits until the tasks queued on Tracker's executor, and those they queue, have run. */
    public static void drain() throws InterruptedException {
        // Each round queues a marker behind whatever is already queued and waits up to 10 s for it
        // to run. The three rounds also cover tasks that earlier tasks queue, up to two levels
        // deep; this relies on the executor running tasks in the order they were queued.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Tracker.executor.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails the test with "timed out" after 10 s of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Forgets the Tracker that the app built, as if build() had not run yet. */
    public static void forgetTracker() throws Exception {
        // Draining first lets queued tasks finish before the instance is cleared under them.
        drain();
        Field instance = Tracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the target sets the static field.
        instance.set(null, null);
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static void setConnected(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        // Only the active network info is faked, and Utils.isNetworkConnected reads its
        // isConnected flag, so CONNECTED with true reads as online and DISCONNECTED with false
        // reads as offline.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** A global ParamsProvider that records each event Tracker dispatches and adds "global". */
    public static class Recorder implements ParamsProvider {
        public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public Map<String, Object> provider(Event e) {
            // Runs on the thread that dispatches; the synchronized list lets the test thread read
            // the events safely.
            events.add(e);
            Map<String, Object> global = new HashMap<>();
            global.put("global", "g");
            return global;
        }

        public Event find(String name) {
            // Iterating a synchronized list needs its own lock, or a concurrent add could break
            // the loop.
            synchronized (events) {
                for (Event e : events) {
                    if (e.getName().equals(name)) {
                        return e;
                    }
                }
            }
            return null;
        }
    }

    /** A tracker that keeps the params it builds for each event. */
    public static class RecordingTracker extends BaseTracker {
        public final List<Map<String, Object>> seen = Collections.synchronizedList(new ArrayList<>());

        public RecordingTracker() {
            super(ParamsTransformer.DEFAULT, ParamsProvider.DEFAULT, null);
        }

        @Override
        public void track(Event event) {
            // buildParams yields the params the tracker would send, including the global
            // provider's; TrackerTest shows the global value replacing an event's own value under
            // the same key.
            seen.add(buildParams(event));
        }
    }

    public static BaseTrackerBuilder builderOf(final BaseTracker tracker) {
        return new BaseTrackerBuilder() {
            @Override
            protected BaseTracker build() {
                // Returns the same instance each time, so a test keeps a reference to the tracker
                // it registers and can inspect it later.
                return tracker;
            }
        };
    }

    public static class RecordingHandler implements ExceptionHandler {
        public final List<Throwable> handled = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void handleException(Throwable e, boolean debug) {
            // The debug flag is ignored, and every reported throwable is kept in arrival order.
            handled.add(e);
        }
    }
}
