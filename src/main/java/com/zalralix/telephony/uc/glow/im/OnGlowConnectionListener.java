package com.zalralix.telephony.uc.glow.im;

/**
 * Issued callbacks important to the on-screen presentation of
 * connection status to users.
 */
public interface OnGlowConnectionListener {
	/**
	 * Called when the initial longpoll GET implicitly invokes a 
	 * sync which results in a full or partial refresh of the
	 * internal state.
	 * @param isPartial True when a sync from a previously connected state was
	 * 		completed (incremental update). False when this is an initial full
	 * 		update from a cold start or resync.
	 * @param isComplete True when the sync has finished with this call.
	 */
	void onSyncing(boolean isPartial, boolean isComplete);
	/**
	 * These take no arguments, so a listener has to track the current connection state itself if
	 * it needs it.
	 */
	void onGlowConnected();
	void onGlowDisconnected();
}
