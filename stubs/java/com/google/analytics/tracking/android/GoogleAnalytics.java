// Stand-in for Google Analytics v3 GoogleAnalytics: hands out trackers by id and keeps the opt-out flag; sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private Tracker mDefaultTracker;
    private boolean mAppOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The first tracker asked for becomes the default one. */
    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker();
            tracker.set("&tid", trackingId);
            mTrackers.put(trackingId, tracker);
            if (mDefaultTracker == null) {
                mDefaultTracker = tracker;
            }
        }
        return tracker;
    }

    public synchronized Tracker getDefaultTracker() {
        if (mDefaultTracker == null) {
            mDefaultTracker = new Tracker();
        }
        return mDefaultTracker;
    }

    public void setAppOptOut(boolean optOut) {
        // Only stored here; in the real library, opting out stops all hits from being sent.
        mAppOptOut = optOut;
    }
}
