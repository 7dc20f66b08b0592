/*
 * Turns ApplicationManager's in-app state broadcasts into listener calls. The constructor
 * registers for BROADCAST_ACTION_IN_APP and BROADCAST_ACTION_NOT_IN_APP on the local broadcast
 * manager, and onReceive calls onStartup for the first and onShutdown for the second.
 * ApplicationManager sends IN_APP when an activity resumes while the app is not in use. It sends
 * NOT_IN_APP ten seconds after its count of resumed activities and held locks drops to zero, if
 * nothing resumes in between.
 */
package com.zalralix.telephony.tools.managers.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.uc.logging.Log;

public class StartupServiceReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "StartupServiceReceiver";

    public interface OnStartupListener
    {
        public void onStartup(Context context);

        public void onShutdown(Context context);

    }

    private OnStartupListener mOnStartupListener;

    public StartupServiceReceiver(Context context, OnStartupListener onStartupListener)
    {
        // A null listener is accepted here, and the first state broadcast then throws
        // NullPointerException.
        mOnStartupListener = onStartupListener;
        IntentFilter filters = new IntentFilter();
        filters.addAction(ApplicationManager.BROADCAST_ACTION_IN_APP);
        filters.addAction(ApplicationManager.BROADCAST_ACTION_NOT_IN_APP);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filters);
    }

    private void startup(Context context)
    {
        mOnStartupListener.onStartup(context);
    }

    private void shutdown(Context context)
    {
        mOnStartupListener.onShutdown(context);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        if (ApplicationManager.BROADCAST_ACTION_IN_APP.equals(intent.getAction()))
        {
            startup(context);
        }
        else if (ApplicationManager.BROADCAST_ACTION_NOT_IN_APP.equals(intent.getAction()))
        {
            shutdown(context);
        }
        else
        {
            Log.e(LOG_TAG, "Unknown action: " + intent.getAction());
        }
    }
}
