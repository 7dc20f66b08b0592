package com.zalralix.telephony.tools.syncers;

import com.zalralix.telephony.uc.logging.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class merges progress over multiple syncers, returning back a combined result.
 * It also ensures that all syncers have finished before passing back 'finished'.
 *
 */
public class SyncMerger implements SyncCallback
{
    private static final String LOG_TAG = "SyncMerger";

    /**
     * Not synchronized. Adding or removing syncers while a loop below iterates, even from a
     * callback, throws ConcurrentModificationException.
     */
    private List<Syncer> mSyncers;
    private SyncCallback mCombinedCallback;
    private Syncer.ResultCode mResultCode;
    private int mProgress;

    /**
     * Create a new SyncMerger instance.
     *
     * @param combinedCallback The callback to inform once all Syncers have finished.
     */
    public SyncMerger(SyncCallback combinedCallback)
    {
        mSyncers = new ArrayList<Syncer>();
        // Stays IN_PROGRESS until every syncer has finished. It is never reset, so a restart keeps
        // reporting the previous result.
        mResultCode = Syncer.ResultCode.IN_PROGRESS;
        mCombinedCallback = combinedCallback;
    }

    /**
     * Get the result code from the syncers.
     *
     * @return The result code. The default is IN_PROGRESS, returned when there are pending syncers.
     *         Calling getResultCode() is only meaningful if onFinished has been called.
     */
    public Syncer.ResultCode getResultCode()
    {
        return mResultCode;
    }

    /**
     * Adds a new syncer to the list.
     *
     * @param syncer The syncer to add.
     */
    public void addSyncer(Syncer syncer)
    {
        mSyncers.add(syncer);
    }

    /**
     * Remove the specified syncer from the list.
     *
     * @param syncer The syncer to remove.
     */
    public void removeSyncer(Syncer syncer)
    {
        mSyncers.remove(syncer);
    }

    /**
     * Performs syncing on all syncers.
     */
    public void startSyncers()
    {
        Log.w(LOG_TAG, "startSyncers()");
        for (Syncer syncer : mSyncers)
        {
            syncer.start(this);
        }
    }

    /**
     * Stops all syncers.
     */
    public void stopSyncers()
    {
        Log.w(LOG_TAG, "stopSyncers()");
        for (Syncer syncer : mSyncers)
        {
            syncer.stop(this);
        }
    }

    /**
     * Return the current progress of all the syncers.
     *
     * @return Returns an overall progress based on the completed syncers.
     */
    public int getProgress()
    {
        return mProgress;
    }

    @Override
    public void onProgress(Syncer syncer, int percentage)
    {
        // The percentage argument is only logged, and the combined value is recomputed from every
        // syncer's getProgress().
        Log.i(LOG_TAG, "onProgress : Syncer " + syncer.getName() + " @ " + percentage);
        /*
         * Each syncer is equally valid, so the combined
         * percentage is
         * (total of all syncers / total number of syncers)
         */
        int numSyncers = mSyncers.size();
        // With no syncers, progress keeps its last value and the combined callback is not called.
        if (0 == numSyncers)
        {
            Log.e(LOG_TAG, "No syncers exist.");
        }
        else
        {
            // Equal-weight average, truncated: two syncers at 100 and 33 give 133 / 2 = 66.5,
            // reported as 66.
            int overallPercentage = 0;
            for (Syncer otherSyncer : mSyncers)
            {
                int syncerPercentage = otherSyncer.getProgress();
                overallPercentage += syncerPercentage;
            }
            // Calculate the overall percentage of all syncers.
            mProgress = (int) (((float) overallPercentage) / ((float) numSyncers));
            Log.i(LOG_TAG, "Combined progress: " + mProgress + " with " + numSyncers + " syncers");

            if (null != mCombinedCallback)
            {
                // The combined callback always receives a null syncer.
                mCombinedCallback.onProgress(null, mProgress);
            }
        }
    }

    @Override
    public void onFinished(Syncer syncer, Syncer.ResultCode syncerResultCode)
    {
        // syncer must not be null here, unlike the one passed to the combined callback.
        Log.i(LOG_TAG, "Syncer " + syncer.getName() + " onFinished " + syncerResultCode);
        // An empty list gives SUCCESS and one FAILED gives FAILED. An IN_PROGRESS or NO_SYNC
        // syncer returns early without notifying, even after a FAILED one.
        boolean overallSuccess = true;

        // Check to see if any syncer is still in progress.
        for (Syncer otherSyncer : mSyncers)
        {
            Log.w(LOG_TAG, "Syncer " + otherSyncer.getName() + " in result=" + otherSyncer.getSyncerResultCode());
            if (otherSyncer.getSyncerResultCode() == Syncer.ResultCode.IN_PROGRESS)
            {
                // Only one is needed to claim that we are still in progress
                Log.d(LOG_TAG, "Syncer " + otherSyncer.getName() + " is still in progress (" + otherSyncer.getProgress() + ")");
                return;
            }
            else if (otherSyncer.getSyncerResultCode() == Syncer.ResultCode.FAILED)
            {
                overallSuccess = false;
            }
            else if (otherSyncer.getSyncerResultCode() == Syncer.ResultCode.NO_SYNC)
            {
                // A syncer that has not synced yet means the merge is not finished
                return;
            }
        }

        // Everything has finished, store success to be returned to the caller, if one still exists
        mResultCode = (overallSuccess) ? Syncer.ResultCode.SUCCESS : Syncer.ResultCode.FAILED;
        // The result is stored even when there is no callback, so getResultCode() still reflects
        // it.
        if (null != mCombinedCallback)
        {
            Log.i(LOG_TAG, "All syncers are finished. Success:" + overallSuccess);
            mCombinedCallback.onFinished(null, mResultCode);
        }
    }
}
