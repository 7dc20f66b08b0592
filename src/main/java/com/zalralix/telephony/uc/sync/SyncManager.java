/*
 * Lazily created singleton that combines the contact and GLOW_IM syncers through a SyncMerger and
 * republishes their merged progress as local broadcasts. init must run before
 * startListeningForSyncEvents, because init creates the merger and adds both syncers;
 * startListeningForSyncEvents then starts them. Each merged progress event sets the syncing flag
 * and broadcasts the percent. The finish event clears the flag, broadcasts the result ordinal, may
 * post an account-ready notification, and stops the syncers.
 */
package com.zalralix.telephony.uc.sync;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.tools.syncers.SyncCallback;
import com.zalralix.telephony.tools.syncers.SyncMerger;
import com.zalralix.telephony.tools.syncers.Syncer;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2Storage;
import com.zalralix.telephony.uc.util.UIUtilities;

/**
 * Keeps track of the sync states of the various services (Contacts, Messages.).
 * It sends progress bar updates to anyone who needs it.
 */
public class SyncManager {
    
    public static final String BROADCAST_ACTION_SYNCING = "com.zalralix.telephony.uc.sync.SyncManager.ACTION_SYNCING";
    public static final String EXTRA_PERCENT = "com.zalralix.telephony.uc.sync.SyncManager.EXTRA_PERCENT";

    public static final String BROADCAST_ACTION_SYNC_FINISHED = "com.zalralix.telephony.uc.sync.SyncManager.ACTION_SYNC_FINISHED";
    // int, ordinal of the Syncer.ResultCode
    public static final String EXTRA_RESULT_CODE = "com.zalralix.telephony.uc.sync.SyncManager.EXTRA_RESULT_CODE";
    
    private static final int NOTIFICATION_ID_ACCOUNT_READY = 23;
    private static final String LOG_TAG = "SyncManager";
    
    /**
     * Created on the first getInstance call; that method is synchronized, so concurrent first
     * calls share one instance.
     */
    private static SyncManager instance = null;

    // This tracks whether or not we're syncing
    private volatile boolean mIsSyncing = false;
    
    // Lock for mIsSyncing
    private final Object mSyncingStatusLock = new Object();
    
    /**
     * Written from the merger callbacks and read by getProgress without the status lock; it is 100
     * after a finish.
     */
    private int mProgress = 0;
    
    private Context mContext;
    private SyncMerger mSyncMerger;
    
    protected SyncManager() {
    }
    
    public synchronized static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Used for showing progress bars
     * 
     * @return true if syncing, so show the progress bar
     */
    public boolean isSyncing() {
        synchronized (mSyncingStatusLock) {
            Log.d(LOG_TAG, "isSyncing = " + mIsSyncing);
            return mIsSyncing;
        }
    }
    
    public int getProgress() {
        return mProgress;
    }
    
    public void startListeningForSyncEvents() {
        Log.d(LOG_TAG, "startListeningForSyncEvents");
        // mSyncMerger is created only in init, so calling this first throws a
        // NullPointerException.
        mSyncMerger.startSyncers();
    }
    
    public void init(Context context, ConnectionManager connectionManager) {
        mContext = context;
        // The merger reports back through this callback; SyncMerger decides how it combines the
        // two syncers' values.
        mSyncMerger = new SyncMerger(new SyncCallback() {
            
            @Override
            public void onProgress(Syncer syncer, int percent) {
                Log.d(LOG_TAG, "sync progress = " + percent);
                
                synchronized (mSyncingStatusLock) {
                    mIsSyncing = true;
                }
                
                mProgress = percent;
                broadcast(BROADCAST_ACTION_SYNCING, EXTRA_PERCENT, percent);
            }

            @Override
            public void onFinished(Syncer syncer, Syncer.ResultCode resultCode) {
                Log.d(LOG_TAG, "login sync is complete. CODE:" + resultCode);
                
                synchronized (mSyncingStatusLock) {
                    mIsSyncing = false;
                }
                
                mProgress = 100;
                // The result is sent as its ordinal, so receivers convert it back with
                // Syncer.ResultCode.values()[code].
                broadcast(BROADCAST_ACTION_SYNC_FINISHED, EXTRA_RESULT_CODE, resultCode.ordinal());
                checkNotification();
                
                // The syncers are stopped once a merged finish has been broadcast.
                mSyncMerger.stopSyncers();
            }
        });
        
        mSyncMerger.addSyncer(new ContactSyncer());
        mSyncMerger.addSyncer(new GlowSyncer(context, connectionManager));
    }
    
    private void broadcast(String action, String extra, int intExtra) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, intExtra);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void checkNotification() {
        Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
        
        // The notification is considered only when no activity is in front; if an activity is
        // showing, nothing is posted here.
        if (currentActivity == null) {
            LoginV2Storage storage = LoginV2.getDefaultLoginStorage(mContext);
            // A stored login step below 99 suppresses the notification; for example, step 5 skips
            // it, while step 99 or missing storage shows it.
            if (storage != null && storage.getLoginStep() < 99) {
                Log.d(LOG_TAG, "do not Show acc ready notification because the login process of a new user is not yet done");
            } else {
                Log.d(LOG_TAG, "Showing acc ready notification");
                String title = mContext.getString(R.string.account_create_finished_notif_title);
                String body = mContext.getString(R.string.account_create_finished_notif_body);
                Intent intent = ActivityTransitionManager.getInstance().makeTransition(mContext, "SCREEN_MAIN", null, null);
                // The pending intent opens the main screen through the transition manager, with
                // request code 0 and no flags.
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
                UIUtilities.showNotification(mContext, R.drawable.icon, title, body, NOTIFICATION_ID_ACCOUNT_READY, pendingIntent, true, null);
            }
        }
    }
}
