/*
 * Sends tracked events to Firebase Analytics as a named event with a Bundle of parameters. In
 * debug mode it checks the name, parameter count, value types, the reserved key prefix and a
 * parameter called value, and it throws or prints a stack trace when a check fails. In every mode
 * it shortens keys over 40 characters and string values over 100 before they go into the Bundle.
 */
package com.torvonex.tracking.tracker;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvonex.tracking.Debug;
import com.torvonex.tracking.ParamsProvider;
import com.torvonex.tracking.ParamsTransformer;
import com.torvonex.tracking.event.Event;
import com.torvonex.tracking.util.Utils;

import java.util.Map;
import java.util.Set;

public class FirebaseTracker extends BaseTracker {
    private final FirebaseAnalytics analytics;
    private final boolean dryRun;

    public static class FirebaseTrackerBuilder extends BaseTrackerBuilder {
        private Context context;
        private ParamsTransformer processor;
        private ParamsProvider provider;

        @Override
        protected BaseTracker build() {
            return createTracker();
        }

        public FirebaseTrackerBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * A transformer or provider that is not set falls back to the DEFAULT instance before the
         * constructor reads them from the builder.
         */
        protected FirebaseTracker createTracker() {
            if (processor == null) {
                processor = ParamsTransformer.DEFAULT;
            }
            if (provider == null) {
                provider = ParamsProvider.DEFAULT;
            }
            return new FirebaseTracker(this);
        }
    }

    public FirebaseTracker(FirebaseTrackerBuilder builder) {
        super(builder.processor, builder.provider, builder.filter);
        // A tracker that is not enabled is a dry run: logEvent is skipped.
        this.dryRun = !builder.enabled;
        this.analytics = FirebaseAnalytics.getInstance(builder.context);
    }

    @Override
    public void track(Event event) {
        if (!shouldTrack(event)) {
            return;
        }
        boolean debug = Debug.isDebug();
        // Name checks run only in debug mode: more than 40 characters, or a first character
        // outside a to z and A to Z, throws; otherwise the name is sent as it is.
        if (debug) {
            if (event.getName().length() > 40) {
                throw new RuntimeException("Firebase event name should contain 1 to 40 alphanumeric characters or underscores." + event.getName());
            }
            char firstLetter = event.getName().charAt(0);
            if (!((firstLetter >= 'a' && firstLetter <= 'z') || (firstLetter >= 'A' && firstLetter <= 'Z'))) {
                throw new RuntimeException("Firebase event name should begin with alphabetic character." + event.getName());
            }
        }
        Map<String, Object> params = buildParams(event);
        Bundle bundle = new Bundle();
        // A null map from the transformer leaves the Bundle empty, and the event is still logged
        // unless this is a dry run.
        if (params != null) {
            Set<String> keys = params.keySet();
            if (debug) {
                // In debug mode more than 50 keys throws, while 26 to 50 keys only print a stack
                // trace and are all still sent.
                if (keys.size() > 50) {
                    throw new RuntimeException("Firebase event doesn't support over 25 parameters." + event.getName());
                }
                if (keys.size() > 25) {
                    new RuntimeException("Firebase event doesn't support over 25 parameters." + event.getName() + ", pls check this(https://support.google.com/firebase/answer/7397304?hl=en)").printStackTrace();
                }
            }
            for (String key : keys) {
                Object value = params.get(key);
                if (value == null) {
                    continue;
                }
                // Per-value checks run only in debug mode: any type other than String, Integer,
                // Long, Float or Double throws, as does a key starting with firebase_; an overlong
                // key or string value only prints a stack trace, since the lines below shorten it.
                if (debug) {
                    if (!(value instanceof String) &&
                            !(value instanceof Integer)
                            && !(value instanceof Long)
                            && !(value instanceof Float)
                            && !(value instanceof Double)
                            ) {

                        throw new RuntimeException("Firebase only support String, Integer, Long, Float, Double type." + event.getName() + " : " + key + " : " + value.toString());
                    }
                    if (key.startsWith("firebase_")) {
                        throw new RuntimeException("firebase_ prefix is reserved." + key);
                    }
                    if (key.length() > 40) {
                        new RuntimeException("Firebase event parameter name should be in 40 characters." + key).printStackTrace();
                    }
                    if (value instanceof String && ((String) value).length() > 100) {
                        new RuntimeException("Firebase event string parameter value should be in 100 characters." + event.getName() + " : " + key + " : " + value).printStackTrace();
                    }
                }
                // Shortening happens in every mode, so a 45-character key is sent as its first 40
                // characters and a 120-character string as its first 100; Utils.putAny then adds
                // the value to the Bundle.
                if (key.length() > 40) {
                    key = key.substring(0, 40);
                }
                if (value instanceof String && ((String) value).length() > 100) {
                    value = ((String) value).substring(0, 100);
                }
                Utils.putAny(bundle, key, value);
            }
            // After the loop, in debug mode, a non-null parameter named value must be an Integer,
            // Float, Double or Long, or the call throws.
            if (debug) {
                Object value = params.get("value");
                if ((value != null && !((value instanceof Integer)
                        || (value instanceof Float)
                        || (value instanceof Double)
                        || (value instanceof Long)))) {
                    throw new RuntimeException("Firebase value parameter should be Double or Long." + event.getName() + " : " + value.toString());
                }
            }
        }
        if (!dryRun) {
            analytics.logEvent(event.getName(), bundle);
        }
    }
}
