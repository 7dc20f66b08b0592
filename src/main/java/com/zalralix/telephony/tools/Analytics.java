/*
 * Sets up Google Analytics for one tracking id and renders throwables as text.
 * initialiseGoogleAnalytics applies the id to the named tracker, the default tracker and the
 * EasyTracker, and turns the enabled flag into the app opt-out setting. When analytics is on, it
 * attaches the caller's ExceptionParser to the default uncaught-exception handler, but only if
 * that handler is an ExceptionReporter.
 */
package com.zalralix.telephony.tools;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.zalralix.telephony.uc.logging.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Analytics
{
    private final static String LOG_TAG = "Analytics";

    public static GoogleAnalytics initialiseGoogleAnalytics(Context context, final String trackingId,
            boolean analyticsEnabled, ExceptionParser callback)
    {

        // Need to call this to instantiate the EasyTracker
        EasyTracker.getInstance(context);

        // Set the tracking id on the default tracker and the EasyTracker
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);

        Tracker tracker = googleAnalytics.getTracker(trackingId);
        googleAnalytics.getDefaultTracker().set("&tid", trackingId);
        EasyTracker.getInstance(context).set("&tid", trackingId);

        // The opt-out is the inverse of the flag, so passing false sets the app-wide opt-out on
        // this GoogleAnalytics instance.
        googleAnalytics.setAppOptOut(!analyticsEnabled);

        if (analyticsEnabled && tracker != null)
        {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // If any other handler, or none, is installed, the parser is not attached and only an
            // error is logged.
            if ((handler != null) && (handler instanceof ExceptionReporter))
            {
                ExceptionReporter exceptionReporter = (ExceptionReporter) handler;
                exceptionReporter.setExceptionParser(callback);
                Log.d(LOG_TAG, "Analytics active.");
            }
            else
            {
                Log.e(LOG_TAG, "Cannot set custom exception parser.");
            }
        }
        return googleAnalytics;
    }

    public static String getStackTrace(final Throwable throwable)
    {
        // Captures the full printStackTrace output, including causes, as one string; a null
        // throwable throws NullPointerException.
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

}
