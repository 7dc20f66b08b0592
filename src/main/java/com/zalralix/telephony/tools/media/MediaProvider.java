package com.zalralix.telephony.tools.media;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.PhoneInfoUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Serializable so the pending camera URI survives when this instance is saved and restored between
 * launching the intent and handling its result.
 */
public class MediaProvider implements IMediaProvider, Serializable
{
    private static final String LOG_TAG = "MediaProvider";
    private static final long serialVersionUID = 1L;
    private static final String CAMERA_VALUE_TITLE = "attachment";
    public static final String KEY_INSTANCE = "com.zalralix.telephony.tools.media.MediaProvider.KEY_INSTANCE";

    /**
     * This is a serializable string of the Uri we use for launching the camera application. It's used by the activity result handling
     * when there is no data object in the result.
     */
    private String mLatestTakePictureCameraUri;

    @Override
    public Intent createIntentFor(MediaSource source, Activity activity)
    {
        Intent intent;

        // A null source throws NullPointerException before any case is reached.
        switch(source)
        {
            case GALLERY_IMAGE:
            {
                intent = IntentUtils.createIntent(Intent.ACTION_GET_CONTENT, null, "image/*");
                break;
            }

            case GALLERY_VIDEO:
            {
                intent = IntentUtils.createIntent(Intent.ACTION_GET_CONTENT, null, "video/*");
                break;
            }

            case ANY_FILE:
            {
                final String any = "*/*";
                intent = IntentUtils.createIntent(Intent.ACTION_GET_CONTENT, null, any);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                break;
            }

            case TAKE_IMAGE:
            {
                // Only this source uses the activity, so the others accept a null activity.
                intent = createTakePictureIntent(activity, true);
                break;
            }

            case TAKE_VIDEO:
            {
                intent = IntentUtils.createIntent(MediaStore.ACTION_VIDEO_CAPTURE, null, null);
                // Quality 0 requests a low-quality capture.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                break;
            }

            default:
            {
                throw new RuntimeException("Unknown media source: " + source);
            }
        }

        return intent;
    }

    @Override
    public Uri getUri(int resultCode, Intent data, Context context)
    {
        Uri returnUri = null;

        // Any other result code, including RESULT_CANCELED, returns null without looking at the
        // data.
        if(resultCode == Activity.RESULT_OK)
        {
            if(data != null)
            {
                // The actual result of the activity.
                returnUri = getUriFromOnActivityResult(data, context);
                // The camera may return an intent with neither a data URI nor a bitmap when it
                // wrote to the EXTRA_OUTPUT URI.
                if(returnUri == null && mLatestTakePictureCameraUri != null)
                {
                    returnUri = Uri.parse(mLatestTakePictureCameraUri);
                }
            }
            else
            {
                // onActivityResult can return no data, but OK.
                // In those situations we can fall back to using mLatestTakePictureCameraUri.

                if(mLatestTakePictureCameraUri == null)
                {
                    returnUri = null;
                }
                else
                {
                    // The camera wrote to the EXTRA_OUTPUT URI and returned no intent. This field
                    // is not cleared here, so it stays the fallback for any later OK result
                    // without data until the next take-picture intent replaces it.
                    returnUri = Uri.parse(mLatestTakePictureCameraUri);
                }
            }
        }
        Log.i(LOG_TAG, "resultCode: " + resultCode + " getUri: " + returnUri);

        return returnUri;
    }

    /**
     * Creates the intent that takes a picture from the camera.
     *
     * @param activity Activity used to get content resolver.
     *
     * @param applyIntentExtras Whether to apply intent extras (such as dummy path location) when launching camera.
     *
     * @return The take picture intent.
     */
    private Intent createTakePictureIntent(Activity activity, boolean applyIntentExtras)
    {
        // Picture can be obtained in 2 ways:
        // MediaStore.EXTRA_OUTPUT == path - if you want to have it saved where you specify.
        // The "data" extra - returns a bitmap.
        Intent cameraIntent = IntentUtils.createIntent(MediaStore.ACTION_IMAGE_CAPTURE, null, null);
        if(applyIntentExtras)
        {
            // Using a separate SimpleDateFormat instance to ensure the locale will be definitely Locale.US
            // so that we don't have SimpleDateFormat sending us space and other characters that are invalid for a filename...
            Date now = new Date();
            // The pattern yields 14 digits, so the title is "attachment" followed by 14 digits.
            SimpleDateFormat nowDate = new SimpleDateFormat("yyyyMMddHHmmss",
                                                            Locale.US);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, CAMERA_VALUE_TITLE + nowDate.format(now));
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            Uri source = null;

            // The UnsupportedOperationException catch must stay before the general one, because
            // Java rejects a subclass caught after its superclass. Only that exception retries
            // with internal storage.
            try
            {
                // Inserting creates an empty image row whose content URI the camera writes into. A
                // null return leaves the intent without EXTRA_OUTPUT.
                source = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            catch(UnsupportedOperationException e)
            {
                Log.e(LOG_TAG,
                      "Unable to insert camera URI into "
                      + 
                      "MediaStore.Images.Media.EXTERNAL_CONTENT_URI - no SD card? Attempting to insert into device storage.");
                try
                {
                    source = activity.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                                                                  values);
                }
                catch(Exception ex)
                {
                    Log.e(LOG_TAG, "Unable to insert camera URI into internal storage. Giving up. " + ex);
                }
            }
            catch(Exception ex)
            {
                Log.e(LOG_TAG,
                      "Unable to insert camera URI into MediaStore.Images.Media.EXTERNAL_CONTENT_URI. " + ex);
            }

            // Without EXTRA_OUTPUT the result is expected as a bitmap in the "data" extra, which
            // getUriFromOnActivityResult handles.
            if(source != null)
            {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, source);
            }
            // Remember the URI for results that come back without data.
            mLatestTakePictureCameraUri = source != null ? source.toString() : null;
        }

        return cameraIntent;
    }

    /**
     * Get URI from the result of the {@link Activity#onActivityResult} for the corresponding get content or take picture
     * intent. If the result has no data URI, a bitmap in the "data" extra is stored as a temporary JPEG file.
     * 
     * @param data Intent containing the result data
     * @param context Context whose cache directory receives the temporary file
     * @return {@link Uri} The file path
     */
    private Uri getUriFromOnActivityResult(Intent data, Context context)
    {
        Uri capturedUri = data.getData();
        if(capturedUri == null)
        {
            Log.d(LOG_TAG, "Uri returned but null getData()");
            Bundle extra = data.getExtras();
            if(extra != null && extra.containsKey("data"))
            {
                Log.d(LOG_TAG, "Got intent data extra...");

                FileOutputStream fos = null;

                try
                {
                    // A null or non-Bitmap value fails here or in compress and is caught below, so
                    // capturedUri stays null.
                    Bitmap bm = (Bitmap)data.getExtras().get("data");
                    // Each call creates a new uniquely named file in the cache directory, and
                    // nothing here deletes it.
                    File outputFile = File.createTempFile("Photo-", ".jpg", context.getCacheDir());
                    fos = new FileOutputStream(outputFile);
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    // The URI is set only after compress returns, so any failure above leaves it
                    // null.
                    capturedUri = Uri.fromFile(outputFile);
                }
                catch(ClassCastException e)
                {
                    Log.e(LOG_TAG, "But it's not a Bitmap.");
                }
                catch(OutOfMemoryError oome)
                {
                    // OutOfMemoryError is not an Exception, so it needs its own catch.
                    Log.e(LOG_TAG, "Cannot store image as ran out of memory.");
                }
                catch(Exception e)
                {
                    Log.e(LOG_TAG, "Can't decode extra: " + e);
                }
                finally
                {
                    if(fos != null)
                    {
                        try
                        {
                            // A failed close is ignored and does not change the returned URI.
                            fos.close();
                        }
                        catch(IOException e)
                        {
                        }
                    }
                }
            }
        }

        return capturedUri;
    }

    /**
     * Creates a new MediaProvider. Will create the most correct implementation based on the current device.
     * 
     * @return A new MediaProvider implementation.
     */
    public static MediaProvider newMediaProvider()
    {
        // Chooses the Storage Access Framework subclass when isGetContentBroken() reports true.
        return PhoneInfoUtilities.isGetContentBroken() ? new SAFMediaProvider() : new MediaProvider();
    }

}
