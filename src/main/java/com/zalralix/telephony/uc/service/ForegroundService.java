package com.zalralix.telephony.uc.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalralix.telephony.uc.logging.Log;

/**
 * Foreground service abstract class
 **/
public abstract class ForegroundService extends Service {

    /** name used by Log */
    public static final String LOG_TAG = "ForegroundService";

    /**
     * Notification ID used when the subclass returns 0
     */
    private static final int SERVICE_NOTIFICATION_ID = 1;

    /**
     * The binder object that clients can obtain when they connect to the service.
     */
    private final IBinder mBinder = new Binder() {
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    };

    /**
     * Returns the notification shown while the service runs in the foreground
     */
    public abstract Notification getNotification();

    /**
     * Called after the service has been moved to the foreground
     */
    public abstract void onServiceStartCommand(Intent intent, int flags, int startId);
    /**
     * Called when the service is destroyed
     */
    public abstract void onServiceDestroyed();
    /**
     * Returns the ID for the given foreground notification
     */
    public abstract int getNotificationId(Notification n);
    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null because START_STICKY lets the system restart the service without
        // one.
        Log.d(LOG_TAG, "onStartCommand flg:" + flags + " startId:" + startId + " Intent:" + (intent == null ? "null" : intent.getAction()));

        // start service to the foreground
        Notification notif = getNotification();
        // startForeground rejects an id of 0, so 0 is replaced with SERVICE_NOTIFICATION_ID (1).
        int id = getNotificationId(notif);
        if (id == 0) {
            id = SERVICE_NOTIFICATION_ID;
        }

        // Runs before the subclass hook, so onServiceStartCommand always runs with the service
        // already in the foreground.
        startForeground(id, notif);
        onServiceStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed. Subclasses must
        // then accept a null intent in onServiceStartCommand.
        return START_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        // Subclass cleanup runs here.
        onServiceDestroyed();
    }

}
