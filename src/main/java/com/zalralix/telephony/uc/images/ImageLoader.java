/*
 * Loads images from web, local content or file, map-location and contact sources, can scale them
 * down to a maximum edge and round them, and returns them as streams or bitmaps. Requests enter
 * through requestAsync, which runs requestBitmapSync or requestStreamSync on a shared static
 * executor and posts the result through a handler. Both sync paths go through loadImage, which
 * tries a resized cache entry, then loadFullImage, then resizes. loadFullImage picks a loader by
 * URI scheme and, when caching applies, writes the raw bytes to a cache file and reopens that
 * file. Cache and memory lookups go through an ImageLoaderContext keyed by ImageRequest objects
 * built from this loader's size, thumbnail and rounded settings, so the builder-style setters must
 * be called before requesting.
 */
package com.zalralix.telephony.uc.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.glow.im.attachments.BitmapInfo;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.zalralix.telephony.uc.util.ResourceUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ImageLoader {

    /**
     * Base thumbnail edge in pixels before density scaling; createThumbnailLoader passes it with
     * scaling turned on.
     */
    public static final int THUMB_SIZE_PX = 256;
    /**
     * Largest map edge requested by loadLocationImage; a smaller max size shrinks the map.
     */
    public static final int DEFAULT_MAP_SIZE_PX = 512;
    public static final String LOG_TAG = "ImageLoader";
    /**
     * Static, so every loader instance shares one pool; setExecutorService can replace it. A
     * cached pool creates threads as needed, so concurrent requests do not wait behind each other.
     */
    private static ExecutorService sExecutor = Executors.newCachedThreadPool();
    /**
     * Static fallback for where callbacks run; when both this and the per-loader handler are null,
     * the callback runs on the executor thread.
     */
    private static Handler sDefaultHandler = null;

    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_FILE = "file";
    public static final String SCHEME_CONTENT = "content";
    /**
     * Custom scheme produced by createLocalContactPhotoUri and routed to loadContactImage.
     */
    public static final String SCHEME_LOCAL_CONTACT = "localcontact";
    /**
     * Geo URIs count as network content in isNetworkUri, because they are served by a map request
     * over HTTP.
     */
    public static final String SCHEME_GEO = "geo";

    private Context mContext;
    /**
     * isBeingCached chooses between this flag and the network one, depending on whether the URI is
     * a network URI.
     */
    private boolean mShouldCacheLocalContent = false;
    private boolean mShouldCacheNetworkContent = true;
    /**
     * When false, neither the resized nor the full-size cache file is read, though loadFullImage
     * and loadImage may still write them.
     */
    private boolean mLookInCache = true;
    /**
     * Thumbnail loaders also check the in-memory bitmap cache in requestBitmapSync; the flag is
     * part of every cache key.
     */
    private boolean mIsThumbnail = false;
    private boolean mRequestRounded = false;

    /**
     * Integer.MAX_VALUE means unlimited: loadImage then returns the full image without scaling,
     * and full-size cache entries use this same value as their key.
     */
    private int mMaxSize = Integer.MAX_VALUE;
    /**
     * Factor applied by setMaxSize when scaling is requested; the constructor sets it from display
     * density.
     */
    private double mMaxSizeMultiplier = 1d;
    /**
     * Starts at 32-bit colour and is switched to RGB_565 for good by onLowMemory after a failed
     * decode; it is used for sampled decodes and for the rounded bitmap.
     */
    private Bitmap.Config mPreferredConfig = Bitmap.Config.ARGB_8888;
    private BitmapInfo.Compression mCompression = BitmapInfo.Compression.NONE;
    private String mOutMimetype; /* cached out variable for the mime type of the last loaded contact image */

    /**
     * When null, getImageLoaderContext builds a fresh Android context on each call.
     */
    private ImageLoaderContext mCustomLoaderContext;
    private Handler mCustomHandler;

    /**
     * Derives the size multiplier as half the display density, e.g. density 3.0 gives 1.5 and
     * density 1.0 gives 0.5; a non-positive density or any exception keeps 1.
     */
    public ImageLoader(Context ctx) {
        mContext = ctx;
        mMaxSizeMultiplier = 1;

        /* Get the density to scale values */
        try {
            float density = mContext.getResources().getDisplayMetrics().density;

            if (density > 0) {
                mMaxSizeMultiplier = density / 2;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot get display density: " + e);
        }

        Log.v(LOG_TAG, "Initialised with max size multiplier: " + mMaxSizeMultiplier);
    }

    public static Uri createLocalContactPhotoUri(String contactId) {
        return Uri.parse(SCHEME_LOCAL_CONTACT + "://" + contactId);
    }

    /**
     * The 256 px base is multiplied by the density factor, e.g. at factor 1.5 the limit becomes
     * 384 px. The constructor has already set the multiplier before setMaxSize runs here.
     */
    public static ImageLoader createThumbnailLoader(Context context) {
        ImageLoader loader = new ImageLoader(context);
        loader.setThumbnail(true);
        loader.setMaxSize(THUMB_SIZE_PX, true);
        return loader;
    }

    /**
     * Specify a custom handler to run the callbacks on. This overrides any
     * default handler set with {@link #setHandler(Handler)}.
     */
    public ImageLoader setCustomHandler(Handler handler) {
        mCustomHandler = handler;
        return this;
    }

    /**
     * Rounding only affects requestBitmapSync; it is also part of every cache key, so rounded and
     * square results are stored under different keys.
     */
    public ImageLoader setRounded(boolean isRounded) {
        mRequestRounded = isRounded;
        return this;
    }

    public ImageLoader cacheNetworkContent(boolean shouldCache) {
        mShouldCacheNetworkContent = shouldCache;
        return this;
    }

    public ImageLoader cacheLocalContent(boolean shouldCache) {
        mShouldCacheLocalContent = shouldCache;
        return this;
    }

    public ImageLoader shouldLookInCache(boolean lookInCache) {
        mLookInCache = lookInCache;
        return this;
    }

    /**
     * Returns the stored limit after any density scaling, or Integer.MAX_VALUE when none was set.
     */
    public int getMaxImageSize() {
        return mMaxSize;
    }
    
    public ImageLoader setCustomImageLoaderContext(ImageLoaderContext lookup) {
        mCustomLoaderContext = lookup;
        return this;
    }

    /**
     * With scaling, the compound multiply truncates to int, e.g. 100 px at factor 0.5 becomes 50
     * and 101 px also becomes 50. Later requests use the new value in their cache keys, so
     * changing it points lookups at different entries.
     */
    public ImageLoader setMaxSize(int maxSizePx, boolean useScaling) {
        if (useScaling) {
            maxSizePx *= mMaxSizeMultiplier;
        }
        mMaxSize = maxSizePx;
        return this;
    }

    public ImageLoader setCompression(BitmapInfo.Compression compression) {
        mCompression = compression;
        return this;
    }

    public ImageLoader setThumbnail(boolean isThumbnail) {
        mIsThumbnail = isThumbnail;
        return this;
    }

    /**
     * Only loadContactImage sets this, so it keeps the value from the last contact load and stays
     * null until one happens.
     */
    public String getMimetype() {
        return mOutMimetype;
    }

    /**
     * Returns a file URI for an existing cache entry without loading anything, or null when
     * neither the entry for mMaxSize nor the unlimited-size entry exists. Both lookups reuse this
     * loader's thumbnail and rounded flags.
     */
    public Uri getCachedLocation(Uri original) {
        Uri cachedUri;

        ImageRequest req = new ImageRequest(original, mMaxSize, mIsThumbnail, mRequestRounded);

        /* first check the maximum request which ImageLoader creates. If this doesn't
         * exist then check for the full image. We try to do this because it speeds up the UI: 
         * if this function returns null, then callee will call request async, which will be much slower
         * than returning cached location. If the full image does not exist either then it will try again
         * when request async is called. */
        File cachedFile = getImageLoaderContext().getCachedFile(req);
        if (cachedFile != null && cachedFile.exists()) {
            cachedUri = Uri.fromFile(cachedFile);
        } else {
            /* OK it isn't the maximum size, perhaps it is infinite max size ie. the full image needs
               downloading and is available locally */
            req = new ImageRequest(original, Integer.MAX_VALUE, mIsThumbnail, mRequestRounded);
            cachedFile = getImageLoaderContext().getCachedFile(req);
            if (cachedFile != null && cachedFile.exists()) {
                cachedUri = Uri.fromFile(cachedFile);
            } else {
                cachedUri = null;
            }
        }

        return cachedUri;
    }

    public Rect requestBounds(Uri uri) {
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && (scheme.equals(SCHEME_HTTP) || scheme.equals(SCHEME_HTTPS))) {
            }
        }
        return null;
    }

    /**
     * Runs requestBitmapSync on the shared executor, then delivers the bitmap, possibly null,
     * together with the caller's data. The per-loader handler wins over the static default; with
     * neither, onLoaded is called on the worker thread. If the executor refuses the task, the
     * callback is called at once on the calling thread with a null bitmap.
     */
    public void requestAsync(final Uri uri, final Object data, final ImageLoaderCallback.BitmapCallback callback) {
        try {
            sExecutor.execute(new Runnable() {
                public void run() {
                    final Bitmap bitmap = requestBitmapSync(uri);

                    // Read when the task finishes, so a handler set after queuing still applies.
                    Handler handler = sDefaultHandler;
                    if (mCustomHandler != null) {
                        handler = mCustomHandler;
                    }

                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                callback.onLoaded(uri, bitmap, data);
                            }
                        });
                    } else {
                        callback.onLoaded(uri, bitmap, data);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e("ImageLoader", "Cannot queue request for image: " + uri + " because " + e);
            callback.onLoaded(uri, null, data);
        }
    }

    /**
     * Stream variant with the same thread rules; the stream is passed to onLoaded unclosed, and a
     * refused task delivers null at once.
     */
    public void requestAsync(final Uri uri, final Object data, final ImageLoaderCallback.StreamCallback callback) {
        try {
            sExecutor.execute(new Runnable() {
                public void run() {
                    final InputStream stream = requestStreamSync(uri);

                    Handler handler = sDefaultHandler;
                    if (mCustomHandler != null) {
                        handler = mCustomHandler;
                    }

                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                callback.onLoaded(uri, stream, data);
                            }
                        });
                    } else {
                        callback.onLoaded(uri, stream, data);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e("ImageLoader", "Cannot queue request for image: " + uri + " because " + e);
            callback.onLoaded(uri, null, data);
        }
    }

    /**
     * Decodes whatever stream loadImage returns, which is already scaled when a max size is set.
     * Returns null when loading or decoding fails or memory runs out.
     */
    public Bitmap requestBitmapSync(Uri uri) {

        Log.d(LOG_TAG,"DEBUG: MaxHeap:"+Runtime.getRuntime().maxMemory()+" Current:"+Runtime.getRuntime().totalMemory()+" Free:"+Runtime.getRuntime().freeMemory());
        
        InputStream imageStream;

        /* first check if the requested bitmap is in this contexts 'memory' */
        if (mIsThumbnail) {
            ImageRequest req = new ImageRequest(uri, mMaxSize, mIsThumbnail, mRequestRounded);
            Bitmap bitmap = getImageLoaderContext().getBitmap(req);
            if (bitmap != null) {
                Log.v(LOG_TAG, "Loaded from memory cache " + uri);
                return bitmap;
            }
        }

        imageStream = loadImage(uri);
        if (imageStream != null) {
            try {
                // No options are passed here, so the decoder's default config applies rather than
                // mPreferredConfig.
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                if (mRequestRounded && bitmap != null) {
                    // round returns a new bitmap of the same size; after the swap only the rounded
                    // copy is kept.
                    Bitmap newBitmap = round(bitmap);
                    if (newBitmap != null) {
                        /* recycle the rectangle in case so we don't hog too much memory */
                        bitmap.recycle();
                        bitmap = newBitmap;
                    } else {
                        Log.w(LOG_TAG, "Failed to round bitmap for uri: " + uri);
                    }
                }
                if (bitmap != null) {
                    Log.v(LOG_TAG, "Informing memory cache about new image " + uri);
                    // Every successful decode is reported to the context under this loader's key,
                    // including from non-thumbnail loaders that never read it back.
                    ImageRequest req = new ImageRequest(uri, mMaxSize, mIsThumbnail, mRequestRounded);
                    getImageLoaderContext().onLoaded(req, bitmap);
                }

                close(imageStream);
                return bitmap;
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "Unable to decode obtained bitmap: OutOfMemory. Uri:" + uri);
            }
        }
        return null;
    }

    /**
     * Will not load an image, just return the bitmap from memory only.
     * Will return null if not available in memory already.
     */
    public Bitmap requestBitmapSyncMemory(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            // The key must match the one requestBitmapSync stored, so only a loader with the same
            // size, thumbnail and rounded settings gets a hit.
            ImageRequest req = new ImageRequest(uri, mMaxSize, mIsThumbnail, mRequestRounded);
            bitmap = getImageLoaderContext().getBitmap(req);
            if (bitmap == null) {
                Log.v(LOG_TAG, "requestBitmapSyncMemory " + uri + " didn't find an in-memory entry.");
            }
        }

        return bitmap;
    }

    /**
     * An empty string gives null; a string that fails to parse is logged and null is passed on,
     * which the Uri overload also turns into null.
     */
    public Bitmap requestBitmapSyncMemory(String uriAsString) {
        Bitmap bitmap;
        if (TextUtils.isEmpty(uriAsString)) {
            bitmap = null;
        } else {
            Uri uri = null;

            try {
                uri = Uri.parse(uriAsString);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to parse as uri: " + uriAsString);
            }

            bitmap = requestBitmapSyncMemory(uri);
        }

        return bitmap;
    }

    /**
     * Returns the stream from loadImage, scaled when a max size is set; rounding is ignored here
     * because it needs a bitmap.
     */
    public InputStream requestStreamSync(Uri uri) {

        if (mRequestRounded) {
            Log.w(LOG_TAG,
                    "Detected rounded=true but this request is for a stream and rounded requests only work for bitmaps.");
        }
        InputStream im = loadImage(uri);
        return im;
    }

    /**
     * Has four outcomes: a cached resized entry; the full stream when there is no limit; a resized
     * image written to cache and reopened, when caching applies; or an in-memory resize otherwise.
     * Returns null when the full image cannot be loaded or decoding fails.
     */
    private InputStream loadImage(Uri uri) {
        InputStream imageStream = null;
        InputStream temp;
        /* If a max size has been set then check if it exists already in cache */
        if (mMaxSize != Integer.MAX_VALUE) {
            /* We want either this or the full image, only if we are actually going to cache it.
             * i.e. we may receive a bitmap limited to a thumbnail size, or a network image which
             * has previously been cached and whose size is within the requested max size.
             * Note: When we say 'thumbnail' here we are referring to most things: photos, videos, etc. */
            if (mLookInCache) {
                temp = loadResizedImageFromCache(uri, mMaxSize);
                if (temp != null) {
                    Log.d(LOG_TAG, "Found resized image from cache: " + uri);
                    return temp;
                }
            }
        }

        temp = loadFullImage(uri);
        if (temp != null) {
            if (mMaxSize == Integer.MAX_VALUE) {
                /* If maxSize is infinite then just return the stream loaded above
                 * as it is the full url. */
                Log.d(LOG_TAG, "Got full image: " + uri);
                imageStream = temp;
            } else {
                /* Otherwise resize the image to be within the max size specified, and then
                 * if requested, cache it. */
                if (isBeingCached(uri)) {
                    /* need to read this file from disk to resize before adding to cache. */
                    BitmapFactory.Options options = decodeBitmapDimensions(temp);
                    if (options != null) {
                        int w = options.outWidth;
                        int h = options.outHeight;

                        /* OK now we know how big the original image is. Check what we need
                         * to sample */
                        int sampleSize = getSampleSize(w, h);

                        /* Close this input stream so we can re-open/read for decoding because
                         * decodeStream actually moves along the stream (i think). */
                        try {
                            temp.close();
                        } catch (IOException e) {
                        }

                        if (sampleSize == 1) {
                            /* It is already within max size. So we load the file purely for caching purposes */
                            Log.d(LOG_TAG, "Returning full image from cache, within maxSize: " + uri);
                            // Within the limit the full stream is reopened unchanged; when cache
                            // lookups are on, loadFullImage serves it from the full-size file
                            // written during the first pass.
                            imageStream = loadFullImage(uri);
                        } else {

                            /* Full image is bigger than maxSize therefore we must re-open to resize
                             * and then cache KTHXBYE */
                            temp = loadFullImage(uri);
                            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
                            // A power-of-two sample size lets the decoder skip pixels while
                            // reading, so the original is not held in memory at full size.
                            decodeOpts.inSampleSize = sampleSize;
                            decodeOpts.inDither = true;
                            decodeOpts.inPreferredConfig = mPreferredConfig;
                            Bitmap bitmap = BitmapFactory.decodeStream(temp, null, decodeOpts);
                            close(temp);
                            if (bitmap == null) {
                                // A null decode is treated as memory pressure: onLowMemory
                                // switches this loader to RGB_565 for all later decodes, and this
                                // retry uses RGB_565 directly.
                                onLowMemory();

                                Log.e(LOG_TAG, "Cannot resize full image to bitmap: " + uri + " - Trying with RGB_565");

                                /* try to re-open stream and decode to bitmap with RGB_565 if available */
                                decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                                temp = loadFullImage(uri);
                                bitmap = BitmapFactory.decodeStream(temp, null, decodeOpts);
                                close(temp);
                                if (bitmap == null) {
                                    Log.e(LOG_TAG, "Cannot resize full image even at RGB_565. " + uri);
                                    return imageStream; // this returns null but just for clarity
                                }
                            }
                            // cacheBitmap writes JPEG at quality 100 under the mMaxSize key and
                            // recycles the bitmap, so the bitmap must not be used afterwards; the
                            // caller instead gets a stream reopened from that file.
                            cacheBitmap(uri, bitmap, mMaxSize);
                            imageStream = loadResizedImageFromCache(uri, mMaxSize);
                            if (imageStream != null) {
                                Log.d(LOG_TAG, "Resized image and loaded from cache: " + uri);
                            } else {
                                Log.e(LOG_TAG, "Unable to get resize image from cache which we just wrote. " + uri);
                            }

                        }
                    }
                } else {

                    /* Just resize in memory, but don't cache. */

                    if (isNetworkUri(uri)) {
                        Log.w(LOG_TAG, "Why are you requesting a non-max size image which is not cached? Uri:" + uri);
                    }

                    try {
                        // resizeImage reads and closes temp; it returns null when the bounds
                        // cannot be read or the decode fails.
                        imageStream = resizeImage(temp);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Cannot resize full image stream into resized image stream: " + e);
                    }

                }
            }
        } else {
            Log.d(LOG_TAG, "Cannot load full image: " + uri);
        }

        return imageStream;
    }

    /**
     * Returns the unscaled image: from the unlimited-size cache entry when lookups are on,
     * otherwise from the scheme's loader. When caching applies, the fetched bytes are copied to
     * the cache file and the returned stream is the reopened file, so the source is read only
     * once. Returns null for a null URI, a missing or unknown scheme, a failed fetch or a failed
     * cache write.
     */
    private InputStream loadFullImage(Uri uri) {
        final InputStream inStream;
        if (uri == null) {
            Log.e(LOG_TAG, "No uri supplied.");
            return null;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            Log.e(LOG_TAG, "No scheme for uri " + uri);
            return null;
        }

        InputStream imageStream = null;

        if (mLookInCache) {
            InputStream cachedFile = loadCachedImage(uri, Integer.MAX_VALUE);
            if (cachedFile != null) {
                return cachedFile;
            }
        }

        if (SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme)) {
            imageStream = loadNetworkImage(uri);
        } else if (SCHEME_CONTENT.equals(scheme) || SCHEME_FILE.equals(scheme)) {
            imageStream = loadLocalImage(uri);
        } else if (SCHEME_GEO.equals(scheme)) {
            imageStream = loadLocationImage(uri);
        } else if (SCHEME_LOCAL_CONTACT.equals(scheme)) {
            imageStream = loadContactImage(uri);

        } else {
            Log.e(LOG_TAG, "Unknown uri scheme. " + uri);
        }

        if (imageStream == null) {

            Log.e(LOG_TAG, "Unable to retrieve stream for uri " + uri);
            inStream = null;
        } else {

            if (isBeingCached(uri)) {
                // The copy drains the source stream, so the source is closed and the cache file
                // reopened; if the copy fails, null is returned rather than the partly read
                // stream.
                if (cacheInputStream(uri, imageStream, Integer.MAX_VALUE)) {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                    }

                    inStream = loadCachedImage(uri, Integer.MAX_VALUE);
                } else {
                    Log.e(LOG_TAG, "Unable to cache " + uri);
                    inStream = null;
                }
            } else {
                inStream = imageStream;
            }

        }
        return inStream;
    }

    /**
     * Only reads the cache entry for the given size and never loads or resizes; returns null when
     * the uri or scheme is missing or no such file exists.
     */
    private InputStream loadResizedImageFromCache(Uri uri, int maxSize) {
        final InputStream inStream;
        if (uri == null) {
            Log.e(LOG_TAG, "No uri supplied.");
            return null;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            Log.e(LOG_TAG, "No scheme for uri " + uri);
            return null;
        }

        /* check to see if it is already cached */
        inStream = loadCachedImage(uri, maxSize);

        return inStream;

    }

    /**
     * Opens the URL through the context with the thumbnail flag; only a 2xx response with an
     * entity yields a stream, which is returned unclosed. available() in the log reports the bytes
     * readable without blocking, not the full size.
     */
    private InputStream loadNetworkImage(Uri httpUri) {
        HttpResponse response = getImageLoaderContext().openUrl(httpUri, mIsThumbnail);

        if (checkResponse(response)) {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                Log.e(LOG_TAG, "Response returned no entity: " + httpUri);
                return null;
            }
            InputStream instream;
            try {
                instream = entity.getContent();

                Header h = entity.getContentType();

                Log.d(LOG_TAG, "Received " + instream.available() + " bytes. ContentType:"
                        + (h == null ? "null" : h.getValue()) + " url: " + httpUri);
                return instream;
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "Cannot get " + httpUri + " from network: " + e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot get " + httpUri + " from network: " + e);
            }
        }
        return null;
    }

    /**
     * Maps the URI and size to a file through the context and opens it only if that file exists;
     * otherwise returns null.
     */
    private InputStream loadCachedImage(Uri uri, int maxSize) {
        InputStream inStream = null;
        File cachedFile = getCachedFileFor(uri, maxSize);
        if (cachedFile != null && cachedFile.exists()) {
            Uri cachedUri = Uri.fromFile(cachedFile);
            inStream = getImageLoaderContext().openLocalInputStream(cachedUri);
        }
        return inStream;
    }

    /**
     * Videos become a JPEG thumbnail at quality 75. Images whose EXIF orientation is neither
     * normal nor undefined are decoded with sampling, rotated, and then either cached at mMaxSize
     * or re-encoded in memory. In all other cases, and when rotation fails with an exception or
     * runs out of memory, the URI is opened directly.
     */
    private InputStream loadLocalImage(Uri contentOrFileUri) {
        String mime = null;

        try {
            mime = mContext.getContentResolver().getType(contentOrFileUri);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot get mimetype for this uri: " + contentOrFileUri + " because " + e);
        }

        if (mime != null && mime.startsWith("video")) {
            // The video thumbnail call takes a file path rather than a URI, so the URI is resolved
            // to a path first.
            String absFilePath = UriUtils.getFilePathFromUri(mContext, contentOrFileUri);
            try {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(absFilePath,
                        MediaStore.Images.Thumbnails.MINI_KIND);

                if (thumb == null) {
                    Log.e(LOG_TAG, "Unable to create thumbnail of video, no bitmap returned.");
                    return null;
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                thumb.compress(Bitmap.CompressFormat.JPEG, 75, os);
                thumb.recycle();

                Log.d(LOG_TAG, "Returning video thumbnail stream " + contentOrFileUri);

                return new ByteArrayInputStream(os.toByteArray());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to get thumbnail of video: " + e);
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "Unable to create thumbnail of video, out of memory. " + contentOrFileUri);
                return null;
            }
        }

        InputStream stream;

        /* check if we need to pass through Matrix to correct the orientation */
        try {
            // Further down, the stream is opened twice, once for bounds and once to decode,
            // because a bounds decode consumes the stream.
            int exifVal = ResourceUtilities.getOrientationForBitmap(mContext, contentOrFileUri);
            if (exifVal != ExifInterface.ORIENTATION_NORMAL && exifVal != ExifInterface.ORIENTATION_UNDEFINED) {
                Log.d(LOG_TAG, "Local uri needs rotating: " + contentOrFileUri + " EXIF VAL: " + String.valueOf(exifVal));

                try {

                    BitmapFactory.Options options = decodeBitmapDimensions(getImageLoaderContext().openLocalInputStream(
                            contentOrFileUri));
                    if (options == null) {
                        return null;
                    }
                    int w = options.outWidth;
                    int h = options.outHeight;

                    BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
                    // Uses the same sample-size rule as loadImage, so the rotated bitmap is
                    // already near the limit; with no limit the sample size is 1.
                    decodeOpts.inSampleSize = getSampleSize(w, h);
                    decodeOpts.inDither = true;
                    decodeOpts.inPreferredConfig = mPreferredConfig;

                    InputStream temp = getImageLoaderContext().openLocalInputStream(contentOrFileUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(temp, null, decodeOpts);
                    close(temp);
                    if (bitmap == null) {
                        Log.e(LOG_TAG, "Failed to decode stream for " + contentOrFileUri + " into a bitmap.");
                        onLowMemory();
                        return null;
                    }

                    Bitmap newBitmap = ResourceUtilities.rotateBitmap(bitmap, exifVal);
                    // The unrotated source is recycled at once; only the result of rotateBitmap is
                    // kept.
                    bitmap.recycle();

                    // Caching under mMaxSize needs a finite limit. In this branch loadFullImage
                    // then also copies the returned stream into the unlimited-size entry, because
                    // isBeingCached is true for it as well.
                    if (isBeingCached(contentOrFileUri) && mMaxSize != Integer.MAX_VALUE) {
                        cacheBitmap(contentOrFileUri, newBitmap, mMaxSize);
                        stream = loadCachedImage(contentOrFileUri, mMaxSize);
                    } else {
                        /* in this case we don't care about caching the result of the rotation */
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // With no cache, the rotated image is re-encoded as JPEG quality 75 and
                        // recycled, so only the bytes stay in memory.
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
                        newBitmap.recycle();

                        stream = new ByteArrayInputStream(os.toByteArray());
                    }
                    Log.i(LOG_TAG, "Delivering rotated input stream for " + contentOrFileUri);
                    return stream;
                } catch (OutOfMemoryError e) {
                    Log.e(LOG_TAG, "Cannot rotate local uri " + contentOrFileUri + " in memory: " + e);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot determine exif orientation for " + contentOrFileUri + " because " + e);
        }

        stream = getImageLoaderContext().openLocalInputStream(contentOrFileUri);
        return stream;
    }

    /**
     * Takes everything after the scheme prefix as the contact id and records the photo's mime type
     * for getMimetype.
     */
    private InputStream loadContactImage(Uri contactUri) {
        String contactId = contactUri.toString().replace(SCHEME_LOCAL_CONTACT + "://", "");
        /* request the large contact photo when the max size exceeds 96px */
        boolean large = mMaxSize > 96;
        LocalContactImage contactImage = new LocalContactImage(mContext, contactId, large);
        InputStream stream = contactImage.getImageAsStream();
        mOutMimetype = contactImage.getMimetype();
        return stream;
    }

    /**
     * Builds a static-map request centred on the coordinates with one marker, e.g. geo:10.0,20.0
     * gives the centre 10.0,20.0. The size is the smaller of 512 and mMaxSize, e.g. a 384 px limit
     * gives 384x384. The request always uses the thumbnail flag, and the response is handled the
     * same way as in loadNetworkImage.
     */
    private InputStream loadLocationImage(Uri geoUri) {
        String latlng = geoUri.getSchemeSpecificPart();
        Log.d(LOG_TAG, "Getting thumbnail for " + latlng);
        StringBuilder builder = new StringBuilder();
        int size = DEFAULT_MAP_SIZE_PX;
        if (mMaxSize < DEFAULT_MAP_SIZE_PX) {
            size = mMaxSize;
        }
        builder.append("http://maps.googleapis.com/maps/api/staticmap?center=");
        builder.append(latlng);
        builder.append("&zoom=15&size=" + size + "x" + size + "&markers=color:blue%7C");
        builder.append(latlng);
        builder.append("&sensor=true");
        /* url without the api key, safe for logging */
        String logUrl = builder.toString();
        String apiKey = Branding.STATIC_MAPS_API_KEY;
        // When no key is configured the request goes out without one.
        if (apiKey != null) {
            builder.append("&key=");
            builder.append(apiKey);
        }

        String requestUrl = builder.toString();

        HttpResponse response = getImageLoaderContext().openUrl(Uri.parse(requestUrl), true);

        if (checkResponse(response)) {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                Log.e(LOG_TAG, "Response returned no entity: " + logUrl);
                return null;
            }
            InputStream instream;
            try {
                instream = entity.getContent();

                Header h = entity.getContentType();

                Log.d(LOG_TAG,
                        "Location Image ContentType:" + (h == null ? "null" : h.getValue()) + " url: " + logUrl);
                return instream;
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "Cannot get " + logUrl + " from network: " + e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot get " + logUrl + " from network: " + e);
            }
        }
        return null;
    }

    /**
     * Reports the remaining heap headroom, max minus current, to the tracker with the device
     * model, then switches to RGB_565, which uses half the memory per pixel of ARGB_8888, for the
     * rest of this loader's life.
     */
    private void onLowMemory() {
        Log.d(LOG_TAG,
                "onLowMemory() - Heap current/max " + Runtime.getRuntime().totalMemory() + "/"
                        + Runtime.getRuntime().maxMemory());

        EasyTrackerUtils.sendEvent(mContext, "Device", "low_memory", Build.MODEL, Runtime.getRuntime().maxMemory()
                - Runtime.getRuntime().totalMemory());

        /* at some point (often images > 500kb) we will run out of memory.
         * So stop trying to get high quality bitmaps and run with RGB_565. */
        mPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Copies the stream into the cache file for uri and maxSize in 2 KB chunks and leaves the
     * input open. Returns false when there is no file mapping or any exception occurs; the output
     * is flushed and closed in every case where it was opened.
     */
    private boolean cacheInputStream(Uri uri, InputStream imageStream, int maxSize) {
        boolean success = false;
        File file = getCachedFileFor(uri, maxSize);
        if (file == null) {
            Log.e(LOG_TAG, "No file mapping found. Cannot cache file for uri " + uri);
            return false;
        }

        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            byte[] buffer = new byte[2048];
            int read = 0;
            while ((read = imageStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, read);
            }
            Log.i(LOG_TAG, "Cached " + uri);
            success = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Couldn't cache uri " + uri + " to file " + file.getAbsolutePath() + " because " + e);
        } finally {
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException dontcare) {

                }
            }
        }
        return success;
    }

    /**
     * Returns a copy the same size as the input that keeps only the circle inscribed in the
     * centred square and leaves the rest unpainted. E.g. for 200x300, halfWidth is 100 and
     * halfHeight 150, so the square runs from top 50 to bottom 250 across the full width.
     */
    private Bitmap round(Bitmap inputBitmap) {
        Bitmap newBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), mPreferredConfig);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int left = 0;
        int top = 0;
        int right = inputBitmap.getWidth();
        int bottom = inputBitmap.getHeight();

        int halfHeight = inputBitmap.getHeight() / 2;
        int halfWidth = inputBitmap.getWidth() / 2;

        if (inputBitmap.getWidth() < inputBitmap.getHeight()) {
            /* width shorter */
            top = halfHeight - halfWidth;
            bottom = halfHeight + halfWidth;
        } else if (inputBitmap.getHeight() < inputBitmap.getWidth()) {
            /* height shorter */
            left = halfWidth - halfHeight;
            right = halfWidth + halfHeight;
        }

        Rect rect = new Rect(left, top, right, bottom);
        RectF rectF = new RectF(rect);

        canvas.drawOval(rectF, paint);
        // SRC_IN keeps the bitmap's pixels only where the oval was already drawn, which clips the
        // image to the circle. Using rect as both source and destination keeps the crop unscaled
        // and in place.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(inputBitmap, rect, rect, paint);
        return newBitmap;
    }

    /**
     * Writes JPEG at quality 100 and recycles the bitmap on success, so callers must not touch the
     * bitmap after a successful call; if compress throws, the bitmap is not recycled. Returns
     * false when there is no file mapping or the write fails.
     */
    private boolean cacheBitmap(Uri uri, Bitmap bitmap, int maxSize) {
        boolean success = false;

        File file = getCachedFileFor(uri, maxSize);

        if (file == null) {
            Log.e(LOG_TAG, "No file mapping found. Cannot cache file for uri " + uri);
            return success;
        }

        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            bitmap.recycle();
            outStream.flush();
            success = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Couldn't cache " + uri + " bitmap to file: " + e);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException dontcare) {

                }
            }
        }
        return success;
    }

    /**
     * The key uses the given size together with this loader's thumbnail and rounded flags; the
     * context receives all four fields.
     */
    private File getCachedFileFor(Uri uri, int maxSize) {
        ImageRequest req = new ImageRequest(uri, maxSize, mIsThumbnail, mRequestRounded);

        /* check if cache provides file mapping for this image. */
        File file = getImageLoaderContext().getCachedFile(req);
        return file;
    }

    /**
     * Without a custom context, each call creates a new AndroidImageLoaderContext instance.
     */
    private ImageLoaderContext getImageLoaderContext() {
        if (mCustomLoaderContext != null) {
            return mCustomLoaderContext;
        }

        return new AndroidImageLoaderContext(mContext);
    }

    /**
     * A bounds-only decode fills outWidth and outHeight without allocating pixels; it consumes the
     * stream, so callers reopen or reset it before decoding. A value of -1 in either dimension
     * means the image could not be read and gives null.
     */
    private BitmapFactory.Options decodeBitmapDimensions(InputStream imageStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options);
        if (options.outHeight == -1 || options.outWidth == -1) {
            Log.e(LOG_TAG, "Cannot resize input stream, failed to get w/h.");
            return null;
        }
        return options;
    }

    /**
     * Divides with integers and then rounds down to a power of two, e.g. a 3000x1000 image with a
     * 256 px limit gives 3000 / 256 = 11, whose highest one bit is 8. With no limit, or a long
     * edge within the limit, the result is 1.
     */
    private int getSampleSize(int w, int h) {
        /* this will gives us 1 if it is within maxsize */
        int maxDimension = h > w ? h : w;

        double scale = 1;

        if (maxDimension > mMaxSize) {
            scale = maxDimension / mMaxSize;
        }

        int result = Integer.highestOneBit((int) Math.floor(scale));

        // A zero result becomes 1, the smallest sample size the decoder accepts.
        if (result == 0) {
            result = 1;
        }

        return result;
    }

    /**
     * Accepts only 2xx status codes and rejects a null response.
     */
    private boolean checkResponse(HttpResponse response) {
        if (response == null) {
            Log.e(LOG_TAG, "No response returned");
            return false;
        }

        int code = response.getStatusLine().getStatusCode();
        if (code < 200 || code >= 300) {
            Log.e(LOG_TAG, "Status code returned: " + code);
            return false;
        }
        return true;
    }

    private boolean isNetworkUri(Uri uri) {
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null) {
                return (SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme) || SCHEME_GEO.equals(scheme));
            }

        }
        return false;
    }

    /**
     * Null and non-network URIs count as local, so mShouldCacheLocalContent decides for them.
     */
    private boolean isBeingCached(Uri uri) {
        boolean isNetwork = isNetworkUri(uri);
        return (isNetwork && mShouldCacheNetworkContent) || (!isNetwork && mShouldCacheLocalContent);
    }

    private void close(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {

        }
    }

    /**
     * Buffers the whole stream in memory so it can be read twice, once for bounds and once to
     * decode; reset on a ByteArrayInputStream returns to the start. Within the limit the original
     * bytes are returned unchanged; otherwise a sampled decode is re-encoded as JPEG quality 100.
     * Returns null if the bounds cannot be read or the decode fails, and closes the input in both
     * cases.
     */
    private InputStream resizeImage(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[2048];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
        inputStream.close();
        InputStream returnStream = null;

        ByteArrayInputStream bis = new ByteArrayInputStream(os.toByteArray());

        os.close();

        BitmapFactory.Options options = decodeBitmapDimensions(bis);
        if (options == null) {
            return null;
        }
        int w = options.outWidth;
        int h = options.outHeight;
        bis.reset();

        int sampleSize = getSampleSize(w, h);

        if (sampleSize == 1) {
            returnStream = bis;
        } else {
            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeStream(bis, null, decodeOpts);
            if (bitmap != null) {
                bis.close();
                os = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                bitmap.recycle();
                returnStream = new ByteArrayInputStream(os.toByteArray());
            }
        }

        return returnStream;
    }

    /**
     * Applies to every loader without its own handler, including requests already queued, since
     * each task reads it when it finishes.
     */
    public static void setHandler(Handler handler) {
        sDefaultHandler = handler;
    }

    /**
     * Replaces the pool for later requests from all loaders; tasks already handed to the old
     * executor keep running there.
     */
    public static void setExecutorService(ExecutorService executor) {
        sExecutor = executor;
    }

    /**
     * Key object handed to the context for cache-file and memory lookups. As an inner class, each
     * instance holds a reference to its loader; the fields are public and mutable.
     */
    public class ImageRequest {
        public Uri uri;
        public int maxSize;
        public boolean thumbnail;
        public boolean rounded;

        public ImageRequest(Uri uri, int maxSize, boolean thumbnail, boolean rounded) {
            this.uri = uri;
            this.maxSize = maxSize;
            this.thumbnail = thumbnail;
            this.rounded = rounded;
        }
    }
}
