// Stand-in for Google Analytics v3 ExceptionParser: describes an uncaught exception for the exception hit.
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
