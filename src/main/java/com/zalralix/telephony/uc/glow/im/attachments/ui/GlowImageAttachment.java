/*
 * Shows one image attachment of a chat message as an ImageView inside this layout, and opens a
 * full-screen viewer when it is tapped. A received attachment arrives through
 * addAttachment(Message.Attachment), which reads its sizes and rotation from metadata. A local
 * image being sent arrives through addAttachment(Uri), which reads size and EXIF orientation from
 * the file. Both paths size the view from thumbnail dimensions first, then take the bitmap from
 * the image loader's memory cache or load it asynchronously, and finish in setThumbnail.
 * setThumbnail records the content uri, mimetype, rotations and dimensions that onAttachmentClick
 * later packs into the viewer intent, and setImageBounds re-runs the sizing whenever new bounds
 * are set.
 */
package com.zalralix.telephony.uc.glow.im.attachments.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.attachments.ImageWebViewActivity;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.ResourceUtilities;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class GlowImageAttachment extends GlowAttachmentLayout {
    public static final String LOG_TAG = "GlowImageAttachment";
    /**
     * The single image view; each addAttachment call creates a new one, and setThumbnail,
     * setupImageBounds and the click wiring all act on whichever view is current.
     */
    private ImageView mView;
    private Uri mThumbnailUri;
    /**
     * Set only by setThumbnail, so it stays null until a bitmap has been shown or when the
     * no-thumbnail branch is taken; onAttachmentClick returns early in that case.
     */
    private Uri mContentUri;
    private String mContentMimetype;
    /**
     * Rotation in degrees of the full image (and below, of the thumbnail); each is added to the
     * viewer intent only when non-zero.
     */
    private int mRotation;
    private int mThumbRotation;
    /**
     * Full-size image rectangle; may be null when the width/height metadata can't be parsed, and
     * then no width/height extras are sent.
     */
    private Rect mDimensions;
    /**
     * Thumbnail size used by setupImageBounds; it is filled by the metadata parse or by the
     * local-uri path, and setImageBounds does nothing while it is null.
     */
    private Rect mThumbDimensions;
    /**
     * Last minimum size applied to the view, which lets setupImageBounds skip work when the
     * computed size has not changed.
     */
    private int mViewMinimumHeight = 0;
    private int mViewMinimumWidth = 0;

    /**
     * Static, so it is shared by every instance; a hit on the thumbnail url is used instead of
     * parsing the "w"/"h" thumbnail metadata.
     */
    private static HashMap<String, Rect> sCachedRects = new HashMap<String, Rect>();

    public interface OnThumbnailSizeKnownListener {
        /**
         * Invoked when the size of the thumbnail is known.
         * @param width The width of the thumbnail.
         * @param height The height of the thumbnail.
         */
        void onThumbnailSizeKnown(int width, int height);
    }


    public GlowImageAttachment(Context context) {
        super(context);
    }

    @Override
    public void onAttachmentClick() {
        // Without a content uri there is nothing to open, so the tap is ignored.
        if (mContentUri == null) {
            Log.e(LOG_TAG, "No content uri to show.");
            return;
        }
        final Intent intent = new Intent(getLayoutContext(), ImageWebViewActivity.class);
        // First try to resolve the local copy of this remote uri.
        final Message message = getMessage();
        if (message == null) {
            Log.w(LOG_TAG, "onClick but cannot process without associated message object.");
            return;
        }
        Uri imageLocalUri = message.getLocalUriForRemoteUri(mContentUri);
        if (imageLocalUri != null) {
            Log.i(LOG_TAG, "Resolved remote uri " + mContentUri + " to local uri " + imageLocalUri);
            // Verify locally mapped URI exists.
            if (!UriUtils.verifyFileUriExists(imageLocalUri)) {
                // Wipe out the local Uri so we invoke the download code below.
                message.addLocalUriForRemoteUri(mContentUri, null);
                // Storing the attachments persists the cleared mapping, so a later tap won't
                // resolve the same missing file again.
                UCApplication.getGlowStore().storeMessageAttachments(message);
                Log.w(LOG_TAG, "Detected local uri "+imageLocalUri+" for file no longer exists. Wiped local uri for "+mContentUri);
                imageLocalUri = null;
            }
        }
        final String fullUrl;
        // With no usable local copy the viewer is given the remote url, and the attachment monitor
        // is started to download it; its start result is only logged.
        if (imageLocalUri == null) {
            fullUrl = mContentUri.toString();
            boolean started = getGlowAttachmentMonitor().start();
            Log.d(LOG_TAG, "onClick: No local uri exists for image. Started download: "+started);
        } else {
            fullUrl = imageLocalUri.toString();
        }
        intent.putExtra("image_uri", fullUrl);
        // Optional extras: zero rotations and null dimensions are left out of the intent.
        intent.putExtra("image_thumbnail_uri", mThumbnailUri.toString());
        if (mThumbRotation != 0) {
            intent.putExtra("image_thumbnail_rotation", mThumbRotation);
        }
        intent.putExtra("image_mimetype", mContentMimetype);
        if (mRotation != 0) {
            intent.putExtra("image_rotation", mRotation);
        }
        if (mDimensions != null) {
            intent.putExtra("image_width", mDimensions.width());
            intent.putExtra("image_height", mDimensions.height());
        }
        // The message id, room id and sender id travel with the intent alongside the image data.
        intent.putExtra("message_id", message.getMessageId());
        intent.putExtra("message_room_id", message.getRoomId());
        intent.putExtra("message_sender_id", message.getSenderId());
        ApplicationManager.getInstance().triggerIntent(intent, true);
    }

    @Override
    public void addAttachment(Message.Attachment att) {
        // Without a thumbnail url a centred alert icon is shown instead. Tapping it shows a toast,
        // and the long-click handler returns false so the event isn't consumed. The method returns
        // before any sizing or loading, so no content uri is ever recorded.
        if (att.getThumbnailUrl() == null) {
            Log.e( LOG_TAG, "Unable to parse thumbnail url: " + att.getThumbnailUrl());
            mView = new ImageView(getLayoutContext());
            addView(mView);
            mView.setImageDrawable(getLayoutContext().getResources().getDrawable(R.drawable.ic_dialog_alert_holo_light));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            mView.setLayoutParams(lp);
            mView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getLayoutContext(), "No thumbnail available for this image.", Toast.LENGTH_SHORT).show();
                }
            });
            mView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            return;
        }
        Rect rect;
        // Thumbnail size comes from the static cache or from the "w"/"h" thumbnail metadata; only
        // the parse branch sets mThumbDimensions, and a parse failure leaves rect null so no
        // minimum size is reserved.
        if (sCachedRects.containsKey(att.getThumbnailUrl())) {
            rect = sCachedRects.get(att.getThumbnailUrl());
        } else {
            rect = null;
            try {
                int width = att.getThumbnailMetaValueAsInt("w");
                int height = att.getThumbnailMetaValueAsInt("h");
                rect = new Rect(0,0, width, height );
                mThumbDimensions = new Rect( 0,0, width, height);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Image attachment has an invalid w/h: " + att);
                Log.w(LOG_TAG, "Width/height metavalues for thumbnail could not be parsed as ints.");
            }
        }
        mView = new ImageView(getLayoutContext());
        mView.setAdjustViewBounds(true);
        // In fill-space mode both the image view and this layout match the parent with weight 1,
        // so the image takes the remaining space of the surrounding LinearLayout.
        if (shouldFillSpace()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            lp.weight = 1f;
            mView.setLayoutParams(lp);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp2.gravity = Gravity.CENTER;
            lp2.weight = 1f;
            setLayoutParams(lp2);
        }
        addView(mView);
        // Outside fill-space mode the base class adjusts the thumbnail size for the view, and that
        // size is reserved as the view's minimum before the bitmap arrives.
        if(rect != null && !shouldFillSpace()){
            rect = adjustAttachmentSizeForView(rect, mView);
            mView.setMinimumHeight(mViewMinimumHeight = rect.height());
            mView.setMinimumWidth(mViewMinimumWidth = rect.width());
        }
        final Uri thumbUri = Uri.parse(att.getThumbnailUrl());
        // The thumbnail size is scaled by the base class against the loader's maximum image size
        // before being fitted to the image bounds.
        setupImageBounds(aspectRatioScaledRect(mThumbDimensions, getImageLoader().getMaxImageSize()));
        // A memory-cache hit is applied at once; otherwise the load is asynchronous, and a null
        // bitmap leaves the view empty.
        Bitmap cachedBitmap = getImageLoader().requestBitmapSyncMemory( thumbUri  );
        if (cachedBitmap != null) {
            parseThumbnailInfo( thumbUri, cachedBitmap, att);
        } else {
            getImageLoader().requestAsync(thumbUri, null, new ImageLoaderCallback.BitmapCallback() {
                @Override
                public void onLoaded(Uri uri, Bitmap bitmap, Object data) {
                    if ( null != bitmap ) {
                        Log.d( LOG_TAG, "Downloaded image thumbnail " + uri );
                        parseThumbnailInfo(thumbUri, bitmap, att);
                    }
                }
            });
        }
    }

    /**
     * Reads the full image's "w"/"h" and "rotation" from content metadata. Bad width or height
     * gives null dimensions, and a bad rotation gives 0. The thumbnail rotation is passed as 0, so
     * the intent carries no thumbnail rotation for received images.
     */
    private void parseThumbnailInfo( Uri thumbUri,
                                     Bitmap bitmap,
                                     Message.Attachment att) {
        Rect r = null;
        try {
            int w = att.getContentMetaValueAsInt("w");
            int h = att.getContentMetaValueAsInt("h");
            r = new Rect(0, 0, w, h);
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, "Cannot cast metavalue for w/h to numbers " + e);
        }
        int rotation = 0;
        try {
            rotation = att.getContentMetaValueAsInt("rotation");
        } catch (NumberFormatException e) {
            // rotation metavalue missing or not a number; keep 0.
        }
        setThumbnail(Uri.parse(att.getContentUrl()), att.getContentMimetype(),
                rotation, r, bitmap, thumbUri, 0);
    }

    /**
     * Attaches a local image file. Mimetype, full dimensions and EXIF orientation are read from
     * the uri, and a thumbnail rectangle is bounded by the loader's maximum image size.
     */
    @Override
    public void addAttachment(final Uri localUri) {
        final String mimetype;
        final Rect dimensions;
        final int orientation;
        final int rotation;
        // If any of these reads throws FileNotFoundException, the method stops there, with the
        // empty image view already added.
        try {
            mView = new ImageView(getLayoutContext());
            mView.setAdjustViewBounds(true);
            if (shouldFillSpace()) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                lp.weight = 1f;
                mView.setLayoutParams(lp);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp2.gravity = Gravity.CENTER;
                lp2.weight = 1f;
                setLayoutParams(lp2);
            }
            addView(mView);
            mimetype = UriUtils.getMimetypeFromUri(getLayoutContext(), localUri);
            dimensions = ResourceUtilities.getRectFromUri(getLayoutContext(), localUri, false);
            orientation = ResourceUtilities.getOrientationForBitmap(getLayoutContext(), localUri);
            // Only the three pure rotation orientations map to degrees; every other EXIF value,
            // including the mirrored ones, gives 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
            }
            Rect thumbDimensions = ResourceUtilities.getRectFromUri(getLayoutContext(), localUri, getImageLoader().getMaxImageSize());
            if (thumbDimensions == null) {
                // An unreadable thumbnail size falls back to 100×100 so the sizing below still has
                // a rectangle.
                thumbDimensions = new Rect( 0,0,100,100);
                Log.w( LOG_TAG, "Couldn't get thumbnail dimensions." );
            }
            // A 90° or 270° rotation swaps the sides, so a 1024×768 thumbnail is framed as
            // 768×1024, matching how it will appear once rotated.
            boolean flip = rotation == 90 || rotation == 270;
            Log.d(LOG_TAG, "addAttachment thumb rec is w" + thumbDimensions.width() + " h" + thumbDimensions.height() + " flip:" + flip);
            if ( null != thumbDimensions ) {
                if (flip) {
                    thumbDimensions = new Rect(0, 0, thumbDimensions.height(), thumbDimensions.width());
                }
                thumbDimensions = adjustAttachmentSizeForView(thumbDimensions, mView);
                mView.setMinimumHeight(mViewMinimumHeight = thumbDimensions.height());
                mView.setMinimumWidth(mViewMinimumWidth = thumbDimensions.width());
            }
            mThumbDimensions = thumbDimensions;
            setupImageBounds( mThumbDimensions );
            Log.d(LOG_TAG, "pre image on view. Size: " + mView.getWidth() + " by " + mView.getHeight());
            // The rotation is copied into a final local so the asynchronous callback can capture
            // it.
            final int imageRotation = rotation;
            getImageLoader().requestAsync(localUri, null, new ImageLoaderCallback.BitmapCallback() {
                @Override
                public void onLoaded(Uri uri, Bitmap bitmap, Object data) {
                    if ( null != bitmap) {
                        // The local uri serves as both the content uri and the thumbnail uri, and
                        // both get the same rotation.
                        setThumbnail(uri, mimetype, imageRotation, dimensions,
                                bitmap, uri, imageRotation);
                    }
                }
            });

        } catch (FileNotFoundException e) {
        }
    }

    /**
     * Records everything onAttachmentClick needs and shows the bitmap. The bitmap must be non-null
     * because its size is logged, and mView must already exist; both callers check the bitmap
     * first. When the base class supplies mTouchProxy, the tap listener goes there; otherwise it
     * goes on the image view, which is also made long-clickable.
     */
    public void setThumbnail(final Uri contentUri, final String contentMimetype,
                             final int rotation, final Rect dimensions, final Bitmap bitmap,
                             final Uri thumbnailUri, final int thumbnailRotation) {
        mContentUri = contentUri;
        mThumbnailUri = thumbnailUri;
        mContentMimetype = contentMimetype;
        mThumbRotation = thumbnailRotation;
        mRotation = rotation;
        mDimensions = dimensions;
        mView.setVisibility(View.VISIBLE);
        mView.setImageBitmap(bitmap);
        Log.d( LOG_TAG, "Set Image bitmap w:"+bitmap.getWidth()+" h:"+bitmap.getHeight() );
        Log.d(LOG_TAG, "Set image on view. Size: w" + mView.getWidth() + " by h" + mView.getHeight());
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                onAttachmentClick();
            }
        };
        if (mTouchProxy != null) {
            mTouchProxy.setOnClickListener(onClickListener);
        } else {
            mView.setOnClickListener(onClickListener);
            mView.setLongClickable(true);
        }
    }

    /**
     * Fits the thumbnail inside the image bounds from the base class. It runs only when at least
     * one bound is positive and the thumbnail has non-zero sides, and it turns off
     * adjustViewBounds so the explicit sizes apply.
     */
    private void setupImageBounds( Rect thumbnailDimensions ) {
        final int neww,newh,w = getImageBoundWidth(), h = getImageBoundHeight();
        if ( ( w > 0 || h > 0 ) ){
            Log.d(LOG_TAG, "imageBounds " + w + " / " + h );
            if ( 0 != thumbnailDimensions.width()
                    && 0 != thumbnailDimensions.height()
                    ) {
                if ( mView instanceof ImageView ) {
                    ((ImageView) mView).setAdjustViewBounds(false);
                }
                // An exact match sets only the minimum sizes and leaves this layout's params
                // alone.
                if ( w == thumbnailDimensions.width() && h == thumbnailDimensions.height() ) {
                    newh = h;
                    neww = w;
                    mViewMinimumHeight = newh;
                    mView.setMinimumHeight(newh);
                    mViewMinimumWidth = neww;
                    mView.setMinimumWidth(neww);
                } else {
                    // The larger of the two shrink ratios is used so the result fits both bounds;
                    // if one bound is zero or less, only the other ratio counts. For example, an
                    // 800×600 thumbnail in 400×400 bounds gives ratios 2 and 1.5, so it scales by
                    // 2 to 400×300.
                    float wscale = ((float) thumbnailDimensions.width()) / ((float) w);
                    float hscale = ((float) thumbnailDimensions.height()) / ((float) h);
                    float scale = h <= 0 ? wscale : w <= 0 ? hscale : (wscale > hscale ? wscale : hscale);
                    newh = (int) ((float) (thumbnailDimensions.height()) / scale);
                    neww = (int) ((float) (thumbnailDimensions.width()) / scale);
                    if ( mViewMinimumHeight == newh && mViewMinimumWidth == neww ) {
                        Log.d( LOG_TAG, "setupImageBounds nothing to do" );
                    } else {
                        mViewMinimumHeight = newh;
                        mView.setMinimumHeight(newh);
                        mViewMinimumWidth = neww;
                        mView.setMinimumWidth(neww);
                        // The new size is written straight into this layout's existing
                        // LayoutParams object, and the view is invalidated to redraw.
                        ViewGroup.LayoutParams params = getLayoutParams();
                        params.width = neww;
                        params.height = newh;
                        Log.d(LOG_TAG, "setupImageBounds set to " + neww + " x " + newh);
                        mView.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Stores the new bounds through the base class, then re-fits the current thumbnail; nothing is
     * re-fitted until both a view and a thumbnail size exist.
     */
    @Override
    public void setImageBounds(int w, int h) {
        super.setImageBounds(w,h);
        if ( mView != null && null != mThumbDimensions ) {
            setupImageBounds(mThumbDimensions);
        }
    }

    @Override
    public void recycle() {
    }

}
