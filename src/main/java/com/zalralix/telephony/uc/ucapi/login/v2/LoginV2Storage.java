/*
 * Keeps the state of a login flow in an injected IKeyValueStorage under fixed keys: what the user
 * entered, verification codes, Facebook details, session id, step and screen. Each getter and
 * setter reads or writes one key directly with no caching, so values last as long as the backing
 * store keeps them. clearSession resets the per-attempt values, and clearAll also drops the
 * entered identity, then calls clearSession last.
 */
package com.zalralix.telephony.uc.ucapi.login.v2;

public class LoginV2Storage {

	private static final String KEY_FACEBOOK_IMAGE_URL = "KEY_FACEBOOK_IMAGE_URL";
	private static final String KEY_FACEBOOK_EMAIL = "KEY_FACEBOOK_EMAIL";
	private static final String KEY_FACEBOOK_TOKEN = "KEY_FACEBOOK_TOKEN";
	private static final String KEY_LOGIN_INFO_LAST_JSON_RESPONSE = "KEY_LOGIN_INFO_LAST_JSON_RESPONSE";
	private static final String KEY_LOGIN_INFO_SCREEN_ORDINAL = "KEY_LOGIN_INFO_SCREEN_ORDINAL";
	private static final String KEY_LOGIN_INFO_ENTERED_PLATFORM_INDEX = "KEY_LOGIN_INFO_ENTERED_PLATFORM_INDEX";
	private static final String KEY_LOGIN_INFO_ENTERED_COUNTRY_CODE = "KEY_LOGIN_INFO_ENTERED_COUNTRY_CODE";
	private static final String KEY_LOGIN_INFO_ENTERED_EMAIL_CODE = "KEY_LOGIN_INFO_ENTERED_EMAIL_CODE";
	private static final String KEY_LOGIN_INFO_ENTERED_MSISDN_CODE = "KEY_LOGIN_INFO_ENTERED_MSISDN_CODE";
	private static final String KEY_LOGIN_INFO_ENTERED_EMAIL = "KEY_LOGIN_INFO_ENTERED_EMAIL";
	private static final String KEY_LOGIN_INFO_ENTERED_MSISDN = "KEY_LOGIN_INFO_ENTERED_MSISDN";
	private static final String KEY_LOGIN_INFO_LOGIN_STEP = "KEY_LOGIN_INFO_LOGIN_STEP";
	private static final String KEY_LOGIN_INFO_PRETTY_MSISDN = "KEY_LOGIN_INFO_PRETTY_MSISDN";
	private static final String KEY_LOGIN_INFO_MSISDN = "KEY_LOGIN_INFO_MSISDN";
	private static final String KEY_LOGIN_INFO_SESSION_ID = "KEY_LOGIN_INFO_SESSION_ID";
    private static final String KEY_LOGIN_INFO_NEW_USER = "KEY_LOGIN_INFO_NEW_USER";
    private static final String KEY_LOGIN_INFO_HAS_DONE_SYNC = "KEY_LOGIN_INFO_HAS_DONE_SYNC";
	

	/**
	 * Supplied by the caller; every call goes straight to it.
	 */
	private IKeyValueStorage mStore;

	public LoginV2Storage(IKeyValueStorage store) {
		mStore = store;
	}

	public String getEnteredMsisdn() {
		return mStore.getString(KEY_LOGIN_INFO_ENTERED_MSISDN);
	}

	public String getEnteredEmail() {
		return mStore.getString(KEY_LOGIN_INFO_ENTERED_EMAIL);
	}

	public String getEnteredMsisdnCode() {
		return mStore.getString(KEY_LOGIN_INFO_ENTERED_MSISDN_CODE);
	}

	public String getEnteredEmailCode() {
		return mStore.getString(KEY_LOGIN_INFO_ENTERED_EMAIL_CODE);
	}

	public String getEnteredCountryCode() {
		return mStore.getString(KEY_LOGIN_INFO_ENTERED_COUNTRY_CODE);
	}

	/**
	 * Int values come from getInt without an explicit default; with SharedPrefsStorage an unset
	 * key reads as 0.
	 */
	public int getEnteredPlatformIndex() {
		return mStore.getInt(KEY_LOGIN_INFO_ENTERED_PLATFORM_INDEX);
	}

	public void setEnteredMsisdn(String msisdn) {
		mStore.setString(KEY_LOGIN_INFO_ENTERED_MSISDN, msisdn);
	}

	public void setEnteredEmail(String email) {
		mStore.setString(KEY_LOGIN_INFO_ENTERED_EMAIL, email);
	}

	public void setEnteredMsisdnCode(String msisdnCode) {
		mStore.setString(KEY_LOGIN_INFO_ENTERED_MSISDN_CODE, msisdnCode);
	}

	public void setEnteredEmailCode(String emailCode) {
		mStore.setString(KEY_LOGIN_INFO_ENTERED_EMAIL_CODE, emailCode);
	}

	public void setEnteredCountryCode(String countryCode) {
		mStore.setString(KEY_LOGIN_INFO_ENTERED_COUNTRY_CODE, countryCode);
	}

	public void setEnteredPlatformIndex(int index) {
		mStore.setInt(KEY_LOGIN_INFO_ENTERED_PLATFORM_INDEX, index);
	}

	public void setFacebookToken(String token) {
		mStore.setString(KEY_FACEBOOK_TOKEN, token);
	}

	public String getFacebookToken() {
		return mStore.getString(KEY_FACEBOOK_TOKEN);
	}

	public void setFacebookEmail(String email) {
		mStore.setString(KEY_FACEBOOK_EMAIL, email);
	}

	public String getFacebookEmail() {
		return mStore.getString(KEY_FACEBOOK_EMAIL);
	}

	public void setFacebookImageUrl(String imageUrl) {
		mStore.setString(KEY_FACEBOOK_IMAGE_URL, imageUrl);
	}

	public String getFacebookImageUrl() {
		return mStore.getString(KEY_FACEBOOK_IMAGE_URL);
	}

	public String getMsisdn() {
		return mStore.getString(KEY_LOGIN_INFO_MSISDN);
	}

	public int getLoginScreenOrdinal() {
		return mStore.getInt(KEY_LOGIN_INFO_SCREEN_ORDINAL);
	}

	public String getSessionId() {
		return mStore.getString(KEY_LOGIN_INFO_SESSION_ID);
	}

	public String getLastJsonResponse() {
		return mStore.getString(KEY_LOGIN_INFO_LAST_JSON_RESPONSE);
	}

	public String getPrettyMsisdn() {
		return mStore.getString(KEY_LOGIN_INFO_PRETTY_MSISDN);
	}

	public int getLoginStep() {
		return mStore.getInt(KEY_LOGIN_INFO_LOGIN_STEP);
	}
	
	/**
	 * Read with default false; with SharedPrefsStorage the null written by clearAll removes the
	 * key, so this reads false again.
	 */
	public boolean isNewUser() {
	    return mStore.getBoolean(KEY_LOGIN_INFO_NEW_USER, false);
	}
	
	public boolean hasDoneSync() {
	    return mStore.getBoolean(KEY_LOGIN_INFO_HAS_DONE_SYNC, false);
	}

	public void setMsisdn(String stringForKey) {
		mStore.setString(KEY_LOGIN_INFO_MSISDN, stringForKey);
	}

	public void setLoginScreenOrdinal(int ordinal) {
		mStore.setInt(KEY_LOGIN_INFO_SCREEN_ORDINAL, ordinal);
	}

	public void setSessionId(String sessionId) {
		mStore.setString(KEY_LOGIN_INFO_SESSION_ID, sessionId);
	}

	public void setLastJsonResponse(String jsonResposnse) {
		mStore.setString(KEY_LOGIN_INFO_LAST_JSON_RESPONSE, jsonResposnse);
	}

	public void setPrettyMsisdn(String prettyMsisdn) {
		mStore.setString(KEY_LOGIN_INFO_PRETTY_MSISDN, prettyMsisdn);
	}

	public void setLoginStep(int loginStep) {
		mStore.setInt(KEY_LOGIN_INFO_LOGIN_STEP, loginStep);
	}
	
	/**
	 * Takes a boxed Boolean so that null can be passed through to the store, as clearAll does.
	 */
	public void setNewUser(Boolean newUser) {
	    mStore.setBoolean(KEY_LOGIN_INFO_NEW_USER, newUser);
	}
	
	public void setDoneSync(Boolean doneSync) {
        mStore.setBoolean(KEY_LOGIN_INFO_HAS_DONE_SYNC, doneSync);
    }

	/**
	 * Resets the values tied to one attempt: the SMS code, screen ordinal, session id, pretty
	 * number and last reply become null and the login step becomes 0. The entered email code,
	 * platform index, Facebook fields, sync flag, new-user flag and entered number, email and
	 * country code survive.
	 */
	public void clearSession() {
		mStore.setString(KEY_LOGIN_INFO_ENTERED_MSISDN_CODE, null);
		// The ordinal is written with setInt but cleared through setString with null; with
		// SharedPrefsStorage, putString with null removes the key, so getLoginScreenOrdinal then
		// reads 0.
		mStore.setString(KEY_LOGIN_INFO_SCREEN_ORDINAL, null);
		mStore.setString(KEY_LOGIN_INFO_SESSION_ID, null);
		mStore.setString(KEY_LOGIN_INFO_PRETTY_MSISDN, null);
		mStore.setString(KEY_LOGIN_INFO_LAST_JSON_RESPONSE, null);
		// The step is written as 0 rather than removed, the value of LOGIN_STEP_AUTHENTICATING in
		// PostLoginStager.
		mStore.setInt(KEY_LOGIN_INFO_LOGIN_STEP, 0);
	}

	/**
	 * Drops the entered number, email and country code, the stored msisdn and the new-user flag,
	 * then runs clearSession; the Facebook fields, platform index, email code and sync flag
	 * remain.
	 */
	public void clearAll() {
		mStore.setString(KEY_LOGIN_INFO_ENTERED_MSISDN, null);
		mStore.setString(KEY_LOGIN_INFO_ENTERED_EMAIL, null);
		mStore.setString(KEY_LOGIN_INFO_ENTERED_COUNTRY_CODE, null);
		mStore.setString(KEY_LOGIN_INFO_MSISDN, null);
		mStore.setBoolean(KEY_LOGIN_INFO_NEW_USER, null);
		clearSession();
	}

}
