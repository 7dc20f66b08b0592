package com.zalralix.telephony.uc.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalralix.telephony.uc.logging.Log;

/**
 * Loads a photo and crops it around the user's face.
 */
public class LoadHiResImageTask extends AsyncTask<Uri, Void, Bitmap> {

    public static final String LOG_TAG = LoadHiResImageTask.class.getSimpleName();

    public interface LoadHiResImageTaskListener {
        /**
         * Called when the photo has been loaded and cropped if possible. The
         * {@link Bitmap} can be null if the image cant be loaded.
         *
         * @param bitmap        The cropped bitmap or null if couldnt load.
         */
        void onPostExecute(Bitmap bitmap);

        /**
         * Called when the task is cancelled;
         */
        void onCancelled();

        /**
         * Called from the background thread once the bitmap has been loaded.
         *
         * @return an array of size 2 holding the desired width and height. If
         *         either value is not positive, no crop is done.
         */
        int[] getDesiredWidthAndHeight();
    }

    private LoadHiResImageTaskListener mListener;
    private Context mContext;

    /**
     * The listener must be non-null, because all three callbacks dereference it without a check.
     */
    public LoadHiResImageTask(Context context, LoadHiResImageTaskListener listener) {
        super();
        mListener = listener;
        mContext = context;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Bitmap zoomBitmap = null;

        // Exactly one Uri is accepted. No Uri, or several, yields a null bitmap.
        if (params != null && params.length == 1) {
            ImageLoader loader = new ImageLoader(mContext);
            loader.setMaxSize(1024, true);
            zoomBitmap = loader.requestBitmapSync(params[0]);
            zoomBitmap = fitToFace(zoomBitmap);
        }

        return zoomBitmap;
    }

    /**
     * Crop the {@link Bitmap} to the desired aspect ratio, placed around the
     * face if one is found.
     *
     * @param bitmap the bitmap to crop
     * @return the cropped bitmap, or the original one if no crop fits
     */
    private Bitmap fitToFace(Bitmap bitmap) {
        if (bitmap != null) {
            // The detector is sized to this bitmap and looks for at most one face. findFaces
            // throws IllegalArgumentException for bitmaps it cannot process; that case falls back
            // to the same default point as finding no face.
            FaceDetector fd = new FaceDetector(bitmap.getWidth(),
                    bitmap.getHeight(), 1);
            FaceDetector.Face[] faces = new FaceDetector.Face[1];
            PointF eyesMP = new PointF();

            try {
                // A face with confidence of 0.3 or less counts as no face.
                if (fd.findFaces(bitmap, faces) > 0 && faces[0].confidence() > 0.3) {
                    faces[0].getMidPoint(eyesMP);
                    Log.d(LOG_TAG, "Face found. Eyes midpoint: " + eyesMP.x + ","
                            + eyesMP.y);
                } else {
                    // No face found, use horizontal center and upper third
                    eyesMP.x = bitmap.getWidth() / 2;
                    eyesMP.y = bitmap.getHeight() / 3;
                    Log.d(LOG_TAG, "Cant find face set x:" + eyesMP.x + " y:" + eyesMP.y);
                }
            } catch (IllegalArgumentException iae) {
                Log.d(LOG_TAG, "Unexpected error during face detection: bitmap w:" +
                        bitmap.getWidth() + " h:" + bitmap.getHeight() + " exception: " + iae);
                // Detection failed, use horizontal center and upper third
                eyesMP.x = bitmap.getWidth() / 2;
                eyesMP.y = bitmap.getHeight() / 3;
            }

            int imgW = bitmap.getWidth();
            int imgH = bitmap.getHeight();

            // Get the desired width and height from the listener
            int[] widthAndHeight = this.mListener.getDesiredWidthAndHeight();
            int desiredWidth = widthAndHeight[0];
            int desiredHeight = widthAndHeight[1];

            // If not positive value, do nothing.
            if (desiredHeight > 0 && desiredWidth > 0) {
                // aspect ratio. The X/Y ratio
                float desiredAr = ((float) desiredWidth) / desiredHeight;
                float currentAr = ((float) imgW) / imgH;

                // If the current aspect ratio is equal to the desired on,
                // there is no needs. On its own it fit the view and does
                // not to process anything to zoom on it
                if (desiredAr != currentAr) {
                    int maxWidth;
                    int maxHeight;

                    // Image is taller than desired
                    if (currentAr < desiredAr) {
                        maxHeight = (int) (((float) desiredHeight / desiredWidth) * (bitmap
                                .getWidth()));
                        maxWidth = bitmap.getWidth();
                    } else {
                        maxWidth = (int) (((float) desiredWidth / desiredHeight) * (bitmap
                                .getHeight()));
                        maxHeight = bitmap.getHeight();
                    }

                    Log.d(LOG_TAG, "Max w:" + maxWidth + " Max h:" + maxHeight + " AR: " + ((float)maxWidth / maxHeight));

                    // The eyes sit a third of the way down the crop
                    int leftY = maxHeight / 3;
                    int rightY = (int) (maxHeight * 2f / 3);

                    // Each flag tells whether a crop centred on the eyes stays inside the image on
                    // that side.
                    boolean fitsLowerX = (eyesMP.x - (maxWidth / 2)) >= 0;
                    boolean fitsLowerY = (eyesMP.y - leftY) >= 0;
                    boolean fitsHigherX = (eyesMP.x + (maxWidth / 2)) <= imgW;
                    boolean fitsHigherY = (eyesMP.y + rightY) <= imgH;

                    // These defaults remain for any edge that the branches below do not set.
                    Point topLeftPoint = new Point(1, 1);
                    Point bottomRightPoint = new Point(imgW, imgH);

                    Log.d(LOG_TAG, "fits lowx:" + fitsLowerX + " hix:" + fitsHigherX + " lowy:" + fitsLowerY + " hiy:" + fitsHigherY);

                    // Centered on the eye midpoint
                    if (fitsLowerX && fitsHigherX) {
                        topLeftPoint.x = (int) (eyesMP.x - (maxWidth / 2));
                        bottomRightPoint.x = (int) (eyesMP.x + (maxWidth / 2));
                        // Overflows on the right: shift the left edge by the
                        // overflow.
                    } else if (fitsLowerX && !fitsHigherX) {
                        // The overflow past the right border is subtracted from the left edge,
                        // while the right edge stays at imgW.
                        int spareRight = (int) eyesMP.x + (maxWidth / 2) - imgW;
                        int correctedLeft = (int) (eyesMP.x - (maxWidth / 2)) - spareRight;
                        if (correctedLeft >= 0) {
                            topLeftPoint.x = correctedLeft;
                        } else {
                            Log.e(LOG_TAG, "Crop cannot fit face. crop w:" + maxWidth
                                    + " h:" + maxHeight + " img w:" + imgW + " h:"
                                    + imgH);
                            return bitmap;
                        }
                        // Overflows on the left: extend the right edge by the
                        // overflow.
                    } else if (fitsHigherX && !fitsLowerX) {
                        // The overflow past the left border is added to the right edge, while the
                        // left edge keeps its default.
                        int spareLeft = (int) Math
                                .abs(eyesMP.x - (maxWidth / 2));
                        int correctedRight = (int) (eyesMP.x + (maxWidth / 2)) + spareLeft;
                        if (correctedRight <= imgW) {
                            bottomRightPoint.x = correctedRight;
                        } else {
                            Log.e(LOG_TAG, "Crop cannot fit face. crop w:" + maxWidth
                                    + " h:" + maxHeight + " img w:" + imgW + " h:"
                                    + imgH);
                            return bitmap;
                        }
                    } else {
                        // Middle crop not possible and cannot go left and
                        // right.
                        // Impossible to fit within bounds. Return original.
                        Log.e(LOG_TAG, "Crop cannot fit face. crop w:" + maxWidth
                                + " h:" + maxHeight + " img w:" + imgW + " h:" + imgH);
                        return bitmap;
                    }

                    // Placed on the eye height. The top of the crop is a third
                    // of its height above the eyes, the bottom two thirds
                    // below.
                    if (fitsLowerY && fitsHigherY) {
                        // Example: a 600x900 image with a 600x600 crop and eyes at y 300 gives top
                        // 100 and bottom 700.
                        topLeftPoint.y = (int) (eyesMP.y - leftY);
                        bottomRightPoint.y = (int) (eyesMP.y + rightY);
                        // Overflows at the bottom: shift the top edge by the
                        // overflow.
                    } else if (fitsLowerY && !fitsHigherY) {
                        // Example: eyes at y 700 in a 900-high image with a crop height of 600
                        // overflow by 700 + 400 - 900 = 200. The top moves from 500 to 300 and the
                        // bottom stays at 900.
                        int spareRight = (int) eyesMP.y + rightY - imgH;
                        int correctedLeft = (int) (eyesMP.y - leftY)
                                - spareRight;
                        if (correctedLeft >= 0) {
                            topLeftPoint.y = correctedLeft;
                        } else {
                            Log.e(LOG_TAG, "Crop cannot fit face. crop w:" + maxWidth
                                    + " h:" + maxHeight + " img w:" + imgW + " h:"
                                    + imgH);
                            return bitmap;
                        }
                        // Overflows at the top: extend the bottom edge by the
                        // overflow.
                    } else if (fitsHigherY && !fitsLowerY) {
                        int spareLeft = (int) Math.abs(eyesMP.y - leftY);
                        int correctedRight = (int) (eyesMP.y + rightY) + spareLeft;
                        if (correctedRight <= imgH) {
                            bottomRightPoint.y = correctedRight;
                        } else {
                            Log.e(LOG_TAG, "Crop cannot fit face. crop w:" + maxWidth
                                    + " h:" + maxHeight + " img w:" + imgW + " h:"
                                    + imgH);
                            return bitmap;
                        }
                    } else {
                        // Middle crop not possible
                        Log.e(LOG_TAG, "Crop cannot fit face. crop w:" + maxWidth
                                + " h:" + maxHeight + " img w:" + imgW + " h:" + imgH);
                        return bitmap;
                    }

                    // Guards createBitmap, which needs a crop inside the source. When the guard
                    // fails, the uncropped bitmap is returned.
                    if (bottomRightPoint.x >= topLeftPoint.x && bottomRightPoint.y >= topLeftPoint.y) {
                        // Produce the crop if possible!
                        bitmap = Bitmap.createBitmap(bitmap, topLeftPoint.x,
                                topLeftPoint.y, bottomRightPoint.x
                                - topLeftPoint.x, bottomRightPoint.y
                                - topLeftPoint.y);
                    } else {
                        // Not possible
                        Log.e(LOG_TAG, "Crop cannot fit face. crop w:" + maxWidth
                                + " h:" + maxHeight + " img w:" + imgW + " h:" + imgH
                                + " point mismatch: tl:"
                                + topLeftPoint + " / br:" + bottomRightPoint);
                    }
                }
            }

        }
        return bitmap;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this on the UI thread, and it is forwarded unchanged.
        this.mListener.onCancelled();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread. The result is null when loading failed or the task did not get
        // exactly one Uri.
        this.mListener.onPostExecute(result);
    }

}
