package com.zalralix.telephony.uc.images;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zalralix.telephony.uc.images.ImageLoader.ImageRequest;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Hooks the image loader uses for network, local and cache access.
 */
public interface ImageLoaderContext {

    /**
     * Opens a URL.
     * @param myUri the URL to open.
     * @param thumbnail whether a thumbnail is wanted.
     * @return the HTTP response, or null if it cannot be opened.
     */
    HttpResponse openUrl(Uri myUri, boolean thumbnail);

    /**
     * Opens a local resource.
     * @param uri to fetch.
     * @return a valid InputStream if the resource opens correctly.
     */
    InputStream openLocalInputStream(final Uri uri);

    /**
     * Returns the cached bitmap for a request.
     */
    Bitmap getBitmap(ImageRequest request);

    /**
     * Called once the bitmap for a request has been loaded.
     */
    void onLoaded(ImageRequest request, Bitmap bitmap);

    /**
     * Returns the cache file for a request. In AndroidImageLoaderContext this is null when no name
     * can be formed.
     */
    File getCachedFile(ImageRequest imageRequest);

}
