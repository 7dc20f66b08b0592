// Stand-in for Google Analytics v3 EasyTracker: one tracker per app that reports uncaught exceptions; sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {

    private static EasyTracker sInstance;

    private EasyTracker(Context context) {
        // As the real EasyTracker with ga_reportUncaughtExceptions set, uncaught exceptions go
        // through an ExceptionReporter, which hands them on to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(this,
                Thread.getDefaultUncaughtExceptionHandler(), context));
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Empty here; the real EasyTracker starts a session and sends a screen hit.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
