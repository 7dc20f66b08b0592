/*
 * Adapts the shared contact sync thread to the Syncer interface by turning its state changes and
 * percentage updates into SyncCallback progress and finish calls. start stores the callback, then
 * registers a state listener and a progress listener on the thread from UCApplication. stop clears
 * the callback, resets progress and result, and removes the state listener. Both listeners write
 * mProgress and mResultCode, which the getters report, and callbacks are delivered only while a
 * callback is set.
 */
package com.zalralix.telephony.uc.sync;

import com.zalralix.telephony.tools.syncers.SyncCallback;
import com.zalralix.telephony.tools.syncers.Syncer;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread;

public class ContactSyncer implements Syncer {

    private static final String LOG_TAG = "ContactSyncer";
    
    /**
     * Accessed under this object's monitor in setCallback and both invoke methods, so once stop
     * clears it, those methods send nothing.
     */
    private SyncCallback mCallback;
    /**
     * Percentage from 0 to 100; every finishing path sets it to 100.
     */
    private int mProgress = 0;
    private ResultCode mResultCode = ResultCode.IN_PROGRESS;
    
    private ContactSyncThread.SyncStateChangeListener mSyncStateListener = new ContactSyncThread.SyncStateChangeListener() {
        @Override
        public void onStateChange(ContactSyncThread.SyncState state, ContactSyncThread.InterruptedReason reason) {
            Log.i(LOG_TAG, "Contacts onSyncStateChange state:" + state + " reason:" + reason);

            // NONE is reported at once as finished with NO_SYNC, so a caller that starts while no
            // contact sync runs still gets onFinished.
            if (state == ContactSyncThread.SyncState.NONE) {
                // means not syncing
                mProgress = 100;
                mResultCode = ResultCode.NO_SYNC;
                Log.w(LOG_TAG, "no sync 100");
                invokeOnFinished(mResultCode);
            } else if (state == ContactSyncThread.SyncState.SYNCED || state == ContactSyncThread.SyncState.FAILED_SYNC) {
                // synced
                mProgress = 100;
                // SYNCED gives SUCCESS and FAILED_SYNC gives FAILED.
                mResultCode = state == ContactSyncThread.SyncState.SYNCED ? ResultCode.SUCCESS : ResultCode.FAILED;
                Log.w(LOG_TAG, "finished syncing, 100 / RESULT:" + mResultCode);
                invokeOnFinished(mResultCode);
                
            } else {
                // syncing in progress
                invokeOnProgress(mProgress);
            }
        }
    };
    
    private void invokeOnProgress(final int percentage) {
        // The callback runs while the lock is held, so a concurrent setCallback waits until the
        // call returns.
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onProgress(this, percentage);
            }
        }
    }

    private void invokeOnFinished(final ResultCode resultCode) {
        synchronized (this) {
            if (mCallback != null) {
                mCallback.onFinished(this, resultCode);
            }
        }
    }
    
    private void setCallback(final SyncCallback cb) {
        synchronized (this) {
            mCallback = cb;
        }
    }
    
    @Override
    public void start(SyncCallback cb) {
        final String METHOD_NAME = "start()";

        setCallback(cb);

        Log.w(LOG_TAG, METHOD_NAME);
        UCApplication.getContactSyncThread().addCallbackForSyncStateChange(mSyncStateListener);
        
        // Each start registers a new progress listener. stop removes only the state listener, so
        // this listener keeps writing mProgress and mResultCode, but its invoke calls find no
        // callback.
        UCApplication.getContactSyncThread().registerProgressListener(new ContactSyncThread.ContactSyncProgressListener() {
            @Override
            public void onProgress(int completePercentage) {
                Log.d(LOG_TAG, "Syncing " + completePercentage + "%");
                mProgress = completePercentage;
                mResultCode = ResultCode.IN_PROGRESS;
                invokeOnProgress(mProgress);
            }

            @Override
            public void onComplete() {
                Log.d(LOG_TAG, "Sync complete (progress listener)");
                // Completion reported by the progress listener counts as SUCCESS, whatever the
                // state listener reported.
                mResultCode =  ResultCode.SUCCESS;
                mProgress = 100;
                invokeOnFinished(mResultCode);
            }
        });
    }

    @Override
    public void stop(SyncCallback cb) {
        final String METHOD_NAME = "stop()";
        
        Log.w(LOG_TAG, METHOD_NAME);
        
        // The callback is cleared first, so listener events arriving during teardown reach no
        // caller.
        setCallback(null);
        mProgress = 0;
        mResultCode = ResultCode.IN_PROGRESS;
        
        UCApplication.getContactSyncThread().removeCallbackForSyncStateChange(mSyncStateListener);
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
        return mResultCode;
    }

}
