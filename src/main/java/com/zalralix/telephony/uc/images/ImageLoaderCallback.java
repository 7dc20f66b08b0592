/*
 * Holds the two callbacks that deliver a loaded image, as a bitmap or a raw stream, with its uri
 * and a caller context object.
 */
package com.zalralix.telephony.uc.images;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.InputStream;

public class ImageLoaderCallback {
    public interface BitmapCallback {
        public void onLoaded(Uri imageUri, Bitmap data, Object context);
    }

    public interface StreamCallback {
        public void onLoaded(Uri imageUri, InputStream data, Object context);
    }

}
