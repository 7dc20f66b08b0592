// Stand-in for Google Analytics v3 Tracker: keeps the fields set on it and sends no hit anywhere.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> mFields = new HashMap<String, String>();

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    /** Builds the hit from the tracker's fields and the given parameters; there is no service to send it to. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(params);
    }
}
