/*
 * Tracks whether a call is running in the background and keeps a foreground service alive during
 * that time. Static start and stop methods record the state and the call's start time. They tell
 * every registered listener, then start or stop the service. Starting the service runs
 * ForegroundService.onStartCommand, which takes this class's notification and fixed ID and calls
 * startForeground. New listeners are told the current state as soon as they register.
 */
package com.zalralix.telephony.uc.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A service for running in the background when a call is in the background
 **/
public class BackgroundVoipService extends ForegroundService {

    /**
     * Shared by all callers, and every access goes through a lock on this set. As a HashSet it
     * ignores a listener added twice.
     */
    private static Set<OnBackgroundCallStatusListener> sListeners = new HashSet<OnBackgroundCallStatusListener>();

    /**
     * These hold the last state set by start or stop, so late listeners can be told it right away.
     */
    private static boolean sBackgrounded;
    private static long sStartTs;

    public static interface OnBackgroundCallStatusListener {

        public abstract void onBackgroundCallRunningSince(long startTs);

        public abstract void onBackgroundCallStopped();
    }

    /**
     * Registering calls back at once with the current state, so the listener needs no separate
     * query.
     */
    public static void addBackgroundCallStatusListener(OnBackgroundCallStatusListener listener) {
        synchronized(sListeners) {
            sListeners.add(listener);
            if (sBackgrounded) {
                listener.onBackgroundCallRunningSince(sStartTs);
            } else {
                listener.onBackgroundCallStopped();
            }
        }
    }

    public static void removeBackgroundCallStatusListener(OnBackgroundCallStatusListener listener) {
        synchronized(sListeners) {
            sListeners.remove(listener);
        }
    }

    /**
     * The state and the time are set before listeners are told, so a listener added during the
     * loop still sees the running state.
     */
    public static void startBackgroundNotification(Context ctx, long startTs) {
        sStartTs = startTs;
        sBackgrounded = true;
        
        synchronized(sListeners) {
            for (OnBackgroundCallStatusListener listener : sListeners) {
                listener.onBackgroundCallRunningSince(sStartTs);
            }
        }

        final Intent intent = new Intent(ctx, BackgroundVoipService.class);
        ctx.startService(intent);
    }

    /**
     * Listeners are told first, and then stopService ends the service and removes its foreground
     * notification.
     */
    public static void stopBackgroundNotification(Context ctx) {
        sBackgrounded = false;
        synchronized(sListeners) {
            for (OnBackgroundCallStatusListener listener : sListeners) {
                listener.onBackgroundCallStopped();
            }
        }

        final Intent intent = new Intent(ctx, BackgroundVoipService.class);
        ctx.stopService(intent);
    }

    /**
     * ID of the foreground notification shown while a call runs in the background
     */
    public static final int BACKGROUND_VOIP_SERVICE_NOTIFICATION_ID = 2;

    private Notification mNotification;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceStartCommand(Intent intent, int flags, int startId) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceDestroyed() {
    }

    /**
     * Method to retrieve the status notification ID.
     * 
     * @param notification The notification object
     * @return The ID
     */
    @Override
    public int getNotificationId(Notification notification) {
        // A fixed nonzero ID, so ForegroundService's fallback for 0 is never used here.
        return BACKGROUND_VOIP_SERVICE_NOTIFICATION_ID;
    }
    
    /** {@inheritDoc} */
    @Override
    public Notification getNotification() {
        
        // The notification is built once and reused on every later start of this service instance.
        if (mNotification != null) {
            return mNotification;
        }

        final String contentTitleStr = getString(R.string.voip_notif_call_in_progress);

        /**
         * build a notification that fires our call UI
         */
        mNotification = new Notification(R.drawable.icon, getString(R.string.app_name) + " " + contentTitleStr, System.currentTimeMillis());

        /**
         * fire the call status UI activity
         */
        Intent intent = ActivityTransitionManager.getInstance().makeTransition(
                this,
                "SCREEN_VOIP",
                "com.zalralix.telephony.uc.CallActivity.ACTION_RESUME_CALL",
                null);
        // Uses request code 0 and no flags, so the PendingIntent opens the call screen through the
        // transition intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // The rebuild copies icon, ticker and timestamp from the interim notification above, so
        // "when" is the time of the first build.
        mNotification = new Notification.Builder(this).setSmallIcon(mNotification.icon).setTicker(mNotification.tickerText)
                .setWhen(mNotification.when).setContentTitle(getString(R.string.app_name)).setContentText(contentTitleStr)
                .setContentIntent(contentIntent).build();
        return mNotification;
    }

}
