/*
 * Supplies UserListBaseAdapter with the layout, view-holder wiring and small image size for plain
 * user rows. Unlike the search cells, this holder binds an unread badge and takes its status image
 * from a different view id.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.uielements.CircledUserLayout;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserViewHolder;

public class UserListAdapter extends UserListBaseAdapter {

	public UserListAdapter(Context context, View header)
	{
	  super(context, header);
	}
	
	@Override
  protected int getItemLayoutResource() {
    return R.layout.usercell;
  }
	
	@Override
  protected UserViewHolder populateViewHolder(View rootView) {
	  UserViewHolder holder = new UserViewHolder();
    holder.mCircledUser = (CircledUserLayout) rootView.findViewById(R.id.circled_user);
    holder.mImage = (ImageView) rootView.findViewById(R.id.user_cell_image);
    holder.mSelectedImage = (ImageView) rootView.findViewById(R.id.user_cell_selected_image);
    holder.mName = (TextView) rootView.findViewById(R.id.user_cell_name);
    holder.mStatusImage = (ImageView) rootView.findViewById(R.id.imageview_status_image);
    holder.mCircledImage = (ImageView) rootView.findViewById(R.id.user_image_overlay);
    holder.mUnreadBadge = (TextView) rootView.findViewById(R.id.user_cell_unread_badge);
    return holder;
	}
	
	@Override
  protected UIUtilities.ImageSize getUserImageSize() {
    return UIUtilities.ImageSize.SMALL;
  }
	
}
