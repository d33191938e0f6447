/*
 * Sends tracked events to Crashlytics Answers as custom events, named after the event and carrying
 * its built params as attributes. Numbers go in as numbers and every other non-null value as its
 * toString text. Over-limit input throws in debug mode; otherwise it prints a stack trace and is
 * trimmed.
 */
package com.torvonex.tracking.tracker;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.torvonex.tracking.Debug;
import com.torvonex.tracking.ParamsProvider;
import com.torvonex.tracking.ParamsTransformer;
import com.torvonex.tracking.event.Event;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CrashlyticsTracker extends BaseTracker {
    @Override
    public void track(Event event) {
        if (!shouldTrack(event)) {
            return;
        }
        boolean debug = Debug.isDebug();
        CustomEvent crashEvent = new CustomEvent(event.getName());
        Map<String, Object> params = buildParams(event);
        Set<String> keys = params.keySet();
        // More than 20 keys throws in debug mode; otherwise only the first 19 keys in the map's
        // iteration order are kept, so 25 keys become 19, while exactly 20 keys pass unchanged.
        if (keys.size() > 20) {
            RuntimeException e = new RuntimeException("Fabric only supports less then 20 parameters." + event.getName());
            if (debug) {
                throw e;
            } else {
                e.printStackTrace();
            }
            Set<String> limited = new HashSet<>();
            int c = 0;
            for (String key : keys) {
                limited.add(key);
                c++;
                if (c >= 19) {
                    break;
                }
            }
            keys = limited;
        }
        for (String key : keys) {
            Object value = params.get(key);
            // Null values are skipped and add no attribute.
            if (value == null) {
                continue;
            }
            if (value instanceof Number) {
                crashEvent.putCustomAttribute(key, (Number) value);
            } else {
                String str = value.toString();
                // Text longer than 100 characters throws in debug mode; otherwise it is cut to its
                // first 100 characters, so a 130-character value keeps characters 0 to 99.
                if (str.length() > 100) {
                    RuntimeException e = new RuntimeException("Fabric only supports string with length less then 100." + event.getName() + " : " + key + " : " + value);
                    if (debug) {
                        throw e;
                    } else {
                        e.printStackTrace();
                    }
                    str = str.substring(0, 100);
                }
                crashEvent.putCustomAttribute(key, str);
            }
        }
        Answers.getInstance().logCustom(crashEvent);
    }


    protected CrashlyticsTracker(CrashlyticsTrackerBuilder builder) {
        super(ParamsTransformer.DEFAULT, ParamsProvider.DEFAULT, builder.filter);
    }

    public static class CrashlyticsTrackerBuilder extends BaseTrackerBuilder {
        @Override
        protected BaseTracker build() {
            return new CrashlyticsTracker(this);
        }
    }

}
