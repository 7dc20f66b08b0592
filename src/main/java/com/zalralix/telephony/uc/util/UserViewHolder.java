/*
 * Plain holder for one user row's views and its UCListable, so they can be reached from a single
 * object; it has no behaviour of its own.
 */
package com.zalralix.telephony.uc.util;

import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.telephony.uc.contacts.UCListable;
import com.zalralix.telephony.uc.uielements.CircledUserLayout;

public class UserViewHolder {
	
	public UCListable mListable;
	public CircledUserLayout mCircledUser;
	public ImageView mCircledImage;
	public TextView mName;
	public TextView mDescription;
	public TextView mTimestamp;
	public TextView mLastSeen; 
	public TextView mUnreadBadge;
	public ImageView mImage;
	public ImageView mSelectedImage;
	public ImageView mStatusImage;
	public ImageView mFbImage;	
	
}
