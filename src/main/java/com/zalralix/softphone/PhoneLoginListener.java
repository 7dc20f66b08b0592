/*
 * Callbacks reporting login success, an error with a PhoneLoginError and a message, each retry,
 * and every PhoneManager.LoginState change.
 */
package com.zalralix.softphone;

/**
 * Receives the state of the SDK login.
 */
public interface PhoneLoginListener {
	public enum PhoneLoginError {
		UNKNOWN,
		INVALID_PASSWORD_PROVIDED
	}

	public void onLoginSuccess();

	public void onLoginError(PhoneLoginError error, String message);

	public void onLoginRetry();

	public void onLoginStateChanged(PhoneManager.LoginState state);
}
