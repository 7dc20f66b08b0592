/*
 * Holds the values a login needs: user, SDK account name, optional SIP domain, password and
 * optional user agent. The getters return them as given, and getSdkDomain derives the AOR domain
 * from them.
 */
package com.zalralix.softphone;

/**
 * The login details for the SDK user.
 */
public class Credentials {
	private final User mUser;
	private final String mSdkAccountName;
	private final String mSipDomain;
	private final String mPassword;
	private final String mUserAgent;

	/**
	 * @param user The user to log in as.
	 * @param sdkAccountName The SDK account the user belongs to.
	 * @param sipDomain The SIP domain of a generic SIP account, or null for an SDK account.
	 * @param password The user's SIP password.
	 * @param userAgent A custom user agent, or null for none.
	 */
	public Credentials(User user, String sdkAccountName, String sipDomain, String password, String userAgent) {
		mUser = user;
		mSdkAccountName = sdkAccountName;
		mSipDomain = sipDomain;
		mPassword = password;
		mUserAgent = userAgent;
	}

	public User getUser() {
		return mUser;
	}

	public String getSdkAccountName() {
		return mSdkAccountName;
	}

	public String getSipDomain() {
		return mSipDomain;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * The domain that SDK users' AORs live in: the SIP domain when one is given, otherwise the
	 * SDK account's own domain.
	 */
	public String getSdkDomain() {
		// A non-null SIP domain wins. Otherwise the account name gets the fixed suffix, so account
		// "demo" with no SIP domain yields "demo.softphonesdk", and a null account name yields
		// "null.softphonesdk".
		return mSipDomain != null ? mSipDomain : mSdkAccountName + ".softphonesdk";
	}
}
