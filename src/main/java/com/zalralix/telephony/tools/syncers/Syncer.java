package com.zalralix.telephony.tools.syncers;

/**
 * Interface definition of a 'Syncer'.  This interface is used to start syncing local data with a repo.
 *
 */
public interface Syncer
{
    /**
     * The result code for the syncing operation.
     */
    public static enum ResultCode
    {
        SUCCESS,
        FAILED,
        IN_PROGRESS,
        /**
         * SyncMerger treats NO_SYNC like IN_PROGRESS, so either one keeps the merged sync from
         * finishing. Any FAILED syncer makes the merged result FAILED.
         */
        NO_SYNC
    }

    /**
     * Perform the syncing.
     *
     * @param callback The callback to be informed when the current progress changes and information is synced.
     */
    void start(SyncCallback callback);

    /**
     * Stops the sync.
     *
     * @param callback The callback associated with the sync.
     */
    void stop(SyncCallback callback);

    /**
     * Get the name of the syncer.
     *
     * @return The name of the syncer.
     */
    String getName();

    /**
     * The progress of the sync event.
     *
     * @return The progress as a percentage (0-100).
     */
    int getProgress();

    /**
     * The result code for the sync operation.
     *
     * @return The result code.
     */
    ResultCode getSyncerResultCode();
}
