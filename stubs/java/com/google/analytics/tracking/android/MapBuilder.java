// Stand-in for Google Analytics v3 MapBuilder: builds hit parameter maps with the measurement-protocol keys.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<String, String>();

    /**
     * Private here and takes any Object. The library's MapBuilder offers a public set(String,
     * String).
     */
    private MapBuilder set(String key, Object value) {
        if (value != null) {
            mMap.put(key, value.toString());
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value);
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder().set("&t", "exception").set("&exd", description)
                .set("&exf", fatal == null ? null : (fatal ? "1" : "0"));
    }

    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
        return new MapBuilder().set("&t", "timing").set("&utc", category)
                .set("&utt", intervalInMilliseconds).set("&utv", name).set("&utl", label);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
