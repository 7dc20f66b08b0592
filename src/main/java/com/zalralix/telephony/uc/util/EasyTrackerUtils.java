/*
 * Sends analytics hits through the EasyTracker instance for a given context: exceptions, timings
 * and events, each built with MapBuilder and sent at once. The category and action string
 * constants are for callers to pass to these helpers; the helpers themselves do not read them.
 */
package com.zalralix.telephony.uc.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class EasyTrackerUtils {

    public static final String CATEGORY_ACCOUNT = "Account";
    public static final String CATEGORY_ACTIVITY = "Activity";
    public static final String CATEGORY_CHAT = "Chat";
    public static final String CATEGORY_DATABASE = "Database";
    public static final String CATEGORY_GLOW = "Glow";
    public static final String CATEGORY_CONTACT_SYNC = "Contact Sync";
    public static final String CATEGORY_UCAPI = "UCAPI";
    public static final String CATEGORY_VOIP = "VoIP";
    public static final String CATEGORY_DEVICE = "Device";

    public static final String ACTION_LOGOUT = "logout";

    public static final String ACTION_ERROR = "error";
    public static final String ACTION_LOW_MEMORY = "low_memory";
    public static final String ACTION_PUSH_NOTIFICATION = "push_notification";

    public static final String ACTION_LOGOUT_400 = "logout_400";
    public static final String ACTION_LOGOUT_403 = "logout_403";

    public static final String ACTION_LOGOUT_CREDS_MISSING = "logout_missing_creds";
    public static final String ACTION_LOGOUT_FAILED_DECRYPT = "logout_failed_decrypt";

    public static void sendException(Context context, Throwable throwable, boolean isFatal)
    {
        // Only the message is sent, not the stack trace; whatever getMessage returns, including
        // null, is passed on unchanged.
        sendException(context, throwable.getMessage(), isFatal);
    }

    public static void sendException(Context context, String exceptionMessage, boolean isFatal) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        easyTracker.send(MapBuilder.createException(exceptionMessage, isFatal).build());
    }

    public static void sendTiming(Context context, String category, String name, String label, long value)
    {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        // The parameter order here differs from MapBuilder.createTiming, which takes category,
        // value, name, then label, so value is moved to second place; value is the timing
        // interval.
        easyTracker.send(MapBuilder.createTiming(category, value, name, label).build());
    }

    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        // The event is dropped without error when category, action or context is null, while label
        // and value may be null.
        if(category != null && action != null && context != null) {
            EasyTracker easyTracker = EasyTracker.getInstance(context);
            // A null tracker from getInstance also drops the hit quietly.
            if (easyTracker!=null) {
                easyTracker.send(MapBuilder
                                .createEvent(category, action, label, value)
                                .build()
                );
            }
        }
    }
}
