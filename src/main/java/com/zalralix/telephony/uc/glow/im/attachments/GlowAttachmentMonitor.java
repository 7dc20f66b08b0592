package com.zalralix.telephony.uc.glow.im.attachments;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.StringUtilities;
import com.zalralix.telephony.uc.util.UIUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitors a message attachment, starts downloads and reports upload/download
 * status. <br>
 * <br>
 * This centralizes the application logic to monitor attachment download/uploads
 * as well as display status to the end users. This requires a message as well
 * as a context to initialize.
 */
public class GlowAttachmentMonitor extends BroadcastReceiver implements UCDownloadManager.DownloadListener {
    /**
     * Log tag
     */
    public static final String LOG_TAG = "GlowAttachmentMonitor";

    /**
     * Attachment states for download and upload
     */
    public static enum AttachmentState {
        UNKNOWN,
        PENDING_UPLOAD,
        UPLOADING_THUMBNAIL,
        UPLOADED_THUMBNAIL,
        UPLOADING_CONTENT,
        UPLOADED_NO_CACHE,
        UPLOADED_NO_CACHE_DOWNLOADING,
        UPLOADED_CACHED,
        PENDING_DOWNLOAD,
        DOWNLOADING,
        DOWNLOADED,
        UPLOAD_FAILED,
        DOWNLOAD_FAILED,
        INVALID
    }

    /**
     * Attachment listener to report upload/download status and progress
     */
    public interface AttachmentListener {
        /**
         * Attachment progress report
         * @param state Attachment state
         * @param bytesDone Bytes done
         * @param bytesTotal Total bytes
         * @param progress Progress String
         */
        public abstract void onProgress(
                AttachmentState state,
                long bytesDone,
                long bytesTotal,
                String progress);

        /**
         * Attachment state has changed
         * @param state Current state
         * @param info Optional information such as a local attachment URI or an error message.
         */
        public abstract void onAttachmentStateChange(AttachmentState state, String info);
    }

    /**
     * List of listeners
     */
    private List<AttachmentListener> mAttachmentListeners = new ArrayList<>();

    /**
     * Message for direction and other meta-data
     */
    private Message mMessage;

    /**
     * Local attachment URI
     */
    private Uri mLocalUri;

    /**
     * Extracted from attachments
     */
    private Message.Attachment mAttachment;

    /**
     * Local context to register receivers, start services and manipulate
     * resources/assets.
     */
    private Context mContext;

    /**
     * State for attachment
     */
    private AttachmentState mAttachmentState = AttachmentState.UNKNOWN;

    /**
     * True if this is a download
     */
    private boolean mIsDownload = false;

    /**
     * Initializes a download monitor for the specified message. A context is
     * required to perform resource lookup, register a broadcast reciever and
     * perform file path operations.
     *
     * @param context Context
     * @param message Message
     */
    public GlowAttachmentMonitor(Context context, Message message) {
        // Cache key vars
        mContext = context;
        mMessage = message;

        // Hook up attachment
        hookAttachment();
    }

    /**
     * Clean up (unregister receivers)
     */
    public void cleanUp() {
        // If onReceive has already unregistered the upload receiver, this call does nothing.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        if (mAttachment != null && !TextUtils.isEmpty(mAttachment.getContentUrl())) {
            UCDownloadManager.getInstance().unregisterDownloadListener(mAttachment.getContentUrl(), this);
        }
    }

    /**
     * Sets this monitor's attachment and local URI, determines the attachment state,
     * sets {@link #mIsDownload} from that state and begins listening to upload
     * broadcasts and download callbacks.
     */
    private void hookAttachment() {
        // Find the first attachment if it exists.
        Message.Attachment[] attachments = mMessage.getAttachments();
        // Only the first attachment is monitored. With none, mAttachment stays null.
        if (attachments != null && attachments.length > 0) {
            mAttachment = attachments[0];
        }

        // Find local URI
        List<Uri> localUris = mMessage.getLocalAttachmentsNeedingUpload();
        // Only the first local URI needing upload is kept. The list itself must not be null.
        if (localUris.size() > 0) {
            mLocalUri = localUris.get(0);
        }

        // Determine current state
        mAttachmentState = updateAttachmentState();

        // Only the states listed here make this monitor a download. Every other state, including
        // UNKNOWN, leaves mIsDownload false. Then getProgress() asks the upload manager, and
        // start() does not download.
        switch (mAttachmentState) {
            case DOWNLOADING:
            case DOWNLOAD_FAILED:
            case DOWNLOADED:
            case INVALID:
            case PENDING_DOWNLOAD:
            case UPLOADED_NO_CACHE:
            case UPLOADED_NO_CACHE_DOWNLOADING:
                mIsDownload = true;
                break;
        }

        //
        // Register upload listener(s)
        //
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                this,
                new IntentFilter("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.ACTION_GLOW_UPLOAD"));

        // Register download listener for the server-based source URI.
        if (mAttachment != null && !TextUtils.isEmpty(mAttachment.getContentUrl())) {
            // Download callbacks are keyed by the remote content URL, so a message without one
            // receives no download events.
            UCDownloadManager.getInstance().registerDownloadListener(mAttachment.getContentUrl(), this);
        }
    }

    /**
     * Determines the current attachment state and returns it.
     * @return Updated attachment state
     */
    private AttachmentState updateAttachmentState() {
        // Return value for initial state
        AttachmentState state = AttachmentState.UNKNOWN;

        // Look for invalid message types
        if (mAttachment != null) {
            String type = mAttachment.getContentType();
            // These types carry no downloadable file. A null content URL is also INVALID. This
            // early return skips both the download-manager and upload-manager lookups.
            if ("contact".equals(type) || "location".equals(type) || "sticker".equals(type) || mAttachment.getContentUrl() == null) {
                state = AttachmentState.INVALID;
                return state;
            }
        }

        // Only an incoming message that has an attachment takes the download path. Everything
        // else, including an incoming message without attachments, is resolved through the upload
        // manager and the database fields.
        if (mAttachment != null && mMessage.getMessageState() == Message.MessageState.INCOMING) {
            // This is an incoming message. Use the download manager to determine the state.

            // Determine if the attachment has already been downloaded. Get the local URI
            Uri uri = Uri.parse(mAttachment.getContentUrl());
            Uri localUri = mMessage.getLocalUriForRemoteUri(uri);
            boolean hasAttachment = UriUtils.verifyLocalUriExists(mContext, localUri);
            if (hasAttachment) {
                // Verify that we have the attachment
                state = AttachmentState.DOWNLOADED;
            } else {
                // Don't know state yet
                // Read download information
                long id = UCDownloadManager.getInstance().getDownloadIdForUri(mAttachment.getContentUrl());
                // The returned status decides the state only for the five DownloadManager statuses
                // handled below. Any other value leaves the state UNKNOWN.
                UCDownloadManager.DownloadState downloadState = UCDownloadManager.getInstance().getDownloadState(mContext, id);
                switch (downloadState.getStatus()) {
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_PAUSED:
                        state = AttachmentState.PENDING_DOWNLOAD;
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        state = AttachmentState.DOWNLOADING;
                        break;
                    case DownloadManager.STATUS_FAILED:
                        state = AttachmentState.DOWNLOAD_FAILED;
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        state = AttachmentState.DOWNLOADED;
                        break;
                }
            }

            // Reached when the download status matched none of the cases above. The message
            // database is then used as the fallback.
            if (state == AttachmentState.UNKNOWN) {
                // Still undetermined, fall back to message database value
                state = AttachmentState.PENDING_DOWNLOAD;

                // Verify that we have it here
                switch (mMessage.getMessageState()) {
                    case INCOMING:
                        // This should be pending download
                        state = AttachmentState.PENDING_DOWNLOAD;
                        break;
                    case NOT_SENT:
                    case SHOULD_SEND:
                    case CREATED:
                        state = AttachmentState.PENDING_UPLOAD;
                        break;
                    case SENT:
                        // Should be an error...we have it here, but it did not upload to the
                        // server. This is more of a remote download that is sent thumbnail
                        // versus outbound that is waiting to upload.
                        state = AttachmentState.UPLOADED_THUMBNAIL;
                        break;
                }
            }

        } else {

            // Check the upload manager's state.
            UploadInfo info = GlowUploadManager.getInstance().getUploadState(mMessage);
            if (info != null) {
                state = info.state;
            } else {
                // No upload info, depend on DB fields
                state = AttachmentState.UNKNOWN;
            }

            if (state == AttachmentState.UNKNOWN) {

                // There is no upload info at all, fall back to DB fields
                Message.AttachmentUploadState uploadState = mMessage.getAttachmentUploadState();
                switch (uploadState) {
                    case NOT_UPLOADED:
                        // NOT_UPLOADED with no local URI leaves the state UNKNOWN. That is what
                        // lets the outgoing-message cache check below run.
                        if (mLocalUri != null) {
                            state = AttachmentState.PENDING_UPLOAD;
                        }
                        break;
                    case THUMBNAIL_UPLOADED:
                        state = AttachmentState.UPLOADED_THUMBNAIL;
                        break;
                    case CONTENT_AND_THUMBNAIL_UPLOADED:
                    case CONTENT_UPLOADED:
                        state = AttachmentState.UPLOADED_CACHED;
                        break;
                }
            }

            // Determine if this is outgoing
            boolean isOutgoing = mMessage.getMessageState() == Message.MessageState.SENT ||
                    mMessage.getMessageState() == Message.MessageState.SHOULD_SEND;

            // If this is an outgoing message and there is a URI but no local URI, check for a local URI
            // The URI may still be cached for send, but the info purged from the upload manager.
            if (state == AttachmentState.UNKNOWN && isOutgoing && mAttachment != null && mAttachment.getContentUrl() != null && mLocalUri == null) {
                // This is an outgoing message that has been uploaded. If the user downloads the attachment
                // it should go from: UPLOADING -> UPLOADED_CACHED -> ... The problem is that the upload
                // manager doesn't come into play. It goes from UPLOADING -> DOWNLOADING -> DOWNLOADED.
                // This is because the URL is known, it just doesn't have a local URI.
                Uri uri = Uri.parse(mAttachment.getContentUrl());
                Uri localUri = mMessage.getLocalUriForRemoteUri(uri);
                Log.d(LOG_TAG, "Local uri: " + localUri);
                if (localUri != null && UriUtils.verifyLocalUriExists(mContext, localUri)) {
                    // Found in local cache.
                    state = AttachmentState.UPLOADED_CACHED;
                } else {
                    // This may or may not be downloading
                    state = AttachmentState.UPLOADED_NO_CACHE;
                    // -1 means no download is registered for this URL. Any other id means the
                    // attachment is being fetched even though nothing is cached locally yet.
                    long id = UCDownloadManager.getInstance().getDownloadIdForUri(uri);
                    if (id != -1) {
                        state = AttachmentState.UPLOADED_NO_CACHE_DOWNLOADING;
                    }
                }
            }
        }

        Log.d(LOG_TAG, "Message " + mMessage.getGlobalId() + " with local " + mLocalUri + " and att " + mAttachment + " is in state " + state.name());
        return state;
    }

    /**
     * Gets the attachment state
     *
     * @return Attachment state
     */
    public AttachmentState getAttachmentState() {
        return mAttachmentState;
    }

    /**
     * Gets the monitored message
     * @return Message
     */
    public Message getMessage() { return mMessage; }

    /**
     * Gets the monitored attachment
     * @return Attachment
     */
    public Message.Attachment getAttachment() {
        return mAttachment;
    }

    /**
     * Gets the local attachment URI
     * @return Local URI
     */
    public Uri getLocalUri() {
        return mLocalUri;
    }

    /**
     * Gets the download progress as byte progress (value, total)
     * @return Progress as long[2] with [0]: Current progress, [1]: total
     */
    public long[] getProgress() {
        // A download with no content URL reports { 0, 0 } instead of querying either manager.
        if (mIsDownload && mAttachment != null && mAttachment.getContentUrl() != null) {
            return UCDownloadManager.getInstance().getProgress(mAttachment.getContentUrl());
        } else if (!mIsDownload) {
            // Upload progress is looked up by the message's global id, not by attachment.
            return GlowUploadManager.getInstance().getProgress(mMessage.getGlobalId());
        }
        return new long[]{ 0L, 0L };
    }

    /**
     * Adds a listener
     * @param listener Listener
     */
    public void addListener(AttachmentListener listener) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!mAttachmentListeners.contains(listener)) {
            mAttachmentListeners.add(listener);
        }
    }

    /**
     * Removes a listener
     * @param listener Listener
     */
    public void removeListener(AttachmentListener listener) {
        mAttachmentListeners.remove(listener);
    }

    /**
     * Pausing is not supported; does nothing.
     */
    public void pause() {

    }

    /**
     * Starts the attachment download. Uploads are not started here.
     * @return true if a download was started
     */
    public boolean start() {

        if (mIsDownload) {
            if (mAttachment == null || mAttachment.getContentUrl() == null) {
                Log.e(LOG_TAG, "Cannot start download, no valid attachment info. Attachment: " + mAttachment);
                // These early returns only log. Listeners get no state change, unlike the failures
                // below, which report DOWNLOAD_FAILED.
                return false;
            }

            // Add check for local attachment
            Uri uri = Uri.parse(mAttachment.getContentUrl());

            // Add check to see if the URL has already been downloaded
            Uri attUri = mMessage.getLocalUriForRemoteUri(uri);
            // Only the presence of a local mapping is checked here, not whether the file still
            // exists. Any mapping stops a new download.
            if (attUri != null) {
                Log.d(LOG_TAG, "Not starting download for attachment. It has already been downloaded. " + mAttachment);
                return false;
            }

            // Add check to see if it is downloading already
            long id = UCDownloadManager.getInstance().getDownloadIdForUri(uri);
            // -1 means no download is tracked for this URL. Any other id means one is already in
            // progress, so a second one is not queued.
            if (id != -1) {
                Log.d(LOG_TAG, "Not starting download for attachment. It is already being downloaded. " + mAttachment);
                return false;
            }

            // Start the download. If it is a file attachment, use a path.
            if ("file".equals(mAttachment.getContentType())) {

                // Get local dir
                File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                // Create it
                if (!root.exists()) {
                    root.mkdirs();
                }

                // Attempt to exract the extension for the MIME type
                String extension = StringUtilities.getFileExtensionFromMimetype(mAttachment.getContentMimetype());

                // Get local file name
                String name = new File(mAttachment.getContentMetaValueAsString("contentFilename")).getName();
                // A name that already contains a dot keeps whatever suffix it has, so "report.pdf"
                // stays "report.pdf". A name without a dot gets the MIME-derived extension
                // appended directly, so any separating dot must come from
                // getFileExtensionFromMimetype.
                if (name.contains(".")) {
                    // Reset extension
                    extension = "";
                }
                File dstFile = new File(root, name + extension);
                // The name comes from message metadata, so the canonical-path check stops it from
                // leaving the downloads directory. For example, a contentFilename of "a/.." gives
                // the name "..". That name contains a dot, so no extension is added, and root/..
                // resolves to the parent directory. The check then fails and the attachment is
                // marked DOWNLOAD_FAILED.
                if (!isInsideDirectory(root, dstFile)) {
                    Log.e(LOG_TAG, "Invalid file name for file attachment. " + mAttachment);
                    setState(AttachmentState.DOWNLOAD_FAILED, mContext.getString(R.string.chat_msg_download_failed));
                    return false;
                }
                String dstFilePath = dstFile.getAbsolutePath();

                // Start the file based download
                Log.i(LOG_TAG, "Downloading file " + uri + " to " + dstFilePath);

                // Start the download
                if (UCDownloadManager.getInstance().download(mContext, getMessage(), mAttachment, dstFilePath, false, this) != -1) {
                    Log.d(LOG_TAG, "Started file download for " + uri);
                    return true;
                } else {
                    Log.e(LOG_TAG, "Failed to start download for file attachment. " + mAttachment);
                    setState(AttachmentState.DOWNLOAD_FAILED, mContext.getString(R.string.chat_msg_download_failed));
                }

            } else {

                // Start the download
                if (UCDownloadManager.getInstance().download(mContext, mMessage, mAttachment, null, true, this) != -1) {
                    Log.d(LOG_TAG, "Started download for " + uri);
                    return true;
                } else {
                    Log.e(LOG_TAG, "Failed to start download for attachment. " + mAttachment);
                    setState(AttachmentState.DOWNLOAD_FAILED, mContext.getString(R.string.chat_msg_download_failed));
                }

            }

        } else {
            Log.e(LOG_TAG, "TODO: upload. State: " + mAttachmentState);
        }

        return false;
    }

    /**
     * Checks whether a file lies within the given directory
     * @param dir Directory
     * @param file File
     * @return true if the file is located inside the directory
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling directory with the same prefix from matching.
            // Without it, "/sdcard/Download2/x" would pass for root "/sdcard/Download". Canonical
            // paths also resolve ".." and symbolic links before the comparison.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets attachment the download monitor state, notifies listeners on state
     * change
     *
     * @param state Attachment state
     * @param info  Optional information such as an error message or an URI
     */
    private void setState(AttachmentState state, String info) {
        // The state is stored before listeners are notified, so getAttachmentState() called inside
        // a callback returns the new state.
        mAttachmentState = state;
        Log.i(LOG_TAG, "setState: " + state + " info:" + info);
        // Listeners are called synchronously on the calling thread. A listener that adds or
        // removes listeners from inside a callback makes the ArrayList iterator throw
        // ConcurrentModificationException.
        for (AttachmentListener listener : mAttachmentListeners) {
            listener.onAttachmentStateChange(state, info);
        }
    }

    /**
     * Gets the attachment progress string
     * @param bytesDone Bytes done
     * @param bytesTotal Total bytes
     * @return Progress string (~ 400 KB / 3.4 mb)
     */
    public String getProgress(long bytesDone, long bytesTotal) {
        return UIUtilities.humanReadableByteCount(bytesDone) +
                " / " + UIUtilities.humanReadableByteCount(bytesTotal);
    }

    /**
     * Implements callback for {@link UCDownloadManager.DownloadListener}
     * @param entry Local URI of the downloaded attachment
     */
    @Override
    public void onDownloadCompleted(Uri entry) {
        // The local URI of the finished download is passed to listeners as the info string.
        setState(AttachmentState.DOWNLOADED, entry.toString());
    }

    /**
     * Implements callback for {@link UCDownloadManager.DownloadListener}
     * @param downloadStatus Download status.
     */
    @Override
    public void onDownloadFailed(UCDownloadManager.DownloadState downloadStatus) {
        Log.i(LOG_TAG, "onDownloadFailed: " + downloadStatus);
        String msg;

        // Only missing storage and insufficient space get specific messages. Every other reason
        // uses the generic download failure text.
        switch (downloadStatus.getReason()) {
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                msg = mContext.getString(R.string.chat_msg_download_no_storage_card);
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                msg = mContext.getString(R.string.chat_msg_download_not_enough_space);
                break;
            default:
                msg = mContext.getString(R.string.chat_msg_download_failed);
        }

        // Report the error
        setState(AttachmentState.DOWNLOAD_FAILED, msg);
    }

    /**
     * Callback for external mounted media
     */
    @Override
    public void onExternalMediaMounted() {
        // A media mount event is reported as a failed download, with its own message.
        setState(AttachmentState.DOWNLOAD_FAILED, mContext.getString(R.string.error_mounted_drive));
    }

    /**
     * Callback for download progress
     */
    @Override
    public void onDownloadProgress(long bytesSoFar, long totalBytes) {
        // The first progress callback moves the state to DOWNLOADING. Listeners therefore see the
        // state change before the first onProgress call.
        if (mAttachmentState != AttachmentState.DOWNLOADING) {
            setState(AttachmentState.DOWNLOADING, null);
        }
        for (AttachmentListener listener : mAttachmentListeners) {
            listener.onProgress(mAttachmentState, bytesSoFar, totalBytes,
                    getProgress(bytesSoFar, totalBytes));
        }
    }

    /**
     * Handles upload state broadcasts from the upload manager
     * @param context Context
     * @param intent Intent from the upload manager
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // All upload broadcasts share one action. matches() keeps only those that belong to this
        // monitor's message.
        if (intent != null && GlowUploadManager.matches(intent, mMessage)) {
            // Read state
            String uploadState = intent.getStringExtra("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOAD_STATE");
            // Content completion is terminal for the upload, so the receiver is removed here.
            // After that, later broadcasts, including error states, no longer reach this monitor.
            // A thumbnail completion keeps the receiver registered.
            if ("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOADED_CONTENT".equals(uploadState)) {
                // Report upload fully completed
                setState(AttachmentState.UPLOADED_CACHED, null);

                // Unregister for upload
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
            } else if ("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOADED_THUMBNAIL".equals(uploadState)) {
                // Report upload  thumbnail upload
                setState(AttachmentState.UPLOADED_THUMBNAIL, null);

            } else if (
                    "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOADING_CONTENT".equals(uploadState) ||
                    "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOADING_THUMBNAIL".equals(uploadState)
                    ) {

                // The thumbnail and content phases map to separate states, so a change from
                // thumbnail to content upload is reported as a state change.
                AttachmentState uploadType = null;
                if ("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOADING_THUMBNAIL".equals(uploadState)) {
                    uploadType = AttachmentState.UPLOADING_THUMBNAIL;
                } else {
                    uploadType = AttachmentState.UPLOADING_CONTENT;
                }

                // Report the state change
                if (mAttachmentState != uploadType) {
                    setState(uploadType, null);
                }

                // Read progress
                final long bytesSoFar = intent.getLongExtra("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.BYTES_DONE", 0);
                final long totalBytes = intent.getLongExtra("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.TOTAL_BYTES", 0);

                // Report progress
                for (AttachmentListener listener : mAttachmentListeners) {
                    listener.onProgress(mAttachmentState, bytesSoFar, totalBytes,
                            getProgress(bytesSoFar, totalBytes));
                }
            } else if ("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.NETWORK_FAILED".equals(uploadState)) {
                // Report the error
                setState(AttachmentState.UPLOAD_FAILED, mContext.getString(R.string.error_upload_connection_lost));
            } else if ("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.GENERIC_ERROR".equals(uploadState)) {
                // Report the error
                setState(AttachmentState.UPLOAD_FAILED, mContext.getString(R.string.error_upload_failed));
            } else if ("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.CORRUPT_FILE".equals(uploadState)) {
                // Report the error
                setState(AttachmentState.UPLOAD_FAILED, mContext.getString(R.string.error_upload_corrupt_missing_file));
            }
        }
    }
}
