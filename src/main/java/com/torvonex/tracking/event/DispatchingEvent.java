/*
 * Lets a visitor decide, for each tracker it is called with, whether that tracker gets the event.
 */
package com.torvonex.tracking.event;

import com.torvonex.tracking.tracker.Tracker;
import com.torvonex.tracking.visitor.EventVisitor;

/**
 * An event whose visitor decides which trackers see it.
 */
public class DispatchingEvent extends Event {
    private final EventVisitor visitor;

    public DispatchingEvent(String name, EventVisitor visitor) {
        super(name);
        this.visitor = visitor;
    }

    @Override
    public void accept(Tracker tracker) {
        // Unlike Event.accept, nothing is tracked here unless the visitor calls track itself.
        visitor.visit(this, tracker);
    }
}
