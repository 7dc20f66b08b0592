/*
 * Abstract base for the views that show one message attachment. The static factories choose a
 * subclass from a content type string, taken from an attachment's content type or from a local
 * URI's scheme and MIME type. Callers then pass the message, monitor, image loader and width limit
 * through setContextualData and setImageBounds. Subclasses use the two size helpers to fit media
 * inside that width and call onLayoutGhange so registered listeners can react.
 */
package com.zalralix.telephony.uc.glow.im.attachments.ui;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.Message.Attachment;
import com.zalralix.telephony.uc.glow.im.attachments.GlowAttachmentMonitor;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.TouchProxy;

import java.util.ArrayList;
import java.util.List;

public abstract class GlowAttachmentLayout extends LinearLayout {
	public static final String LOG_TAG = "GlowAttachmentLayout";
	
	public static final int BOUND_UNDEFINED = -1;
	
	public static final int IGNORE_BOUND = 0;	

	/**
	 * Both bounds stay BOUND_UNDEFINED until setImageBounds is called.
	 */
	private int mImageBoundWidthPx = BOUND_UNDEFINED;
	private int mImageBoundHeightPx = BOUND_UNDEFINED;
		
	private Context mContext;
	
	private GlowAttachmentMonitor mMonitor;
	private Message mMessage;
	private ImageLoader mImageLoader;
	private GlowAttachmentBar mBar;
	
	/**
	 * A value below 1 makes adjustAttachmentSizeForView return the source size unchanged.
	 */
	private int mMaxWidthOfImageView;
		
	protected TouchProxy mTouchProxy;
	
	private boolean mFillSpace;
	
	public GlowAttachmentLayout(Context context) {
		super(context);
		this.mContext = context;
	}

	public void setTouchProxy(TouchProxy touchProxy){
		this.mTouchProxy = touchProxy;
	}
	
	public void setGlowAttachmentBar(GlowAttachmentBar glowAttachmentBar){
		this.mBar = glowAttachmentBar;
	}
	
	public GlowAttachmentBar getGlowAttachmentBar(){
		return mBar;
	}
	
	/**
	 * Returns the input unchanged when both sides fit; otherwise the smaller ratio is used so both
	 * sides fit. For example, 800x400 with maxSize 200 gives ratios 0.25 and 0.5, so the result is
	 * 200x100. The new Rect keeps the old left and top and puts the scaled sizes in right and
	 * bottom, so width() and height() equal the scaled sizes only when left and top are 0.
	 */
	public Rect aspectRatioScaledRect(Rect toScale, int maxSize) {		
		if (toScale == null) {
			return null;
		}
				
		if (toScale.width() > maxSize || toScale.height() > maxSize) {
			final float horizontalPercentage = (float) maxSize / toScale.width();
			final float verticalPercentage = (float) maxSize / toScale.height();
			
			final float percentToScale;
			if (horizontalPercentage < verticalPercentage)   {
				percentToScale = horizontalPercentage;
			}
			else {
				percentToScale = verticalPercentage;
			}
			
			final int width = toScale.left;
			final int height = toScale.top;
			
			final int scaledWidth = (int) (toScale.width() * percentToScale);
			final int scaledHeight = (int) (toScale.height() * percentToScale);
			
			toScale = new Rect(width, height, scaledWidth, scaledHeight);
		}
		
		return toScale;
	}
	
	/**
	 * Scales the 'size' to fit the width of this view.
	 * @param sourceSize The size of the attachment.
	 * @param v Uses the padding of this view when calculating the adjusted size.
	 */
	protected Rect adjustAttachmentSizeForView(Rect sourceSize, View v) {
		// A source narrower than the maximum keeps its width and adds the vertical padding to its
		// height. For example, a 1000x500 source with maximum 400 and padding of 10 on every side
		// gives an inner width of 380 and a ratio of 2.0. That makes the height 190, and the
		// result is 400 wide by 210 tall, the full maximum width.
		Rect destSize = sourceSize;
		
		if (getMaxWidthImageView() >= 1) {
			if (sourceSize.width() < getMaxWidthImageView()) {
				destSize = new Rect(0, 
						0, 
						sourceSize.width(), 
						sourceSize.height() + v.getPaddingBottom() + v.getPaddingTop());
			}
			else {
				
				final float percentScale = (float) sourceSize.width() / sourceSize.height();				
				int width = (int) (getMaxWidthImageView() - v.getPaddingLeft() - v.getPaddingRight());
				int height = (int) (width / percentScale);				

				int bottom = v.getPaddingBottom() + v.getPaddingTop();
			
				destSize = new Rect(0,0,getMaxWidthImageView(),height+bottom);
			}
		}
		
		return destSize;
	}
	
	/**
	 * Only stores the values; it neither registers the monitor with the bar nor redraws the view.
	 */
	public void setContextualData(Message msg, GlowAttachmentMonitor monitor, ImageLoader imageLoader, int maxWidthOfImageView, boolean fillSpace) {		
		this.mImageLoader = imageLoader;
		this.mMessage = msg;
		this.mMaxWidthOfImageView = maxWidthOfImageView;
		this.mFillSpace = fillSpace;
		this.mMonitor = monitor;
	}
	
	public void setImageBounds(int mImageBoundWidthPx, int mImageBoundHeightPx) {
		this.mImageBoundWidthPx = mImageBoundWidthPx;
		this.mImageBoundHeightPx = mImageBoundHeightPx;
	}
	
	public int getImageBoundWidth() {
		return mImageBoundWidthPx;
	}
	
	public int getImageBoundHeight() {
		return mImageBoundHeightPx;
	}
	
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
	
	public int getMaxWidthImageView() {
		return mMaxWidthOfImageView;
	}
	
	public Message getMessage() {
		return mMessage;
	}
	
	/**
	 * Reloads the message from the store by message, room and sender id and replaces the cached
	 * one; whatever the store returns, including null, becomes the new cached message.
	 */
	public Message getLatestMessage() {
		Message msg;
		
		msg = getMessage();
		if(msg == null) {
			return null;
		}
		
		mMessage = UCApplication.getGlowStore()
					.getMessage(msg.getMessageId(), msg.getRoomId(), msg.getSenderId()); 
		
		return mMessage;
	}
	
	public GlowAttachmentMonitor getGlowAttachmentMonitor() {
		return mMonitor;
	}
	
	public Context getLayoutContext() {
		return mContext;
	}
	
	public boolean shouldFillSpace() {
		return mFillSpace;
	}

	protected void onOverlayed(boolean b) {
	}

	public abstract void addAttachment(Uri localUri);
	
	public abstract void addAttachment(Attachment attachment);

	public abstract void onAttachmentClick();
	
	public abstract void recycle();
	
	/**
	 * Returns null when the attachment has no content type.
	 */
	public static GlowAttachmentLayout getAttachmentLayout(Context context,Attachment attachment) {
		String type = attachment.getContentType();

		if (type == null) {
			Log.e(LOG_TAG, "No type returned for " + attachment.getContentUrl());
			
			return null;
		}
		
		return getAttachmentLayoutFromType(context, type);
	}
	
	/**
	 * The URI must have a scheme. A geo, contact or sticker scheme overrides the MIME type, a MIME
	 * type such as "image/png" is cut to "image", and a file URI with no MIME type becomes "file".
	 */
	public static GlowAttachmentLayout getAttachmentLayout(Context context, Uri localUri) {
		String type = UriUtils.getMimetypeFromUri(context, localUri);
		
		if (localUri.getScheme().equals("geo")) {
			type = "location";
		}
		else if (localUri.getScheme().equals("contact")){
			type = "contact";
		}
		else if (localUri.getScheme().equals("sticker")){
			type = "sticker";
		}
		
		if (type != null && type.contains("/")) {
			type = type.split("/")[0];
		}
		
		if(type == null && localUri.getScheme().equals("file")){
			type = "file";
		}
		
		
		return getAttachmentLayoutFromType(context, type);
	}
	
	/**
	 * Any unmatched non-null type, including "file", falls back to a file attachment view.
	 */
	public static GlowAttachmentLayout getAttachmentLayoutFromType(Context context, String type) {
		if(type==null){
			return null;
		}
		else if(type.equals("image")){
			return new GlowImageAttachment(context);
		} else if (type.equals("audio")) {
			return new GlowAudioAttachment(context);
		} else if (type.equals("video")) {
			return new GlowVideoAttachment(context);
		} else if (type.equals("location")) {			
			return new GlowLocationAttachment(context);
		} else if (type.equals("contact")) {
			return new GlowContactAttachment(context);
		} else if (type.equals("sticker")) {
			return new GlowStickerAttachment(context);
		} else {
			return new GlowFileAttachment(context);
		}	
	}
	
	
	/*
	 * Listeners
	 */
	public interface GlowAttachmentLayoutListener {
		void onGlowAttachmentLayoutUpdate(GlowAttachmentLayout glowAttachmentLayout);
	}

	private List<GlowAttachmentLayoutListener> mGlowAttachmentLayoutListeners = new ArrayList<GlowAttachmentLayoutListener>();
	
	/**
	 * Ignores a listener that is already registered, so each one is notified once per change.
	 */
	public void addListener(GlowAttachmentLayoutListener listener) {
		if (!mGlowAttachmentLayoutListeners.contains(listener)) {
			mGlowAttachmentLayoutListeners.add(listener); 
		}
	}
	
	public void removeListener(GlowAttachmentLayoutListener listener) {
		mGlowAttachmentLayoutListeners.remove(listener);
	}
	
	/**
	 * Notifies every registered listener, in the order they were added.
	 */
	protected void onLayoutGhange() {		
		for (GlowAttachmentLayoutListener l : mGlowAttachmentLayoutListeners) {
			l.onGlowAttachmentLayoutUpdate(this);
		}	
	}
}
