package com.zalralix.telephony.tools.syncers;

/**
 * Callback interface that receives progress and finished events.
 *
 */
public interface SyncCallback
{
    /**
     * Report the current progress of a syncer.
     * @param syncer The syncer currently syncing.
     * @param percentage The percentage completed.
     */
    void onProgress(Syncer syncer, int percentage);

    /**
     * Report that a syncer has finished syncing.
     * @param syncer The syncer which has finished.
     * @param syncerResultCode The result from the sync.
     */
    void onFinished(Syncer syncer, Syncer.ResultCode syncerResultCode);
}
