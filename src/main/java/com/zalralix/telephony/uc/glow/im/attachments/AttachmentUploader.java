package com.zalralix.telephony.uc.glow.im.attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.attachments.ui.GlowContactAttachment;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.StringUtilities;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.PutRequest;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Uploads the first local attachment of one message that still needs uploading. The work runs as a
 * chain of asynchronous callbacks that all read mAttachmentIndex, mLocalUri and mListener, so an
 * instance should run one upload at a time.
 */
public class AttachmentUploader {

    public static final String LOG_TAG = "GlowAttachmentUploader";

    /**
     * Sentinel shared by the attachment index and every metadata value. A real width, height,
     * duration or size of -1 is dropped the same way as a missing one.
     */
    private static final int NO_ENTRY = -1;

    public interface OnAttachmentUploadListener {
        /**
         * Called as the upload of an attachment progresses
         *
         * @param message
         * @param attachmentUri
         * @param thumbnail
         * @param bytesReceived
         * @param bytesTotal
         */
        public void onUploadProgress(Message message, Uri attachmentUri, boolean thumbnail, int bytesReceived, int bytesTotal);

        /**
         * Called once the attachment has been set on the message,
         * before its real content is uploaded
         *
         * @param message
         * @param attachmentUri
         */
        public void onUploadedThumbnail(Message message, Uri attachmentUri);

        /**
         * Called whenever the real content for an attachment has been
         * completely uploaded
         *
         * @param message
         * @param attachmentUri
         */
        public void onUploadedContent(Message message, Uri attachmentUri);

        /**
         * Called whenever the upload of an attachment fails for
         * whatever reason
         * @param message
         * @param attachmentUri
         * @param reason
         */
        public void onUploadFailed(Message message, Uri attachmentUri, UploadFailReason reason);
    }

    public enum UploadFailReason {
        /**
         * A file's content uri may become invalid after
         * it has been attached
         */
        FILE_NO_LONGER_EXISTS,
        /**
         * Cannot read or decode the file, or
         * the MD5 sum of the file could not be calculated
         */
        CORRUPT_FILE,
        /**
         * Errors related to the network
         */
        NETWORK_ERROR,
        /**
         * If the attachment's type could not be resolved
         */
        MISSING_MIMETYPE,

        /**
         * Fatal errors reported by the server
         */
        FATAL_SERVER_ERROR,
    }

    public enum UploadQuality {
        /**
         * Each value is the JPEG quality passed to Bitmap.compress, from 0 to 100.
         */
        LOW(10),
        MEDIUM(50),
        HIGH(90),
        BEST(100);

        private int mCompressQuality;

        UploadQuality(int compressQuality) {
            mCompressQuality = compressQuality;
        }

        public int getCompressionQuality() {
            return mCompressQuality;
        }
    }

    /**
     * Internal bridge between the typed upload steps and the two uploadData variants.
     * onRequestNewStream lets the content uploader reopen the data whenever it needs a fresh
     * stream.
     */
    private interface OnUploadDataListener {
        /**
         * Called when a the file has finished uploading
         * @param url The URL of the attachment on the Glow server
         * @param mimetype The mimetype of the newly uploaded file
         */
        public void onUploaded(String url, String mimetype);

        /**
         * @param reason
         */
        public void onFailed(UploadFailReason reason);

        /**
         * Called when a new InputStream of the content is required.
         */
        public InputStream onRequestNewStream();
    }

    /**
     * The server in which to put the data
     */
    private GlowServer mServer;
    /**
     * The message that will have its attachment's URLs updated
     * as they get uploaded
     */
    private Message mMessage;
    /**
     * The cache to store thumbnails in once they have been uploaded
     */
    private Cache mCache;
    /**
     * The current attachment index being uploaded
     */
    private int mAttachmentIndex = NO_ENTRY;
    /**
     * The current local attachment being uploaded
     */
    private Uri mLocalUri;
    /**
     * The context needed for content uris
     */
    private Context mContext;
    /**
     * The quality to use for compressing JPEGs
     */
    private UploadQuality mUploadQuality;
    /**
     * Will be notified as the status changes
     */
    private OnAttachmentUploadListener mListener;

    /**
     * Constructs a new instance of the uploader
     *
     * @param server The Glow server to upload to
     * @param message The message to append the attachments to
     * @param context The context to use the resolve content URIs into file descriptors
     * @param cache The cache to store attachment thumbnails in
     * @param quality The quality of potential JPEG compression
     */
    public AttachmentUploader(GlowServer server, Message message, Context context, Cache cache, UploadQuality quality) {
        this.mMessage = message;
        this.mServer = server;
        this.mContext = context;
        this.mCache = cache;
        this.mUploadQuality = quality;
    }

    /**
     * Entry point. The listener must be set here before any other method runs, because every
     * callback reports through mListener.
     */
    public void upload(OnAttachmentUploadListener listener) {
        this.mListener = listener;

        List<Uri> localUris = this.mMessage.getLocalAttachmentsNeedingUpload();
        // With nothing to upload, onUploadedContent is still called so the caller can move on. Its
        // attachment URI is null in this case.
        if (localUris == null || localUris.size() == 0) {
            Log.w(LOG_TAG, "Nothing to upload.. body:" + this.mMessage.getBody());
            this.mListener.onUploadedContent(this.mMessage, null);
            return;
        }

        // Grab the local attachment URI
        this.mLocalUri = localUris.get(0);
        // Only element 0 is handled. The same index is used for every setAttachment call in the
        // chain that follows.
        this.mAttachmentIndex = 0;

        // Grab its type (image/audio/location/etc)
        String typeString = Message.getAttachmentTypeFromUri(this.mContext, this.mLocalUri);

        // An unresolvable type fails at once, before any metadata is written to the message.
        if (typeString == null) {
            Log.e(LOG_TAG, "Cannot resolve " + this.mLocalUri + " to an attachment type! Failing upload.");
            this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.MISSING_MIMETYPE);
            return;
        }

        // Location, contact and sticker attachments send nothing to the server. They are stored as
        // metadata with a null URL, and both completion callbacks fire at once.
        if (typeString.equals("location")) {
            // This is a geolocation...
            if(!this.mLocalUri.getSchemeSpecificPart().contains(",")) {
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
            // Attempt to parse location
            try {
                // Parse lat/lng, set as metadata
                HashMap<String, Object> meta = new HashMap<>();
                String[] latlng = this.mLocalUri.getSchemeSpecificPart().split(",", -1);
                // The first field is the latitude and the second is the longitude. Text that is
                // not a number lands in the NumberFormatException handler below.
                meta.put("latitude", Double.parseDouble(latlng[0]));
                meta.put("longitude", Double.parseDouble(latlng[1]));
                // Finally, set the attachment
                this.mMessage.setAttachment(this.mAttachmentIndex, null, null, typeString, meta, false);
                // Report the thumbnail/content complete
                this.mListener.onUploadedThumbnail(this.mMessage, this.mLocalUri);
                this.mListener.onUploadedContent(this.mMessage, this.mLocalUri);
            } catch (NumberFormatException e) {
                // This is not a valid geolocation, fail upload...
                Log.e(LOG_TAG, "Cannot parse lat/lng : " + e);
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
        }
        else if(typeString.equals("contact")) {
        	// This is a contact...
            try {
                // Read the contact, set as metadata
                HashMap<String, Object> meta = new HashMap<>();
                // Any exception while reading the contact is reported as CORRUPT_FILE.
                JSONObject obj = GlowContactAttachment.getContent(this.mLocalUri);
                meta.put("merged-contacts", obj);
                // Finally, set the attachment
                this.mMessage.setAttachment(this.mAttachmentIndex, null, null, typeString, meta, false);
                // Report the thumbnail/content complete
                this.mListener.onUploadedThumbnail(this.mMessage, this.mLocalUri);
                this.mListener.onUploadedContent(this.mMessage, this.mLocalUri);
            } catch (Exception e) {
                // This is not a readable contact, fail upload...
                Log.e(LOG_TAG, "Cannot read contact file: " + e);
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
        }
        else if(typeString.equals("sticker")) {
            // Set the sticker as metadata
            HashMap<String, Object> meta = new HashMap<>();
            // The sticker is identified only by the URI's scheme-specific part.
            meta.put("sticker", this.mLocalUri.getSchemeSpecificPart());
            // Finally, set the attachment
            this.mMessage.setAttachment(this.mAttachmentIndex, null, null, typeString, meta, false);
            // Report the thumbnail/content complete
            this.mListener.onUploadedThumbnail(this.mMessage, this.mLocalUri);
            this.mListener.onUploadedContent(this.mMessage, this.mLocalUri);
        }
        else {
            String mimeType = UriUtils.getMimetypeFromUri(this.mContext, this.mLocalUri);

            Log.d(LOG_TAG, "upload() "+this.mLocalUri+" mimeType : "+mimeType);

            // An unknown mimetype does not fail the upload. The file goes through the generic raw
            // path as application/octet-stream.
            if (mimeType == null) {
                Log.e(LOG_TAG, "Cannot resolve " + this.mLocalUri + " to a mimetype. Sending as application/octet-stream.");
                mimeType = "application/octet-stream";
                this.uploadRaw(mimeType, true);
                return;
            }

            // Image, video and raw uploads start in the thumbnail phase. Audio starts directly in
            // the content phase.
            if (typeString.equals("image")) {
                this.uploadImage(mimeType, true);
            }
            else if (typeString.equals("audio")) {
                this.uploadAudio(mimeType, false);
            }
            else if(typeString.equals("video")) {
                this.uploadVideo(mimeType, true);
            }
            else {
                this.uploadRaw(mimeType, true);
            }
        }
    }

    /**
     * Two-phase upload. With thumbnail set, a 512x256 bitmap is sent first and the method then
     * calls itself with thumbnail false. With thumbnail false, only the real content is sent.
     */
    private void uploadAudio(final String mimetype, boolean thumbnail) {
        if (thumbnail) {
            // Create the thumbnail
            final Bitmap thumb = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
            final byte[] imageBytes = this.compressBitmapToBytes(thumb);
            String md5Sum = StringUtilities.md5Sum(imageBytes);
            if (md5Sum == null) {
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
            final int size = imageBytes.length;
            final int width = thumb.getWidth();
            final int height = thumb.getHeight();

            this.uploadData(md5Sum, imageBytes, "image/jpeg", true, new OnUploadDataListener() {

                @Override
                public void onUploaded(String url, String uploadedMimetype) {
                    // Update oobject to contain thumbnail urls
                    HashMap<String, Object> meta = createMetadata(width, height, NO_ENTRY, size);
                    // Finally, set the attachment
                    mMessage.setAttachment(mAttachmentIndex, GlowPathUtils.absoluteUrl(url), uploadedMimetype, null, meta, true);
                    // Upload the "real" content
                    uploadAudio(mimetype, false);
                }

                @Override
                public void onFailed(UploadFailReason reason) {
                    mListener.onUploadFailed(mMessage, mLocalUri, reason);
                }

                @Override
                public InputStream onRequestNewStream() {
                    return new ByteArrayInputStream(imageBytes);
                }
            });
        }
        else {
            // Get the content MD5 hash
            String md5Sum = ResourceUtilities.getMd5FromUri(this.mContext, this.mLocalUri);
            final String targetUrl = this.getTargetUrl(md5Sum);
            // Grab the actual size and update the metadata
            InputStream inputStream = ResourceUtilities.getInputStreamFromUri(this.mContext, this.mLocalUri);
            if (inputStream == null) {
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
            // This stream is used here only to measure size through available(). A value of 0 or
            // an error leaves "size" out of the metadata.
            int size = this.getSizeFromInputStream(inputStream);

            // Grab duration and store it in the metadata JSON
            long duration = ResourceUtilities.getDurationFromPlayer(this.mContext, null, this.mLocalUri, true);
            HashMap<String, Object> meta = createMetadata(NO_ENTRY, NO_ENTRY, NO_ENTRY, size);
            // Only a positive duration is stored. That is why it is added here instead of being
            // passed to createMetadata.
            if (duration > 0) {
                meta.put("duration", duration);
            }
            // Store the metadata and the URL where we will be uploading the attachment
            this.mMessage.setAttachment(this.mAttachmentIndex, targetUrl, mimetype, null, meta, false);
            // Say that we have the thumbnail in hand
            this.mListener.onUploadedThumbnail(this.mMessage, this.mLocalUri);

            final Uri remote = Uri.parse(targetUrl);

            this.uploadData(md5Sum, inputStream, mimetype, false, new OnUploadDataListener() {

                @Override
                public void onUploaded(String url, String mimetype) {
                    // Pair local with remote
                    mMessage.pairLocalUriWithRemoteUri(mLocalUri, remote);
                    mMessage.pairRemoteUriWithLocalUri(remote, mLocalUri);

                    mListener.onUploadedContent(mMessage, mLocalUri);
                }

                @Override
                public void onFailed(UploadFailReason reason) {
                    mListener.onUploadFailed(mMessage, mLocalUri, reason);
                }

                @Override
                public InputStream onRequestNewStream() {
                    return ResourceUtilities.getInputStreamFromUri(mContext, mLocalUri);
                }
            });
        }
    }

    /**
     * Same two-phase flow as audio, but the thumbnail is a frame taken from the video file.
     */
    private void uploadVideo(final String mimetype, boolean thumbnail) {
        if (thumbnail) {
            // Grab a thumbnail for the video and store it to the server
            String filepath = UriUtils.getFilePathFromUri(mContext, mLocalUri);
            // ThumbnailUtils needs a filesystem path. A URI that cannot be mapped to one fails as
            // CORRUPT_FILE before anything is uploaded.
            if (filepath == null) {
                Log.e(LOG_TAG, "Cannot create thumbnail from video. Failed to resolve file path: " + mLocalUri);
                this.mListener.onUploadFailed(mMessage, mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
            // Create the video thumbnail
            final Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filepath,
                                 MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumb == null) {
                Log.e(LOG_TAG, "Cannot create thumbnail from video. " + mLocalUri);
                this.mListener.onUploadFailed(mMessage, mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
            final byte[] imageBytes = this.compressBitmapToBytes(thumb);
            String md5Sum = StringUtilities.md5Sum(imageBytes);
            if(md5Sum == null) {
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
            final int imageSizeBytes = imageBytes.length;
            this.uploadData(md5Sum, imageBytes, "image/jpeg", true, new OnUploadDataListener() {
                @Override
                public void onUploaded(String url, String uploadedMimetype) {
                    // Update object to contain thumbnail urls
                    HashMap<String, Object> meta = createMetadata(thumb.getWidth(), thumb.getHeight(), NO_ENTRY, imageSizeBytes);
                    // Finally, set the attachment
                    mMessage.setAttachment(mAttachmentIndex, GlowPathUtils.absoluteUrl(url), uploadedMimetype, null, meta, true);
                    // Upload the real content
                    uploadVideo(mimetype, false);
                }

                @Override
                public void onFailed(UploadFailReason reason) {
                    mListener.onUploadFailed(mMessage, mLocalUri, reason);
                }

                @Override
                public InputStream onRequestNewStream() {
                    return new ByteArrayInputStream(imageBytes);
                }
            });
        }
        else {
            // Get the content MD5 hash
            String md5Sum = ResourceUtilities.getMd5FromUri(this.mContext, this.mLocalUri);
            final String targetUrl = this.getTargetUrl(md5Sum);
            // Grab the actual size and update the metadata
            InputStream inputStream = ResourceUtilities.getInputStreamFromUri(this.mContext, this.mLocalUri);
            if (inputStream == null) {
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
            int size = this.getSizeFromInputStream(inputStream);

            // Grab duration and store it in the metadata JSON
            long duration = ResourceUtilities.getDurationFromMediaStore(this.mContext, this.mLocalUri);
            // A -1 from the media store leaves "duration" out of the metadata.
            HashMap<String, Object> meta =
                createMetadata(NO_ENTRY, NO_ENTRY, duration == -1 ? NO_ENTRY : duration, size);
            // Store the metadata and the URL where we will be uploading the attachment
            this.mMessage.setAttachment(this.mAttachmentIndex, targetUrl, mimetype, null, meta, false);
            // Say that we have the thumbnail in hand
            this.mListener.onUploadedThumbnail(this.mMessage, this.mLocalUri);

            final Uri remote = Uri.parse(targetUrl);

            // Finally store the "real" content and report its status
            this.uploadData(md5Sum, inputStream, mimetype, false, new OnUploadDataListener() {

                @Override
                public void onUploaded(String url, String uploadedMimetype) {
                    Log.w(LOG_TAG, "uploadedVideo content " + mLocalUri);

                    // Pair local with remote
                    mMessage.pairLocalUriWithRemoteUri(mLocalUri, remote);
                    mMessage.pairRemoteUriWithLocalUri(remote, mLocalUri);

                    mListener.onUploadedContent(mMessage, mLocalUri);
                }

                @Override
                public void onFailed(UploadFailReason reason) {
                    Log.e(LOG_TAG, "uploadVideo content failed " + mLocalUri + " because " + reason.name());
                    mListener.onUploadFailed(mMessage, mLocalUri, reason);
                }

                @Override
                public InputStream onRequestNewStream() {
                    return ResourceUtilities.getInputStreamFromUri(mContext, mLocalUri);
                }
            });
        }
    }

    /**
     * Uploads an image, optionally uploading a thumbnail for the image
     * first
     *
     * @param mimetype The mimetype of the attachment
     * @param thumbnail Whether to upload a thumbnail
     */
    private void uploadImage(final String mimetype, boolean thumbnail) {
        // A null thumbnail is reported as FILE_NO_LONGER_EXISTS rather than CORRUPT_FILE, because
        // the image could not be resolved from its URI.
        if (thumbnail) {
            // Create the thumbnail
            final Bitmap thumb = ResourceUtilities.resolveBitmapFromUri(this.mContext, this.mLocalUri, true);

            if (thumb == null) {
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.FILE_NO_LONGER_EXISTS);
                return;
            }

            final byte[] imageBytes = this.compressBitmapToBytes(thumb);
            String md5Sum = StringUtilities.md5Sum(imageBytes);
            if (md5Sum == null) {
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
            final int thumbnailSizeBytes = imageBytes.length;

            this.uploadData(md5Sum, imageBytes, "image/jpeg", true, new OnUploadDataListener() {

                @Override
                public void onUploaded(String url, String uploadedMimetype) {
                    // Update object to contain thumbnail urls
                    HashMap<String, Object> meta = createMetadata(thumb.getWidth(), thumb.getHeight(), NO_ENTRY, thumbnailSizeBytes);
                    // Finally, set the attachment
                    mMessage.setAttachment(mAttachmentIndex, GlowPathUtils.absoluteUrl(url), uploadedMimetype, null, meta, true);
                    // Upload the actual content
                    uploadImage(mimetype, false);
                }

                @Override
                public void onFailed(UploadFailReason reason) {
                    mListener.onUploadFailed(mMessage, mLocalUri, reason);
                }

                @Override
                public InputStream onRequestNewStream() {
                    return new ByteArrayInputStream(imageBytes);
                }
            });
        }
        else {
            String md5Sum = ResourceUtilities.getMd5FromUri(this.mContext, this.mLocalUri);
            final String targetUrl = this.getTargetUrl(md5Sum);

            Rect size;
            try {
                // Width and height come from the stored image as is. Any EXIF rotation is sent
                // separately as "rotation".
                size = ResourceUtilities.getRectFromUri(this.mContext, this.mLocalUri, false);
            }
            catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "Cannot open image: " + e);
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.FILE_NO_LONGER_EXISTS);
                return;
            }

            final InputStream inputStream = ResourceUtilities.getInputStreamFromUri(this.mContext, this.mLocalUri);
            if (inputStream == null) {
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }
            // Grab the full size of the image
            int imageSizeBytes = this.getSizeFromInputStream(inputStream);
            // Grab the width/height
            final HashMap<String, Object> meta = createMetadata(size.width(), size.height(), NO_ENTRY, imageSizeBytes);
            // Grab the orientation if any
            int orientation = ResourceUtilities.getOrientationForBitmap(this.mContext, this.mLocalUri);
            int angle = 0;
            // Only the three pure rotations map to an angle. Normal, undefined and mirrored
            // orientations leave the angle at 0, so no "rotation" key is written.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
            if (angle != 0) {
                meta.put("rotation", angle);
            }
            // Store the metadata and the URL where we will be uploading the attachment
            this.mMessage.setAttachment(this.mAttachmentIndex, targetUrl, mimetype, null, meta, false);
            // Say that we have the thumbnail in hand
            this.mListener.onUploadedThumbnail(this.mMessage, this.mLocalUri);

            final Uri remote = Uri.parse(targetUrl);

            // Finally store the attachment and report its status
            this.uploadData(md5Sum, inputStream, mimetype, false, new OnUploadDataListener() {

                @Override
                public void onUploaded(String url, String uploadedMimetype) {
                    // Pair local with remote
                    mMessage.pairLocalUriWithRemoteUri(mLocalUri, remote);
                    mMessage.pairRemoteUriWithLocalUri(remote, mLocalUri);

                    // Say that the attachment has been stored on the server
                    mListener.onUploadedContent(mMessage, mLocalUri);
                }

                @Override
                public void onFailed(UploadFailReason reason) {
                    mListener.onUploadFailed(mMessage, mLocalUri, reason);
                }

                @Override
                public InputStream onRequestNewStream() {
                    return ResourceUtilities.getInputStreamFromUri(mContext, mLocalUri);
                }
            });
        }
    }

    /**
     * Uploads an attachment with a generic file type
     * (unknown MIME type or without a visual representation)
     *
     * @param mimetype The MIME type of the attachment
     * @param thumbnail Whether to upload a thumbnail
     */
    private void uploadRaw(final String mimetype, boolean thumbnail) {
        if (thumbnail) {
            // Create the thumbnail
            final Bitmap thumb = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.ic_menu_file);
            final byte[] imageBytes = this.compressBitmapToBytes(thumb);
            String md5Sum = StringUtilities.md5Sum(imageBytes);
            if (md5Sum == null) {
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }

            final int thumbnailSizeBytes = imageBytes.length;

            // The thumbnail phase always passes an explicit mimetype here. onUploaded uses the one
            // handed back in the callback.
            this.uploadData(md5Sum, imageBytes, "image/png", true, new OnUploadDataListener() {

                @Override
                public void onUploaded(String url, String uploadedMimetype) {
                    // Update object to contain thumbnail urls
                    HashMap<String, Object> meta = createMetadata(thumb.getWidth(), thumb.getHeight(), NO_ENTRY, thumbnailSizeBytes);
                    // Finally, set the attachment
                    mMessage.setAttachment(mAttachmentIndex, GlowPathUtils.absoluteUrl(url), uploadedMimetype, null, meta, true);
                    // Store the actual content
                    uploadRaw(mimetype, false);
                }

                @Override
                public void onFailed(UploadFailReason reason) {
                    mListener.onUploadFailed(mMessage, mLocalUri, reason);
                }

                @Override
                public InputStream onRequestNewStream() {
                    return new ByteArrayInputStream(imageBytes);
                }
            });
        }
        else {
            String md5Sum = ResourceUtilities.getMd5FromUri(this.mContext, this.mLocalUri);
            final String targetUrl = this.getTargetUrl(md5Sum);

            final InputStream inputStream = ResourceUtilities.getInputStreamFromUri(this.mContext, this.mLocalUri);

            if (inputStream == null) {
                this.mListener.onUploadFailed(this.mMessage, this.mLocalUri, UploadFailReason.CORRUPT_FILE);
                return;
            }

            int size = this.getSizeFromInputStream(inputStream);
            HashMap<String, Object> meta = createMetadata(NO_ENTRY, NO_ENTRY, NO_ENTRY, size);
            // The short filename goes into the metadata as "contentFilename" so the receiver has a
            // name for the file.
            String filename = ResourceUtilities.getShortFilename(this.mContext, this.mLocalUri, mimetype);

            meta.put("contentFilename", filename);
            // Store the metadata and the URL where we will be uploading the attachment
            this.mMessage.setAttachment(this.mAttachmentIndex, targetUrl, null, "file", meta, false);
            // Say that we have the thumbnail in hand
            this.mListener.onUploadedThumbnail(this.mMessage, this.mLocalUri);

            final Uri remote = Uri.parse(targetUrl);

            // Finally store the attachment and report its status
            this.uploadData(md5Sum, inputStream, mimetype, false, new OnUploadDataListener() {

                @Override
                public void onUploaded(String url, String uploadedMimetype) {
                    // Pair local with remote
                    mMessage.pairLocalUriWithRemoteUri(mLocalUri, remote);
                    mMessage.pairRemoteUriWithLocalUri(remote, mLocalUri);

                    mListener.onUploadedContent(mMessage, mLocalUri);
                }

                @Override
                public void onFailed(UploadFailReason reason) {
                    mListener.onUploadFailed(mMessage, mLocalUri, reason);
                }

                @Override
                public InputStream onRequestNewStream() {
                    return ResourceUtilities.getInputStreamFromUri(mContext, mLocalUri);
                }
            });
        }
    }

    /**
     * Compresses the underlying JPEG by a given quality
     *
     * @param original The original bitmap to compress
     * @return A byte array stream of a JPG
     */
    private byte[] compressBitmapToBytes(Bitmap original) {
        // Quality comes from the uploader's UploadQuality, for example 50 for MEDIUM.
        ByteArrayOutputStream jpgOut = new ByteArrayOutputStream();
        boolean status = original.compress(Bitmap.CompressFormat.JPEG, this.mUploadQuality.getCompressionQuality(), jpgOut);
        // Returns null when Bitmap.compress reports failure.
        return status ? jpgOut.toByteArray() : null;
    }

    /**
     * Sends an in-memory payload, such as a thumbnail, in a single PUT. The server path is built
     * from the sender, the room and the MD5 of the data.
     */
    private void uploadData(String md5Sum, byte[] compressedData, String mimetype, boolean isThumbnail, final OnUploadDataListener listener) {
        final String url = GlowPathUtils.getAttachmentUrl(this.mMessage.getSenderId(), this.mMessage.getRoomId(), md5Sum);

        final byte[] data = compressedData;
        PutRequest putReq = this.mServer.getRequestFactory().createPutRequest(url, compressedData, mimetype, new GlowListener() {

            @Override
            public void onFinish() {
                Log.i(LOG_TAG, "Upload finished");
            }

            @Override
            public void onComplete(Request request, Response response) {
                Log.i(LOG_TAG, "Completed upload: " + response.getResponseStr());
                // On success the bytes are cached under their MD5 before the listener runs. A
                // later lookup by the same hash can then avoid a download.
                mCache.addBytesToCache(md5Sum, data);
                // The URL passed on is relative. Callers convert it with
                // GlowPathUtils.absoluteUrl.
                listener.onUploaded(url, mimetype);
            }

            @Override
            public void onGlowDataError(Request request, GlowError error) {
                Log.i(LOG_TAG, "onGlowDataError "+error);
                // Data errors reported by the server map to FATAL_SERVER_ERROR. Transport errors
                // map to NETWORK_ERROR.
                listener.onFailed(UploadFailReason.FATAL_SERVER_ERROR);
            }

            @Override
            public void onNetworkError(Request request, GlowError error) {
                Log.i(LOG_TAG, "onNetworkError "+error);
                listener.onFailed(UploadFailReason.NETWORK_ERROR);
            }
        });
        // Progress is reported against the full array length, for example 20480 for a 20 KB
        // thumbnail.
        putReq.setProgressListener(new UpdateProgressListener(isThumbnail, compressedData.length));
        this.mServer.send(putReq);
    }

    /**
     * Sends content from a URI through PartialUploader. The stream passed in is only used to
     * estimate the total size. The uploader itself gets content through getContent, which asks the
     * listener for a new stream on each call.
     */
    private void uploadData(String md5Sum, final InputStream inputStream, final String mimetype,
                                  final boolean isThumbnail, final OnUploadDataListener listener) {
        final String url = GlowPathUtils.getAttachmentUrl(this.mMessage.getSenderId(), this.mMessage.getRoomId(), md5Sum);

        int totalSize;
        try {
            // available() is only an estimate. When it throws, -1 is passed as bytesTotal to
            // progress callbacks.
            totalSize = inputStream.available();
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "Cannot get stream size: " + e);
            totalSize = -1;
        }

        final int fTotalSize = totalSize;

        PartialUploader uploader = new PartialUploader(this.mServer) {

            @Override
            public String getRelativePath() {
                return url;
            }

            @Override
            public String getMimetype() {
                return mimetype;
            }

            @Override
            public InputStream getContent() {
                return listener.onRequestNewStream();
            }
        };

        uploader.setListener(new PartialUploader.OnPartialUploaderListener() {
            private long mProgressTimestamp = 0;

            @Override
            public void onUploadFailed(boolean isFatal) {
                // The uploader's isFatal flag decides between FATAL_SERVER_ERROR and
                // NETWORK_ERROR.
                listener.onFailed(isFatal ? UploadFailReason.FATAL_SERVER_ERROR : UploadFailReason.NETWORK_ERROR);
            }

            @Override
            public void onUploadComplete() {
                Log.i(LOG_TAG, "Completed upload: " + url);
                listener.onUploaded(url, mimetype);
            }

            @Override
            public void onProgressUpdate(Request req, int bytesDone) {
                // Throttle progress updates
                long now = new Date().getTime();
                // Progress is throttled to at most one callback per 100 ms. The first update
                // always passes because the timestamp starts at 0. Updates at 0, 40, 90 and 120 ms
                // deliver only those at 0 and 120.
                if (now >= this.mProgressTimestamp + 100) {
                    mListener.onUploadProgress(mMessage, mLocalUri, isThumbnail, bytesDone, fTotalSize);
                    this.mProgressTimestamp = now;
                }
            }
        });

        uploader.upload();
    }

    /**
     * Returns the stream's available() count. A count of 0 or an IOException is mapped to
     * NO_ENTRY, so createMetadata leaves "size" out.
     */
    private int getSizeFromInputStream(InputStream stream) {
        try {
            int available = stream.available();
            return available > 0 ? available : NO_ENTRY;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "Cannot get available size of input stream : " + e);
        }
        return NO_ENTRY;
    }

    /**
     * Builds the same path that uploadData sends to, made absolute. The URL stored on the message
     * then matches where the content is PUT.
     */
    private String getTargetUrl(String md5Sum) {
        String url = GlowPathUtils
            .getAttachmentUrl(mMessage.getSenderId(), mMessage.getRoomId(), md5Sum);
        return GlowPathUtils.absoluteUrl(url);
    }
    
    /**
     * Builds attachment metadata with the keys "w", "h", "duration" and "size". Any argument equal
     * to NO_ENTRY is left out, so an empty map is possible.
     */
    private HashMap<String, Object> createMetadata(int width, int height, long durationMs, int size) {
        HashMap<String, Object> meta = new HashMap<String, Object>();
        if (width != NO_ENTRY) {
            meta.put("w", width);
        }
        if (height != NO_ENTRY) {
            meta.put("h", height);
        }
        if (durationMs != NO_ENTRY) {
            meta.put("duration", durationMs);
        }
        if (size != NO_ENTRY) {
            meta.put("size", size);
        }
        return meta;
    }

    /**
     * Class to throttle progress indicator updates
     */
    private class UpdateProgressListener implements Request.ProgressListener {

        private long mProgressTimestamp = 0;
        private int mTotalSize;
        private boolean mIsThumbnail;

        public UpdateProgressListener(boolean isThumbnail, int totalSize) {
            this.mTotalSize = totalSize;
            this.mIsThumbnail = isThumbnail;
        }

        @Override
        public void onProgressUpdate(Request req, int bytesDone) {
            // Throttle progress updates
            long now = new Date().getTime();
            if (now >= this.mProgressTimestamp + 100) {
                mListener.onUploadProgress(mMessage, mLocalUri, this.mIsThumbnail, bytesDone, this.mTotalSize);
                this.mProgressTimestamp = now;
            }
        }

    }
    
}
