/*
 * Contract that every tracker implements: one track call per event.
 */
package com.torvonex.tracking.tracker;

import com.torvonex.tracking.event.Event;

public interface Tracker {
    void track(Event event);
}
