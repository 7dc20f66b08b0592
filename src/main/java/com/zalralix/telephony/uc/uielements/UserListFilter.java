/*
 * Tracks four on/off flags that choose which groups of users a list shows, each bound to an
 * ImageView from the given layout that shows an on or off drawable. A click on a view, or a tap
 * routed through sendMotionEvent, flips one flag, redraws all four images and calls the listener,
 * which reads the state back through the getters. setFilterSettings sets all flags at once and
 * redraws, but does not call the listener.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.logging.Log;

public class UserListFilter implements View.OnClickListener {

	private final static String LOG_TAG = "UserListFilter";

	private ImageView mNetworkView;
	private ImageView mAppView;
	private ImageView mNetworkAppView;
	private ImageView mOtherView;

	private Drawable mDrawableAppOff;
	private Drawable mDrawableAppOn;
	private Drawable mDrawableNetworkOff;
	private Drawable mDrawableNetworkOn;
	private Drawable mDrawableNetworkAppOff;
	private Drawable mDrawableNetworkAppOn;
	private Drawable mDrawableOtherOff;
	private Drawable mDrawableOtherOn;

	/**
	 * All groups start enabled, and the constructor does not redraw, so the images match these
	 * flags only after the first click or setFilterSettings call.
	 */
	private boolean mNetworkUsers = true;
	private boolean mAppUsers = true;
	private boolean mNetworkAndAppUsers = true;
	private boolean mOtherUsers = true;

	private OnFilterChangeListener mListener;

	/**
	 * v must contain all four toggle views, because a missing one makes findViewById return null
	 * and the setOnClickListener call below throw.
	 */
	public UserListFilter(Context mCtx, View v, OnFilterChangeListener l) {
		mNetworkView = (ImageView) v.findViewById(R.id.userlist_filter_toggle_network_users);
		mAppView = (ImageView) v.findViewById(R.id.userlist_filter_toggle_app_users);
		mNetworkAppView = (ImageView) v.findViewById(R.id.userlist_filter_toggle_network_and_app_users);
		mOtherView = (ImageView) v.findViewById(R.id.userlist_filter_toggle_other_users);

		mNetworkView.setOnClickListener(this);
		mNetworkAppView.setOnClickListener(this);
		mAppView.setOnClickListener(this);
		mOtherView.setOnClickListener(this);

		mListener = l;

		preInitDrawables(mCtx);
	}

	/**
	 * 
	 * @param filters NW&APP, NETWORK, APP, OTHER
	 */
	public void setFilterSettings(boolean[] filters) {

		// Index 0 is network-and-app, then network, app and other, so {false, true, true, true}
		// hides only the network-and-app group. An array of any other length is logged and changes
		// nothing.
		if(filters.length == 4){
			mNetworkAndAppUsers = filters[0];
			mNetworkUsers = filters[1];
			mAppUsers = filters[2];
			mOtherUsers = filters[3];
			updateDrawables();
		}else{
			Log.e(LOG_TAG, "Wrong number of filters. Filter length " + filters.length);
		}
	}

	public boolean isNetworkUsersChecked(){
		return mNetworkUsers;
	}

	public boolean isNetworkAndAppUsersChecked(){
		return mNetworkAndAppUsers;
	}

	public boolean isAppUsersChecked(){
		return mAppUsers;
	}

	public boolean isOtherUsersChecked(){
		return mOtherUsers;
	}

	public void sendMotionEvent(MotionEvent event){

		// maps the touch position to one of the four filter buttons
		float x = event.getX();
		// With buttonWidth 100, x = 150 falls in the second band and toggles the network view. The
		// bands run network-and-app, network, app, other, and an x beyond 400 toggles nothing.
		int buttonWidth = ((View)mNetworkAppView.getParent()).getRight() + ((View)mNetworkAppView.getParent()).getPaddingRight();
		if(x <= buttonWidth){
			onClick(mNetworkAppView);
		}else if(x <= buttonWidth*2){
			onClick(mNetworkView);
		}else if(x <= buttonWidth*3){
			onClick(mAppView);
		}else if(x <= buttonWidth*4){
			onClick(mOtherView);
		}
	}

	/**
	 * Actual toggle happens here
	 */
	@Override
	public void onClick(View v) {
		// Views are matched by id. An unknown view is logged, yet the images are still redrawn and
		// the listener is still called, which throws if the listener is null.
		int i = v.getId();

		if (i == mNetworkAppView.getId()) {
			mNetworkAndAppUsers = mNetworkAndAppUsers ? false : true;
		} else if (i == mNetworkView.getId()) {
			mNetworkUsers = mNetworkUsers ? false : true;
		} else if (i == mAppView.getId()) {
			mAppUsers = mAppUsers ? false : true;
		} else if (i == mOtherView.getId()) {
			mOtherUsers = mOtherUsers ? false : true;
		}else{
			Log.e(LOG_TAG, "Unable to resolve view " + v);
		}

		updateDrawables();
		mListener.onFilterChanged(this);
	}

	/**
	 * Relies on preInitDrawables having run, which the constructor ensures.
	 */
	private void updateDrawables(){
		mNetworkAppView.setImageDrawable(mNetworkAndAppUsers ? mDrawableNetworkAppOn : mDrawableNetworkAppOff);
		mNetworkView.setImageDrawable(mNetworkUsers ? mDrawableNetworkOn : mDrawableNetworkOff);
		mAppView.setImageDrawable(mAppUsers ? mDrawableAppOn : mDrawableAppOff);
		mOtherView.setImageDrawable(mOtherUsers ? mDrawableOtherOn : mDrawableOtherOff);

	}

	private void preInitDrawables(Context mCtx){
		mDrawableNetworkAppOff = mCtx.getResources().getDrawable(R.drawable.filter_app_network_off);
		mDrawableNetworkAppOn = mCtx.getResources().getDrawable(R.drawable.filter_app_network_on);
		mDrawableNetworkOff = mCtx.getResources().getDrawable(R.drawable.filter_network_off);
		mDrawableNetworkOn = mCtx.getResources().getDrawable(R.drawable.filter_network_on);
		mDrawableAppOff = mCtx.getResources().getDrawable(R.drawable.filter_app_off);
		mDrawableAppOn = mCtx.getResources().getDrawable(R.drawable.filter_app_on);
		mDrawableOtherOff = mCtx.getResources().getDrawable(R.drawable.filter_none_off);
		mDrawableOtherOn = mCtx.getResources().getDrawable(R.drawable.filter_none_on);
	}

	public interface OnFilterChangeListener {
		/**
		 * filters changed to this
		 * check getters above
		 * @param filter the filter whose settings changed
		 */
		public void onFilterChanged(UserListFilter filter);
	}

	@Override
	public String toString() {
		// With only the app group off, this gives NWAPP:true NW:true APP:false OTH:true.
		return "NWAPP:" + mNetworkAndAppUsers + " NW:" + mNetworkUsers + " APP:" + mAppUsers + " OTH:" + mOtherUsers ;
	}
}
