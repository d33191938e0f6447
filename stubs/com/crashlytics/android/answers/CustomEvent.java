package com.crashlytics.android.answers;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Answers' custom event, which no registry serves: a name and its attributes, shown
 * by toString as the name and a JSON object, so strings and numbers stay apart.
 */
public class CustomEvent {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    /**
     * Unchecked here; Answers caps attribute count and length.
     */
    public CustomEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + new JSONObject(attributes);
    }
}
