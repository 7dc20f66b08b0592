// Stand-in for Google Analytics v3 ExceptionReporter: turns an uncaught exception into an exception hit, then hands it on to the previous handler.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;
    private ExceptionParser mExceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        mTracker = tracker;
        mOriginalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        mExceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Without a parser, only the simple class name is used; the real reporter defaults to a
        // StandardExceptionParser.
        String description = mExceptionParser != null
                ? mExceptionParser.getDescription(thread != null ? thread.getName() : null, throwable)
                : throwable.getClass().getSimpleName();
        mTracker.send(MapBuilder.createException(description, true).build());
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
