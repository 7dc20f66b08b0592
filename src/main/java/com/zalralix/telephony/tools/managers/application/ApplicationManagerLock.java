/*
 * Keeps the app counted as in use while it is held: the constructor takes a named lock on
 * ApplicationManager, and release gives it back once.
 */
package com.zalralix.telephony.tools.managers.application;

import android.util.Log;

public class ApplicationManagerLock
{
    public static final String LOG_TAG = "ApplicationManagerLock";
    private ApplicationManager mApplicationManager;
    private final String mName;

    public ApplicationManagerLock(ApplicationManager applicationManager, String name)
    {
        mApplicationManager = applicationManager;
        mName = name;
        applicationManager.takeLock(name);
    }
    
    public synchronized void release()
    {
        // Nulling the manager turns later release calls, including the one from finalize, into
        // no-ops.
        if (mApplicationManager != null)
        {
            mApplicationManager.releaseLock(mName);
            mApplicationManager = null;
        }
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Reaching here still holding the lock means the owner never released it.
        if (mApplicationManager != null)
        {
            Log.w(LOG_TAG, "release never called for lock");
        }
        release();
    }
}
