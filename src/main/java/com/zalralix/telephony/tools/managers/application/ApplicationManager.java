package com.zalralix.telephony.tools.managers.application;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.uc.logging.Log;

/**
 * Tracks whether the app is in the foreground. Activity resume and pause broadcasts and held locks
 * adjust mActiveCount. IN_APP is broadcast as soon as an activity resumes. NOT_IN_APP is broadcast
 * only after the count has stayed at or below zero for DELAYED_SHUTDOWN_TIMEOUT_MS, so moving
 * between activities does not toggle the state.
 */
public class ApplicationManager extends BroadcastReceiver
{
    public static final String ACTION_ON_PAUSE = "com.zalralix.telephony.tools.managers.application.ApplicationManager.ON_PAUSE";
    public static final String ACTION_ON_RESUME = "com.zalralix.telephony.tools.managers.application.ApplicationManager.ON_RESUME";
    public static final String BROADCAST_ACTION_IN_APP = "com.zalralix.telephony.tools.managers.application.ApplicationManager.IN_APP";
    public static final String BROADCAST_ACTION_NOT_IN_APP = "com.zalralix.telephony.tools.managers.application.ApplicationManager.NOT_IN_APP";
    public static final String EXTRA_ACTIVITY_NAME = "com.zalralix.telephony.tools.managers.application.ApplicationManager.ACTIVITY_NAME";

    public static final String LOG_TAG = "ApplicationManager";

    /**
     * 10 * 1000 = 10 seconds with nothing active before NOT_IN_APP is sent.
     */
    private static final int DELAYED_SHUTDOWN_TIMEOUT_MS = 10 * 1000;

    private static ApplicationManager instance = null;

    private Activity mCurrentActivity;

    private Context mContext;

    private Handler mHandler;

    /**
     * volatile so isInApp can read it without taking the monitor.
     */
    private volatile boolean mIsInApp = false;

    /**
     * Resumed activities plus held locks. Changed only while holding this object's monitor.
     */
    private int mActiveCount;

    /**
     * The activity name extra is only used in log messages.
     */
    public static Intent createIntent(Activity activity, String action)
    {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ACTIVITY_NAME, activity.getLocalClassName());
        return intent;
    }

    // Singleton; use getInstance().
    protected ApplicationManager()
    {
    }

    /**
     * This receiver must be registered before activities start broadcasting, or their resume and
     * pause events are lost.
     */
    private void setupReceiver()
    {
        IntentFilter filters = new IntentFilter();
        filters.addAction(ACTION_ON_PAUSE);
        filters.addAction(ACTION_ON_RESUME);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(this, filters);
    }

    public static synchronized ApplicationManager getInstance()
    {
        if (instance == null)
        {
            instance = new ApplicationManager();
        }
        return instance;
    }

    public boolean isInApp()
    {
        return mIsInApp;
    }

    /**
     * Returns a reference to the current active activity. This should only be
     * used in cases where its actually needed. If your trying to trigger an
     * intent then the triggerIntent method should be used. If your just trying
     * to get the object to trigger a dialog/toast/etc, then it is recommended
     * that you trigger the relevant intent and let the appropriate activity
     * respond to that intent.
     * 
     * @return The current activity, or null if none is resumed.
     */
    public Activity getCurrentActivity()
    {
        return mCurrentActivity;
    }

    /**
     * Sets the current active activity; called by the base activities on
     * resume (with themselves) and on pause (with null).
     * 
     * @param activity
     */
    public void setCurrentActivity(Activity activity)
    {
        mCurrentActivity = activity;
    }

    /**
     * Starts the intent from the current active activity, if there is one.
     * 
     * @param intent
     *            The intent to trigger.
     * @param isInApp
     *            Currently unused.
     */
    public void triggerIntent(Intent intent, boolean isInApp)
    {
        // Reads the field once so the null check and startActivity use the same reference.
        Activity currentActivity = mCurrentActivity;
        if (currentActivity != null)
        {
            Log.i(LOG_TAG, "Executing intent -> ACT:" + intent.getAction() + " DATA:" + intent.getDataString()
                    + " DEST:" + (intent.getComponent() == null ? "null" : intent.getComponent().flattenToString()));
            currentActivity.startActivity(intent);
        }
        else
        {
            Log.e(LOG_TAG, "Cannot trigger intent: no activity.");
        }
    }

    /**
     * Finds the current active activity and uses that as the caller of
     * {@link Activity#startActivityForResult(Intent, int)}
     * 
     * @param intent
     * @param requestCode
     */
    public void triggerIntentForResult(Intent intent, int requestCode)
    {
        Activity activity = ApplicationManager.getInstance().getCurrentActivity();
        if (activity == null)
        {
            Log.e(LOG_TAG, "Cannot triggerIntentForResult as no active activity!");
        }
        else if (intent == null)
        {
            Log.e(LOG_TAG, "No intent to startActivityForResult! Request code: " + requestCode);
        }
        else
        {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Rejects null and keeps only the application context. Every call registers this receiver
     * again.
     */
    public void setContext(Context context)
    {
        if (context == null)
        {
            throw new NullPointerException("Context cannot be null.");
        }
        mContext = context.getApplicationContext();
        setupReceiver();
    }

    public Context getContext()
    {
        return mContext;
    }

    private void sendBroadcast()
    {
        Log.d(LOG_TAG, "sendBroadcast inApp:" + mIsInApp);
        Intent intent = new Intent(mIsInApp ? BROADCAST_ACTION_IN_APP : BROADCAST_ACTION_NOT_IN_APP);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // Created on the first delivered broadcast, so it uses the looper of the delivering
        // thread. takeLock and releaseLock create it on the main looper if they run before any
        // broadcast.
        if (mHandler == null)
        {
            mHandler = new Handler();
        }

        if (ApplicationManager.ACTION_ON_PAUSE.equals(intent.getAction()))
        {
            mActiveCount -= 1;
            mHandler.removeCallbacks(mNotInAppRunnable);
            Log.d(LOG_TAG, "onPause, cleared timer. " + intent.getStringExtra(EXTRA_ACTIVITY_NAME) + ", "
                    + mActiveCount);
            // A count at or below zero starts the timer. For example, when switching from A to B,
            // A's pause takes the count from 1 to 0 and starts the timer. B's resume takes it back
            // to 1 and cancels the timer, so no NOT_IN_APP is sent.
            if (mActiveCount <= 0)
            {
                mHandler.postDelayed(mNotInAppRunnable, DELAYED_SHUTDOWN_TIMEOUT_MS);
                Log.d(LOG_TAG, "Started timer due to onPause " + intent.getStringExtra(EXTRA_ACTIVITY_NAME) + ", "
                        + mActiveCount);
            }
        }
        else if (ApplicationManager.ACTION_ON_RESUME.equals(intent.getAction()))
        {
            mActiveCount += 1;
            mHandler.removeCallbacks(mNotInAppRunnable);
            Log.d(LOG_TAG, "onResume, stopped timer. " + intent.getStringExtra(EXTRA_ACTIVITY_NAME) + ", "
                    + mActiveCount);
            // IN_APP is only sent on the transition, so repeated resumes do not broadcast again.
            if (!mIsInApp)
            {
                mIsInApp = true;
                Log.d(LOG_TAG, "Got onResume, now in app. " + intent.getStringExtra(EXTRA_ACTIVITY_NAME) + ", "
                        + mActiveCount);
                sendBroadcast();
            }
        }
    }

    /**
     * Runs after the timeout. It rechecks mIsInApp under the monitor, so NOT_IN_APP is sent once
     * per foreground period and always after an IN_APP.
     */
    private Runnable mNotInAppRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (ApplicationManager.this)
            {
                if (mIsInApp)
                {
                    mIsInApp = false;
                    Log.d(LOG_TAG, "Timeout expired. No longer in app.");
                    sendBroadcast();
                }
            }
        }
    };

    /**
     * A held lock counts like a resumed activity and keeps a pending NOT_IN_APP from firing. It
     * neither sets mIsInApp nor sends IN_APP. The posted cancel only acts if the count is still
     * positive when it runs.
     */
    public synchronized void takeLock(final String name)
    {
        mActiveCount += 1;
        Log.d(LOG_TAG, "took lock " + name + ". " + mActiveCount);
        if (mHandler == null)
        {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (ApplicationManager.this)
                {
                    if (mActiveCount > 0)
                    {
                        mHandler.removeCallbacks(mNotInAppRunnable);
                        Log.d(LOG_TAG, name + ", stopped timer. " + mActiveCount);
                    }
                }
            }
        });
    }

    /**
     * If the count has reached zero or below when the posted task runs, the timer is restarted,
     * giving a full timeout before NOT_IN_APP.
     */
    public synchronized void releaseLock(final String name)
    {
        mActiveCount -= 1;
        Log.d(LOG_TAG, "released lock " + name + ". " + mActiveCount);
        if (mHandler == null)
        {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (ApplicationManager.this)
                {
                    mHandler.removeCallbacks(mNotInAppRunnable);
                    if (mActiveCount <= 0)
                    {
                        mHandler.postDelayed(mNotInAppRunnable, DELAYED_SHUTDOWN_TIMEOUT_MS);
                        Log.d(LOG_TAG, "Started timer due to " + name + ". " + mActiveCount);
                    }
                }
            }
        });
    }
}
