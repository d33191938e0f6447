/*
 * Predicate on an event; returning true means the event is accepted.
 */
package com.torvonex.tracking;

import com.torvonex.tracking.event.Event;

public interface EventFilter {
    boolean accept(Event e);
}
