/*
 * Runs a long-lived background thread that sleeps on its own monitor until notifyFor stores a
 * reason and wakes it, then performs one contact synchronization pass. A pass computes local
 * contact diffs through ContactSync, uploads them with a PUT, then downloads server changes with a
 * GET, saving upload and download version numbers through ContactSync's static setters. Each phase
 * changes a SyncState that is sent, with the active reason, to every registered
 * SyncStateChangeListener. A separate ProgressUpdaterThread polls that state once a second and
 * turns it into a percentage for a ContactSyncProgressListener, by default a status-bar
 * notification. Callers construct the object, call start(), then call notifyFor; killThread asks
 * the current pass to stop.
 */
package com.zalralix.telephony.uc.ucapi.contactsv2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.contacts.ContactObserverListener;
import com.zalralix.telephony.uc.core.Debug;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.db.UCStore;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.images.ImageUploadService;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.BasicUCApiRequest;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The contact syncing thread. Remains alive and waits for a signal
 * (SYNC, CLEAN_SYNC, etc.) to perform a synchronization.
 *
 */
public class ContactSyncThread extends Thread {
    /**
     * Used both as the log tag and as the thread name set in the constructor.
     */
    public static final String LOG_TAG = "ContactSyncThread";

    public static final String KEY_DELTA_CONTACTS = "deltacontacts";
    public static final String KEY_DELETED_CONTACTS = "deletedcontacts";

    //a flag telling us to stop the current sync task
    private boolean mKillThread = false;

    //if true, we didn't successfully upload contact data last sync (and we must therefore sync data on next startup)
    private boolean mUploadDidntComplete = false;

    //why the thread is interrupted in order to fire off some form of synchronization
    private InterruptedReason mReason = null;
    /**
     * The reason for the pass now running: copied from mReason when the loop wakes and reset to
     * null at the top of each iteration. It can be promoted from SYNC to CLEAN_SYNC mid-pass, and
     * it is the reason handed to listeners.
     */
    private InterruptedReason mActiveReason = null;

    /**
     * The instance built in the constructor has null identifiers; run() replaces it each pass
     * before any upload. Its monitor guards diff computation and the saving of local contacts.
     */
    private ContactSync mSync;
    private ContactsV2 mContactsV2;
    /**
     * Null until run() starts; it is built there so the store is created on the sync thread, then
     * passed to the download parsers.
     */
    private UCStore mUCStore;

    private Context mContext;
    /**
     * Loop-exit flags for uploadDiffs and downloadDiffs; those loops keep reissuing their request
     * until a request callback sets the flag.
     */
    private boolean mFinishUploadDiff = false;
    private boolean mFinishDownload = false;

    //the state the syncing thread can be in
    private SyncState mState;

    //callbacks for SyncState changes
    private ArrayList<SyncStateChangeListener> mCallbackList;

    /**
     * Set by registerProgressListener, or replaced with a NotificationProgressListener at the
     * start of every diff phase when the notification indicator is on; the progress thread clears
     * it when it ends.
     */
    private ContactSyncProgressListener mProgressListener;
    private ProgressUpdaterThread mNotifyThread;
    /**
     * Guards the swap of mNotifyThread and mProgressListener between startNotificationThread and a
     * progress thread that is finishing.
     */
    private Object mNotificationThreadLock = new Object();

    private boolean mUseNotificationBarSyncIndicator = true;

    //why are we waking up the sync thread?
    public enum InterruptedReason {
        /**
         * Only clears the kill flag and the pending reason; no sync runs.
         */
        QUITTING,
        /**
         * Resets all three stored versions to -1 and wipes the local contact and cached phone,
         * email and user rows before syncing.
         */
        CLEAN_SYNC,
        /**
         * Uploads only if a contact change was observed, the previous upload did not complete, or
         * the upload version is -1; the download always runs.
         */
        SYNC
    }

    /**
     * A normal pass goes SYNCING_DIFFS, UPLOADING_UC, UPLOADED_UC, DOWNLOADING_UC, DOWNLOADED_UC,
     * SYNCED; with no diffs it jumps straight to UPLOADED_UC, and FAILED_SYNC can follow any
     * phase.
     */
    public enum SyncState {
        NONE,            //default before we start syncing
        SYNCING_DIFFS,   //calculating and comparing contacts
        UPLOADING_UC,    //uploading diffs to UCAPI
        UPLOADED_UC,     //uploaded to ucapi
        DOWNLOADING_UC,  //downloading from UCAPI
        DOWNLOADED_UC,   //download complete
        SYNCED,          //full sync completed successfully
        FAILED_SYNC //failed to sync
    }

    /**
     * Does not start the thread. performSyncOnStart only pre-loads mReason so the first loop
     * iteration skips waiting.
     */
    public ContactSyncThread(Context context, boolean performSyncOnStart, boolean useNotificationBarSyncIndicator) {
        setName(LOG_TAG);

        mState = SyncState.NONE;
        mCallbackList = new ArrayList<SyncStateChangeListener>();
        mKillThread = false;
        mSync = new ContactSync(null, null);
        mContactsV2 = new ContactsV2();

        mContext = context;
        mUseNotificationBarSyncIndicator = useNotificationBarSyncIndicator;
        setSyncOnStart(performSyncOnStart);
    }

    /**
     * Only takes effect before start(), because run() checks mReason once before its first wait.
     */
    private void setSyncOnStart(boolean syncOnStart) {
        if (isAlive()) {
            Log.e(LOG_TAG, "Cannot sync on start as thread is already alive.");
        } else {
            if (syncOnStart == true) {
                mReason = InterruptedReason.SYNC;
            } else {
                mReason = null;
            }
        }
    }

    /**
     * Synchronized on the thread object, the same monitor run() waits on; wait() releases it, so
     * callers are not blocked while the thread idles.
     */
    public synchronized SyncState getSyncState() {
        return mState;
    }

    /**
     * Logs mActiveReason.name(), so it must only be called while a pass is active. Listeners run
     * synchronously on whichever thread changes the state.
     */
    private void setSyncState(SyncState state) {
        Log.i(LOG_TAG, "SyncState changed to " + state.name() + " reason:" + mActiveReason.name());
        mState = state;
        runCallbacksForState(mState);
    }

    /**
     * True while a pass is active, unless a kill has been requested.
     */
    public boolean isProcessingTask() {
        return (mKillThread) ? false : mActiveReason != null;
    }

    /**
     * Stores the reason and wakes the thread. If a pass is running, the reason waits in mReason
     * and is handled on the next loop iteration. A later call overwrites an unhandled earlier one,
     * except that SYNC never replaces a pending CLEAN_SYNC.
     */
    public void notifyFor(InterruptedReason reason) {
        if (reason == null) {
            Log.e(LOG_TAG, "Tried to notifyFor null reason.");
            return;
        }

        Log.i(LOG_TAG, "notifyFor " + reason.name());

        //a SYNC from -1 is already effectively a clean sync, so mark the active one as such
        //instead of starting another
        if (reason == InterruptedReason.CLEAN_SYNC && ContactSync.getUploadVersion(mContext) == -1 &&
                mActiveReason == InterruptedReason.SYNC) {
            Log.i(LOG_TAG, "Suppressing this CLEAN_SYNC because a SYNC from -1 is already occurring.");
            // Promoting the active reason changes what listeners receive, and it makes shouldStop
            // ignore kill requests for the rest of this pass.
            mActiveReason = InterruptedReason.CLEAN_SYNC;
            return;
        }

        //if we're doing a clean sync and receive a notification for simple sync, ignore it
        //as the sync should be up to date once the clean sync is complete.
        if ((mReason == InterruptedReason.CLEAN_SYNC) && (reason == InterruptedReason.SYNC)) {
            Log.d(LOG_TAG, "Ignoring sync request, clean sync ongoing.");
            return;
        }

        // Overwrites any pending reason; for example, a pending CLEAN_SYNC followed by killThread
        // becomes QUITTING.
        mReason = reason;

        synchronized (this) {
            // notify() needs the monitor. If the thread is not waiting, the notify is lost, but
            // mReason stays set and the loop picks it up without waiting.
            notify();
        }
    }

    /**
     * mKillThread is checked by shouldStop between the upload and download phases and after retry
     * sleeps. QUITTING wakes an idle thread. run() has no exit from its loop, so this ends a pass,
     * not the thread.
     */
    public void killThread() {
        mKillThread = true;
        notifyFor(InterruptedReason.QUITTING);
    }

    /**
     * Add a callback for Sync state change events
     * @param listener particular SyncStateChangedListener you want attached
     * @param immediateResult if true, fire off this callback with the current state explicitly
     */
    public void addCallbackForSyncStateChange(SyncStateChangeListener listener, boolean immediateResult) {
        // With immediateResult, the callback fires on the caller's thread outside the list lock;
        // the reason is null when no pass is active.
        if (listener == null) {
            Log.e(LOG_TAG, "addCallbackForSyncStateChange: null listener.");
            return;
        }

        //don't add a callback for the same object twice
        synchronized (mCallbackList) {
            // contains() relies on equals, so a listener equal to one already registered is not
            // added again.
            if (!mCallbackList.contains(listener)) {
                mCallbackList.add(listener);
            }
        }

        if (immediateResult == true) {
            listener.onStateChange(getSyncState(), mActiveReason);
        }
    }

    /**
     * Simply call the addCallbackForSyncStateChange with default "immediateResult" true
     * @param listener particular SyncStateChangedListener you want attached
     */
    public void addCallbackForSyncStateChange(SyncStateChangeListener listener) {
        addCallbackForSyncStateChange(listener, true);
    }

    public void removeCallbackForSyncStateChange(SyncStateChangeListener listener) {
        if (listener == null) {
            Log.e(LOG_TAG, "removeCallbackForSyncStateChange: null listener.");
            return;
        }

        synchronized (mCallbackList) {
            if (mCallbackList.contains(listener)) {
                mCallbackList.remove(listener);
            }
        }
    }

    private void runCallbacksForState(SyncState state) {
        //we've somehow skipped the initialization of the activeReason parameter
        if (mActiveReason == null && mCallbackList.size() > 0) {
            // Only logs; the callbacks still run with a null reason.
            Log.e(LOG_TAG, "Active reason is null but yet running callbacks for State:" +
                    state.name() + " mReason:" + (mReason == null ? "null" : mReason.name()));
        }

        // Callbacks run while this lock is held, so add or remove from another thread blocks until
        // they finish. A listener calling back on the same thread does not deadlock, because Java
        // monitors are reentrant.
        synchronized (mCallbackList) {
            //to avoid concurrent modification exceptions
            List<SyncStateChangeListener> listeners = new ArrayList<SyncStateChangeListener>();
            for (SyncStateChangeListener sscl : mCallbackList) {
                listeners.add(sscl);
            }

            //execute the callbacks within a separate loop in case they call addCallback or
            //removeCallback as this could trigger a ConcurrentModificationException
            for (SyncStateChangeListener sscl : listeners) {
                Log.d(LOG_TAG, "State:" + state.name() + " Executing SSCL for " + sscl.toString());
                sscl.onStateChange(state, mActiveReason);
            }
        }
    }

    /**
     * Each iteration handles one reason: wait if none is pending, filter QUITTING and the disabled
     * setting, apply CLEAN_SYNC wiping, decide whether to upload, then upload and download.
     * Version numbers of -1 force an upload and promote SYNC to CLEAN_SYNC.
     */
    @Override
    public void run() {
        long now;
        long nownow;

        //create the store on the sync thread
        mUCStore = new UCStore(mContext);

        // Clears a kill requested before start so it cannot stop the first pass.
        mKillThread = false;

        while (true) {
            // Clearing this is what makes isProcessingTask report false while idle.
            mActiveReason = null;

            // Waits only when nothing is pending. A reason set during the previous pass, whose
            // notify was lost, is handled at once.
            if (mReason == null) {
                synchronized (this) {
                    Log.i(LOG_TAG, "Waiting.");

                    try {
                        // No timeout. Spurious wakeups and interrupts fall through to the null
                        // check below.
                        wait();
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "Interrupted! ", e);
                    }
                }
            }

            //check if we've woken up
            mActiveReason = mReason;

            if (mReason == null) {
                Log.e(LOG_TAG, "Notified but have no reason to. Waiting.");
                continue;
            }

            //if we've been asked to quit, reset our kill flag and asked reason.
            if (mReason == InterruptedReason.QUITTING) {
                Log.d(LOG_TAG, "Received QUITTING.");
                // A kill request therefore ends here, and the thread goes back to waiting.
                mReason = null;
                mKillThread = false;
                continue;
            }

            //check if we're disabled or not.
            if (mContext != null) {
                // With the "disablesync" preference set, listeners see SYNCED without any network
                // activity.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                if (sharedPrefs.getBoolean("disablesync", false)) {
                    Log.i(LOG_TAG, "Reason " + (mReason == null ? "null" : mReason.name()) + " but contact sync disabled!");
                    setSyncState(SyncState.SYNCED);
                    mReason = null;
                    continue;
                }
            }

            Log.i(LOG_TAG, "Notified because " + mReason.name());
            boolean shouldSync = true;

            // For example, a SYNC with sContactChanged false and mUploadDidntComplete false sets
            // shouldSync false, but the pass still continues to the download phase.
            switch (mReason) {
                case SYNC:
                    if (!ContactObserverListener.sContactChanged) {
                        if (mUploadDidntComplete) {
                            Log.i(LOG_TAG, "Syncing diffs even though we haven't detected changes as the last sync didn't fully complete.");
                            mUploadDidntComplete = false;
                        } else {
                            Log.i(LOG_TAG, "Not syncing diffs as we haven't detected any changed contacts.");
                            shouldSync = false;
                        }
                    }
                    break;
                case CLEAN_SYNC:
                    Log.i(LOG_TAG, "Resetting contacts cache and setting u/d versions to -1.");
                    // Wiping the stored contacts makes the next diff compare the device against an
                    // empty store.
                    ContactSync.setUploadVersion(mContext, -1);
                    ContactSync.setDownloadVersion(mContext, -1);
                    ContactSync.setUnrecognisedDownloadVersion(mContext, -1);
                    ContactSync.deleteLocalContacts(mContext);

                    // clear cached phone, email and user rows too
                    int telRowsDeleted = mContext.getContentResolver().
                            delete(UCContentProvider.CONTENT_URI_PHONES, null, null);
                    int emailRowsDeleted = mContext.getContentResolver().
                            delete(UCContentProvider.CONTENT_URI_EMAILS, null, null);
                    int userRowsDeleted = mContext.getContentResolver().
                            delete(UCContentProvider.CONTENT_URI_USERS, null, null);
                    Log.i(LOG_TAG, "Removed " + telRowsDeleted + " tel rows," +
                            " " + emailRowsDeleted + " email rows and " + userRowsDeleted + " user rows");
                    break;
                default:
                    break;

            }

            //we're either going to process, or we've chosen not to. In any case, we don't need to be
            //notified of contact changes to process them here.
            ContactObserverListener.sContactChanged = false;
            // Cleared after reading, so a notifyFor arriving during this pass sets it again for
            // the next iteration.
            mReason = null;

            // sContactChanged and mReason are already cleared here, so a SYNC skipped for lack of
            // a token is not retried until another notifyFor, and no state change is reported.
            if( LoginManager.getInstance().getUcapiToken() == null ) {
                Log.i(LOG_TAG, "No token detected, not syncing.");
                continue;
            }

            // Rebuilt with the current SIP username and device id. The progress thread reads this
            // instance's contact counters.
            mSync = new ContactSync(LoginManager.getInstance().getSipUsername(), StringUtilities.getDeviceUniqueIdentifier(mContext));

            // With no recorded successful upload, the upload runs even without detected changes.
            if( (shouldSync == false) &&
                    (ContactSync.getUploadVersion(mContext) == -1) ) {
                Log.d(LOG_TAG, "Syncing contacts even though shouldSync=false because we have no record of a " +
                                "successful upload (ul = -1)");
                shouldSync = true;
            }

            // For example, a SYNC with upload version 5 and download version -1 becomes CLEAN_SYNC
            // for reporting and for shouldStop. Nothing is wiped, because wiping happened only in
            // the switch above.
            if (   ((ContactSync.getUploadVersion(mContext) == -1) || (ContactSync.getDownloadVersion(mContext) == -1)) &&
                    (InterruptedReason.SYNC == mActiveReason) ) {
                mActiveReason = InterruptedReason.CLEAN_SYNC;
                Log.d(LOG_TAG, "Promoted SYNC to CLEAN_SYNC because either ul or dl versions are -1.");
            }

            // Silent mode blocks only the upload; the download below still runs.
            if( Debug.SILENT_MODE ) {
                Log.d(LOG_TAG, "Silent mode on. Not uploading contacts.");
                shouldSync=false;
            }

            // The nanoTime differences are divided twice by 1000 to give milliseconds; for
            // example, 2,500,000,000 ns is reported as 2500.
            now = System.nanoTime();
            // Short-circuit: getSyncDiffs, its SYNCING_DIFFS state and the progress thread run
            // only when shouldSync is true.
            if (shouldSync && getSyncDiffs()) {
                // Photo rows are queued and the image upload service is started before the diffs
                // are uploaded.
                storeContactIdsWithPhotos();

                nownow = System.nanoTime();
                EasyTrackerUtils.sendTiming(mContext, "Contact Sync", "Retrieve/Compare Contacts",
                        mSync.getNumberOfContactsOnDevice() + " contacts", (nownow - now) / 1000 / 1000);

                int deltaContactsSize = mSync.getDeltaContacts().size();
                int deletedContactsSize = mSync.getDeletedContacts().size();

                now = System.nanoTime();
                uploadDiffs();
                nownow = System.nanoTime();

                EasyTrackerUtils.sendTiming(mContext, "Contact Sync" , "Upload Contacts",
                        deltaContactsSize + " delta, " + deletedContactsSize +" deleted", (nownow - now) / 1000 / 1000);

                // Upload failures set FAILED_SYNC and mUploadDidntComplete, so the download is
                // skipped and the next SYNC uploads even without changes. A 400 leaves the state
                // at UPLOADING_UC, so the pass continues to download, and its queued CLEAN_SYNC
                // runs next iteration.
                if (getSyncState() == SyncState.FAILED_SYNC) {
                    Log.e(LOG_TAG, "Failed to upload contacts, waiting.");
                    continue;
                }
            } else {
                Log.i(LOG_TAG, "No changes detected from version " + ContactSync.getUploadVersion(mContext));
                setSyncState(SyncState.UPLOADED_UC);
            }

            // A kill that shouldStop does not ignore ends the pass before the download.
            if (shouldStop()) {
                mKillThread = false;
                continue;
            }

            now = System.nanoTime();
            downloadDiffs();
            nownow = System.nanoTime();
            EasyTrackerUtils.sendTiming(mContext, "Contact Sync", "Download Contacts",
                    "State:" + mState, (nownow - now) / 1000 / 1000);

        } //end of the while true loop
    }

    /**
     * Starts the progress thread, replacing any running one, then computes the added or changed
     * and deleted contacts under mSync's lock. Returns true if either list is non-empty.
     */
    private boolean getSyncDiffs() {
        setSyncState(SyncState.SYNCING_DIFFS);

        if (mUseNotificationBarSyncIndicator) {
            mProgressListener = new NotificationProgressListener();
        }

        if (mProgressListener != null) {
            startNotificationThread();
        }

        synchronized (mSync) {
            mSync.clean();
            mSync.getCurrentLocalContactData(mContext);
            mSync.getOldLocalContactData(mContext);

            // When the comparison fails, the stored copy and upload version are reset and the diff
            // is recomputed against the emptied store; the second result is not checked.
            if (!mSync.compareLocalContacts()) {
                ContactSync.deleteLocalContacts(mContext);
                ContactSync.setUploadVersion(mContext, -1);
                mSync.clean();
                mSync.getCurrentLocalContactData(mContext);
                mSync.getOldLocalContactData(mContext);
                mSync.compareLocalContacts();
            }

            return (mSync.getDeltaContacts().size() > 0 ||
                    mSync.getDeletedContacts().size() > 0 );
        }
    }

    /**
     * The image upload service is started even when there are no photos to queue.
     */
    private void storeContactIdsWithPhotos(){
        //upload rawContactIds with images to image upload service
        ArrayList<ImageUploadService.ImageUploadData> photos =  mSync.getContactIdsPhotos();
        if(photos != null && photos.size() > 0){
            ImageUploadService.insertImagesToUpload(photos, mContext);
        }

        Intent imageUploadIntent = ImageUploadService.createIntentForService(mContext, LoginManager.getInstance().getUcapiToken());
        mContext.startService(imageUploadIntent);
    }

    /**
     * The JSON body is built once and reused for every retry. The URL is rebuilt each attempt from
     * the current upload version and token.
     */
    private void uploadDiffs() {
        setSyncState(SyncState.UPLOADING_UC);

        String deviceId = StringUtilities.getDeviceUniqueIdentifier(mContext);

        //here we'll need to determine if a country code exists in settings and
        //substitute that instead if it's available
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A country code in the user's settings overrides the one from LoginManager.
        String countryCode = prefs.getString(
                mContext.getString(R.string.settings_key_smartcall_countrycode),
                LoginManager.getInstance().getCountryCode(mContext)
        );

        JSONObject json = mContactsV2.createUploadJson(
                LoginManager.getInstance().getSipUsername(),
                deviceId,
                mSync, countryCode, DeviceUtilities.getDeviceModelName()
        );

        mFinishUploadDiff = false;

        // Exits after any response, after a JSON error, or after a transport error once shouldStop
        // is true. Otherwise it retries every 15 seconds with no limit.
        while(!mFinishUploadDiff) {
            String url = mContactsV2.createUploadUrl(
                    ContactSync.getUploadVersion(mContext), deviceId,
                    LoginManager.getInstance().getUcapiToken()
            );

            Log.d(LOG_TAG, "Submitting request to " + StringUtilities.cleanUriForLogs(url));

            BasicUCApiRequest request = new BasicUCApiRequest(
                    url, BasicUCApiRequest.UCApiRequestType.PUT, new BasicUCApiRequest.BasicUCApiRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    // A value of -5 takes the parse-failure branch. Otherwise local contacts are
                    // saved under mSync's lock before the version is stored, so the version only
                    // advances once the local copy is saved.
                    int newUploadVer = mContactsV2.parseUploadedContactsJsonResponse(response);

                    //true if save was successful
                    boolean success;

                    if (newUploadVer != -5) {
                        synchronized (mSync) {
                            success = mSync.saveLocalContacts(mContext);
                        }

                        if (success) {
                            ContactSync.setUploadVersion(mContext, newUploadVer);
                            Log.i(LOG_TAG, "Successfully synced with UCAPI. New version is " +
                                    ContactSync.getUploadVersion(mContext));
                            setSyncState(SyncState.UPLOADED_UC);
                        } else {
                            //would be dangerous if we succeed to sync to UCAPI but fail to
                            //record it locally so set our upload did not complete logic
                            Log.e(LOG_TAG, "UCAPI succeeded upload but we failed to save the local contacts.");
                            // Makes the next SYNC upload again even if no contact change is
                            // observed.
                            mUploadDidntComplete = true;
                            setSyncState(SyncState.FAILED_SYNC);
                        }
                    } else {
                        //failed to parse the upload version from the JSON object.
                        Log.e(LOG_TAG, "Failed to parse upload response.");
                        mUploadDidntComplete = true;
                        setSyncState(SyncState.FAILED_SYNC);
                    }

                    Log.event(Log.EventTag.BACKGROUND, "contactSync,uploadContacts," + newUploadVer);
                    // Set on every outcome, so one response always ends the retry loop.
                    mFinishUploadDiff = true;
                }

                @Override
                public void onException(UCApiException e) {
                    Log.e(LOG_TAG, "onException " + e);
                    // Errors carried in the server's JSON end the loop and go to
                    // handleServerException; any other error is treated as transient and retried.
                    if (e.isErrorFromJson()) {
                        Log.e(LOG_TAG, "Returned JSON when uploading had errors.");
                        mUploadDidntComplete = true;
                        mFinishUploadDiff = true;
                        handleServerException(e);
                    } else {
                        Log.e(LOG_TAG, "Failed to upload contacts. Retrying in 15 seconds.");

                        try {
                            // This is the static Thread.sleep, so it pauses whichever thread runs
                            // this callback.
                            sleep(15000L);
                        } catch (InterruptedException ex) {
                            Log.e(LOG_TAG, "Interrupted whilst sleeping on upload retry! " + ex);
                        }

                        if (shouldStop()) {
                            mFinishUploadDiff = true;
                        }
                    }
                }
            });

            // The same body is sent on every retry.
            request.setData(json.toString());
            request.run();
        }
    }

    /**
     * Returns true only when a kill is requested and neither the active reason is CLEAN_SYNC nor
     * the download version is -1. In that case it also sets FAILED_SYNC, which takes the progress
     * bar to 100 and completes it.
     */
    private boolean shouldStop() {
        boolean shouldStop = false;

        if (mKillThread) {

            // Don't kill the thread if performing a clean sync
            if( (mActiveReason != null) && (mActiveReason == InterruptedReason.CLEAN_SYNC) ||
                    (ContactSync.getDownloadVersion(mContext) == -1) ) {
                Log.d(LOG_TAG, "Ignoring kill thread request because we're clean syncing.");
                return shouldStop;
            }

            final SyncState state = getSyncState();

            if (state == SyncState.UPLOADING_UC || state == SyncState.SYNCING_DIFFS
                    || state == SyncState.FAILED_SYNC) {
                Log.w(LOG_TAG, "Kill request received. Upload did not complete successfully.");
                // Unfinished upload phases mark the upload incomplete so the next SYNC resends
                // diffs.
                mUploadDidntComplete = true;
            }

            Log.i(LOG_TAG, "Kill request received. shouldStop");
            shouldStop = true;
            setSyncState(SyncState.FAILED_SYNC);

        }

        return shouldStop;
    }

    /**
     * The token is read once and reused for every retry. The URL is rebuilt each attempt from the
     * stored merged and unrecognised download versions.
     */
    private void downloadDiffs() {
        setSyncState(SyncState.DOWNLOADING_UC);
        mFinishDownload = false;
        String token = LoginManager.getInstance().getUcapiToken();

        if( token == null ) {
            Log.e(LOG_TAG, "Null access token");
            setSyncState(SyncState.FAILED_SYNC);
            return;
        }

        // Counts attempts, capped at 20, and drives the back-off. fNumRequests is a final copy
        // because the anonymous listener cannot capture a changing local.
        int numRequests=0;
        while(!mFinishDownload) {
            String url = mContactsV2.createDownloadUrl(ContactSync.getDownloadVersion(mContext),
                    ContactSync.getUnrecognisedDownloadVersion(mContext), token);

            Log.d(LOG_TAG, "Submitting request to " + StringUtilities.cleanUriForLogs(url));

            final int fNumRequests = numRequests;

                    BasicUCApiRequest request = new BasicUCApiRequest(
                    url, BasicUCApiRequest.UCApiRequestType.GET, new BasicUCApiRequest.BasicUCApiRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    //unrecognised downloaded version
                    int newUnrecognisedDownloadVersion = mContactsV2.
                            parseUnrecognisedDownloadedUnifiedContactsJson(response, mUCStore,
                                    GlowMessageSender.getInstance());
                    // -2 means no change, values of 0 or more are stored, and anything else only
                    // logs a warning. Unlike the merged version below, -1 is not stored here, and
                    // none of these cases alters the sync state.
                    if (newUnrecognisedDownloadVersion == -2) {
                        Log.i(LOG_TAG, "No changes to report for unrecognised contacts.");
                    } else if (newUnrecognisedDownloadVersion > -1) {
                        ContactSync.setUnrecognisedDownloadVersion(mContext,
                                newUnrecognisedDownloadVersion);
                        Log.i(LOG_TAG, "Set unrecognised version to " + newUnrecognisedDownloadVersion);
                    }
                    else {
                        Log.w(LOG_TAG, "Problem when getting unrecognised contacts. Version: "
                                + newUnrecognisedDownloadVersion);
                    }

                    // merged downloaded version
                    int newDownloadVersion = mContactsV2.
                            parseMergedDownloadedUnifiedContactsJson(response, mUCStore,
                                    GlowMessageSender.getInstance());
                    // -2 reports DOWNLOADED_UC then SYNCED without storing anything. Values of -1
                    // or more are stored, and lower values fail the sync.
                    if (newDownloadVersion == -2) {
                        Log.i(LOG_TAG, "No changes to report on download.");
                        setSyncState(SyncState.DOWNLOADED_UC);
                        setSyncState(SyncState.SYNCED);
                    } else if (newDownloadVersion >= -1) {
                        // Listeners see DOWNLOADED_UC before the new version is persisted.
                        setSyncState(SyncState.DOWNLOADED_UC);
                        ContactSync.setDownloadVersion(mContext, newDownloadVersion);
                        Log.i(LOG_TAG, "Successfully obtained and saved unified contacts. Version=" +
                                ContactSync.getDownloadVersion(mContext));
                        setSyncState(SyncState.SYNCED);
                    } else {
                        Log.e(LOG_TAG, "Problem when parsing contacts.");
                        setSyncState(SyncState.FAILED_SYNC);
                    }

                    Log.event(Log.EventTag.BACKGROUND, "contactSync,downloadContacts," + newDownloadVersion);
                    // Set on every parsed response, so a single response ends the download loop.
                    mFinishDownload = true;

                }

                @Override
                public void onException(final UCApiException e) {
                    Log.e(LOG_TAG, "onException " + e);

                    // As with uploads, JSON-carried errors stop retrying and go to
                    // handleServerException, while other errors back off and retry.
                    if (e.isErrorFromJson()) {
                        //the server rejected the request; stop retrying and let the
                        //error handling decide what to do next.
                        mFinishDownload = true;
                        handleServerException(e);
                    } else {
                        //exponential back-off, capped at 5 minutes
                        long retryTime = (long)(1000.0 *
                                Math.pow(2.0, fNumRequests));

                        if (retryTime > 300000L) {
                            retryTime = 300000L;
                        }

                        Log.e(LOG_TAG, "Failed to download contacts. Retrying in " +
                                retryTime/1000 + " seconds.");

                        try {
                            sleep(retryTime);
                        } catch (InterruptedException ex) {
                            Log.e(LOG_TAG, "Interrupted whilst sleeping on download retry! " + ex);
                        }

                        // Only a kill that shouldStop honours ends the back-off loop early.
                        if (shouldStop()) {
                            mFinishDownload = true;
                        }
                    }
                }
            });

            request.run();

            // Each time the while loop executes we will have triggered a new request using either
            // (a) an incremented download version, or;
            // (b) in the case of a failed download of the same download version, an increase in the
            //     retry time.
            if (numRequests < 20) {
                // Capping the counter keeps the exponent bounded once the delay has reached its
                // 5-minute cap.
                numRequests++;
            }
        }
    }

    /**
     * A 400 keeps the current state and writes CLEAN_SYNC straight into mReason, so the loop runs
     * it next without waiting. A 403 fails the sync, sends an analytics event and logs out. Any
     * other code only fails the sync.
     */
    private void handleServerException(final UCApiException e) {
        int code = e.getErrorCode();

        if (code != 400) {
            setSyncState(SyncState.FAILED_SYNC);
        }

        if (code == 400) {
            Log.e(LOG_TAG, "Received " + e.getErrorCode() + " from server, syncing from -1");
            mReason = InterruptedReason.CLEAN_SYNC;
        } else if (code == 403) {
            Log.e(LOG_TAG, "Received " + e.getErrorCode() + " from server, wiping login.");
            //uh-oh, explicit 403. let's pretend the user logged out so that we can set them up
            //for success.
            EasyTrackerUtils.sendEvent(mContext, "Account", "logout_403",
                    LoginManager.getInstance().getSipUsername(), null);

            LoginManager.getInstance().logout(mContext, true);
        }
    }

    /**
     * Replaces the current listener and restarts the progress thread if a pass is active. When the
     * notification indicator is on, the next diff phase replaces this listener with a
     * NotificationProgressListener.
     */
    public void registerProgressListener(ContactSyncProgressListener progressListener) {
        mProgressListener = progressListener;

        //if there is a task currently running, start the updating thread again.
        if (isProcessingTask()) {
            startNotificationThread();
        }
    }

    /**
     * The previous progress thread is stopped through its flag and an interrupt, and a new one
     * starts with whatever mProgressListener holds now.
     */
    private void startNotificationThread() {
        synchronized (mNotificationThreadLock) {
            if (mNotifyThread != null) {
                Log.i(LOG_TAG, "Stopped a currently active notification thread to start a new one.");
                mNotifyThread.setRunning(false);
                mNotifyThread.interrupt();
                mNotifyThread = null;
            }

            mNotifyThread = new ProgressUpdaterThread(mProgressListener);
            mNotifyThread.start();
        }
    }

    /**
     * onProgress receives values below 100 about once a second; onComplete is called when the
     * percentage reaches 100.
     */
    public interface ContactSyncProgressListener {
        void onProgress(int completePercentage);
        void onComplete();
    }

    /**
     * Polls the outer sync state every second until it reaches 100%, is stopped, or is
     * interrupted.
     */
    class ProgressUpdaterThread extends Thread {
        private boolean mRunning = true;
        private ContactSyncProgressListener mListener;
        private int mSyncCompletePercentage = 0;

        public ProgressUpdaterThread(ContactSyncProgressListener listener) {
            mListener = listener;
        }

        public void setRunning(boolean state) {
            mRunning = state;
        }

        /**
         * Calculates the sync completion percentage from the current sync state.
         */
        private void calculateSyncPercentage() {
            // Reads mState directly rather than through the synchronized getter.
            SyncState state = mState;

            if (state == SyncState.FAILED_SYNC || state == SyncState.SYNCED) {
                mSyncCompletePercentage = 100;
            }
            else if (state == SyncState.SYNCING_DIFFS) {
                // The diff phase maps progress onto 0-50 and never lowers the value. Invalid
                // counters raise it to a floor of 30. For example, after the floor, 120 of 400
                // gives 15 and is ignored, while 300 of 400 gives 37.
                int currentContact = mSync.mCurrentContactNumber;
                int totalContacts = mSync.mTotalContactNumber;

                if (totalContacts > 0 && (currentContact < totalContacts) && (currentContact >= 0)) {
                    float d = (float) currentContact / (float) totalContacts;
                    int completePercentage = (int) (d * 50);

                    if (completePercentage > mSyncCompletePercentage) {
                        mSyncCompletePercentage = completePercentage;
                    }
                } else if (mSyncCompletePercentage < 30) {
                    //put our initial amount at 30. Always start higher than 0 to avoid
                    //confusion.
                    mSyncCompletePercentage = 30;
                }
            }
            else if( state == SyncState.UPLOADING_UC ) {
                // Later phases use fixed values; NONE leaves the percentage unchanged.
                mSyncCompletePercentage = 65;
            }
            else if( state == SyncState.UPLOADED_UC ) {
                mSyncCompletePercentage = 80;
            }
            else if( state == SyncState.DOWNLOADING_UC ) {
                mSyncCompletePercentage = 85;
            }
            else if( state == SyncState.DOWNLOADED_UC ) {
                mSyncCompletePercentage = 95;
            }
        }

        /**
         * Reaching 100 calls onComplete once and ends the loop; any other value goes to
         * onProgress.
         */
        private void updateProgress() {
            calculateSyncPercentage();

            //if we're at 100%, we're done. complete, dismiss the progress bar until task begins
            //again
            if (mSyncCompletePercentage == 100) {
                mListener.onComplete();
                setRunning(false);
            }
            else {
                mListener.onProgress(mSyncCompletePercentage);
            }
        }

        @Override
        public void run() {
            // An interrupt from startNotificationThread ends the loop right away instead of after
            // the sleep.
            while (mRunning) {
                updateProgress();

                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    mRunning = false;
                }
            }

            //we're no longer running, make sure that we destroy ourselves and cause no trouble.
            synchronized (mNotificationThreadLock) {
                // Clears the outer fields, so a listener must be supplied again by the next diff
                // phase or by registerProgressListener.
                mNotifyThread = null;
                mProgressListener = null;
            }
        }
    }

    /**
     * Listener notified when the sync state changes, together with the reason
     * that woke the sync thread up.
     */
    public interface SyncStateChangeListener {
        /**
         * Called on the thread that changed the state, or on the caller's thread for an immediate
         * result; the reason is null outside a pass.
         */
        public void onStateChange(SyncState state, InterruptedReason reason);
    }

    /**
     * Uses the application context, not the thread's, to post and cancel a single ongoing sync
     * notification.
     */
    private class NotificationProgressListener
            implements ContactSyncProgressListener {

        private Context       mContext;
        private NotificationManager mNotificationManager;

        public NotificationProgressListener () {
            mContext = UCApplication.getContext();
            mNotificationManager = (NotificationManager) mContext.getSystemService
                                                          (Context.NOTIFICATION_SERVICE);
        }
        
        /**
         * A fixed id, so each update replaces the same notification and onComplete cancels it.
         */
        private static final int SYNC_NOTIFICATION_ID = 0;

        public void onProgress(int completePercentage) {

            // Built only to carry the icon, ticker text and time into the builder below.
            Notification notification = new Notification(
                android.R.drawable.stat_notify_sync,
                mContext.getString(R.string.app_name)+" "+mContext.getString(R.string.sync),
                System.currentTimeMillis());

            Intent i = new Intent();
            PendingIntent intent = PendingIntent.getActivity(mContext, 0, i, 0);
            
            notification = new Notification.Builder(mContext).setSmallIcon(notification.icon)
                    .setTicker(notification.tickerText).setWhen(notification.when).setContentTitle(
                    mContext.getString(R.string.app_name)+" "+
                    mContext.getString(R.string.sync_in_progress)).setContentText(
                    completePercentage+mContext.getString(R.string.pct_complete)).setContentIntent(intent).build();
            
            // An ongoing notification is not removed by the user clearing notifications while the
            // sync runs.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            
            mNotificationManager.notify(SYNC_NOTIFICATION_ID, notification);

        }

        public void onComplete () {
        
        	// Removes the notification posted by onProgress under the same id.
        	mNotificationManager.cancel(SYNC_NOTIFICATION_ID);
        }
    };
}
