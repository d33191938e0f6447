/*
 * Checks how CrashlyticsTracker turns event params into attributes, reading them back from the
 * JSON it logs under the Answers tag. Too many keys are trimmed in release and throw in debug;
 * strings are cut, numbers are kept and nulls are dropped.
 */
package com.torvonex.tracking.tracker;

import static com.torvonex.tracking.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.torvonex.tracking.Tracker;
import com.torvonex.tracking.event.Event;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsTrackerTest {
    private final BaseTracker tracker = BaseTracker.create(new CrashlyticsTracker.CrashlyticsTrackerBuilder());

    @After
    public void tearDown() {
        // The debug flag is global, so it is reset after each test.
        new Tracker.Options().setDebug(false).apply();
    }

    @Test
    public void moreThanTwentyKeys() throws Exception {
        Event event = new Event("many");
        for (int i = 0; i < 21; i++) {
            event.getParams().put("k" + i, i);
        }
        tracker.track(event);
        // 21 keys go in and 19 attributes come out while debug is off.
        assertEquals(19, logged().length());

        new Tracker.Options().setDebug(true).apply();
        assertThrows(RuntimeException.class, () -> tracker.track(event));
    }

    @Test
    public void attributesKeepNumbersCutStringsAndSkipNulls() throws Exception {
        Event event = new Event("attrs");
        event.getParams().put("text", "s".repeat(150));
        event.getParams().put("count", 7L);
        event.getParams().put("none", null);
        tracker.track(event);

        JSONObject attributes = logged();
        assertEquals("s".repeat(100), attributes.get("text"));
        assertEquals(7, ((Number) attributes.get("count")).intValue());
        assertFalse(attributes.has("none"));
    }

    private static JSONObject logged() throws Exception {
        String line = logs("Answers").get(0);
        // Skips up to the first space of the first Answers line and parses the rest as the
        // attributes JSON.
        return new JSONObject(line.substring(line.indexOf(' ') + 1));
    }
}
