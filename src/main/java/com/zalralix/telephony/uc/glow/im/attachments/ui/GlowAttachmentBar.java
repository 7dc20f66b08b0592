/*
 * Shows a horizontal progress bar, with a line of text under it, for one attachment transfer,
 * driven by callbacks from a GlowAttachmentMonitor. setMonitor registers the bar as that monitor's
 * listener. onProgress then scales done/total against MAX_BAR_VALUE and posts the bar and text
 * update through the handler. onAttachmentStateChange sends finished and failed states to handlers
 * that hide the views, play transfer sounds and tell the ProgressListener. setVisible posts
 * without a null check, so a handler must be given by the constructor or setHandler before
 * setVisible or download runs; download and recycle need setMonitor first.
 */
package com.zalralix.telephony.uc.glow.im.attachments.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.attachments.GlowAttachmentMonitor;
import com.zalralix.telephony.uc.glow.im.attachments.GlowAttachmentMonitor.AttachmentListener;
import com.zalralix.telephony.uc.glow.im.attachments.GlowAttachmentMonitor.AttachmentState;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.SoundsManager.Sound;

public class GlowAttachmentBar extends LinearLayout implements AttachmentListener {
	public static final String LOG_TAG = "GlowAttachmentBar";	
	
	/**
	 * Upper value of the bar; the fraction done/total is multiplied by this, so 1.5 of 3 units
	 * done gives 50000.
	 */
	private static final int MAX_BAR_VALUE = 100000;
	
	/**
	 * The handler used to post UI updates onto the UI thread. 
	 */
	private Handler mHandler;
	
	private TextView mTextBarProgress;
	
	private Context mContext; 
	
	private GlowAttachmentMonitor mGlowAttachmentMonitor;
	
	private ProgressBar mProgressBar;
	/**
	 * Told when a transfer ends, whether it succeeded or failed, except for a download reported
	 * with a null local path.
	 */
	private ProgressListener mProgressListener;
	
	public interface ProgressListener {
		void onProgressComplete();
	}
	
	public GlowAttachmentBar(Context context) {
		super(context);
		this.mContext = context;
		init();
	}
	
	public GlowAttachmentBar(Context context,AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}
	
	/**
	 * Because the text view is set before init runs, init builds no text row of its own, and the
	 * caller places this view.
	 */
	public GlowAttachmentBar(Context context, TextView textBarProgress, Handler handler) {
		super(context);
		this.mContext = context;
		this.mHandler = handler;
		this.mTextBarProgress = textBarProgress;
		init();
	}
	
	/**
	 * Sets the width of the GlowAttachmentBar.
	 */
	public void setNewWidth(int newWidth){
		Log.d(LOG_TAG,"setNewWidth "+newWidth);
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = newWidth;
	}
	
	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}
	
	public void setProgressListener(ProgressListener listener) {
		this.mProgressListener = listener;
	}
	
	/**
	 * Must be called before download, recycle or any callback, since those all read
	 * mGlowAttachmentMonitor.
	 */
	public void setMonitor(GlowAttachmentMonitor monitor) {
		this.mGlowAttachmentMonitor = monitor;
		this.mGlowAttachmentMonitor.addListener(this);		
	}
	
	/**
	 * Recycles the GlowAttachmentBar by removing it as a listener of its
	 * GlowAttachmentMonitor.
	 */
	public void recycle() {
		Log.d(LOG_TAG,"recycle() "+this);
		this.mGlowAttachmentMonitor.removeListener(this);
	}
	
	
	/**
	 * The bar is added first and the text row second, so the text sits under the bar in this
	 * vertical layout.
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		
		mProgressBar = new ProgressBar(this.mContext,null,android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setMax(MAX_BAR_VALUE);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setVisibility(View.GONE);
		mProgressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_bar));
		addView(mProgressBar);
		// Layout params exist only after addView, which gives the child LinearLayout params, so
		// the cast and edits must come after it.
		LayoutParams lp2 = (LayoutParams) mProgressBar.getLayoutParams();
		lp2.width = LayoutParams.MATCH_PARENT;
		lp2.height = mContext.getResources().getDimensionPixelSize(R.dimen.progressbar_height);
		
		if (mTextBarProgress == null) {
			LinearLayout lnContainer = new LinearLayout(mContext);
			addView(lnContainer);
			LayoutParams lp3 = (LayoutParams) lnContainer.getLayoutParams();
			lp3.width = LayoutParams.MATCH_PARENT;
			mTextBarProgress = new TextView(mContext);
			mTextBarProgress.setVisibility(View.GONE);
			mTextBarProgress.setTextColor(getResources().getColor(R.color.text_color_body));
			mTextBarProgress.setTextSize(12f);
			lnContainer.addView(mTextBarProgress);		
			LayoutParams lpProgressText = (LayoutParams)mTextBarProgress.getLayoutParams();
			
			//Gives half of available space and centers the text to this space.
			lpProgressText.weight = 1;
		}
	}
	
	/**
	 * Posts the change so it can be called from any thread; the text view and the bar are always
	 * shown or hidden together.
	 */
	public void setVisible(final boolean b){
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mTextBarProgress.setVisibility(
						b ? View.VISIBLE : View.GONE
						);
				mProgressBar.setVisibility(
						b ? View.VISIBLE : View.GONE
						);
			}
		});

	}

	/**
	 * The sound and the visible bar only follow when the monitor's start() returns true; otherwise
	 * only a log line is written.
	 */
	public void download() {
		if(mGlowAttachmentMonitor.start()){
			Log.d(LOG_TAG,"Started download for " + mGlowAttachmentMonitor.getMessage());
			UCApplication.getSoundsManager().play(Sound.FILE_TRANSFER_NOTIFY);
			setVisible(true);
		}
		else {
			Log.d(LOG_TAG,"Download for "+mGlowAttachmentMonitor.getMessage()+" not started.");
		}
	}
		
	/**
	 * Does nothing without a handler; the listener runs before the hide, and setVisible posts
	 * again, so the views are hidden by a later message.
	 */
	private void uploadComplete(){
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					
					if (mProgressListener != null) {
						mProgressListener.onProgressComplete();
					}
					
					setVisible(false);
				}
			});
		}				
	}
	
	/**
	 * Unlike the other outcome handlers, this runs on the calling thread and posts only the hide;
	 * a null path returns early, so the listener is not told.
	 */
	private void downloadComplete(final String localpath){
		if(localpath==null){
			Log.e(LOG_TAG, "Null local uri for downloaded file.");
			return;
		}
		else {
			Log.d(LOG_TAG, "Content downloaded to "+localpath);
			setVisible(false);
			UCApplication.getSoundsManager().play(Sound.FILE_TRANSFER_SUCCESS);
			if (mProgressListener != null) {
				mProgressListener.onProgressComplete();
			}
		}
	}
	
	private void uploadFailed(final String info){
		Log.e(LOG_TAG, "onUploadFailed ");
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {					
					if (info != null) {
						Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
					}

					setVisible(false);
					
					if (mProgressListener != null) {
						mProgressListener.onProgressComplete();
					}
				}
			});
		}
	}
	
	private void downloadFailed(final String info){
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (info != null) {
						Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
					}	

					// Already on the handler's thread, so the views are hidden directly instead of
					// posting through setVisible.
					mTextBarProgress.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					UCApplication.getSoundsManager().play(Sound.FILE_TRANSFER_FAIL);
					if (mProgressListener != null) {
						mProgressListener.onProgressComplete();
					}
				}
			});
		}

	}

	@Override
	public void onAttachmentStateChange(AttachmentState newState, String info) {
		Log.d(LOG_TAG, "onAttachmentStateChange to "+newState+" with info "+info+" MSG:"+mGlowAttachmentMonitor.getMessage());
		switch (newState) {
		case UPLOAD_FAILED:
			uploadFailed(info);
			break;
		case UPLOADED_CACHED:
		case UPLOADED_NO_CACHE:
		case UPLOADED_THUMBNAIL:
			uploadComplete();
			break;
		case DOWNLOADED:
			downloadComplete(info);
			break;
		case DOWNLOAD_FAILED:
			downloadFailed(info);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onProgress(final AttachmentState newState, final long done, final long total, final String localisedProgress) {		
		Log.v(LOG_TAG, "onProgress "+done+"/"+total+" localised:"+localisedProgress + " MSG:"+mGlowAttachmentMonitor.getMessage());
		
		final int tempProgressAsInt;
		if(total<=0){
			tempProgressAsInt = -1;		
		}
		else{
			tempProgressAsInt = (int) (MAX_BAR_VALUE * ((double)done/(double)total));
		}
		if(newState == AttachmentState.UPLOADING_THUMBNAIL
		|| newState == AttachmentState.UPLOADING_CONTENT
		|| newState == AttachmentState.DOWNLOADING 
		|| newState == AttachmentState.UPLOADED_NO_CACHE_DOWNLOADING
		) {
			if (mHandler != null) {
				//A final copy of the progress, so that it can be used in run(). 
				final int progressAsInt = tempProgressAsInt;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						
						//The attachment may have completed before this runnable runs;
						//in that case the progress must not be shown again.
						if(mGlowAttachmentMonitor.getAttachmentState()==AttachmentState.DOWNLOADED
								|| mGlowAttachmentMonitor.getAttachmentState()==AttachmentState.UPLOADED_CACHED
						){
							Log.d(LOG_TAG,"Ignoring setVisible(true) request because the attachment is complete.");
						}
						else{
							if(progressAsInt==-1){
								mProgressBar.setIndeterminate(true);
							}
							else {
								mProgressBar.setProgress(progressAsInt);
							}
							
							mTextBarProgress.setText(localisedProgress);
							
							setVisible(true);	
						}
					}
				});
			}
		}
	}
}
