/*
 * Reports the sync progress of the GLOW_IM connection to a SyncCallback. start records the
 * callback and subscribes this receiver to three local broadcast actions. It then reads the
 * connection's current sync state, so a sync that is already idle or running is reported at once.
 * onReceive maps each broadcast to a progress or finish call and updates mProgress and mResult,
 * which the getters expose. stop clears the callback and state and unsubscribes, after which
 * received intents are ignored.
 */
package com.zalralix.telephony.uc.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.tools.syncers.SyncCallback;
import com.zalralix.telephony.tools.syncers.Syncer;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.logging.Log;

public class GlowSyncer extends BroadcastReceiver implements Syncer {

    private static final String LOG_TAG = "GlowSyncer";
    
    /**
     * Context used to register and unregister with LocalBroadcastManager.
     */
    private Context mContext;
    private ConnectionManager mManager;
    
    private SyncCallback mCallback;
    private int mProgress = 0;
    private ResultCode mResult = ResultCode.IN_PROGRESS;
    
    /**
     * manager must return a GlowConnection for "GLOW_IM", because start casts the result without a
     * check.
     */
    public GlowSyncer(Context context, ConnectionManager manager) {
        mContext = context;
        mManager = manager;
    }

    @Override
    public void start(SyncCallback cb) {
        final String METHOD_NAME = "start()";

        mCallback = cb; // no synchronization

        Log.w(LOG_TAG, METHOD_NAME);
        
        IntentFilter filter = new IntentFilter("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_FINISHED_SYNCING");
        filter.addAction("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_SYNCING");
        filter.addAction("com.zalralix.telephony.uc.glow.im.CatchupProcessor.BROADCAST_ACTION_SYNC_PROGRESS");
        // The receiver is registered before the current state is read, so a broadcast sent in
        // between is still delivered.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(this, filter);

        GlowConnection.GlowSyncState currentState = ((GlowConnection) mManager.getConnection("GLOW_IM")).getSyncState();
        switch (currentState) {
            // When no sync is running, the connection status decides the result: CONNECTED gives
            // SUCCESS, anything else gives NO_SYNC, and the syncer reports finished at 100
            // immediately.
            case NOT_SYNCING:
                // not syncing. use connection status
                ConnectionManager.ConnectionState connState = ((GlowConnection) mManager.getConnection("GLOW_IM")).getConnectionState();
                mResult = connState == ConnectionManager.ConnectionState.CONNECTED ? ResultCode.SUCCESS : ResultCode.NO_SYNC;
                mProgress = 100;
                // mCallback is used here without a null check, so start needs a non-null callback.
                mCallback.onFinished(this, mResult);
                break;
            case SYNCING_FULL:
            case SYNCING_INCREMENTAL:
                // is syncing.
                mResult = ResultCode.IN_PROGRESS;
                // The current percentage is read from the connection, so a sync already halfway
                // along is not reported from 0.
                mProgress = ((GlowConnection)mManager.getConnection("GLOW_IM")).getSyncProgress();
                mCallback.onProgress(this, mProgress);
                break;
            // Any other state leaves mResult and mProgress unchanged and sends no callback.
            default:
                break;
        }
        
        Log.d(LOG_TAG, "Debug: state " + currentState + " RESULT:" + mResult + " PROG:" + mProgress);
    }

    @Override
    public void stop(SyncCallback cb) {
        final String METHOD_NAME = "stop()";
        
        Log.w(LOG_TAG, METHOD_NAME);
        
        mCallback = null; // no synchronization
        mProgress = 0;
        mResult = ResultCode.IN_PROGRESS;
        
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
    }

    @Override
    public String getName() {
        return LOG_TAG;
    }

    @Override
    public int getProgress() {
        return mProgress;
    }

    @Override
    public ResultCode getSyncerResultCode() {
        return mResult;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents that arrive with no callback set, for example after stop, are ignored entirely.
        if (mCallback != null) {
            Log.i(LOG_TAG, "Got action " + intent.getAction() + " first:" + intent.getBooleanExtra("com.zalralix.telephony.uc.connections.GlowConnection.EXTRAS_FIRST_LOGIN_SYNC", false));
    
            if ("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_FINISHED_SYNCING".equals(intent.getAction())) {
                // we know we're done
                mProgress = 100;
                mResult = ResultCode.SUCCESS;
                Log.w(LOG_TAG, "finished syncing, 100 / success");
                mCallback.onFinished(this, mResult);
            }
            else if ("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_SYNCING".equals(intent.getAction())) {
                // we're not done, but we have no progress
                mProgress = 0;
                mResult = ResultCode.IN_PROGRESS;
                Log.w(LOG_TAG, "syncing, 0 / in progress");
                mCallback.onProgress(this, mProgress);
            }
            else if ("com.zalralix.telephony.uc.glow.im.CatchupProcessor.BROADCAST_ACTION_SYNC_PROGRESS".equals(intent.getAction()) && mResult == ResultCode.IN_PROGRESS) {
                // we're still going
                mProgress = intent.getIntExtra("com.zalralix.telephony.uc.glow.im.CatchupProcessor.EXTRA_PROGRESS", 0);
                mResult = ResultCode.IN_PROGRESS;
                Log.w(LOG_TAG, "syncing, " + mProgress + " / progress");
                mCallback.onProgress(this, mProgress);
            }
        }
    }

}
