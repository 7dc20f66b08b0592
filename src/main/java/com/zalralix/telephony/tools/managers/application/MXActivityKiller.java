/*
 * Broadcast receiver that finishes its activity when ACTION_KILL_ACTIVITY is sent through the
 * local broadcast manager. The constructor registers the receiver, so the owner must unregister
 * it; the base activities do this in onDestroy.
 */
package com.zalralix.telephony.tools.managers.application;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.uc.logging.Log;

public class MXActivityKiller extends BroadcastReceiver
{
    public static final String ACTION_KILL_ACTIVITY = "com.zalralix.telephony.tools.managers.application.MXActivityKiller.ACTION_KILL_ACTIVITY";

    private final static String LOG_TAG = "MXActivityKiller";

    private Activity mActivity;

    public interface Callback
    {
        public boolean shouldBeKilled();
    }

    public MXActivityKiller(Activity activity)
    {
        mActivity = activity;
        // The activity is stored before this check, but an activity that is not a Callback makes
        // construction throw before registration happens.
        if (!(activity instanceof Callback))
        {
            throw new RuntimeException("Activity must implement MXActivityKiller.Callback");
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, new IntentFilter(ACTION_KILL_ACTIVITY));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (mActivity != null && intent != null && ACTION_KILL_ACTIVITY.equals(intent.getAction()))
        {
            if (((Callback) mActivity).shouldBeKilled())
            {
                Log.d(LOG_TAG, "Killing " + mActivity);
                mActivity.finish();
                // Cleared so that a later kill broadcast cannot finish the same activity twice.
                mActivity = null;
            }
        }
    }
}
