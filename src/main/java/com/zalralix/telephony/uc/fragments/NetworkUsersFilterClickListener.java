/*
 * Click handler for a ToggleButton that copies its checked state into the fragment's network-users
 * filter and then re-runs the fragment's list query.
 */
package com.zalralix.telephony.uc.fragments;

import android.view.View;
import android.widget.ToggleButton;

class NetworkUsersFilterClickListener implements View.OnClickListener {

	final ContactListDialogFragment fragment;

	NetworkUsersFilterClickListener(final ContactListDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.mOnlyNetworkUsers = ((ToggleButton)v).isChecked();
		fragment.refreshList();
	}
}
