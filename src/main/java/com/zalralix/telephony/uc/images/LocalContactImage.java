package com.zalralix.telephony.uc.images;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;

import com.zalralix.telephony.uc.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A library class that helps get images from a contact that can be loaded with
 * {@link android.graphics.BitmapFactory}. Hi-res display photos are used where
 * the platform offers them, with a fallback to the contact's thumbnail.
 */
public class LocalContactImage {
    private static final String LOG_TAG = "LocalContactImage";

    public static final int LOW_RES_PX = 96;
    
    private Context mContext;
    private String mContactId;
    private String mOutMimetype;
    private boolean mHiRes;

    /**
     * Creates an instance of this helper for a given {@link Context}.
     *
     * @param c context reference this creation takes place in
     * @param contactId the contact id of this contact
     * @param wantHiresImage true if a hi-res image is desired, false for low res picture
     */
    public LocalContactImage(Context c, String contactId, boolean wantHiresImage) {
        mContactId = contactId;
        mHiRes = wantHiresImage;
        mContext = c;
    }

    /**
     * Returns a Bitmap of this Contact's image or null if no image is
     * available. Bitmaps are a transient object, and this method should not
     * be called repeatedly, since a new instance will be allocated on each
     * call.
     */
    @SuppressWarnings("deprecation")
    public Bitmap getImageAsBitmap() {
        BitmapFactory.Options bitmapLoadingOptions = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888, so a 96x96 photo
        // decodes to 18,432 bytes instead of 36,864.
        bitmapLoadingOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        InputStream imageStream = getImageAsStream();
        if (imageStream != null) {
         // decodeStream returns null for data it cannot decode, so null here can mean either no
         // photo or an unreadable one.
         try {
             return BitmapFactory.decodeStream(imageStream, null, bitmapLoadingOptions);
         } finally {
             try {
                 imageStream.close();
             } catch (IOException e) {
                 // nothing more to do
             }
         }
        }
        return null;
    }

    /**
     * Holds the type recorded by the latest getImageAsStream call that set one. It is null until
     * then and is not updated when the raw photo blob is returned.
     */
    public String getMimetype() {
        return mOutMimetype;
    }

    @SuppressWarnings("deprecation")
    public InputStream getImageAsStream() {
        // Display photos are only tried on API 14 and up, and only when hi-res was requested. A
        // null result falls through to the thumbnail lookup below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mHiRes) {
            InputStream hiResImage = getHiResDeviceImage();
            if (hiResImage != null) {
                return hiResImage;
            }
        }

        // Query the contact ID
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(
                Contacts.CONTENT_URI,
                new String[] { Contacts._ID, Contacts.PHOTO_ID },
                Contacts._ID + " = ?", new String[] { mContactId }, null);
        try {
            // The query filters on one contact id, so normally at most one row is visited.
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {

                    int picId = c.getInt(c.getColumnIndex(Contacts.PHOTO_ID));
                    Uri contactUri = ContentUris.withAppendedId(
                            Contacts.CONTENT_URI, c.getLong(c.getColumnIndex(Contacts._ID)));

                    InputStream newImage = Contacts.openContactPhotoInputStream (
                                resolver, contactUri);

                    String mimetype = null;
                    if (newImage != null) {
                        try {
                            mimetype = mContext.getContentResolver().getType(contactUri);
                        } catch (Exception e) {
                            // leave mimetype null
                        }
                    }

                    // The opened stream is returned only when the resolver reports an image type.
                    // Otherwise the raw blob is tried for the same photo id.
                    if (mimetype != null && mimetype.startsWith("image")) {
                        mOutMimetype = mimetype;
                        return newImage;
                    }

                    byte[] picData = null;
                    // fall back to the raw photo blob in the data table
                    Uri pictureUri = ContentUris.withAppendedId(
                            ContactsContract.Data.CONTENT_URI, picId);
                    Cursor c2 = resolver.query(pictureUri,
                            new String[] { Photo.PHOTO }, null, null, null);
                    try {
                        // An empty result leaves picData null, and the loop moves on to the next
                        // contact row.
                        if (c2.moveToFirst()) {
                            picData = c2.getBlob(c2
                                    .getColumnIndexOrThrow(Photo.PHOTO));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        c2.close();
                    }

                    if (picData != null) {
                        return new ByteArrayInputStream(picData);
                    }

                }
            }
        } catch (Exception ignore) {
            // Any failure in the lookup ends with a null result rather than an exception to the
            // caller.
            Log.e(LOG_TAG, "Unable to get photo: " + ignore);
        } finally {
            // Runs on every exit, including the early returns inside the loop.
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    @TargetApi(14)
    private InputStream openDisplayPhoto(long fileId) {
        FileInputStream stream = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Uri displayPhotoUri = ContentUris.withAppendedId(
                    ContactsContract.DisplayPhoto.CONTENT_URI, fileId);
            try {
                AssetFileDescriptor fd =
                        mContext.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
                // An IOException, including a missing display photo file, leaves stream null so
                // the caller can fall back to the thumbnail.
                stream = fd.createInputStream();
            } catch (IOException e) {
                // we tried, move on
            }
        }
        return stream;
    }

    private InputStream getHiResDeviceImage() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(Contacts.CONTENT_URI,
                new String[] { Contacts._ID, Contacts.PHOTO_FILE_ID, Contacts.PHOTO_URI },
                Contacts._ID + " = ?",
                new String[] { mContactId }, null);

        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                long photoFileId = c.getLong(c.getColumnIndex(Contacts.PHOTO_FILE_ID));
                // a non-zero file id means a display photo is stored for this contact
                if (photoFileId != 0) {
                    String photoURIString = c.getString(c.getColumnIndex(Contacts.PHOTO_URI));
                    if (photoURIString != null) {
                        Uri photoURI = Uri.parse(photoURIString);
                        // The type is recorded before the open below, so it stays set even if the
                        // display photo cannot be opened.
                        mOutMimetype = mContext.getContentResolver().getType(photoURI);
                    }

                    InputStream hdImage = openDisplayPhoto(photoFileId);
                    if (hdImage != null) {
                        // The returned stream does not read from this cursor, so the cursor is
                        // closed before handing the stream back.
                        c.close();
                        return hdImage;
                    }
                }
            }
        }

        if (c != null) {
            c.close(); // no display photo found
        }

        return null;
    }

}
