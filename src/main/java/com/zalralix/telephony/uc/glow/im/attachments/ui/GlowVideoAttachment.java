/*
 * Shows a video attachment as an ImageView thumbnail with a duration label drawn on it; a tap
 * opens VideoActivity. There are two entry points: addAttachment(Message.Attachment) for message
 * attachments that carry a thumbnail URL, and addAttachment(Uri) for local content. Each builds
 * the view with makeView and sizes it through setupImageBounds from the thumbnail's dimensions.
 * Each then passes the decoded bitmap through createPlayOverlay into setVideoThumbnail, which
 * records the playable URI and installs the click handler. Overlaid images for videos with a local
 * copy go into a static LRU cache shared by every instance, and onOverlayed swaps between the raw
 * thumbnail and the overlaid image.
 */
package com.zalralix.telephony.uc.glow.im.attachments.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.attachments.VideoActivity;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.ResourceUtilities;

import java.util.Formatter;
import java.util.Locale;

/**
 * Glow attachment layout that displays the thumbnail of a video attachment.
 */
public class GlowVideoAttachment extends GlowAttachmentLayout {

    public static final String LOG_TAG = "GlowVideoAttachment";

    private ImageView mView;
    /**
     * Thumbnail size in pixels, taken from attachment metadata or from the decoded bitmap; it
     * stays null until one of these is known, and setImageBounds re-sizes from it.
     */
    private Rect mThumbDimensions;
    /**
     * Source of the thumbnail image; for local videos it is the video's content Uri itself, and
     * createPlayOverlay reads its "content:" prefix to decide local versus remote.
     */
    private Uri mThumbUri;
    /**
     * Video to play, set only by setVideoThumbnail; onAttachmentClick does nothing until it is
     * non-null.
     */
    private Uri mContentUri;
    private Message.Attachment mAttachment;
    /**
     * Last minimum size applied to mView; setupImageBounds compares against these to skip
     * redundant resizes, and createPlayOverlay scales the thumbnail to them when both are
     * positive.
     */
    private int mViewMinimumWidth = 0;
    private int mViewMinimumHeight = 0;
    /**
     * Latest state passed to onOverlayed; the async callbacks there check it so a late-arriving
     * bitmap does not overwrite the image for the current state.
     */
    private boolean mIsOverlayed = false;

    /**
     * Shared buffer for stringForTime; mFormatter writes into it, so it must be cleared before
     * each format call.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    // cache variables
    private final static int CACHE_SIZE_MB = 1;

    /**
     * Static, so the cache is shared across all instances and keyed by video Uri; its capacity is
     * 1 * 1024 * 1024 = 1,048,576 units, measured in bytes by sizeOf. Only overlays of videos with
     * a local copy are put here.
     */
    private static LruCache<Uri, BitmapDrawable> sCachedThumbnailOverlayedImages = new LruCache<Uri, BitmapDrawable>(CACHE_SIZE_MB * 1024 * 1024) {
        protected int sizeOf(Uri key, BitmapDrawable bitmapDrawable) {
            // A drawable without a bitmap still counts as one unit, so it takes a slot and can be
            // evicted like any other entry.
            if (bitmapDrawable.getBitmap() == null) {
                Log.w(LOG_TAG, "LruCache BitmapDrawable for " + key + " is missing a bitmap.");
                return 1;
            } else {
                // Bytes are row bytes times height; a 200x150 ARGB_8888 bitmap has 800 row bytes,
                // so 120,000 bytes, and about eight such images fit in the cache.
                return bitmapDrawable.getBitmap().getRowBytes() * bitmapDrawable.getBitmap().getHeight();
            }
        }
    };

    public GlowVideoAttachment(Context context) {
        super(context);
        mFormatBuilder = new StringBuilder();
        // The formatter uses the default locale captured at construction, so duration digits
        // follow that locale.
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    @Override
    public void addAttachment(Message.Attachment attachment) {
        // Stored first because getDuration and createPlayOverlay read it when building the
        // overlay.
        mAttachment = attachment;
        Rect attachmentDimens = null;
        try {
            // If either "w" or "h" fails to parse, attachmentDimens stays null and sizing waits
            // for the decoded bitmap instead.
            int attachmentWidth = attachment.getThumbnailMetaValueAsInt("w");
            int attachmentHeight = attachment.getThumbnailMetaValueAsInt("h");
            attachmentDimens = new Rect(0, 0, attachmentWidth, attachmentHeight);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Video attachment has an invalid w/h: " + attachment);
            Log.w(LOG_TAG, "Width/height metavalues for thumbnail could not be parsed as ints.");
        }

        makeView();
        addView(mView);
        // Metadata dimensions are applied when present, unless the view fills its space and a size
        // is already known.
        if (attachmentDimens != null && (!shouldFillSpace() || mThumbDimensions == null)) {
            attachmentDimens = adjustAttachmentSizeForView(attachmentDimens, mView);
            mThumbDimensions = attachmentDimens;
            mViewMinimumHeight = mThumbDimensions.height();
            mViewMinimumWidth = mThumbDimensions.width();
            mView.setMinimumHeight(mThumbDimensions.height());
            mView.setMinimumWidth(mThumbDimensions.width());
        }

        // Scales the known size to the image loader's maximum image size, keeping aspect ratio,
        // before fitting it to the bounds.
        if (mThumbDimensions != null) {
            Rect aspectCorrectedDimens = aspectRatioScaledRect(mThumbDimensions, getImageLoader().getMaxImageSize());
            setupImageBounds(aspectCorrectedDimens);
        }
        // Without a thumbnail URL the view shows an alert icon and a tap only shows a toast;
        // mContentUri is not set, so onAttachmentClick never runs from this path.
        if (attachment.getThumbnailUrl() == null) {
            // No thumbnail for video attachment.
            mView.setImageDrawable(getLayoutContext().getResources().getDrawable(R.drawable.ic_dialog_alert_holo_light));
            OnClickListener clickListener = new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Toast.makeText(getLayoutContext(), "No thumbnail available.", Toast.LENGTH_SHORT).show();
                }
            };

            // When a touch proxy exists it receives the click instead of the image view; otherwise
            // the view gets the listener and is made long-clickable.
            if (mTouchProxy != null) {
                mTouchProxy.setOnClickListener(clickListener);
            } else {
                mView.setOnClickListener(clickListener);
                mView.setLongClickable(true);
            }

        } else {
            mThumbUri = Uri.parse(attachment.getThumbnailUrl());
            // Download thumbnail: setup for asynch download.
            Bitmap thumbBitmap = getImageLoader().requestBitmapSyncMemory(mThumbUri);
            // A zero-width or zero-height bitmap is treated the same as a cache miss.
            if (thumbBitmap == null || thumbBitmap.getWidth() == 0 || thumbBitmap.getHeight() == 0) {
                final Message.Attachment att = attachment;
                getImageLoader().requestAsync(mThumbUri, null, new ImageLoaderCallback.BitmapCallback() {

                    @Override
                    public void onLoaded(Uri uri, Bitmap bitmap, Object reference) {
                        // A null bitmap leaves the view with no image and no click handler.
                        if (bitmap != null) {
                            Log.d(LOG_TAG, "Downloaded video thumbnail " + uri);
                            // The decoded size replaces any size taken from metadata.
                            mThumbDimensions = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            setupImageBounds(mThumbDimensions);
                            setVideoThumbnail(Uri.parse(att.getContentUrl()), att.getContentMimetype(), createPlayOverlay(bitmap, uri));
                        }
                    }
                });
            } else {
                mThumbDimensions = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
                setupImageBounds(mThumbDimensions);
                setVideoThumbnail(Uri.parse(attachment.getContentUrl()), attachment.getContentMimetype(), createPlayOverlay(thumbBitmap, mThumbUri));
            }
        }
    }

    /**
     * Creates a new ImageView on each call; in fill-space mode both the view and this layout match
     * their parent, and this layout is centered with weight 1 so it takes the remaining space in a
     * LinearLayout parent.
     */
    private void makeView() {
        mView = new ImageView(getLayoutContext());
        mView.setAdjustViewBounds(true);
        if (shouldFillSpace()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lp);
            mView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            LinearLayout.LayoutParams thisParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            thisParams.gravity = Gravity.CENTER;
            thisParams.weight = 1.0f;
            this.setLayoutParams(thisParams);
        }
    }

    @Override
    public void addAttachment(Uri uri) {
        makeView();
        // default height/width for local videos.
        mViewMinimumWidth = 111;
        mViewMinimumHeight = 100;
        mView.setMinimumWidth(mViewMinimumWidth);
        mView.setMinimumHeight(mViewMinimumHeight);

        addView(mView);

        final Uri localUri = uri;
        final String mimetype = getLayoutContext().getContentResolver().getType(uri);
        // A cache hit already holds the overlaid image, so no decode or overlay drawing is needed.
        BitmapDrawable cached = sCachedThumbnailOverlayedImages.get(uri);
        if (cached != null) {
            mThumbDimensions = new Rect(0, 0, cached.getBitmap().getWidth(), cached.getBitmap().getHeight());
            if (!shouldFillSpace()) {
                setupImageBounds(mThumbDimensions);
            }
            setVideoThumbnail(uri, mimetype, cached);
        } else {
            // The thumbnail source is the content Uri itself, which makes createPlayOverlay treat
            // the video as local.
            mThumbUri = uri;
            getImageLoader().requestAsync(uri, null, new ImageLoaderCallback.BitmapCallback() {
                @Override
                public void onLoaded(Uri uri, Bitmap rawBitmap, Object reference) {
                    if (rawBitmap != null) {
                        mThumbDimensions = new Rect(0, 0, rawBitmap.getWidth(), rawBitmap.getHeight());

                        if (!shouldFillSpace()) {
                            setupImageBounds(mThumbDimensions);

                            // After resizing, the attachment bar is given the new width so it can
                            // lay itself out again.
                            if (getGlowAttachmentBar() != null) {
                                getGlowAttachmentBar().setNewWidth(mViewMinimumWidth);
                            }
                        }
                        // The overlay is built and cached under the callback's uri, which is the
                        // requested content Uri.
                        setVideoThumbnail(localUri, mimetype, createPlayOverlay(rawBitmap, uri));

                    }
                }
            });
        }
    } // ends addAttachment for Uri

    /**
     * Fits the thumbnail into the bounds from getImageBoundWidth and getImageBoundHeight, keeping
     * aspect ratio, and applies the result as minimum size and layout size.
     */
    private void setupImageBounds(final Rect thumbnailDimensions) {
        if (thumbnailDimensions != null) {

            final int w = getImageBoundWidth();
            final int h = getImageBoundHeight();

            // Nothing happens when neither bound is positive, or when the thumbnail has a zero
            // side, which also keeps the ratios below from dividing by zero.
            if (w > 0 || h > 0) {
                Log.d(LOG_TAG, "imageBounds " + w + " / " + h + " ----- thumbnailDimensions " + thumbnailDimensions.width() + " / " + thumbnailDimensions.height());
                if (thumbnailDimensions.width() == 0 || thumbnailDimensions.height() == 0) {
                    return;
                }
                // Turning off adjustViewBounds lets the explicit minimum size decide the view's
                // size.
                if (mView instanceof ImageView) {
                    ((ImageView) mView).setAdjustViewBounds(false);
                }

                if (w == thumbnailDimensions.width() && h == thumbnailDimensions.height()) {
                    // The best image is the one we have.
                    mViewMinimumHeight = h;
                    mView.setMinimumHeight(h);
                    mViewMinimumWidth = w;
                    mView.setMinimumWidth(w);

                    Log.d(LOG_TAG, "setupImageBounds nothing to do");
                } else {

                    // have scale down bitmap.
                    final float wratio = w > 0 ? (float) thumbnailDimensions.width() / (float) w : 0f;
                    final float hratio = h > 0 ? (float) thumbnailDimensions.height() / (float) h : 0f;
                    final float scale_fact = wratio > hratio ? wratio : hratio;
                    final int newh = (int) (thumbnailDimensions.height() / scale_fact);
                    final int neww = (int) (thumbnailDimensions.width() / scale_fact);

                    // Skips the layout pass when the result equals the size already applied.
                    if (newh == mViewMinimumHeight && neww == mViewMinimumWidth) {

                        Log.d(LOG_TAG, "setupImageBounds Nothing to do");
                    } else {
                        mViewMinimumHeight = newh;
                        mView.setMinimumHeight(newh);
                        mViewMinimumWidth = neww;
                        mView.setMinimumWidth(neww);

                        // This layout's params must already be set, since they are changed in
                        // place rather than replaced.
                        final ViewGroup.LayoutParams params = this.getLayoutParams();
                        params.width = neww;
                        params.height = newh;
                        Log.d(LOG_TAG, "setupImageBounds set to " + neww + " x " + newh);

                        mView.invalidate();
                        // onLayoutGhange is called after the new size is set so it sees the
                        // updated params.
                        onLayoutGhange();
                    }
                }
            }
        }
    }

    @Override
    public void setImageBounds(int w, int h) {
        super.setImageBounds(w, h);
        // Before addAttachment, mView is null and only the superclass records the bounds; after
        // that, a known thumbnail is re-fitted to the new bounds.
        if (mView != null) {
            if (mThumbDimensions != null) {
                setupImageBounds(mThumbDimensions);
            }
        }
    }

    @Override
    public void onAttachmentClick() {
        Log.i(LOG_TAG, "Processing " + mContentUri);
        Message message = getLatestMessage();
        if (message != null && mContentUri != null) {

            String videoUri = null;

            // Only http and https count as remote; the content Uri must have a scheme here, since
            // getScheme is dereferenced directly.
            boolean isRemoteVideo = (mContentUri.getScheme().equals("http") || mContentUri.getScheme().equals("https")) ? true : false;
            if (isRemoteVideo) {

                // A remote video may already have been downloaded; the message maps the remote Uri
                // to that local copy.
                Uri localUri = message.getLocalUriForRemoteUri(mContentUri);
                if (localUri != null) {
                    Log.i(LOG_TAG, "Resolved remote uri " + mContentUri + " to local uri " + localUri);
                    // Need to verify the uri we got from the cache actually exists...
                    if (!UriUtils.verifyLocalUriExists(getLayoutContext(), localUri)) {
                        // unset the local uri.
                        message.addLocalUriForRemoteUri(mContentUri, null);
                        // store it.
                        UCApplication.getGlowStore().storeMessageAttachments(message);

                        Log.w(LOG_TAG, "Detected local uri for file no longer exists. Wiped local uri for " + mContentUri);

                        // start the downloader and stream the video instead.
                        boolean startedOK = getGlowAttachmentMonitor().start();
                        Log
                                .d(LOG_TAG, "onClick video thumb. No valid local uri exists, started download: "
                                        + startedOK + " STREAMING instead.");

                        videoUri = GlowPathUtils.verifyAndRequestRaw(mContentUri.toString(), true);
                    } else {
                        videoUri = localUri.toString();
                    }
                } else {

                    // start the downloader, if possible.
                    boolean startedOK = getGlowAttachmentMonitor().start();
                    Log.d(LOG_TAG, "onClick video thumb. No local uri exists, started download: " + startedOK
                            + " STREAMING instead.");

                    videoUri = GlowPathUtils.verifyAndRequestRaw(mContentUri.toString(), true);
                }

            } else {
                // Non-http schemes, such as content Uris, are played directly.
                videoUri = mContentUri.toString();
            }

            // launch activity with intent to View local uri.

            Intent intent = new Intent(getLayoutContext(), VideoActivity.class);

            // VideoActivity receives the playable Uri plus the message, room and sender ids as
            // string-keyed extras.
            intent.putExtra("video_uri", videoUri);

            intent.putExtra("message_id", message.getMessageId());
            intent.putExtra("message_room_id", message.getRoomId());
            intent.putExtra("message_sender_id", message.getSenderId());

            Log.d(LOG_TAG, "Launching intent to VideoActivity for uri " + videoUri);

            ApplicationManager.getInstance().triggerIntent(intent, true);

        } else {
            Log.w(LOG_TAG, "onClick but cannot process without associated message object.");
        }
    }

    /**
     * Records the playable Uri and makes the view visible; the click handler is installed only
     * when both the bitmap and the content Uri are non-null.
     */
    public void setVideoThumbnail(Uri content, String mimetype, BitmapDrawable bitmap) {

        this.mContentUri = content;
        mView.setVisibility(View.VISIBLE);
        if (bitmap != null) {
            mView.setImageDrawable(bitmap);

            Log.d(LOG_TAG, "Set Video bitmap drawable for resource. " + content);

            if (content != null) {
                OnClickListener clickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAttachmentClick();
                    }

                };

                if (mTouchProxy != null) {
                    mTouchProxy.setOnClickListener(clickListener);
                } else {
                    mView.setOnClickListener(clickListener);
                    mView.setLongClickable(true);
                }
            }
        }
    }

    @Override
    public void recycle() {
    }

    @Override
    protected void onOverlayed(boolean isOverlayed) {
        // While overlaid, the plain thumbnail is shown; otherwise the image with the duration and
        // play icon is restored from the static cache or rebuilt.
        mIsOverlayed = isOverlayed;
        if (mView != null) {
            if (isOverlayed) {
                Bitmap cached = getImageLoader().requestBitmapSyncMemory(mThumbUri);
                if (cached != null) {
                    mView.setImageBitmap(cached);
                } else {
                    getImageLoader().requestAsync(mThumbUri, null, new ImageLoaderCallback.BitmapCallback() {

                        @Override
                        public void onLoaded(Uri uri, Bitmap bitmap, Object reference) {
                            if (bitmap != null && mIsOverlayed) {
                                Log.d(LOG_TAG, "Downloaded video thumbnail for overlay (on) " + uri);
                                mView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            } else if (mThumbUri != null) {
                // The cache holds only overlays of videos with a local copy, so remote ones are
                // rebuilt through the async load each time.
                BitmapDrawable cachedOverlay = sCachedThumbnailOverlayedImages.get(mThumbUri);
                if (cachedOverlay != null) {
                    mView.setImageDrawable(cachedOverlay);
                } else {
                    getImageLoader().requestAsync(mThumbUri, null, new ImageLoaderCallback.BitmapCallback() {

                        @Override
                        public void onLoaded(Uri uri, Bitmap bitmap, Object reference) {
                            if (bitmap != null && !mIsOverlayed) {
                                Log.d(LOG_TAG, "Downloaded video thumbnail for overlay (off) " + uri);
                                mView.setImageDrawable(createPlayOverlay(bitmap, uri));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Content Uris read their duration from the MediaStore, and others read the attachment's
     * "duration" metadata in milliseconds. Both divide by 1000, so 95,000 ms gives 95 and "01:35".
     * When the MediaStore returns 0 or less, when the metadata does not parse, or when no
     * attachment is set, the result is "--:--".
     */
    private String getDuration(final Uri uri) {
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            // handle duration
            long durationMs = ResourceUtilities.getDurationFromMediaStore(getLayoutContext(), uri);
            if (durationMs > 0) {
                return stringForTime(durationMs / 1000);
            }
        } else {
            // check for metadata if in use ...
            if (mAttachment != null) {
                try {
                    return stringForTime(mAttachment.getContentMetaValueAsLong("duration") / 1000);
                } catch (NumberFormatException e) {
                    Log.w(LOG_TAG, "Cannot get duration from video metadata. " + e);
                }
            }
        }
        return "--:--";
    }

    /**
     * The argument is in whole seconds, since both callers divide milliseconds by 1000; 3725 gives
     * 1 hour, 2 minutes, 5 seconds, so "1:02:05", while 95 gives "01:35".
     */
    private String stringForTime(long timeMs) {

        long totalSeconds = timeMs;

        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) (totalSeconds / 3600);

        // Clearing the shared builder keeps earlier results from prefixing this one.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Treats the video as local when the thumbnail Uri starts with "content:" or when the message
     * has a local copy of the attachment's content. Only local overlays are read from and stored
     * in the static cache.
     */
    private BitmapDrawable createPlayOverlay(Bitmap input, Uri uri) {
        BitmapDrawable cachedBmd = null;
        Message message = getLatestMessage();
        boolean isRemoteVideo = true;
        if (mThumbUri != null) {
            String thumbUri = mThumbUri.toString();
            if (thumbUri != null) {
                isRemoteVideo = (thumbUri.startsWith("content:")) ? false : true;
            }
        }
        if (message != null && isRemoteVideo) {
            // check whether a local copy of this video exists.
            if (mAttachment == null && mThumbUri != null) {
                Message.Attachment[] attachments = message.getAttachments();
                for (Message.Attachment attach : attachments) {
                    if (attach != null && attach.getThumbnailUrl() != null && mThumbUri.toString() != null
                            && attach.getThumbnailUrl().equals(mThumbUri.toString())) {
                        // this is the attachment.
                        mAttachment = attach;
                    }
                }
            }

            // A remote attachment counts as local once the message maps its content Uri to a local
            // Uri.
            if (mAttachment != null && mAttachment.getContentUrl() != null ) {
                Uri fullUri = Uri.parse(mAttachment.getContentUrl());
                Uri localUri = message.getLocalUriForRemoteUri(fullUri);
                if (localUri == null) {
                    isRemoteVideo = true;
                } else {
                    isRemoteVideo = false;
                }
            }
        }

        if (!isRemoteVideo) {
            cachedBmd = sCachedThumbnailOverlayedImages.get(uri);
        }

        if (cachedBmd == null) {

            Resources res = getLayoutContext().getResources();

            // scale the thumbnail to the view's minimum size.
            Bitmap thumbnailBitmap = (mViewMinimumWidth > 0 && mViewMinimumHeight > 0)
                    ? Bitmap.createScaledBitmap(input, mViewMinimumWidth, mViewMinimumHeight, false) : input;
            Bitmap playButtonBitmap = BitmapFactory.decodeResource(res, R.drawable.play);
            // scale the playback icon bitmap based on whether the thumbnail is landscape or portrait ...
            final boolean isPortrait = (thumbnailBitmap.getWidth() < thumbnailBitmap.getHeight()) ? true : false;
            int smallestImageDimen = (isPortrait) ? thumbnailBitmap.getWidth() : thumbnailBitmap.getHeight();

            final double scaleFactor = 0.6d;
            int desiredPlayIconSize = (int) (smallestImageDimen * scaleFactor);
            playButtonBitmap = Bitmap.createScaledBitmap(playButtonBitmap, desiredPlayIconSize,
                    desiredPlayIconSize, true);

            // center the playback icon ...
            int leftRightPadding = (thumbnailBitmap.getWidth() - playButtonBitmap.getWidth()) / 2;
            int topBottomPadding = (thumbnailBitmap.getHeight() - playButtonBitmap.getHeight()) / 2;

            Paint durationPaint = new Paint();
            durationPaint.setStyle(Paint.Style.FILL);
            durationPaint.setColor(Color.WHITE);

            String strDuration = getDuration(uri);

            // The duration is drawn in white at 30 px, 5 px in from the left and with its baseline
            // 5 px above the bottom edge.
            durationPaint.setTextSize(30);
            durationPaint.setTextAlign(Paint.Align.LEFT);
            Rect bounds = new Rect();
            durationPaint.getTextBounds(strDuration, 0, strDuration.length(), bounds);
            int textPadding = 5;

            Log.d(LOG_TAG, "Thumb W: " + thumbnailBitmap.getWidth() + " H:" + thumbnailBitmap.getHeight());

            // A mutable copy is needed for Canvas drawing, and it keeps the loader's bitmap
            // unchanged.
            Bitmap finalImage = thumbnailBitmap.copy(thumbnailBitmap.getConfig(), true);
            Canvas canvas = new Canvas(finalImage);

            Rect rect = new Rect(0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight());
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // Remote thumbnails get a transparent fill, while local ones are shaded with
            // half-alpha black (0x80000000).
            if (isRemoteVideo) {

                // no shade over remote video thumbnails.
                paint.setColor(Color.TRANSPARENT);
            } else {
                // grey out local video thumbnails.
                paint.setColor(0x80000000);
            }
            canvas.drawRect(rect, paint);

            canvas.drawText(strDuration, textPadding, thumbnailBitmap.getHeight() - textPadding, durationPaint);


            // Draw icon.
            if (!isRemoteVideo) {
                canvas.drawBitmap(playButtonBitmap, leftRightPadding, topBottomPadding, null);
            }
            // The icon is decoded anew on each call, so it is recycled once it has been drawn.
            playButtonBitmap.recycle();

            BitmapDrawable bmd = new BitmapDrawable(res, finalImage);

            if (!isRemoteVideo) {
                sCachedThumbnailOverlayedImages.put(uri, bmd);
            }
            return bmd;
        } else {
            return cachedBmd;
        }
    }
}
