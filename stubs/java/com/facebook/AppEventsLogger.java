// Stand-in for the Facebook SDK 3.x AppEventsLogger (sign-in service): accepts the app activation and contacts nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    /**
     * Empty here; the real SDK logs an app-activation event.
     */
    public static void activateApp(Context context, String applicationId) {
    }
}
