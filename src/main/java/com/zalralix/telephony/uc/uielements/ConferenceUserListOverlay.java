/*
 * Draws a semi-transparent overlay, hidden at start, that shows up to three round avatars of
 * conference participants and a text count of the rest. setUcids rebuilds the avatars:
 * clearPictures removes the old avatar frames, then addPicture inserts one frame per shown
 * participant. Each frame holds a placeholder, a ringing animation when the participant is not
 * connected, and a bitmap from the cache or from an asynchronous load. show, hide and isVisible
 * switch the overlay between VISIBLE and GONE.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;

/**
 * Shows overlays representing the attendees to a conference call.
 */
public class ConferenceUserListOverlay extends FrameLayout {
	
	private static final String LOG_TAG = "ConferenceUserListOverlay";
	
	/**
	 * Side length in dip of each avatar frame, converted to pixels in init.
	 */
	private static final int IMAGE_SIZE_DP = 60;
	private static final int MAX_DISPLAYED_AVATARS = 3;
	
	private ImageLoader mImageLoader;
	private TextView mNumberOthers;
	private int mMaxImageSizePx;
	private LinearLayout mListLayout;

	public ConferenceUserListOverlay(Context context) {
		super(context);
		init(context);
	}

	public ConferenceUserListOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.conf_user_list_overlay, this, true);
		// Semi-transparent black backdrop; the overlay starts GONE until show() is called.
		setBackgroundColor(0x99000000);
		setVisibility(View.GONE);
		
		mNumberOthers = (TextView) findViewById(R.id.textview_conf_user_list_overlay_num_others);
		mNumberOthers.setVisibility(View.GONE);
		
		mMaxImageSizePx = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, IMAGE_SIZE_DP, context.getResources().getDisplayMetrics());

		mImageLoader = ImageLoader.createThumbnailLoader(context).setRounded(true);
		
		mListLayout = (LinearLayout) findViewById(R.id.layout_list);
	}
	
	/**
	 * Removes only FrameLayout children, which are the avatar frames, and keeps any other views in
	 * the list. The i-- compensates for removal shifting the next child into index i.
	 */
	private void clearPictures() {
		for (int i = 0; i < mListLayout.getChildCount(); i++) {
			View child = mListLayout.getChildAt(i);
			if (child instanceof FrameLayout) {
				mListLayout.removeView(child);
				i--;
			}
		}
	}
	
	private void addPicture(String url, boolean connected) {
		FrameLayout fl = new FrameLayout(getContext());
		int padding = getResources().getDimensionPixelSize(R.dimen.padding_small);
		fl.setPadding(padding, padding, padding, padding);
		fl.setLayoutParams(new LinearLayout.LayoutParams(mMaxImageSizePx, mMaxImageSizePx));
		// Inserting at index 0 reverses the order: for ucids [a, b, c] the row reads c, b, a.
		mListLayout.addView(fl, 0);
		
		ImageView v = new ImageView(getContext());
		v.setImageResource(R.drawable.placeholder_small);
		v.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// -1 is MATCH_PARENT, so the image fills the padded frame.
		v.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		fl.addView(v);
		
		// A participant who is not connected gets a round overlay with the ringing animation,
		// started at once.
		if(!connected) {
			ImageView ringingOverlay = new ImageView(getContext());
			ringingOverlay.setBackgroundResource(R.drawable.round_overlay);
			AnimationDrawable ringingDrawable = (AnimationDrawable)getResources().getDrawable(R.anim.ringing_small);
			ringingOverlay.setImageDrawable(ringingDrawable);
			ringingOverlay.setScaleType(ImageView.ScaleType.CENTER);
			ringingOverlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
			fl.addView(ringingOverlay);
			ringingDrawable.start();
		}
		
		// A null or empty URL leaves the placeholder in place.
		if (TextUtils.isEmpty(url))
			return;
		
		Bitmap bitmap = mImageLoader.requestBitmapSyncMemory(url);
		if (bitmap != null) {
			v.setImageBitmap(bitmap);
		} else {
			// The ImageView is passed as callback data, so the loaded bitmap goes to the view
			// created in this call.
			mImageLoader.requestAsync(Uri.parse(url), v, new ImageLoaderCallback.BitmapCallback() {
				@Override
				public void onLoaded(Uri uri, Bitmap bitmap, Object data) {
					if (bitmap != null) {
						ImageView iv = (ImageView) data;
						iv.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
	
	/**
	 * cStates must be at least as long as the number of avatars shown. An unknown ucid still gets
	 * an avatar slot with a placeholder. For example, 5 ucids show 3 avatars plus the "n more"
	 * text with 2; 4 ucids use the one-more string; 3 or fewer hide the text.
	 */
	public void setUcids(String[] ucids, boolean[] cStates) {
		clearPictures();
		for (int i = 0; i < Math.min(ucids.length, MAX_DISPLAYED_AVATARS); i++) {
			String ucid = ucids[i];
			UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(ucid);
			if (uc != null) {
				addPicture(uc.getPictureURL(), cStates[i]);
			} else {
				addPicture(null, cStates[i]);
			}
		}
		
		int nMore = ucids.length - MAX_DISPLAYED_AVATARS;
		if (nMore > 0) {
			mNumberOthers.setVisibility(View.VISIBLE);
			if (nMore == 1) {
				mNumberOthers.setText(R.string.conf_call_one_more_participant);
			} else {
				mNumberOthers.setText(getResources().getString(R.string.conf_call_n_more_participants, nMore));
			}
		} else {
			mNumberOthers.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Both INVISIBLE and GONE count as not visible.
	 */
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}

}
