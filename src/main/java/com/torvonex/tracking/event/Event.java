package com.torvonex.tracking.event;

import com.torvonex.tracking.tracker.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * A named event with mutable params; accept hands it to a tracker.
 */
public class Event {
    private final String name;
    /**
     * getParams hands out this map itself, so entries put before dispatch reach every tracker.
     */
    private final Map<String, Object> params = new HashMap<>();

    public Event(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The default dispatch: every tracker handed the event tracks it.
     */
    public void accept(Tracker tracker) {
        tracker.track(this);
    }
}
