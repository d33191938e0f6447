package com.torvonex.tracking.visitor;

import com.torvonex.tracking.event.Event;
import com.torvonex.tracking.tracker.Tracker;

/**
 * Called with each tracker in turn; hands the event on to the trackers it chooses.
 */
public interface EventVisitor {
    /**
     * If track is not called, that tracker is skipped. If it is called twice, the event is tracked
     * twice.
     */
    void visit(Event event, Tracker tracker);
}
