/*
 * Starts attachment uploads for chat messages and tracks them, keeping one UploadInfo per message
 * global ID in a concurrent map and reporting every state change as a local broadcast. upload()
 * checks the map, registers the message as pending, and then calls doUpload(). doUpload() gets the
 * server from the "GLOW_IM" connection and hands the message to an AttachmentUploader. The
 * uploader's listener callbacks update the map entry, save attachment data to the message store
 * and broadcast. The shared instance needs init() before upload(), because broadcasts use the
 * Android context and storing uses the UC context. Receivers can pair a broadcast with a message
 * through matches().
 */
package com.zalralix.telephony.uc.glow.im.attachments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlowUploadManager implements IGlowUploader {
    public static final String LOG_TAG = "GlowUploadManager";

    /**
     * Action of every broadcast sent here; the EXTRA_KEY constants name its extras, and the
     * EXTRA_VALUE constants below are the possible values of the upload-state extra.
     */
    public static final String BROADCAST_ACTION_GLOW_UPLOAD = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.ACTION_GLOW_UPLOAD";

    public static final String EXTRA_KEY_MESSAGE_INFO_GLOBAL_ID = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.MESSAGE_INFO_GLOBAL_ID";
    public static final String EXTRA_KEY_MESSAGE_INFO_MESSAGE_ID = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.MESSAGE_INFO_MESSAGE_ID";
    public static final String EXTRA_KEY_MESSAGE_INFO_ROOM_ID = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.MESSAGE_INFO_ROOM_ID";
    public static final String EXTRA_KEY_MESSAGE_INFO_SENDER_ID = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.MESSAGE_INFO_SENDER_ID";
    public static final String EXTRA_KEY_UPLOAD_STATE = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOAD_STATE";

    /**
     * Only progress broadcasts carry these two extras, because sendBroadcast adds them only for
     * non-negative counts; they are stored as longs.
     */
    public static final String EXTRA_KEY_BYTES_DONE = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.BYTES_DONE";
    public static final String EXTRA_KEY_TOTAL_BYTES = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.TOTAL_BYTES";

    /**
     * The associated attachment's local file is corrupt, no longer exists or has no mime type.
     */
    public static final String EXTRA_VALUE_UPLOAD_STATE_CORRUPT_FILE = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.CORRUPT_FILE";

    /**
     * A network issue was encountered.
     */
    public static final String EXTRA_VALUE_UPLOAD_STATE_NETWORK_FAILED = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.NETWORK_FAILED";

    /**
     * A generic error was encountered.
     */
    public static final String EXTRA_VALUE_UPLOAD_STATE_GENERIC_ERROR = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.GENERIC_ERROR";

    /**
     * Uploading of the full-size files for the attachments is currently underway.
     */
    public static final String EXTRA_VALUE_UPLOAD_STATE_UPLOADING_CONTENT = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOADING_CONTENT";

    /**
     * Uploading of the thumbnails for the attachments is currently underway.
     */
    public static final String EXTRA_VALUE_UPLOAD_STATE_UPLOADING_THUMBNAIL = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOADING_THUMBNAIL";

    /**
     * Uploading of the full-size files for the attachments has finished
     * successfully.
     */
    public static final String EXTRA_VALUE_UPLOAD_STATE_UPLOADED_CONTENT = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOADED_CONTENT";

    /**
     * Uploading of the thumbnails for the attachments has finished
     * successfully.
     */
    public static final String EXTRA_VALUE_UPLOAD_STATE_UPLOADED_THUMBNAIL = "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOADED_THUMBNAIL";

    /**
     * Set by init(); storeAttachments reads the message store from it, and sendBroadcast needs
     * mContext for LocalBroadcastManager.
     */
    private UCContext mUCContext;
    private Context mContext;

    // global message ID => UploadInfo
    private Map<String, UploadInfo> mUploadInfos = new ConcurrentHashMap<String, UploadInfo>();

    /**
     * Created lazily by getInstance(); the protected constructor leaves both contexts null until
     * init() runs.
     */
    private static GlowUploadManager instance = null;

    protected GlowUploadManager() {
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each create a manager.
     */
    public static synchronized GlowUploadManager getInstance() {
        if (instance == null) {
            instance = new GlowUploadManager();
        }
        return instance;
    }

    /**
     * Must run before upload() or any broadcast, since both contexts are dereferenced there;
     * calling it again replaces both.
     */
    public void init(Context context, UCContext ucContext) {
        this.mContext = context;
        this.mUCContext = ucContext;
    }

    /**
     * Builds one broadcast carrying the four message IDs and the state; a negative count means
     * unknown and leaves that extra out, so bytesDone 4096 with totalBytes 10000 adds both, while
     * -1 adds neither.
     */
    private void sendBroadcast(String uploadState, String globalId, String messageId, String senderId, String roomId, long bytesDone, long totalBytes) {
        Intent i = new Intent(BROADCAST_ACTION_GLOW_UPLOAD);
        i.putExtra(EXTRA_KEY_MESSAGE_INFO_GLOBAL_ID, globalId);
        i.putExtra(EXTRA_KEY_MESSAGE_INFO_MESSAGE_ID, messageId);
        i.putExtra(EXTRA_KEY_MESSAGE_INFO_ROOM_ID, roomId);
        i.putExtra(EXTRA_KEY_MESSAGE_INFO_SENDER_ID, senderId);
        i.putExtra(EXTRA_KEY_UPLOAD_STATE, uploadState);
        if (bytesDone >= 0) {
            i.putExtra(EXTRA_KEY_BYTES_DONE, bytesDone);
        }
        if (totalBytes >= 0) {
            i.putExtra(EXTRA_KEY_TOTAL_BYTES, totalBytes);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * Status-only form: it passes -1 for both counts, so no byte extras are attached.
     */
    private void sendBroadcast(String uploadState, Message message) {
        sendBroadcast(uploadState, message, -1, -1);
    }

    private void sendBroadcast(String uploadState, Message message, long bytesDone, long totalBytes) {
        sendBroadcast(uploadState, message.getGlobalId(), message.getMessageId(), message.getSenderId(), message.getRoomId(), bytesDone, totalBytes);
    }

    /**
     * Only changes an entry that already exists; for an unregistered message nothing is stored,
     * though the caller still broadcasts.
     */
    private void updateState(Message message, GlowAttachmentMonitor.AttachmentState newState) {
        UploadInfo uploadInfo = mUploadInfos.get(message.getGlobalId());
        if (uploadInfo != null) {
            uploadInfo.state = newState;
        }
    }

    /**
     * Same rule as updateState: an unknown global ID is ignored.
     */
    private void updateProgress(String messageGlobalId, long bytesDone, long totalBytes) {
        UploadInfo uploadInfo = mUploadInfos.get(messageGlobalId);
        if (uploadInfo != null) {
            uploadInfo.bytesDone = bytesDone;
            uploadInfo.totalBytes = totalBytes;
        }
    }

    /**
     * Saves the uploaded attachment data and records CONTENT_UPLOADED or THUMBNAIL_UPLOADED only
     * when that save touched at least one row; an exception is logged and swallowed, so the caller
     * still goes on to broadcast.
     */
    private void storeAttachments(final Message message, boolean isContent) {
        try {
            if (mUCContext.getGlowMessageStore().updateMessageAttachments(message) > 0) {
                mUCContext.getGlowMessageStore().updateMessageUploadAttachmentState(message, isContent ? Message.AttachmentUploadState.CONTENT_UPLOADED : Message.AttachmentUploadState.THUMBNAIL_UPLOADED);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "storeAttachmentInfo: " + e);
        }
    }

    /**
     * Starts the upload for a message that registerUpload has already put in the map. With no
     * server, the entry is marked UPLOAD_FAILED and a network-failure broadcast is sent.
     */
    private void doUpload(final Message message) {
        // The server comes from the connection registered as "GLOW_IM"; a null server is handled
        // in the branch below.
        GlowConnection glowConnection = (GlowConnection) ConnectionManager.getInstance().getConnection("GLOW_IM");
        GlowServer glowServer = glowConnection.getGlowServer();

        if (glowServer == null) {
            Log.e(LOG_TAG, "No active server, cannot upload " + message);
            updateState(message, GlowAttachmentMonitor.AttachmentState.UPLOAD_FAILED);
            sendBroadcast(EXTRA_VALUE_UPLOAD_STATE_NETWORK_FAILED, message);
        } else {
            AttachmentUploader aUploader = new AttachmentUploader(
                    glowServer,
                    message,
                    mContext,
                    Cache.getInstance(),
                    AttachmentUploader.UploadQuality.HIGH);

            // Each callback updates the map entry before it broadcasts, so a receiver that calls
            // getUploadState or getProgress on receipt sees the new values.
            aUploader.upload(new AttachmentUploader.OnAttachmentUploadListener() {
                @Override
                public void onUploadFailed(Message message, Uri localUri, AttachmentUploader.UploadFailReason code) {
                    Log.i(LOG_TAG, "onUploadFailed attachment " + code.name());
                    updateState(message, GlowAttachmentMonitor.AttachmentState.UPLOAD_FAILED);

                    // Failure reasons map to three broadcast states: file problems (corrupt,
                    // missing, no mime type) give CORRUPT_FILE, network errors give
                    // NETWORK_FAILED, and server errors or any other reason give GENERIC_ERROR.
                    // UPLOAD_FAILED is not an uploading state, so a later upload() call retries.
                    switch(code) {
                        case CORRUPT_FILE:
                        case FILE_NO_LONGER_EXISTS:
                        case MISSING_MIMETYPE:
                            sendBroadcast(EXTRA_VALUE_UPLOAD_STATE_CORRUPT_FILE, message);
                            break;
                        case FATAL_SERVER_ERROR:
                            sendBroadcast(EXTRA_VALUE_UPLOAD_STATE_GENERIC_ERROR, message);
                            break;
                        case NETWORK_ERROR:
                            sendBroadcast(EXTRA_VALUE_UPLOAD_STATE_NETWORK_FAILED, message);
                            break;
                        default:
                            // default to generic error
                            sendBroadcast(EXTRA_VALUE_UPLOAD_STATE_GENERIC_ERROR, message);
                            break;
                    }
                }

                @Override
                public void onUploadProgress(Message message, Uri localUri, boolean isThumbnail, int bytesDone, int totalBytes) {
                    Log.i(LOG_TAG, "onUploadProgress " + bytesDone + "/" + totalBytes + " thumb:" + isThumbnail + " local:" + localUri);
                    // The phase flag picks the thumbnail or content state, and the int counts
                    // widen to long for the map and the broadcast extras.
                    updateState(message, isThumbnail ? GlowAttachmentMonitor.AttachmentState.UPLOADING_THUMBNAIL : GlowAttachmentMonitor.AttachmentState.UPLOADING_CONTENT);
                    updateProgress(message.getGlobalId(), bytesDone, totalBytes);
                    sendBroadcast(isThumbnail ? EXTRA_VALUE_UPLOAD_STATE_UPLOADING_THUMBNAIL : EXTRA_VALUE_UPLOAD_STATE_UPLOADING_CONTENT, message, bytesDone, totalBytes);
                }

                @Override
                public void onUploadedContent(Message message, Uri localUri) {
                    Log.i(LOG_TAG, "onUploaded attachment");
                    // UPLOADED_CACHED is not an uploading state, so once the content is done
                    // upload() accepts the message again.
                    updateState(message, GlowAttachmentMonitor.AttachmentState.UPLOADED_CACHED);
                    storeAttachments(message, true);

                    sendBroadcast(EXTRA_VALUE_UPLOAD_STATE_UPLOADED_CONTENT, message);
                }

                @Override
                public void onUploadedThumbnail(Message message, Uri localUri) {
                    Log.i(LOG_TAG, "onUploadedThumbnail");
                    // UPLOADED_THUMBNAIL still counts as uploading, so upload() keeps ignoring the
                    // message while its content is pending.
                    updateState(message, GlowAttachmentMonitor.AttachmentState.UPLOADED_THUMBNAIL);
                    storeAttachments(message, false);

                    sendBroadcast(EXTRA_VALUE_UPLOAD_STATE_UPLOADED_THUMBNAIL, message);
                }
            });
        }
    }

    /**
     * Reuses an existing entry, keeping its old byte counts, or creates a new one, then marks it
     * PENDING_UPLOAD; from this point isUploading returns true for the message.
     */
    private void registerUpload(Message message) {
        String globalId = message.getGlobalId();
        UploadInfo uploadInfo = mUploadInfos.get(globalId);
        if (uploadInfo == null) {
            uploadInfo = initUploadInfo(globalId, message.getMessageId(), message.getSenderId(), message.getRoomId());
        }
        uploadInfo.state = GlowAttachmentMonitor.AttachmentState.PENDING_UPLOAD;
    }

    /**
     * The entry enters the map at once with state UNKNOWN; registerUpload overwrites that state
     * right after.
     */
    private UploadInfo initUploadInfo(String globalMessageId, String messageId, String senderId, String roomId) {
        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.globalId = globalMessageId;
        uploadInfo.messageId = messageId;
        uploadInfo.roomId = roomId;
        uploadInfo.senderId = senderId;
        uploadInfo.state = GlowAttachmentMonitor.AttachmentState.UNKNOWN;
        mUploadInfos.put(globalMessageId, uploadInfo);
        return uploadInfo;
    }

    /**
     * States that block a new upload request; UPLOADED_THUMBNAIL is included because the content
     * part has not finished, and every other state, such as UNKNOWN, UPLOAD_FAILED or
     * UPLOADED_CACHED, returns false.
     */
    private boolean isUploadingState(GlowAttachmentMonitor.AttachmentState attachmentState) {
        switch(attachmentState) {
            case UPLOADED_THUMBNAIL:
            case UPLOADING_CONTENT:
            case UPLOADING_THUMBNAIL:
            case PENDING_UPLOAD:
                return true;
            default:
                return false;
        }
    }


    // ------------------------- //
    // public methods
    // ------------------------- //
    @Override
    public void upload(Message message) {
        // ignore new messages if it is already uploading.
        if (isUploading(message.getMessageId(), message.getSenderId(), message.getRoomId())) {
            // A duplicate request registers nothing and sends no broadcast; the running upload
            // keeps reporting.
            Log.i(LOG_TAG, "Already uploading. Ignoring upload request on " +
                "room " + message.getRoomId() +
                " message " + message.getMessageId());
        }
        else {
            // Registering first ensures that the entry exists when the uploader callbacks call
            // updateState and updateProgress.
            registerUpload(message);
            doUpload(message);
        }
    }

    @Override
    public UploadInfo getUploadState(String messageId, String senderId, String roomId) {
        // Rebuilds the map key from the three IDs and returns null if the message never went
        // through upload(); entries are not removed here, so finished or failed uploads still
        // report their last state.
        String globalMessageId = Message.getGlobalMessageId(messageId, senderId, roomId);
        return mUploadInfos.get(globalMessageId);
    }

    @Override
    public boolean isUploading(String messageId, String senderId, String roomId) {
        UploadInfo uInfo = mUploadInfos.get(Message.getGlobalMessageId(messageId, senderId, roomId));
        // No entry means the message is not uploading.
        return uInfo == null ? false : isUploadingState(uInfo.state);
    }

    public UploadInfo getUploadState(Message m) {
        return getUploadState(m.getMessageId(), m.getSenderId(), m.getRoomId());
    }

    /**
     * Additional public methods
     */

    /**
     * Returns a 2 element long array, first element bytesDone, second element totalBytes. If no upload is known
     * for the message, all elements in the array are 0.
     *
     * @param messageGlobalId global ID of the message
     */
    public long[] getProgress(String messageGlobalId) {
        // For example, an entry holding 2048 of 8192 bytes returns {2048, 8192}.
        UploadInfo uploadInfo = mUploadInfos.get(messageGlobalId);
        if (uploadInfo != null) {
            return new long[]{uploadInfo.bytesDone, uploadInfo.totalBytes};
        } else {
            return new long[]{0, 0};
        }
    }

    /**
     * Checks if a given intent with a {@link GlowUploadManager}'s
     * broadcast corresponds to a given {@link Message}.
     *
     * @param intentData Broadcasted intent.
     * @param existingMessage Message in question.
     */
    public static boolean matches(Intent intentData, Message existingMessage) {
        // A null message is compared as the empty string, and a broadcast lacking the extra gives
        // null, which never equals, so the result is false.
        String globalId = intentData.getStringExtra(GlowUploadManager.EXTRA_KEY_MESSAGE_INFO_GLOBAL_ID);
        return (existingMessage == null ? "" : existingMessage.getGlobalId()).equals(globalId);
    }
}
