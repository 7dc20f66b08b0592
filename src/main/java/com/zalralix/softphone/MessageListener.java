/*
 * Callback interface whose onIncomingMessage receives the sending User and the message text.
 */
package com.zalralix.softphone;

/**
 * Receives instant messages sent to the logged-in user.
 */
public interface MessageListener {
	public void onIncomingMessage(User from, String message);
}
