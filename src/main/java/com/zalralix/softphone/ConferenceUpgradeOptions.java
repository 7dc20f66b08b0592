/*
 * Lets a PhoneCallListener attach user data in onPreparingConferenceTransfer, before a call is
 * upgraded.
 */
package com.zalralix.softphone;

/**
 * Options a listener may fill in before a call is upgraded to a conference.
 */
public interface ConferenceUpgradeOptions {
	public void setUserData(byte[] userData);
}
