/*
 * Click handler for a ToggleButton that copies its checked state into the fragment's app-users
 * filter, which leaves that filter true or false rather than null, and then re-runs the list
 * query.
 */
package com.zalralix.telephony.uc.fragments;

import android.view.View;
import android.widget.ToggleButton;

class AppUsersFilterClickListener implements View.OnClickListener {

	final ContactListDialogFragment fragment;

	AppUsersFilterClickListener(final ContactListDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.mOnlyAppUsers = ((ToggleButton)v).isChecked();
		fragment.refreshList();
	}
}
