/*
 * Queues image uploads as rows in a content provider table, then drains that queue in a background
 * intent service that sends each image to its target URL with an HTTP PUT. uploadImage inserts one
 * row and starts the service. insertImagesToUpload bulk-inserts rows without starting it.
 * onHandleIntent reads every queued row, opens each image through ImageLoader scaled to a size
 * limit, and uploads it. It deletes the row on success, on a fatal failure, or when the image
 * cannot be opened; after a connection error the row stays queued for a later run.
 */
package com.zalralix.telephony.uc.images;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ImageUploadService extends IntentService {

    public static final String LOG_TAG = "ImageUploadService";

    /**
     * Applied only as the connect timeout in uploadPhoto; no read timeout is set in this class.
     */
    public static final int TIMEOUT_MS = 10000;

    /**
     * onHandleIntent deletes the queued row for SUCCESS and FATAL, and keeps it for
     * CONNECTION_ERROR so a later run retries it.
     */
    private static enum UploadState {
        SUCCESS, CONNECTION_ERROR, FATAL
    }

    /**
     * The only action onHandleIntent accepts; intents with any other action are logged and
     * ignored.
     */
    public static final String ACTION_NOTIFY =
            "com.zalralix.telephony.uc.images.ImageUploadService.ACTION_NOTIFY";

    public static final String EXTRA_ACCESS_TOKEN =
            "com.zalralix.telephony.uc.images.ImageUploadService.token";

    /**
     * One queued upload, mirroring a row of the image upload table. A maxSize of -1 (or any value
     * up to 0) makes openPhoto use its default size.
     */
    public static class ImageUploadData {
        public String localUri;
        public String remoteUri;
        public boolean isThumb;
        public String mimetype;
        public int maxSize = -1;

        /**
         * Calls toString on localUri, so it must not be null. mimetype stays null until openPhoto
         * fills it from the loader.
         */
        public ImageUploadData(Uri localUri, String remoteUri, boolean isThumb) {
            this.localUri = localUri.toString();
            this.remoteUri = remoteUri;
            this.isThumb = isThumb;
            this.mimetype = null; // Set from the image loader when uploading
        }

        /**
         * Used when rebuilding entries from the database cursor, where the local URI is already a
         * string.
         */
        public ImageUploadData(String localUri, String remoteUri, boolean isThumb,
                String mimetype) {
            this.localUri = localUri;
            this.remoteUri = remoteUri;
            this.isThumb = isThumb;
            this.mimetype = mimetype;
        }
    }

    public ImageUploadService() {
        super("ImageUploadService");
    }

    /**
     * The token travels as an extra; onHandleIntent returns without uploading if it is missing.
     */
    public static Intent createIntentForService(Context context, String accessToken) {
        final Intent intent = new Intent(context, ImageUploadService.class);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.setAction(ACTION_NOTIFY);
        return intent;
    }

    /**
     * The service is started only when the provider returns a row URI. Once started, it processes
     * the whole table, not just this row.
     */
    public static void uploadImage(ImageUploadData imageData, Context context,
            String accessToken) {

        ContentValues values = new ContentValues();
        values.put("image_upload_local_uri", imageData.localUri);
        values.put("image_upload_target_uri", imageData.remoteUri);
        // The thumb flag is stored as 1 or 0. getPhotosNeedingUpload tests for 1, and removeEntry
        // matches the strings "1" or "0", so all three must use the same encoding.
        values.put("image_thumb", imageData.isThumb ? 1 : 0);
        values.put("image_upload_mimetype", imageData.mimetype);
        values.put("image_upload_max_size", imageData.maxSize);

        Uri uri = context.getContentResolver().insert(
                UCContentProvider.CONTENT_URI_IMAGE_UPLOADS, values);

        if (uri != null) {
            Intent intent = ImageUploadService.createIntentForService(context,
                    accessToken);
            context.startService(intent);
        } else {
            // Couldnt insert image
            Log.w(LOG_TAG, "uploadImage " + imageData.localUri +
                    " failed to insert into the database.");
        }
    }

    /**
     * Unlike uploadImage, this does not start the service, so the rows wait until some
     * ACTION_NOTIFY intent is handled. The log line reports inserted versus requested rows, for
     * example "3/5".
     */
    public static void insertImagesToUpload(List<ImageUploadData> imageList,
            Context context) {
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();

        for (ImageUploadData imageData : imageList) {
            ContentValues thiscv = new ContentValues();
            thiscv.put("image_upload_local_uri", imageData.localUri);
            thiscv.put("image_upload_target_uri", imageData.remoteUri);
            thiscv.put("image_thumb", imageData.isThumb ? 1 : 0);
            thiscv.put("image_upload_mimetype", imageData.mimetype);
            thiscv.put("image_upload_max_size", imageData.maxSize);
            valuesList.add(thiscv);
        }

        int numcolumns = context
                .getContentResolver()
                .bulkInsert(UCContentProvider.CONTENT_URI_IMAGE_UPLOADS,
                        valuesList.toArray(new ContentValues[0]));

        Log.e(LOG_TAG, "inserted contact photo locations: " + numcolumns + "/"
                + valuesList.size());
    }

    /**
     * IntentService runs this on a worker thread and handles one intent at a time, so two runs
     * never walk the queue at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (!ACTION_NOTIFY.equals(action)) {
            Log.w(LOG_TAG, "Received an intent " + intent
                    + " but we can't handle the desired action: " + action);
            return;
        }

        final String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (accessToken == null) {
            Log.e(LOG_TAG, "onHandleIntent: Missing token.");
            return;
        }

        Log.d(LOG_TAG, "Checking for contact photos which need uploading...");

        // For each entry in DB/Memory
        List<ImageUploadData> toUpload = getPhotosNeedingUpload();

        // Photos are handled one by one. openPhoto must run before uploadPhoto, because it sets
        // photo.mimetype, which the upload reads for its Content-Type.
        for (ImageUploadData photo : toUpload) {
            // get InputStream from uri
            InputStream localStream = openPhoto(photo);
            if (localStream == null) {
                // Not found. Probably deleted. Delete db entry and continue.
                Log.i(LOG_TAG, "Can no longer find image for id " + photo.localUri);
                removeEntry(photo);
                continue;
            }

            // Upload to url
            UploadState result = uploadPhoto(photo, accessToken, localStream);
            // CONNECTION_ERROR has no case, so its row is left in the table and picked up again on
            // the next ACTION_NOTIFY.
            switch (result) {
                case SUCCESS:
                    // uploaded fine, remove
                    Log.i(LOG_TAG, "Successfully uploaded photo " + photo.localUri
                            + " thumb:" + photo.isThumb);
                    removeEntry(photo);
                    break;
                case FATAL:
                    // cannot be uploaded, remove
                    Log.e(LOG_TAG, "Fatally failed to upload photo " + photo.localUri
                            + " thumb:" + photo.isThumb );
                    removeEntry(photo);
                    break;
            }
        }
    }

    // Find photos not yet uploaded
    private List<ImageUploadData> getPhotosNeedingUpload() {
        // Reads every row of the upload table with no selection or ordering. A null cursor yields
        // an empty list, and getColumnIndexOrThrow throws if any of the five columns is absent.
        List<ImageUploadData> photos = new ArrayList<ImageUploadData>();

        Cursor c = getApplicationContext().getContentResolver().query(
                UCContentProvider.CONTENT_URI_IMAGE_UPLOADS, null, null,
                null, null);

        if (c != null) {
            if (c.getCount() > 0) {
                int indexLocal = c.getColumnIndexOrThrow("image_upload_local_uri");
                int indexIsThumb = c.getColumnIndexOrThrow("image_thumb");
                int indexUri = c.getColumnIndexOrThrow("image_upload_target_uri");
                int indexMime = c.getColumnIndexOrThrow("image_upload_mimetype");
                int indexSize = c.getColumnIndexOrThrow("image_upload_max_size");

                while (c.moveToNext()) {
                    // Get data from cursor
                    String localUri = c.getString(indexLocal);
                    String targetUri = c.getString(indexUri);
                    String mimetype = c.getString(indexMime);
                    // A row stored with maxSize -1 keeps -1 here, so openPhoto applies the default
                    // size.
                    int maxSize = c.getInt(indexSize);
                    boolean isThumb = (c.getInt(indexIsThumb) == 1);

                    // Add to list
                    ImageUploadData newData = new ImageUploadData(localUri, targetUri,
                            isThumb, mimetype);
                    newData.maxSize = maxSize;
                    photos.add(newData);
                }
            }
            c.close();

            Log.i(LOG_TAG, "Got " + photos.size() + " images to upload.");
        }

        return photos;
    }

    /**
     * Returns null for an empty local URI, or when the loader yields no stream; the caller then
     * deletes the row. It overwrites imageData.mimetype with the loader's value, even when that
     * value is null and the row already had a type.
     */
    private InputStream openPhoto(ImageUploadData imageData) {
        String localUri = imageData.localUri;
        InputStream photoDataStream = null;

        if (TextUtils.isEmpty(localUri)) {
            Log.w(LOG_TAG, "Cannot upload image, no local uri.");
        } else {
            // Use specified max size or default it
            int maxSize = imageData.maxSize;;
            // Example: a thumbnail with maxSize -1 becomes 96, and a full image with maxSize 0
            // becomes 256. A positive stored value such as 512 is used as is.
            if (maxSize <= 0) {
                if (imageData.isThumb) {
                    maxSize = 96;
                } else {
                    maxSize = 256;
                }
            }

            ImageLoader loader = new ImageLoader(getApplicationContext());

            // Cache lookup is turned off, so the image is loaded and scaled from its local URI on
            // every attempt.
            photoDataStream = loader
                    .shouldLookInCache(false)
                    .setMaxSize(maxSize, false)
                    .requestStreamSync(Uri.parse(localUri));
            String mimetype = loader.getMimetype();
            imageData.mimetype = mimetype; // may be null
        }

        return photoDataStream;
    }

    /**
     * Matches on local URI, thumb flag and target URI together, so a thumbnail and a full image
     * from the same source are separate rows. Any count other than one is logged as a warning.
     */
    private void removeEntry(ImageUploadData imageData) {
        Log.i(LOG_TAG, "removeEntry " + imageData.localUri);
        int numRowsDeleted = getApplicationContext().getContentResolver()
                .delete(UCContentProvider.CONTENT_URI_IMAGE_UPLOADS,
                        "image_upload_local_uri=? AND " +
                        "image_thumb=? AND " +
                        "image_upload_target_uri=?",
                        new String[] {
                            imageData.localUri,
                            String.valueOf(imageData.isThumb ? 1 : 0),
                            imageData.remoteUri
                        });

        // Zero means the row was already gone. More than one means duplicate rows with the same
        // three values were all removed.
        if (numRowsDeleted != 1) {
            Log.w(LOG_TAG, "Attempted to remove " + imageData.localUri +
                    " thumb:" + imageData.isThumb + " but no entries were matched " +
                    "in the database.");
        }
    }

    /**
     * Maps the outcome as follows: a 2xx response is SUCCESS, and a 5xx response or any non-URL
     * exception is CONNECTION_ERROR. A malformed URL, or any other response code such as 404, is
     * FATAL. The connection and input stream are released in every case.
     */
    private UploadState uploadPhoto(ImageUploadData imageData, String accessToken,
            InputStream photoData) {
        final String url = imageData.remoteUri;

        /* Default the mimetype if the image loader couldnt provide one */
        String mimetype = imageData.mimetype;
        // A null here means the loader reported no type for the image.
        if (mimetype == null) {
            Log.w(LOG_TAG, "Unknown mimetype for image " + imageData.localUri
                    + " - defaulting to image/jpeg");
            mimetype = "image/jpeg";
        }
        Log.d(LOG_TAG, "DEBUG --> Upload to " + url + " with mimetype " + mimetype);

        HttpURLConnection connection = null;
        try {
            URL realURL = new URL(url);

            connection = (HttpURLConnection) realURL.openConnection();

            // Building the PUT
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("User-Agent", UCApplication.USER_AGENT);

            // The access token header is only sent to Glow URLs
            final NameValuePair bearerNvp = GlowPathUtils.getAccessTokenAsHeader(accessToken);
            // The bearer header is built for every upload, but it is attached only when the target
            // is a Glow URL.
            if (GlowPathUtils.isGlowUrl(url)) {
                connection.setRequestProperty(bearerNvp.getName(), bearerNvp.getValue());
            }

            connection.setRequestProperty("Content-Type", mimetype);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);

            // Fixed-length mode takes available() as the body length, so the bytes written below
            // must add up to exactly what the stream reported at this point.
            connection.setFixedLengthStreamingMode(photoData.available());
            connection.connect();

            // Writing data in
            OutputStream os = connection.getOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Copies the image to the request body in 1024-byte chunks until read returns -1.
            while ((len = photoData.read(buf)) != -1) {
                os.write(buf, 0, len);
            }

            // Reading result
            int rc = connection.getResponseCode();
            String result = connection.getResponseMessage();

            // Remove if was ok upload
            if ((rc >= 200) && (rc < 300)) {
                return UploadState.SUCCESS;
            }

            Log.e(LOG_TAG, "Failed upload for " + imageData.localUri +
                    " with code:" + rc + " and message:" + result );

            // Server-side errors such as 503 are treated as temporary, so the row is kept for
            // retry.
            if ((rc >= 500) && (rc < 600)) {
                return UploadState.CONNECTION_ERROR;
            }
        } catch (MalformedURLException mue) {
            Log.e(LOG_TAG, "Unable to upload photo for " + imageData.localUri
                    + ": " + mue);
            return UploadState.FATAL;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to upload photo for " + imageData.localUri
                    + ": " + e);
            return UploadState.CONNECTION_ERROR;
        } finally {
            // Runs on every return path, including the early returns inside try, so the caller
            // never has to close photoData.
            if (connection != null) {
                connection.disconnect();
            }
            if (photoData != null) {
                try {
                    photoData.close();
                } catch (IOException e1) {
                }
            }
        }
        // Reached only for a response outside 2xx and 5xx, for example 403, which makes the caller
        // drop the row as unrecoverable.
        return UploadState.FATAL;
    }

}
