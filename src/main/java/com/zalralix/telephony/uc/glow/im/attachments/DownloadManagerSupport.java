/*
 * Tracks attachment downloads keyed by remote URI, keeping each URI's download ID and each
 * finished file's local path in shared preferences so they survive restarts. init() must run
 * before the other methods: it rebuilds the in-memory maps from those preferences, marking each
 * restored URI FAILED unless its ID has a stored local path, in which case it becomes SUCCESS.
 * download() assigns or reuses an ID, and startDownload() runs
 * NetworkUtilities.downloadWithProgress on a new thread. The listener on that thread updates the
 * state and the progress notification, and on completion it stores the path and broadcasts
 * ACTION_DOWNLOAD_COMPLETE. The helpers that touch the maps synchronize on the instance because
 * that listener updates them from the download thread.
 */
package com.zalralix.telephony.uc.glow.im.attachments;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.NetworkUtilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadManagerSupport {
    public static final String LOG_TAG = "DownloadManagerSupport";
    /**
     * Keys in this preferences file are either a remote URI string holding a long ID, or
     * LOCAL_LOCATION followed by an ID holding a local file path.
     */
    private static final String MANAGER_SUPPORT_PREFS = "uc_download_manager";
    private static final String LOCAL_LOCATION = "local_location";

    /**
     * Negative sentinels passed as the progress argument of displayNotification, so they never
     * collide with a real 0 to 100 percentage.
     */
    private static final int PROGRESS_DOWNLOAD_INDETERMINATE = -1;
    private static final int PROGRESS_DOWNLOAD_FAILED = -2;
    private static final int PROGRESS_DOWNLOAD_COMPLETE = -3;

    private Context mContext;
    private NotificationManager mNotificationManager;
    private SharedPreferences mSharedPrefs;
    /**
     * Remote URI to download ID; getIdForRemoteUri returns 0 when a URI is absent.
     */
    private HashMap<String, Long> mRemoteUriToId = new HashMap<String, Long>();
    /**
     * Reverse of mRemoteUriToId, used by getDownloadState to find a URI from an ID.
     */
    private HashMap<Long, String> mIdToRemoteUri = new HashMap<Long, String>();
    /**
     * State is stored as a DownloadState ordinal and decoded through mDownloadStates.
     */
    private HashMap<String, Integer> mRemoteUriToState = new HashMap<String, Integer>();
    /**
     * Holds entries only for downloads that completed, either in this run or according to the
     * restored preferences.
     */
    private HashMap<Long, String> mIdToLocalLocation = new HashMap<Long, String>();
    /**
     * One builder per URI, reused across progress updates and removed when a download ends so that
     * a retry builds a fresh one.
     */
    private HashMap<Uri, NotificationCompat.Builder> mUriToNotifications = new HashMap<Uri, NotificationCompat.Builder>();
    /**
     * values() returns a new array on every call, so the array is cached for decoding stored
     * ordinals.
     */
    private DownloadState[] mDownloadStates = DownloadState.values(); // cached version

    /**
     * The declaration order matters because mRemoteUriToState stores ordinals.
     */
    private enum DownloadState {
        STOPPED,
        FAILED,
        SUCCESS,
        RUNNING
    }

    /**
     * Initialize the DownloadManagerSupport
     *
     * @param context The context in which the application runs.
     */
    public void init(Context context) {
        // Makes init run once; a later call with another context changes nothing.
        if (mSharedPrefs == null) {
            mContext = context;
            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mSharedPrefs = context.getSharedPreferences(MANAGER_SUPPORT_PREFS, 0);
            Map<String, ?> storedPrefs = mSharedPrefs.getAll();
            Iterator<String> iterator = storedPrefs.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                //We may have prefs keyed by a remote URI, which map that URI to its download ID.
                //But we can also have a pref like "local_location<id>", which maps a download ID to its local path.
                if (key.startsWith(LOCAL_LOCATION)) {
                    try {
                        // For example, the key "local_location1700" yields ID 1700.
                        mIdToLocalLocation.put(Long.parseLong(key.replace(LOCAL_LOCATION, "")), (String) storedPrefs.get(key));
                    } catch (NumberFormatException e) {
                        // A key with a non-numeric suffix is logged and skipped, leaving that ID
                        // without a path.
                        Log.w(LOG_TAG, "Couldn't parse ID to local location: " + key + " " + e);
                    }
                } else {
                    // storeRemoteUri writes these keys with putLong, so the value is read back as
                    // a Long.
                    Long val = (Long) storedPrefs.get(key);
                    //Assume they are failed and we don't want to start them automatically
                    addUriToMap(key, val, DownloadState.FAILED);
                }
            }

            // A second pass is needed because the preferences come back in no fixed order, so a
            // location entry may be read after its URI entry.
            iterator = mRemoteUriToId.keySet().iterator();
            while(iterator.hasNext()) {
                String url = iterator.next();
                if (mIdToLocalLocation.get(mRemoteUriToId.get(url)) != null) {
                    updateUriState(url, DownloadState.SUCCESS);
                }
            }
        }
    }

    /**
     * Translates from the download id returned by download(),
     * to the local uri where it was downloaded
     * @param id From download()
     * @return the local path where an attachment was stored
     */
    public synchronized Uri getLocalUriForDownloadId(long id) {
        String loc = mIdToLocalLocation.get(id);
        return loc == null ? null : Uri.parse("file://"+loc);
    }

    /**
     * Starts a download
     * @return the download id
     */
    public synchronized long download(Context context,
                         final Uri uri,
                         final String destFile,
                         final int length) {

        // 0 means this URI has no ID yet.
        long storedId = getIdForRemoteUri(uri.toString());
        if (storedId == 0) {
            //Never downloaded this before
            storedId = new Date().getTime();
            storeRemoteUri(uri.toString(), storedId);
            addUriToMap(uri.toString(), storedId, DownloadState.STOPPED);
        }

        // A state entry exists here, either restored by init or added just above.
        final DownloadState state = mDownloadStates[mRemoteUriToState.get(uri.toString())];
        // Every state except RUNNING starts a download, so calling this again for a completed URI
        // downloads it again under the same ID.
        switch (state) {
            case RUNNING:
                Log.d(LOG_TAG, "Ignoring download request, one is downloading already for this uri. " + uri);
                break;
            case SUCCESS:
            case FAILED:
            case STOPPED:
                startDownload(uri, storedId, destFile, length);
                break;
        }

        // The same ID is returned whether or not a download was started.
        return storedId;
    }

    /**
     * Simplified support for DownloadManager status values.
     * This just returns STATUS_PENDING, STATUS_RUNNING, STATUS_SUCCESSFUL, or STATUS_FAILED
     * @return the current state
     */
    public synchronized int getDownloadState(long id) {
        // 0 is returned for an unknown ID and matches none of the DownloadManager status values.
        int downloadState = 0;

        //downloadState will be STATUS_PENDING, _RUNNING, _SUCCESSFUL, or _FAILED
        String remoteUri = mIdToRemoteUri.get(id);
        if (remoteUri != null) {
            Integer dlState = mRemoteUriToState.get(remoteUri);
            if (dlState != null) {
                switch (mDownloadStates[dlState]) {
                    case RUNNING:
                        downloadState = DownloadManager.STATUS_RUNNING;
                        break;
                    case SUCCESS:
                        downloadState = DownloadManager.STATUS_SUCCESSFUL;
                        break;
                    case FAILED:
                        downloadState = DownloadManager.STATUS_FAILED;
                        break;
                    case STOPPED:
                        downloadState = DownloadManager.STATUS_PENDING;
                        break;
                }
            }
        }

        return downloadState;
    }

    /**
     * Only SUCCESS sends a broadcast; other states do nothing.
     */
    private void broadcast(Long id, DownloadState state) {
        if (state == DownloadState.SUCCESS) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            broadcastIntent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            // The extra carries the ID returned by download(), so a receiver can pass it to
            // getLocalUriForDownloadId.
            mContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Marks the download as running and downloads on a background thread.
     */
    private void startDownload(final Uri uri,
                               final long id,
                               final String destFile,
                               final int length) {

        final String targetLoc = uri.toString();
        // RUNNING is set before the thread starts, so a second download() call for this URI is
        // ignored while the first is active.
        updateUriState(targetLoc, DownloadState.RUNNING);
        displayNotification(uri, id, PROGRESS_DOWNLOAD_INDETERMINATE);
        Thread dlThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, Thread.currentThread().getName() + " started");

                NetworkUtilities.OnProgressListener listener = new NetworkUtilities.OnProgressListener() {
                    private boolean mSetIndeterminate = false;

                    @Override
                    public void onProgress(int current, int max) {
                        // A max of 0 means the total is unknown; the flag keeps the indeterminate
                        // notification from being posted again on every callback.
                        if (max == 0 && !mSetIndeterminate) {
                            displayNotification(uri, id, PROGRESS_DOWNLOAD_INDETERMINATE);
                            mSetIndeterminate = true;
                        } else if (max != 0) {
                            // The long cast keeps the multiplication from overflowing an int; for
                            // example, 1,500,000 of 3,000,000 gives 50.
                            displayNotification(uri, id, (int) ((long) current * 100 / max));
                        }
                    }

                    @Override
                    public void onComplete() {
                        updateUriState(targetLoc, DownloadState.SUCCESS);
                        displayNotification(uri, id, PROGRESS_DOWNLOAD_COMPLETE);
                        // Removing the builder makes a later retry start from a new downloading
                        // notification instead of the old one.
                        synchronized (DownloadManagerSupport.this) { mUriToNotifications.remove(uri); }
                        // The path is stored before the broadcast so that a receiver can already
                        // resolve the ID to a local Uri.
                        storeLocalUri(id, destFile);
                        broadcast(id, DownloadState.SUCCESS);
                    }

                    @Override
                    public void onFailed() {
                        updateUriState(targetLoc, DownloadState.FAILED);
                        displayNotification(uri, id, PROGRESS_DOWNLOAD_FAILED);
                        // On failure no local path is stored, so getLocalUriForDownloadId keeps
                        // returning null for this ID.
                        synchronized (DownloadManagerSupport.this) { mUriToNotifications.remove(uri); }
                    }
                };

                NetworkUtilities.downloadWithProgress(targetLoc, destFile, length, listener);
                Log.i(LOG_TAG, Thread.currentThread().getName() + " is finishing");
            }
        });

        // The thread is named after the file name so the start and finish log lines can be
        // matched.
        dlThread.setName("DownloadThread " + uri.getLastPathSegment());
        dlThread.start();
    }

    /**
     * UI Notification "popup" when downloading or download is done or failed
     * Updates the notification map.
     */
    private synchronized void displayNotification(Uri uri, long id, int progress) {
        // Reusing the builder keeps the title, icon and click intent set on the first call.
        NotificationCompat.Builder builder = mUriToNotifications.get(uri);
        if (builder == null) {
            // First time we put this notification up for this download
            builder = new NotificationCompat.Builder(mContext);

            // Notification of downloading type
            builder.setContentTitle(mContext.getString(R.string.chat_attachment_download))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .setContentText(mContext.getString(R.string.downloading) + " " + uri.getLastPathSegment());

            // Intent with download ID broadcast when the notification is clicked
            Intent intent = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            // The long ID is reduced modulo Integer.MAX_VALUE to fit an int; 1700000000000 becomes
            // 1340435223, and this same value is the notification ID and the request code that
            // keeps pending intents for different downloads apart.
            PendingIntent pintent = PendingIntent.getBroadcast(mContext, (int)(id%Integer.MAX_VALUE), intent, 0);
            builder.setContentIntent(pintent);
        }

        if (progress == PROGRESS_DOWNLOAD_INDETERMINATE) {
            // The indeterminate flag makes the max and current values irrelevant.
            builder.setProgress(100, 0, true);
        } else if (progress == PROGRESS_DOWNLOAD_FAILED) {
            // A max of 0 removes the bar, and turning off ongoing lets the user dismiss the
            // failure notice.
            builder.setProgress(0, 0, false);
            builder.setOngoing(false);
            // Change to warning icon to show network failed
            builder.setSmallIcon(android.R.drawable.stat_sys_warning);
            builder.setContentText(mContext.getString(R.string.chat_msg_download_failed) + ": "+ uri.getLastPathSegment());
        } else if (progress == PROGRESS_DOWNLOAD_COMPLETE) {
            // Completion cancels the notification and returns before the builder is stored again.
            mNotificationManager.cancel((int)(id%Integer.MAX_VALUE));
            return;
        } else {
            builder.setProgress(100, progress, false);
        }
        // The builder is stored so that later updates for this URI reuse it.
        mUriToNotifications.put(uri, builder);

        Notification notification = builder.build();
        mNotificationManager.notify((int)(id%Integer.MAX_VALUE), notification);
    }

    /**
     * Writes both directions of the ID mapping together so that lookups by URI and by ID agree.
     */
    private synchronized void addUriToMap(String uri, Long id, DownloadState state) {
        mRemoteUriToId.put(uri, id);
        mIdToRemoteUri.put(id, uri);
        mRemoteUriToState.put(uri, state.ordinal());
    }

    private synchronized void updateUriState(String uri, DownloadState state) {
        mRemoteUriToState.put(uri, state.ordinal());
    }

    private void storeRemoteUri(String key, long val) {
        // commit writes synchronously, so the ID is persisted before download() starts the
        // transfer.
        mSharedPrefs.edit().putLong(key, val).commit();
    }

    private synchronized void storeLocalUri(long id, String localUri) {
        // This key format is the one init parses back into mIdToLocalLocation.
        mSharedPrefs.edit().putString(LOCAL_LOCATION + id, localUri).commit();
        mIdToLocalLocation.put(id, localUri);
    }

    private synchronized long getIdForRemoteUri(String key) {
        return mRemoteUriToId.get(key) == null ? 0 : mRemoteUriToId.get(key);
    }
}
