package com.zalralix.telephony.tools.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Use one instance for both steps. getUri may depend on state that createIntentFor recorded, such
 * as the output URI for a camera capture.
 */
public interface IMediaProvider
{
    /**
     * The first three sources pick existing content, while the TAKE_ sources launch a capture
     * activity.
     */
    public enum MediaSource
    {
        GALLERY_IMAGE,
        GALLERY_VIDEO,
        ANY_FILE,
        TAKE_IMAGE,
        TAKE_VIDEO
    }

    /**
     * Creates the intent for opening the desired media.
     * 
     * @param source The source of the desired media.
     * @param activity The calling activity. Needed for certain media sources.
     * @return An intent for retrieving the desired media.
     */
    Intent createIntentFor(MediaSource source, Activity activity);

    /**
     * Checks the result of the activity and returns the associated URI (or null if no such URI exists).
     * 
     * @param resultCode The result code from the intent that executed.
     * @param data The data from the intent that performed the media selection.
     * @param context The context under which the method is occurring.
     * @return The URI of the media item.
     */
    Uri getUri(int resultCode, Intent data, Context context);
}
