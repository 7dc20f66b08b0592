/*
 * Holds user data that a listener may supply while a call is upgraded to a conference. The flag
 * records whether setUserData was called at all, so setting null still counts as a change.
 */
package com.zalralix.softphone.internal;

import com.zalralix.softphone.ConferenceUpgradeOptions;

public class ConferenceUpgradeOptionsInternal implements ConferenceUpgradeOptions {
	private byte[] userData;
	private boolean userDataChanged = false;
	
	@Override
	public void setUserData(byte[] userData) {
		this.userData = userData;
		userDataChanged = true;
	}
	
	/**
	 * True when setUserData has been called
	 */
	
	protected boolean hasUserDataChanged() {
		return userDataChanged;
	}
	
	protected byte[] getUserData() {
		return userData;
	}
}
