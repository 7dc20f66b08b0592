/*
 * Callbacks that a PhoneCall delivers to the listener set with setListener. They cover remote
 * ringing, answer, remote end with a CallEndReason, failure, video and camera metadata, call type
 * changes, conference transfer and hold.
 */
package com.zalralix.softphone;

/**
 * Receives the events of a PhoneCall.
 */
public interface PhoneCallListener {
	public enum CallEndReason {
		REMOTE_HUNGUP,
		REMOTE_BUSY,
		REMOTE_REJECTED,
		REMOTE_UNAVAILABLE,
		ANSWERED_ELSEWHERE,
		GLARE_DETECTED
	}

	public enum CallErrorCode {
		GENERAL_FAILURE
	}

	public void onRemoteRinging();

	public void onAnswered();

	public void onRemoteEnded(CallEndReason reason);

	public void onFailed(CallErrorCode errorCode, String message);

	public void onRemoteCameraMetadata(PhoneCall.CameraType type, PhoneCall.CameraOrientation orientation);

	public void onReceivingVideo(boolean receiving);

	public void onConferenceTransferStarted();

	public void onConferenceCallStarted();

	public void onTypeChangeRequested(PhoneCall.Type requestedType);

	public void onTypeChanged(PhoneCall.Type newType);

	public void onTypeChangeFailed();

	public void onConferenceStateChanged(User user);

	public void onRemoteCallHoldStateChanged(boolean held);

	/**
	 * The options object lets the listener attach user data through setUserData before the
	 * conference upgrade goes ahead.
	 */
	public void onPreparingConferenceTransfer(ConferenceUpgradeOptions options);
}
