// Stand-in for the GCM client's GCMRegistrar (push service, no server): issues a registration id on the device, hands it to the app's GCMBaseIntentService and keeps it in SharedPreferences.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // Only the API level is checked here, while the real registrar also throws when the Google
        // services framework package is not installed.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** The app must define its C2D_MESSAGE permission and declare a GCMBaseIntentService. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        if (findIntentService(context) == null) {
            throw new IllegalStateException("No GCMBaseIntentService declared for package " + context.getPackageName());
        }
    }

    /**
     * The sender ids are ignored, and the id is a random UUID made on the device and delivered at
     * once; the real registrar asks the GCM servers, and the id arrives later by broadcast.
     */
    public static void register(Context context, String... senderIds) {
        deliverRegistration(context, new Intent(ACTION_REGISTRATION)
                .putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
    }

    /**
     * Unregistration is answered at once here, without contacting any server.
     */
    public static void unregister(Context context) {
        deliverRegistration(context, new Intent(ACTION_REGISTRATION)
                .putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
    }

    /** Returns "" while the device holds no registration id. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** As the push service answers a registration, the answer goes to the app's intent service. */
    private static void deliverRegistration(Context context, Intent intent) {
        ComponentName service = findIntentService(context);
        if (service == null) {
            Log.e("GCMRegistrar", "No GCMBaseIntentService declared for package " + context.getPackageName());
            return;
        }
        context.startService(intent.setComponent(service));
    }

    private static ComponentName findIntentService(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        for (ServiceInfo service : info.services != null ? info.services : new ServiceInfo[0]) {
            try {
                if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
                    return new ComponentName(context.getPackageName(), service.name);
                }
            } catch (ClassNotFoundException e) {
                // Not a class of this build: it cannot be the push service.
            }
        }
        return null;
    }
}
