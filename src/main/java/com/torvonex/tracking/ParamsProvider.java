/*
 * Supplies extra parameters for an event; DEFAULT returns a new empty map, which Tracker treats as
 * nothing to add.
 */
package com.torvonex.tracking;

import com.torvonex.tracking.event.Event;

import java.util.HashMap;
import java.util.Map;

public interface ParamsProvider {
    ParamsProvider DEFAULT = new ParamsProvider() {
        @Override
        public Map<String, Object> provider(Event e) {
            return new HashMap<>();
        }
    };
    Map<String, Object> provider(Event e);
}
