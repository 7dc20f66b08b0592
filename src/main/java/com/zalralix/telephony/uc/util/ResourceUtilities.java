/*
 * Every method is static and stands alone, but the image methods share one path.
 * getInputStreamFromUri opens the URI, and decodeBoundsOrThrow reads only the image size from one
 * stream and closes it. A second stream is then opened to decode pixels, count bytes or hash.
 * Orientation is read from EXIF by getOrientationForBitmap and applied by rotateBitmap, which
 * compress uses before writing a JPEG. Failures are logged and turned into null, false, 0 or -1.
 * Only the two getRectFromUri methods throw, and only when the URI cannot be opened.
 */
package com.zalralix.telephony.uc.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.VideoView;

import com.zalralix.telephony.tools.media.IMediaProvider;
import com.zalralix.telephony.tools.media.MediaProvider;
import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.glow.im.attachments.BitmapInfo;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.logging.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Static helpers for files, bitmaps and media behind local URIs (file:, content: and
 * android.resource:).
 */
public final class ResourceUtilities
{
    private static final String LOG_TAG = "ResourceUtilities";

    private ResourceUtilities() {
        // private constructor to prevent creation of an instance of this class
    }

    /**
     * A file next to base that does not exist yet. The affix goes before the extension when
     * asSuffix is true ("a.jpg" gives "a_cropped.jpg"), otherwise before the name ("Audio a.amr").
     * A number is added when that name is taken too.
     */
    public static File getAvailableFile(File base, String affix, boolean asSuffix) {
        String name = base.getName();
        // A dot at index 0 does not count as an extension. So ".nomedia" is all stem, and
        // "a.tar.gz" splits into "a.tar" and ".gz".
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        if (asSuffix) {
            stem = stem + affix;
        } else {
            stem = affix + stem;
        }
        File result = new File(base.getParentFile(), stem + ext);
        // Numbers start at 1 and go up until a free name is found, so "a_cropped.jpg" is followed
        // by "a_cropped-1.jpg", then "a_cropped-2.jpg".
        for (int i = 1; result.exists(); i++) {
            result = new File(base.getParentFile(), stem + "-" + i + ext);
        }
        return result;
    }

    public static String getUriFromRawId(Context context, int rawResId) {
        // The resource id goes into the path as a decimal number, with the app's package as the
        // authority.
        return "android.resource://" + context.getPackageName() + "/" + rawResId;
    }

    /**
     * Reads the size of the image and of its file, and works out the estimates. Null if the URI
     * is not a readable image.
     */
    public static BitmapInfo getInformationForBitmap(Context context, Uri uri) {
        // Reading only the bounds first rejects non-images before the whole stream is read.
        BitmapFactory.Options options = decodeBounds(context, uri);
        if (options == null || options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        BitmapInfo info = new BitmapInfo(options.outWidth, options.outHeight);
        info.uri = uri;
        // A second stream is needed because decodeBounds has consumed and closed its own.
        InputStream stream = getInputStreamFromUri(context, uri);
        if (stream == null) {
            return null;
        }
        try {
            byte[] buffer = new byte[8192];
            int read;
            // The byte count comes from reading the whole content, which works for content: URIs
            // that report no length but costs a full read.
            while ((read = stream.read(buffer)) != -1) {
                info.fullSizeFileBytes += read;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot read " + uri + ": " + e);
            return null;
        } finally {
            close(stream);
        }
        // Runs only once width, height, uri and the byte count are all set.
        info.calculateEstimates();
        return info;
    }

    /**
     * Writes the image as a JPEG at the quality and sample size of info.desiredCompression, turned
     * upright, into the cache's compression directory.
     *
     * @return The URI of the new file, or null on failure.
     */
    public static Uri compress(Context context, BitmapInfo info) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory decodes every inSampleSize-th pixel on each side, so a sample size of 2
        // gives a quarter of the pixels.
        options.inSampleSize = info.desiredCompression.getSampleSize();
        InputStream stream = getInputStreamFromUri(context, info.uri);
        if (stream == null) {
            return null;
        }
        OutputStream out = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (bitmap == null) {
                return null;
            }
            int orientation = getOrientationForBitmap(context, info.uri);
            // NORMAL and UNDEFINED need no turn, which saves a full bitmap copy.
            if (orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                Bitmap rotated = rotateBitmap(bitmap, orientation);
                // rotateBitmap always returns a new bitmap, so the sampled original can be
                // recycled straight away.
                bitmap.recycle();
                bitmap = rotated;
            }
            String dir = Cache.getInstance().getCacheCompressionDirectoryAbsolutePath();
            // Falls back to the app's cache directory when the cache has no compression directory
            // path.
            File file = File.createTempFile("cmp-", ".jpg", dir != null ? new File(dir) : context.getCacheDir());
            out = new FileOutputStream(file);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, info.desiredCompression.getQuality(), out);
            // Recycled before the URI is returned; the caller gets the file, never the bitmap.
            bitmap.recycle();
            return written ? Uri.fromFile(file) : null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot compress " + info + ": " + e);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "Out of memory compressing " + info);
        } finally {
            close(stream);
            // Streams close in finally on every path, including the early null return for an
            // undecodable bitmap.
            close(out);
        }
        return null;
    }

    /**
     * @param thumbnail true limits the bitmap to the image loader's thumbnail size.
     */
    public static Bitmap resolveBitmapFromUri(Context context, Uri uri, boolean thumbnail) {
        // Integer.MAX_VALUE makes the ratio below 1 and the exact-scale step never fires, so only
        // the decode limits the size.
        return resolveBitmapFromUri(context, uri, thumbnail ? ImageLoader.THUMB_SIZE_PX : Integer.MAX_VALUE);
    }

    /**
     * Decodes the image so that neither side is larger than maxSizePx. Null if it cannot be read.
     */
    public static Bitmap resolveBitmapFromUri(Context context, Uri uri, int maxSizePx) {
        BitmapFactory.Options bounds = decodeBounds(context, uri);
        if (bounds == null || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The ratio of the largest side to the limit, e.g. 4000/1000 = 4.0, picks the sample size.
        // Any excess left after sampling is handled by the exact scale below.
        options.inSampleSize = StringUtilities.getPowerOfTwoForSampleRatio((double) largest / maxSizePx);
        InputStream stream = getInputStreamFromUri(context, uri);
        if (stream == null) {
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            // If sampling leaves 1500x1000 against a limit of 1000, the scale is 1000/1500, giving
            // 1000x667.
            if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSizePx) {
                float scale = (float) maxSizePx / Math.max(bitmap.getWidth(), bitmap.getHeight());
                // Math.max(1, …) keeps a very thin image from rounding a side to 0, which
                // createScaledBitmap rejects.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // createScaledBitmap may hand back the same bitmap when the size is unchanged, so
                // only a different one lets the source be recycled.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "Out of memory decoding " + uri);
            return null;
        } finally {
            close(stream);
        }
    }

    /**
     * The URI of a get-content or take-picture result; a bitmap in the "data" extra is stored as a
     * temporary JPEG (MediaProvider's handling of a result).
     */
    public static Uri getUriFromOnActivityResult(Intent data, Context context) {
        // RESULT_OK is always passed, so callers must check the real result code themselves before
        // calling.
        return new MediaProvider().getUri(Activity.RESULT_OK, data, context);
    }

    /**
     * Prepares captureIntent to have the camera write into a new MediaStore image, as MediaProvider
     * does for its take-picture intent.
     *
     * @return The URI the picture will be written to, or null if none could be made.
     */
    public static Uri createTakePictureIntent(Intent captureIntent, Activity activity) {
        Intent prepared = new MediaProvider().createIntentFor(IMediaProvider.MediaSource.TAKE_IMAGE, activity);
        // Null when MediaProvider put no output URI on its intent. In that case captureIntent is
        // left untouched.
        Uri output = prepared.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        }
        return output;
    }

    /**
     * VideoView.setVideoURI(Uri, Map) is hidden before API 21, so it is looked up by reflection.
     *
     * @return false if the headers could not be given.
     */
    public static boolean videoViewSetVideoUri(VideoView videoView, Uri uri, Map<String, String> headers) {
        try {
            // Any failure, including a missing method or an exception inside the call, is caught
            // and reported as false.
            VideoView.class.getMethod("setVideoURI", Uri.class, Map.class).invoke(videoView, uri, headers);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot set video uri with headers: " + e);
            return false;
        }
    }

    public static boolean mediaPlayerSetDataSource(MediaPlayer player, Context context, Uri uri, Map<String, String> headers) {
        try {
            // Only IOException is caught; the unchecked exceptions setDataSource can throw reach
            // the caller.
            player.setDataSource(context, uri, headers);
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot set data source with headers: " + e);
            return false;
        }
    }

    /**
     * @return An open stream, or null if the URI cannot be opened.
     */
    public static InputStream getInputStreamFromUri(Context context, Uri uri) {
        try {
            // file: URIs are opened directly by path; every other scheme, content: and
            // android.resource: included, goes through the ContentResolver.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return new FileInputStream(uri.getPath());
            }
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot open input stream to " + uri + ": " + e);
            return null;
        }
    }

    /**
     * Copies the stream into the file and closes both.
     */
    public static boolean dumpStreamToFile(InputStream stream, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The caller's stream is always closed, in finally. On failure the file may be left
            // partly written.
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot write " + file + ": " + e);
            return false;
        } finally {
            close(stream);
            close(out);
        }
    }

    /**
     * @return The 32-digit hex MD5 of the content, or null if it cannot be read.
     */
    public static String getMd5FromUri(Context context, Uri uri) {
        InputStream stream = getInputStreamFromUri(context, uri);
        if (stream == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            // Signum 1 reads the digest as positive. %032x restores leading zeros that BigInteger
            // drops, so a digest starting with 0x0f still gives 32 digits.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot md5 " + uri + ": " + e);
            return null;
        } finally {
            close(stream);
        }
    }

    /**
     * Asks a MediaPlayer for the length of the media in fd, or else in uri.
     *
     * @return The duration in milliseconds when inMilliseconds, otherwise in seconds; 0 if unknown.
     */
    public static long getDurationFromPlayer(Context context, FileDescriptor fd, Uri uri, boolean inMilliseconds) {
        MediaPlayer player = new MediaPlayer();
        try {
            // A non-null fd wins and uri is not used; with a null fd, uri must point at playable
            // media.
            if (fd != null) {
                player.setDataSource(fd);
            } else {
                player.setDataSource(context, uri);
            }
            player.prepare();
            // getDuration returns -1 when the length is unknown, which Math.max turns into 0.
            // Seconds truncate, so 1999 ms gives 1.
            long duration = Math.max(0, player.getDuration());
            return inMilliseconds ? duration : duration / 1000;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot get duration of " + (fd != null ? fd : uri) + ": " + e);
            return 0;
        } finally {
            // Released on both paths, so the native player never outlives the call.
            player.release();
        }
    }

    /**
     * @return The duration the media store holds for the URI in milliseconds, or -1 if none.
     */
    public static long getDurationFromMediaStore(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Asks for the video DURATION column whatever the media type. A URI without that
            // column fails or returns no row, and either way gives -1.
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Video.VideoColumns.DURATION }, null, null, null);
            // The isNull check keeps a stored null from reading as 0.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot query duration of " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * The bounds of the image as stored; with applyOrientation, width and height swap for EXIF
     * rotations of 90 and 270 degrees.
     */
    public static Rect getRectFromUri(Context context, Uri uri, boolean applyOrientation) throws FileNotFoundException {
        // Throws only when the URI cannot be opened. A stream that is not an image leaves outWidth
        // and outHeight at -1, giving a Rect of -1 by -1.
        BitmapFactory.Options options = decodeBoundsOrThrow(context, uri);
        Rect rect = new Rect(0, 0, options.outWidth, options.outHeight);
        if (applyOrientation) {
            int orientation = getOrientationForBitmap(context, uri);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // A 4000x3000 image tagged ROTATE_90 is reported as 3000x4000, matching what
                // rotateBitmap would produce.
                rect = new Rect(0, 0, options.outHeight, options.outWidth);
            }
        }
        return rect;
    }

    /**
     * The bounds of the image scaled down, keeping its aspect, so that neither side exceeds
     * maxSize. Null if the image cannot be decoded.
     */
    public static Rect getRectFromUri(Context context, Uri uri, int maxSize) throws FileNotFoundException {
        BitmapFactory.Options options = decodeBoundsOrThrow(context, uri);
        int w = options.outWidth;
        int h = options.outHeight;
        if (w <= 0 || h <= 0) {
            return null;
        }
        int largest = Math.max(w, h);
        if (largest > maxSize) {
            // The products are taken in long, so large sides cannot overflow int. 4000x3000 with
            // maxSize 1000 gives 1000x750, and a 1-pixel side stays at least 1.
            w = Math.max(1, (int) ((long) w * maxSize / largest));
            h = Math.max(1, (int) ((long) h * maxSize / largest));
        }
        return new Rect(0, 0, w, h);
    }

    /**
     * @return One of the ExifInterface.ORIENTATION_* values; ORIENTATION_NORMAL if none can be read.
     */
    public static int getOrientationForBitmap(Context context, Uri uri) {
        InputStream stream = null;
        try {
            ExifInterface exif;
            // A real file path lets ExifInterface read the file directly; otherwise the EXIF data
            // is read from an opened stream.
            String path = UriUtils.getFilePathFromUri(context, uri);
            if (path != null) {
                exif = new ExifInterface(path);
            } else {
                stream = getInputStreamFromUri(context, uri);
                if (stream == null) {
                    return ExifInterface.ORIENTATION_NORMAL;
                }
                exif = new ExifInterface(stream);
            }
            // A missing tag also gives NORMAL, the same as any read failure.
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Cannot read orientation of " + uri + ": " + e);
            return ExifInterface.ORIENTATION_NORMAL;
        } finally {
            close(stream);
        }
    }

    /**
     * @return A new bitmap turned upright for the EXIF orientation; the source is left alone.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int exifOrientation) {
        Matrix matrix = new Matrix();
        // Each case undoes the stored transform. The transposing cases rotate and then mirror, so
        // TRANSPOSE is a turn of 90 degrees followed by a horizontal flip.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // NORMAL, UNDEFINED and unknown values still return a copy, so the caller always
                // owns a separate bitmap and may recycle the source, as compress does.
                return bitmap.copy(bitmap.getConfig(), false);
        }
        // Filtering is on, so rotated or scaled pixels are smoothed rather than picked nearest.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The display name of the content, or the last path segment, with an extension from the
     * mimetype when it has none.
     */
    public static String getShortFilename(Context context, Uri uri, String mimetype) {
        String name = null;
        // Only content: URIs are queried for a display name; other schemes go straight to the
        // path.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Cannot query name of " + uri + ": " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // Any dot counts as an extension, so "v1.2 notes" gets none added. The helper's result is
        // appended as is, and getFileExtensionFromMimeType below treats it as starting with a dot.
        if (name != null && mimetype != null && !name.contains(".")) {
            name = name + StringUtilities.getFileExtensionFromMimetype(mimetype);
        }
        return name;
    }

    /**
     * The extension for the mimetype without the ".", or "" if unknown.
     */
    public static String getFileExtensionFromMimeType(String mimetype) {
        String extension = StringUtilities.getFileExtensionFromMimetype(mimetype);
        // ".jpg" becomes "jpg"; a result without a leading dot is returned unchanged.
        return extension.startsWith(".") ? extension.substring(1) : extension;
    }

    /**
     * Turns the open failure into null for callers that test the result instead of catching.
     */
    private static BitmapFactory.Options decodeBounds(Context context, Uri uri) {
        try {
            return decodeBoundsOrThrow(context, uri);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Cannot open " + uri + ": " + e);
            return null;
        }
    }

    private static BitmapFactory.Options decodeBoundsOrThrow(Context context, Uri uri) throws FileNotFoundException {
        InputStream stream = getInputStreamFromUri(context, uri);
        if (stream == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds, only outWidth and outHeight are filled in and no pixel memory
        // is used; the returned bitmap is null and ignored.
        BitmapFactory.decodeStream(stream, null, options);
        // Closed here, so every caller that wants pixels or bytes must open a fresh stream.
        close(stream);
        return options;
    }

    /**
     * Accepts null so finally blocks can close streams that were never opened. Close errors are
     * dropped so they cannot mask the method's result.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more can be done with it.
            }
        }
    }
}
