/*
 * Checks FirebaseTracker's handling of names, keys and values against what it logs under the
 * FirebaseAnalytics tag. In debug, invalid input throws and nothing is logged. In release,
 * over-long keys and strings are cut and the event is logged, and a disabled tracker logs nothing.
 */
package com.torvonex.tracking.tracker;

import static com.torvonex.tracking.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torvonex.tracking.Tracker;
import com.torvonex.tracking.event.Event;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTrackerTest {
    private static final String LONG_KEY = "k".repeat(45);

    @After
    public void tearDown() {
        // Debug is global, so it is reset to keep other tests in release mode.
        new Tracker.Options().setDebug(false).apply();
    }

    @Test
    public void debugRejectsWhatFirebaseRefuses() {
        new Tracker.Options().setDebug(true).apply();
        BaseTracker tracker = create(true);
        // Each case breaks one rule: a 41-character name, a name starting with a digit, a boolean
        // value, a key with the firebase_ prefix, and a non-numeric value param.
        assertThrows(RuntimeException.class, () -> tracker.track(event("n".repeat(41), "k", "v")));
        assertThrows(RuntimeException.class, () -> tracker.track(event("1st", "k", "v")));
        assertThrows(RuntimeException.class, () -> tracker.track(event("flag", "k", true)));
        assertThrows(RuntimeException.class, () -> tracker.track(event("reserved", "firebase_k", "v")));
        assertThrows(RuntimeException.class, () -> tracker.track(event("score", "value", "ten")));
        assertTrue(logs("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void releaseCutsKeysAndStringsAndLogs() {
        create(true).track(event("level", LONG_KEY, "s".repeat(150)));
        // The 45-character key is cut to 40 characters and the 150-character string to 100, and
        // the line is logged as the name followed by key=value.
        assertEquals("level " + "k".repeat(40) + "=" + "s".repeat(100), logs("FirebaseAnalytics").get(0));
    }

    @Test
    public void disabledLogsNothing() {
        create(false).track(event("level", "k", "v"));
        assertTrue(logs("FirebaseAnalytics").isEmpty());
    }

    private static BaseTracker create(boolean enabled) {
        FirebaseTracker.FirebaseTrackerBuilder builder = new FirebaseTracker.FirebaseTrackerBuilder()
                .setContext(RuntimeEnvironment.getApplication());
        builder.setEnabled(enabled);
        return BaseTracker.create(builder);
    }

    static Event event(String name, String key, Object value) {
        Event event = new Event(name);
        event.getParams().put(key, value);
        return event;
    }
}
