// Stand-in for Play services common GooglePlayServicesUtil: the stand-in maps are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, unlike the real check, which can report missing or outdated
        // services.
        return ConnectionResult.SUCCESS;
    }

    /** No error here is one the user could resolve, so there is never a dialog. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
