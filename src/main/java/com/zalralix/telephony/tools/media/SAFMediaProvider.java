/*
 * Routes gallery and any-file picks through the Storage Access Framework's ACTION_OPEN_DOCUMENT,
 * while camera sources keep the MediaProvider intents. getUri lets the superclass resolve the
 * result, then keeps a read grant on it. MediaProvider.newMediaProvider returns this class when
 * PhoneInfoUtilities.isGetContentBroken() is true.
 */
package com.zalralix.telephony.tools.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.zalralix.telephony.uc.logging.Log;

/**
 * An implementation of MediaProvider based on the Storage Access Framework introduced in
 * Android 4.4.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SAFMediaProvider extends MediaProvider
{
    private static final String LOG_TAG = "SAFMediaProvider";
    private static final long serialVersionUID = 1L;

    @Override
    public Intent createIntentFor(MediaSource source, Activity activity)
    {
        // The superclass runs for every source, even those replaced below, because for TAKE_IMAGE
        // it stores the camera output URI that getUri later falls back to.
        Intent intent = super.createIntentFor(source, activity);
        switch (source)
        {
        case GALLERY_IMAGE:
            intent = createSafIntent(activity, "image/*");
            break;

        case GALLERY_VIDEO:
            intent = createSafIntent(activity, "video/*");
            break;

        case ANY_FILE:
            intent = createSafIntent(activity, "*/*");
            break;

        case TAKE_IMAGE:
        case TAKE_VIDEO:
        default:
            break;
        }

        return intent;
    }

    @Override
    public Uri getUri(int resultCode, Intent data, Context context)
    {
        Uri uri = super.getUri(resultCode, data, context);
        if (uri != null && data != null
                && (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0)
        {
            int takeFlags = data.getFlags();
            // Masking keeps at most the read bit. For example, read plus persistable flags leave
            // only read to persist.
            takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;
            Log.d(LOG_TAG, "takePersistableUriPermission: " + takeFlags);
            // Runs only when the result carries a persistable grant, as document picks do.
            context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
        }
        return uri;
    }

    private Intent createSafIntent(Activity activity, String mimeType)
    {
        Intent intent = IntentUtils.createIntent(Intent.ACTION_OPEN_DOCUMENT, null, mimeType);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

}
