/*
 * Static helpers for local URIs: they map file: and content: URIs to file paths, check that the
 * target exists and find its MIME type. getMimetypeFromUri falls back on getFilePathFromUri and
 * then on the raw URI path. Provider failures are logged or swallowed and turned into null or
 * false rather than thrown.
 */
package com.zalralix.telephony.tools.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.io.File;
import java.io.InputStream;

public class UriUtils
{
    private static final String LOG_TAG = "UriUtils";

    private UriUtils()
    {
    }

    /**
     * @return The path of a file: URI, or the file a content: URI's provider names in its data
     * column; null when there is none.
     */
    public static String getFilePathFromUri(Context context, Uri uri)
    {
        if(uri == null)
        {
            return null;
        }
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
        {
            // For a file: URI the path is returned as is, without checking that the file exists.
            return uri.getPath();
        }
        if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
        {
            Cursor cursor = null;
            try
            {
                // Asks the provider for the MediaStore DATA column and reads the first row; no
                // row, or an exception such as a missing column, gives null.
                cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                if(cursor != null && cursor.moveToFirst())
                {
                    return cursor.getString(0);
                }
            }
            catch(Exception e)
            {
                Log.w(LOG_TAG, "No file path for " + uri + ": " + e);
            }
            finally
            {
                // The cursor is closed here even when the first row's value has already been
                // returned.
                if(cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * @return Whether a file: URI's file exists or a content: URI can be opened (false for null).
     */
    public static boolean verifyLocalUriExists(Context context, Uri uri)
    {
        if(uri == null)
        {
            return false;
        }
        // Every other scheme, content: included, is probed by opening and closing a stream; any
        // exception counts as not existing.
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
        {
            return verifyFileUriExists(uri);
        }
        try
        {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if(stream == null)
            {
                return false;
            }
            stream.close();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public static boolean verifyFileUriExists(Uri uri)
    {
        // The uri must not be null; a non-file scheme or a missing path gives false.
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null && new File(uri.getPath()).exists();
    }

    /**
     * @return The type the provider gives a content: URI, else the type of the path's extension;
     * null if unknown.
     */
    public static String getMimetypeFromUri(Context context, Uri uri)
    {
        String mimetype = null;
        // The uri must not be null. The provider's type is tried only for content: URIs, and a
        // failure there is logged before the path lookup takes over.
        if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
        {
            try
            {
                mimetype = context.getContentResolver().getType(uri);
            }
            catch(Exception e)
            {
                Log.w(LOG_TAG, "No type for " + uri + ": " + e);
            }
        }
        if(mimetype == null)
        {
            String path = getFilePathFromUri(context, uri);
            if(path == null)
            {
                path = uri.getPath();
            }
            if(path != null)
            {
                mimetype = StringUtilities.getMimetypeFromFileExtension(path);
            }
        }
        return mimetype;
    }
}
