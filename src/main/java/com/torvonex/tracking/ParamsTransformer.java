/*
 * Produces a transformed parameter map for an event; DEFAULT returns a shallow copy, so changing
 * the result leaves the input map untouched.
 */
package com.torvonex.tracking;

import com.torvonex.tracking.event.Event;

import java.util.HashMap;
import java.util.Map;

public interface ParamsTransformer {
    public static final ParamsTransformer DEFAULT = new ParamsTransformer() {
        @Override
        public Map<String, Object> transform(Event event, Map<String, Object> params) {
            return new HashMap<>(params);
        }
    };

    Map<String, Object> transform(Event event, Map<String, Object> params);
}
