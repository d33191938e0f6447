/*
 * Base for trackers that holds a params provider, a params transformer and an optional filter.
 * Each subclass's track calls shouldTrack first and then buildParams, which logs its result in
 * debug mode. create leaves construction to the builder's build.
 */
package com.torvonex.tracking.tracker;

import com.logging.lib.core.Log;
import com.torvonex.tracking.Debug;
import com.torvonex.tracking.EventFilter;
import com.torvonex.tracking.ParamsProvider;
import com.torvonex.tracking.ParamsTransformer;
import com.torvonex.tracking.event.Event;
import com.torvonex.tracking.util.Utils;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseTracker implements Tracker {
    private ParamsTransformer processor;
    private ParamsProvider provider;
    private EventFilter filter;

    protected BaseTracker(ParamsTransformer processor, ParamsProvider provider, EventFilter filter) {
        this.processor = processor;
        this.provider = provider;
        this.filter = filter;
    }

    public static BaseTracker create(BaseTrackerBuilder builder) {
        return builder.build();
    }

    protected EventFilter getFilter() {
        return filter;
    }

    /**
     * Merges in a fixed order: a new HashMap copied from the provider's map, then the event's own
     * params, which win on a shared key; the transformer's output is what gets returned. For
     * provider {a:1, b:2} and event {b:3}, the transformer receives {a:1, b:3}.
     */
    protected Map<String, Object> buildParams(Event event) {
        Map<String, Object> params = new HashMap<>(provider.provider(event));
        params.putAll(event.getParams());
        Map<String, Object> processed =  processor.transform(event, params);
        if (com.torvonex.tracking.Debug.isDebug()) {
            Log.debug("TK." + getClass().getSimpleName(), event.getName() + " : " + Utils.toJson(processed));
        }
        return processed;
    }

    /**
     * A null filter lets every event through; otherwise the filter's accept decides.
     */
    protected boolean shouldTrack(Event event) {
        EventFilter filter = getFilter();
        if (filter != null && !filter.accept(event)) {
            if (com.torvonex.tracking.Debug.isDebug()) {
                Log.debug(getClass().getSimpleName(),"event is filtered: " + event.getName());
            }
            return false;
        }
        return true;
    }

    public static abstract class BaseTrackerBuilder {
        protected boolean enabled;
        protected EventFilter filter;

        public BaseTrackerBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        protected abstract BaseTracker build();
    }
}
