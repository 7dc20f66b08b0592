/*
 * FragmentActivity base that keeps ApplicationManager informed of its state. Each resume sets it
 * as the current activity and posts ACTION_ON_RESUME with its class name. Each pause clears the
 * current activity and posts ACTION_ON_PAUSE, so ApplicationManager's active count rises and falls
 * with resumed activities. onCreate builds an MXActivityKiller that listens for kill broadcasts;
 * onDestroy unregisters it and sets the destroyed flag.
 */
package com.zalralix.telephony.tools.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.tools.managers.application.MXActivityKiller;

public class MXFragmentActivity extends FragmentActivity implements MXActivityKiller.Callback, MXActivityState
{
    private boolean mIsActivityActive;
    private MXActivityKiller mKiller;
    private boolean mIsDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mKiller = new MXActivityKiller(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The killer registered itself when it was built, so it is removed here to stop it
        // outliving the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mKiller);
        mKiller = null;
        mIsDestroyed = true;
    }


    @Override
    protected void onPause()
    {
    	super.onPause();
        // This is set to null before the pause broadcast is sent, and the activity that resumes
        // next replaces it.
        ApplicationManager.getInstance().setCurrentActivity(null);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(ApplicationManager.createIntent(this, ApplicationManager.ACTION_ON_PAUSE));
        mIsActivityActive = false;
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
        ApplicationManager.getInstance().setCurrentActivity(this);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(ApplicationManager.createIntent(this, ApplicationManager.ACTION_ON_RESUME));
        mIsActivityActive = true;
    }

    @Override
    public boolean shouldBeKilled()
    {
        // Always true, so every kill broadcast received while registered finishes this activity.
        return true;
    }
    
    @Override
    public boolean isActive()
    {
    	return mIsActivityActive;
    }

	@Override
	public boolean isDestroyed()
	{
		return mIsDestroyed;
	}
}
