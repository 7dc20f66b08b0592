/*
 * Answers two device questions: whether GCM push is supported and whether a hardware menu key
 * exists.
 */
package com.zalralix.telephony.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.ViewConfiguration;

import com.google.android.gcm.GCMRegistrar;

public class Device
{
    public static boolean canReceivePushNotifications(Context context)
    {
        // Only UnsupportedOperationException from checkDevice counts as no push support; any other
        // exception reaches the caller.
        try
        {
            GCMRegistrar.checkDevice(context);
            return true;
        }
        catch (UnsupportedOperationException e)
        {
            // GCM is not supported.
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static boolean doesDeviceHaveHardwareMenuKey(Context context)
    {
        // ICS and later report the key directly; Honeycomb is treated as keyless, and anything
        // older is treated as having one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            ViewConfiguration config = ViewConfiguration.get(context);
            return config.hasPermanentMenuKey();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Honeycomb devices are assumed to have no menu key
            return false;
        }
        return true;
    }
}
