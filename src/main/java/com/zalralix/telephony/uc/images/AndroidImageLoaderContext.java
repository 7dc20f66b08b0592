/*
 * Maps image requests to cache file locations and in-memory bitmap cache keys, and opens remote or
 * local image sources for an image loader. getFileName builds a name from the request's uri plus
 * size, thumbnail and rounding suffixes. getCachedFile joins that name onto the app cache
 * directory, and onLoaded and getBitmap use it as the LRU key, so disk and memory lookups agree.
 * openUrl signs Glow URLs that have no query, switches contact pictures to their thumbnail when
 * asked, and asks graph URLs for large images. One MD5 digest is created up front and reset before
 * each use.
 */
package com.zalralix.telephony.uc.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.glow.im.GlowCredentials;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.images.ImageLoader.ImageRequest;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.NetworkUtilities;
import com.zalralix.telephony.uc.util.PhoneInfoUtilities;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpResponse;

public class AndroidImageLoaderContext implements ImageLoaderContext {

    public static final String LOG_TAG = "AndroidImageLoaderContext";

    private Context mContext;
    private File mCacheDir;
    private MessageDigest md;

    public AndroidImageLoaderContext(Context context) {
        mContext = context;

        mCacheDir = context.getCacheDir();
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Non-Glow, non-geo URIs are named by their MD5 hash, so construction fails if MD5 is
            // unavailable.
            throw new RuntimeException("Cannot create MD5 instance");
        }

    }

    /**
     * Every request maps to the same cache directory, and the request is not consulted.
     */
    public String getFilePath(ImageRequest imageRequest) {
        return mCacheDir.getAbsolutePath();
    }

    public String getFileName(ImageRequest imageRequest) {
        // uri + sizeSuffix + thumbSuffix + roundSuffix.

        if (imageRequest == null || imageRequest.uri == null) {
            // A null name here makes getCachedFile return null, and it becomes the cache key in
            // onLoaded and getBitmap.
            return null;
        }

        // Integer.MAX_VALUE means no size limit and adds nothing. For example, maxSize 200 with
        // thumbnail set and rounded unset gives the suffix "-200-thumb".
        String sizeSuffix = imageRequest.maxSize == Integer.MAX_VALUE ? "" : "-" + imageRequest.maxSize;
        String thumbSuffix = imageRequest.thumbnail ? "-thumb" : "";
        String roundSuffix = imageRequest.rounded ? "-round" : "";

        String suffix = sizeSuffix + thumbSuffix + roundSuffix;

        if ("geo".equals(imageRequest.uri.getScheme())) {
            // Geo URIs are named by their scheme-specific part alone, so the suffix is ignored.
            return imageRequest.uri.getSchemeSpecificPart();
        } else if (imageRequest.uri.toString().startsWith(GlowPathUtils.baseUrl())) {
            // For Glow URLs, GlowPathUtils derives the name and the suffix is passed in.
            return GlowPathUtils.getCachedFileName(imageRequest.uri, suffix);
        } else {
            // Make some hashcode which works across runs (unlike uri.hashCode());
            String str = imageRequest.uri.toString() + suffix;

            // Reset so that we can reuse it
            md.reset();

            String hex;

            if (TextUtils.isEmpty(str)) {
                hex = "-0";
            } else {
                // Add string to generate digest
                byte[] messageDigest = md.digest(str.getBytes());

                // Convert byte array into signum representation
                BigInteger number = new BigInteger(1, messageDigest);

                // Convert into hex, via bigint.  Since MD5 is 128 bit, we'll get a 32 character string
                hex = number.toString(16);

                // BigInteger drops leading zero digits, so a digest whose first four bits are zero
                // prints only 31 digits and gets one "0" here.
                while (hex.length() < 32) {
                    hex = "0" + hex;
                }

                // Only the size part is appended, because the thumbnail and rounding suffixes
                // already changed the hash through str.
                hex += sizeSuffix;
            }

            return hex;
        }
    }

    public File getCachedFile(ImageRequest imageRequest) {
        final String path = getFilePath(imageRequest);
        final String name = getFileName(imageRequest);

        File file = null;

        if ((path != null) && (name != null)) {
            final String absPath = path + "/" + name;
            Log.v(LOG_TAG, "Returning abs path " + absPath);
            file = new File(absPath);
        } else {
            Log.w(LOG_TAG, "Couldn't map uri to cache path/name: " + imageRequest.uri);
        }

        return file;
    }

    @Override
    public HttpResponse openUrl(Uri uri, boolean thumbnail) {
        String myUrl = uri.toString();

        if (GlowPathUtils.isGlowUrl(uri)) {

            boolean contactPicture = false;
            List<String> paths = uri.getPathSegments();

            // Every segment is checked, and a match needs "contacts" right after "uc" and
            // "pictures" two further on. For example, uc, contacts, 42, pictures matches because
            // index 0 plus 3 is below the size 4.
            for (int counter = 0; counter < paths.size(); ++counter) {
                if ("uc".equals(paths.get(counter))) {
                    if ((counter + 3) < paths.size()
                            && "contacts".equals(paths.get(counter + 1))
                            && "pictures".equals(paths.get(counter + 3))) {
                        contactPicture = true;
                    }
                }
            }

            // Request the thumbnail of a contact picture when a thumbnail is wanted.
            if (contactPicture && thumbnail && !uri.getPath().endsWith("/thumb")) {
                // The check on "/thumb" keeps a thumbnail path from gaining the segment twice.
                myUrl = uri.buildUpon().appendEncodedPath("thumb").build().toString();
            }


            // A Glow URL that already has a query skips signing and falls through to the plain GET
            // at the end.
            if (uri.getQuery() == null) {
                // Fetch with authentication headers.
                String ucApiToken = LoginManager.getInstance().getUcapiToken();
                if (TextUtils.isEmpty(ucApiToken)) {
                    // Without a token no request is made, and the caller gets null.
                    return null;
                }

                // The raw flag is added before the credentials are built, so they cover the final
                // URL.
                myUrl += "?raw=true";

                GlowCredentials creds = GlowPathUtils.getCredentialsFor(
                    myUrl,
                    ucApiToken,
                    StringUtilities.getDeviceUniqueIdentifier(mContext),
                    LoginManager.getInstance().getSipUsername(),
                    GlowCredentials.HttpAccessMethod.GET);

                Log.v(LOG_TAG, "[headers]Opening " + myUrl);
                // The request goes to the URI held by the credentials, with their headers, not to
                // myUrl.
                return NetworkUtilities.get(creds.getUriStr(), creds.getHeadersAsPairs());
            }
        } else if (myUrl.startsWith("https://graph.facebook.com") || myUrl.startsWith("http://graph.facebook.com")) {
            // Ask for the large size unless a type is already given.
            if ((myUrl.indexOf("type")) == -1) {
                // This only runs when "type" appears nowhere in the URL. An existing query joins
                // with "&", otherwise "?" starts one.
                if (myUrl.indexOf('?') == -1) {
                    myUrl += "?type=large";
                } else {
                    myUrl += "&type=large";
                }
            }
        }

        Log.v(LOG_TAG, "Opening " + myUrl);
        // Non-Glow URLs and Glow URLs that already carry a query arrive here without
        // authentication headers.
        return NetworkUtilities.get(myUrl);
    }

    /**
     * Gets an input stream from a local Uri.
     * @param uri to open
     * @return the input stream, or null if it cannot be opened.
     */
    @Override
    public InputStream openLocalInputStream(final Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = mContext.getContentResolver().openInputStream(uri);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Cannot open URI: " + uri + " " + e);
            // A SecurityException also records globally that content access is broken. Other
            // failures are only logged, and both cases return null.
            PhoneInfoUtilities.setGetContentBroken(true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot open local input stream to uri " + uri + " : " + e);
        }
        return inputStream;
    }

    @Override
    public void onLoaded(ImageRequest request, Bitmap bitmap) {
        // Only thumbnails enter the LRU cache, so getBitmap finds bitmaps only for thumbnail
        // requests with a matching name.
        if (request.thumbnail) {
            Cache.getInstance().addBitmapToLruCache(getFileName(request), bitmap);
        } else {
            Log.v(LOG_TAG, "Not caching " + request.uri + " as it isn't a thumbnail.");
        }
    }

    @Override
    public Bitmap getBitmap(ImageRequest request) {
        return Cache.getInstance().getBitmapFromLruCache(getFileName(request));
    }
}
