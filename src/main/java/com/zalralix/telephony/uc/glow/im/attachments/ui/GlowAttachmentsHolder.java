/*
 * Builds the attachment area of one chat message: showAttachments() creates a
 * GlowAttachmentLayout, a GlowAttachmentMonitor and a GlowAttachmentBar for each attachment and
 * adds them as child views. It then chooses a progress display, a downloadable display or full
 * image bounds from the monitor's state. Local uploads and remote attachments are handled in
 * separate branches, and the remote branch runs only when no local upload is pending. The later
 * display helpers read the handler and size limits stored by showAttachments(), and recycle()
 * tears down every view and monitor it created.
 */
package com.zalralix.telephony.uc.glow.im.attachments.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.attachments.GlowAttachmentMonitor;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.TouchProxy;
import com.zalralix.telephony.uc.util.UIUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Layout used to hold Glow attachments
 */
public class GlowAttachmentsHolder extends RelativeLayout {

    public static final String LOG_TAG = "GlowAttachmentsHolder";
    /**
     * Largest image width and height in pixels, stored by showAttachments() so that
     * onDownloadClick() can later expand a thumbnail-sized layout to full bounds.
     */
    private int mAbsMaxWidthImagePx;
    private int mAbsMaxHeightImagePx;
    private List<GlowAttachmentLayout> mAttachmentLayouts;
    /**
     * One monitor per shown attachment; they are kept so that recycle() can call cleanUp() on each
     * of them.
     */
    private List<GlowAttachmentMonitor> mMonitors = new ArrayList<GlowAttachmentMonitor>();
    private Callback mCallback;
    private Context mContext;
    private Message mMessage;
    /**
     * Set by showAttachments(). configureBarLayout() and the display helpers post to it, so it
     * must be set before any of them runs.
     */
    private Handler mHandler;
    /**
     * Set to true by displayAsDownloadable() and back to false by onDownloadClick(). It reflects
     * the most recent such call across all of this holder's attachments.
     */
    private boolean mDisplayingAsDownloadable = false;
    /**
     * Every attachment layout is given this same id, and the download button column in
     * displayAsDownloadable() is placed RIGHT_OF it.
     */
    private static final int ATTACHMENT_LAYOUT_ID = 1;
    private TouchProxy mTouchProxy;


    public GlowAttachmentsHolder(Context context) {
        super(context);
        init(context);
    }

    public GlowAttachmentsHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Only the context and an empty layout list are set up here; the handler and size limits stay
     * unset until showAttachments() runs.
     */
    private void init(Context context) {

        mContext = context;
        mAttachmentLayouts = new ArrayList<GlowAttachmentLayout>();

    }

    //callback
    public interface Callback {
        void onLayoutResized();
    }

    public void setCallback(Callback callback){
        mCallback = callback;
    }


    public void setTouchProxy(TouchProxy touchProxy) {
        mTouchProxy = touchProxy;
    }

    public boolean isDisplayingAsDownloadable(){
        return mDisplayingAsDownloadable;
    }

    /**
     * Display the attachments
     * @param message the message to work with
     * @param imageLoader the Imageloader we are using
     * @param progressTextView the TextView we are using to display progress
     * @param handler the Handler we are working with
     */
    public void showAttachments( Message message,
                                 ImageLoader imageLoader,
                                 TextView progressTextView,
                                 Handler handler,
                                 int maxWidthOfImageView,
                                 int absMaxWidthImagePx,
                                 int absMaxHeightImagePx,
                                 boolean isIncomingMessage) {

        // New views and monitors are appended to those already held, so recycle() is needed to
        // clear an earlier message before this holder shows another.
        mAbsMaxWidthImagePx = absMaxWidthImagePx;
        mAbsMaxHeightImagePx = absMaxHeightImagePx;
        mMessage = message;
        mHandler = handler;
        if (mMessage.hasAttachments()) {
            Log.d(LOG_TAG, "Processing " + mMessage);
            // A message with any local Uri still needing upload shows only those local files, and
            // its remote attachments are not laid out in this call.
            if (mMessage.getLocalAttachmentsNeedingUpload().size() > 0) {
                Iterator<Uri> iterator = mMessage.getLocalAttachmentsNeedingUpload().iterator();
                while (iterator.hasNext()) {
                    Uri attachment = iterator.next();
                    Log.d(LOG_TAG, "Local Attachment: " + attachment.toString());
                    GlowAttachmentLayout attachmentLayout = GlowAttachmentLayout.getAttachmentLayout(mContext, attachment);
                    // A Uri for which no layout type can be chosen is logged and skipped, and the
                    // remaining Uris are still processed.
                    if(attachmentLayout == null){
                        Log.e(LOG_TAG, "Cannot lay out local attachment " + attachment);
                        continue;
                    }
                    attachmentLayout.setId(ATTACHMENT_LAYOUT_ID);
                    attachmentLayout.setTouchProxy(mTouchProxy);
                    GlowAttachmentMonitor monitor = new GlowAttachmentMonitor(mContext, mMessage);
                    mMonitors.add(monitor);
                    GlowAttachmentBar progressBar = getAttachmentBar(mContext, progressTextView, monitor, handler);
                    attachmentLayout.setGlowAttachmentBar(progressBar);
                    attachmentLayout.setContextualData(mMessage, monitor, imageLoader, maxWidthOfImageView, false);
                    attachmentLayout.addAttachment(attachment);
                    mAttachmentLayouts.add(attachmentLayout);
                    // The tag links the layout to its bar so that recycle() can reach and recycle
                    // the bar through the layout list alone.
                    attachmentLayout.setTag(progressBar);
                    addView(attachmentLayout);
                    addView(progressBar);
                    // The bar is configured only after both views have been added, because
                    // configureBarLayout() casts the bar's LayoutParams and those are only
                    // assigned by addView().
                    configureBarLayout(progressBar, attachmentLayout);
                    if ((attachmentLayout instanceof GlowImageAttachment) || (attachmentLayout instanceof GlowVideoAttachment) || (attachmentLayout instanceof GlowFileAttachment)) {
                        // A local attachment shows progress only in an upload state. File
                        // attachments get a plain bar, while images and videos also get an
                        // overlay, and the bar is raised above that overlay because the overlay
                        // was added after it.
                        switch (monitor.getAttachmentState()) {

                            case UPLOADING_CONTENT:
                            case UPLOADING_THUMBNAIL:
                            case UPLOADED_THUMBNAIL:
                            case PENDING_UPLOAD:
                                if (attachmentLayout instanceof GlowFileAttachment) {
                                    displayProgress(attachmentLayout, progressBar);
                                } else {
                                    displayProgressWithOverlay(attachmentLayout, progressBar);
                                    progressBar.bringToFront();
                                }
                                break;
                        }
                    }
                }
            } else {
                // Null entries and attachments with no matching layout type are skipped.
                // setVisibility below still shows the holder, even if every entry was skipped.
                if (mMessage.getAttachments().length > 0) {//show Non-local content
                    for (Message.Attachment attachment : mMessage.getAttachments()) {
                        if (attachment != null) {
                            Log.d(LOG_TAG, "Attachment: " + attachment.getThumbnailUrl());

                            // Work out the layout from the attachment
                            GlowAttachmentLayout attachmentLayout = GlowAttachmentLayout.getAttachmentLayout(mContext, attachment);
                            if (attachmentLayout == null) {
                                Log.e(LOG_TAG, "Cannot lay out attachment " + attachment.getThumbnailUrl() + " with type " + attachment.getThumbnailType());
                                continue;
                            }
                            attachmentLayout.setTouchProxy(mTouchProxy);

                            attachmentLayout.setId(ATTACHMENT_LAYOUT_ID);

                            //Setup Monitor
                            GlowAttachmentMonitor monitor = new GlowAttachmentMonitor(mContext, mMessage);
                            mMonitors.add(monitor);
                            attachmentLayout.setContextualData(mMessage, monitor, imageLoader, maxWidthOfImageView, false);
                            attachmentLayout.addAttachment(attachment);

                            //Save a reference to the layouts;
                            mAttachmentLayouts.add(attachmentLayout);

                            //Create the Progress Bar
                            GlowAttachmentBar progressBar = getAttachmentBar(mContext, progressTextView, monitor, handler);

                            //Add new Views
                            addView(attachmentLayout);
                            addView(progressBar);

                            //setup the bar;
                            configureBarLayout(progressBar, attachmentLayout);
                            attachmentLayout.setTag(progressBar);

                            //update views with fresh data if there is anything
                            if (attachment.getContentType().equals("image") || attachment.getContentType().equals("video") || attachment.getContentType().equals("file")) {
                                switch (monitor.getAttachmentState()) {
                                    case UPLOADING_CONTENT:
                                    case UPLOADING_THUMBNAIL:
                                    case UPLOADED_NO_CACHE_DOWNLOADING:
                                    case DOWNLOADING:
                                        if (!attachment.getContentType().equals("file")) {
                                            displayProgressWithOverlay(attachmentLayout, progressBar);
                                        } else {
                                            displayProgress(attachmentLayout, progressBar);
                                        }
                                        break;
                                    case DOWNLOADED:
                                    case UPLOADED_CACHED:
                                        attachmentLayout.setImageBounds(mAbsMaxWidthImagePx, mAbsMaxHeightImagePx);
                                        break;
                                    case PENDING_DOWNLOAD:
                                    case DOWNLOAD_FAILED:
                                    case UPLOADED_NO_CACHE:
                                        if (!attachment.getContentType().equals("file")) {
                                            displayAsDownloadable(attachmentLayout, progressBar, attachment);
                                        }
                                        break;
                                }
                                // Overlays and button columns added by the helpers come after the
                                // bar in child order, so the bar is moved to the front to stay
                                // visible.
                                progressBar.bringToFront();
                            }
                        }
                    }

                }

            }

            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Display the progress state
     */
    private void displayProgress(GlowAttachmentLayout attachmentLayout, GlowAttachmentBar progressBar) {
        // The bar is made visible first. It receives values only when the monitor's two-element
        // progress array is not 0/0, so a monitor reporting 0/0 leaves a visible but unset bar.
        progressBar.setVisible(true);
        long[] progress = attachmentLayout.getGlowAttachmentMonitor().getProgress();
        Log.d(LOG_TAG, " Prog: " + progress[0] + "/" + progress[1]);

        if (progress[0] != 0 || progress[1] != 0) {
            progressBar
                    .onProgress(
                            attachmentLayout.getGlowAttachmentMonitor().getAttachmentState(),
                            progress[0],
                            progress[1],
                            attachmentLayout.getGlowAttachmentMonitor().getProgress(progress[0], progress[1])
                    );
        }
    }

    /**
     * Display progres with an overlay
     */
    private void displayProgressWithOverlay(final GlowAttachmentLayout attachmentLayout, final GlowAttachmentBar progressBar) {
        Log.d(LOG_TAG, "displayProgressWithOverlay " + attachmentLayout.getGlowAttachmentMonitor().getAttachmentState());

        // The layout is centered and given full bounds before the overlay is added, because the
        // overlay is later sized from the layout's own width and height.
        attachmentLayout.setGravity(Gravity.CENTER);
        attachmentLayout.setImageBounds(mAbsMaxWidthImagePx, mAbsMaxHeightImagePx);

        final View overlay = new View(mContext);
        overlay.setBackgroundColor(getResources().getColor(R.color.chat_download_overlay));
        // Added after the layout, so it draws on top of it and dims the content until the bar
        // reports completion.
        addView(overlay);

        final RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();

        progressBar.setVisible(true);
        progressBar.setProgressListener(new GlowAttachmentBar.ProgressListener() {
            @Override
            public void onProgressComplete() {
                overlay.setVisibility(GONE);
            }
        });

        // The layout's real size is known only after a layout pass, so sizing runs in a posted
        // runnable. For a 200x150 layout, the overlay becomes 205x155 and the bar becomes 200
        // wide. Progress is pushed again only if one of those sizes changed.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean updatedLayout = false;
                RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
                if (overlayParams.width != (attachmentLayout.getWidth() + 5)
                        ||
                        overlayParams.height != (attachmentLayout.getHeight() + 5)) {
                    overlayParams.width = attachmentLayout.getWidth() + 5;
                    overlayParams.height = attachmentLayout.getHeight() + 5;
                    updatedLayout = true;
                }

				if(barParams.width != attachmentLayout.getWidth()){
				    barParams.width = attachmentLayout.getWidth();
                    updatedLayout = true;
                }
                if(updatedLayout){
                    long[] progress = attachmentLayout.getGlowAttachmentMonitor().getProgress();

                    if (progress[0] != 0 || progress[1] != 0) {
                        progressBar
                                .onProgress(
                                        attachmentLayout.getGlowAttachmentMonitor().getAttachmentState(),
                                        progress[0],
                                        progress[1],
                                        attachmentLayout.getGlowAttachmentMonitor().getProgress(progress[0], progress[1])
                                );
                    }
                }
            }
        });

        // Progress is also pushed right away, so the bar shows the current values before the
        // posted resize runs.
        long[] progress = attachmentLayout.getGlowAttachmentMonitor().getProgress();
        Log.d(LOG_TAG, "displayProgress() Prog: " + progress[0] + "/" + progress[1]);

        if (progress[0] != 0 || progress[1] != 0) {
            progressBar
                    .onProgress(
                            attachmentLayout.getGlowAttachmentMonitor().getAttachmentState(),
                            progress[0],
                            progress[1],
                            attachmentLayout.getGlowAttachmentMonitor().getProgress(progress[0], progress[1])
                    );
        }

        // The overlay sits above the layout and would absorb taps, so it forwards them to the
        // layout's own click handling.
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentLayout.onAttachmentClick();
            }
        });
    }

    /**
     * Handles a click on an attachment displayed as downloadable
     */
    public void onDownloadClick(final LinearLayout downloadButtonLayout,
                                final View overlay,
                                final GlowAttachmentLayout attachmentLayout,
                                final GlowAttachmentBar progressBar) {
        //Remove The Download Button
        mDisplayingAsDownloadable = false;
        // The download button column is null when media downloads automatically. If it is already
        // GONE, a download was started by an earlier tap, so this tap is treated as a normal
        // attachment click and no second download starts.
        if(downloadButtonLayout !=null) {
            if(downloadButtonLayout.getVisibility()== GONE){
                attachmentLayout.onAttachmentClick();
                return;
            }
            downloadButtonLayout.setVisibility(GONE);
        }
        //resize image properly
        attachmentLayout.setImageBounds(mAbsMaxWidthImagePx, mAbsMaxHeightImagePx);
        overlay.setBackgroundColor(getResources().getColor(R.color.chat_download_overlay));

        attachmentLayout.onOverlayed(true);
        final RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();

        //Tell Progress Bar to Download
        progressBar.download();
        // When the download finishes, the overlay is hidden and the layout is told it is no longer
        // overlaid, which undoes the onOverlayed(true) call above.
        progressBar.setProgressListener(new GlowAttachmentBar.ProgressListener() {
            @Override
            public void onProgressComplete() {
                overlay.setVisibility(GONE);
                attachmentLayout.onOverlayed(false);
            }
        });

        // Re-sizes the overlay and bar after the bounds change has been laid out, using the same
        // +5 margin as displayProgressWithOverlay().
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
                overlayParams.width = attachmentLayout.getWidth() + 5;
                overlayParams.height = attachmentLayout.getHeight() + 5;
                Log.d(LOG_TAG, "OVERLAY W:" + overlayParams.width + " H:" + overlayParams.height);
                //Set the width of the bar
                barParams.width = attachmentLayout.getWidth();
            }
        });

        // The owner is notified because the attachment's size has changed from the square
        // thumbnail to the full image bounds.
        if(mCallback!=null){
            mCallback.onLayoutResized();
        }
    }


    /**
     * Display the as-downloadable bits of the UI
     */
    private void displayAsDownloadable(final GlowAttachmentLayout attachmentLayout,
                                       final GlowAttachmentBar progressBar,
                                       final Message.Attachment attachment) {
        //Show the Download Button And Size
        mDisplayingAsDownloadable = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // When the save-files setting is on, which defaults to false when unset, no download
        // button is built and the download is started automatically further down.
        boolean downloadMedia = preferences.getBoolean(mContext.getString(R.string.settings_key_chat_save_files), false);

        attachmentLayout.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams attachmentParams = (RelativeLayout.LayoutParams) attachmentLayout.getLayoutParams();
        int size = (int) getResources().getDimension(R.dimen.chat_attachment_thumbnail_size);
        // Until a download begins, the layout is held to a square of the thumbnail dimension.
        attachmentParams.width = size;
        attachmentParams.height = size;
        LinearLayout layout = null;
        if(!downloadMedia) {
            layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            // The column must be added before its LayoutParams are read, because addView() is what
            // assigns RelativeLayout params, and the cast below depends on that.
            this.addView(layout);
            RelativeLayout.LayoutParams params = (LayoutParams) layout.getLayoutParams();
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.RIGHT_OF, ATTACHMENT_LAYOUT_ID);

            ImageView view = new ImageView(mContext);
            view.setImageResource(R.drawable.download_button);
            int padding =(int) getResources().getDimension(R.dimen.padding_small);
            view.setPadding(padding, padding, padding, padding);
            layout.addView(view);

            // A missing or unparsable "size" value leaves sized at 0, and then no size label is
            // added.
            int sized = 0;
            try {
                sized = attachment.getContentMetaValueAsInt("size");
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Cannot convert size to number");
            }

            if (sized != 0) {
                TextView textView = new TextView(mContext);
                textView.setText(String.valueOf(UIUtilities.humanReadableByteCount(sized)));
                textView.setPadding(padding, padding, padding, padding);
                textView.setTextSize(12);
                textView.setTextColor(getResources().getColor(R.color.chat_attachment_size));
                layout.addView(textView);
            }
        }
        // Captured as a final variable for the click listeners and the posted runnable. It is null
        // when the download starts automatically, and onDownloadClick() handles that case.
        final LinearLayout downloadButtonLayout = layout;
        //put an overlay over the attachment
        final View overlay = new View(mContext);
        // The overlay starts transparent and covers the thumbnail-sized square, so it catches taps
        // before onDownloadClick() gives it the dimmed color.
        overlay.setBackgroundColor(Color.TRANSPARENT);

        addView(overlay);

        RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlay.getLayoutParams();

        overlayParams.width = size;
        overlayParams.height = size;

        if(downloadMedia) {

            // The automatic download is posted rather than called directly, so onDownloadClick()
            // runs after the views added above have been laid out and its size reads see real
            // values.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadClick(downloadButtonLayout, overlay, attachmentLayout, progressBar);
                }
            });

        } else {

            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDownloadClick(downloadButtonLayout, overlay, attachmentLayout, progressBar);
                }
            };

            // Both the button column and the overlay start the same download, so a tap on the
            // thumbnail or on the button behaves the same way.
            downloadButtonLayout.setOnClickListener(listener);
            overlay.setOnClickListener(listener);
        }

    }


    /**
     * Recycles the attachment layouts and their bars, removes all views and cleans up the monitors.
     */
    public void recycle() {
        // Each bar is recycled through the tag set in showAttachments(). A layout whose tag is not
        // a bar is still recycled itself. Each layout lets go of the row's touch proxy, so a late
        // load callback sets its click listener on its own view.
        for (GlowAttachmentLayout attachmentLayout : mAttachmentLayouts) {
            Object o = attachmentLayout.getTag();
            if (o instanceof GlowAttachmentBar) {
                ((GlowAttachmentBar) o).recycle();
            }
            attachmentLayout.setTouchProxy(null);
            attachmentLayout.recycle();
        }
        mAttachmentLayouts.clear();
        removeAllViews();
        // Monitors are cleaned up after all views are removed and both lists are emptied, so the
        // next showAttachments() starts with no children and no monitors.
        for(GlowAttachmentMonitor monitor : mMonitors){
            monitor.cleanUp();
        }
        mMonitors.clear();
    }

    public Message getMessage() {
        return mMessage;
    }

    /**
     * Configure the bar
     */
    public void configureBarLayout(GlowAttachmentBar bar, final GlowAttachmentLayout layout) {
        final RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) bar.getLayoutParams();

        // The bar is pinned to the holder's bottom edge. Its width is set in a posted runnable
        // because the layout's getWidth() returns 0 until a layout pass has run, and the warning
        // is logged if it is still 0 at that point.
        barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int w = layout.getWidth();
                barParams.width = w;
                if(w==0){
                    Log.w(LOG_TAG, "GALayout has w=0, this is probably a bug when setting the width of the thumbnail. Layout info: " + layout +" message: " + layout.getMessage());
                }
            }
        });
    }


    /**
     * Create a progress bar
     */
    public static GlowAttachmentBar getAttachmentBar(Context context,
                                                     TextView progressTextView,
                                                     GlowAttachmentMonitor monitor,
                                                     Handler handler) {
        // Creates the bar and binds it to the given monitor, which supplies the state and progress
        // values it displays.
        GlowAttachmentBar bar = new GlowAttachmentBar(
                context,
                progressTextView,
                handler
        );
        bar.setMonitor(monitor);
	    return bar;
    }
}
