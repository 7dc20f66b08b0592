/*
 * Wraps a CommunicatorCall for the application. The call-control and media methods forward
 * straight to it, translating between the public Type and CameraOrientation enums and the
 * NativeCommunicatorCall enums. The peer list, speakerphone flag, capture level and start time
 * live in this object, so their getters report what was set here rather than asking the call. The
 * start time stays null until setStartTime is called.
 */
package com.zalralix.softphone;

import com.zalralix.softphone.internal.CommunicatorCall;
import com.zalralix.softphone.internal.NativeCommunicatorCall;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.RemoteVideoView;

import java.util.Date;
import java.util.List;

/**
 * A call handle given to the application. It wraps the communicator's call and the users
 * taking part in it.
 */
public class PhoneCall {
	/**
	 * The ordinal is stored in call logs, so VOICE stays 0 and VIDEO stays 1.
	 */
	public enum Type {
		VOICE,
		VIDEO
	}

	public enum PhoneCallState {
		CONNECTING,
		RINGING,
		RINGING_REMOTE,
		IN_PROGRESS,
		TERMINATED,
		FAILED
	}

	public enum CameraType {
		FRONT_FACING,
		REAR_FACING
	}

	/**
	 * Same order as NativeCommunicatorCall.DeviceOrientation.
	 */
	public enum CameraOrientation {
		UNKNOWN,
		LANDSCAPE_UP,
		PORTRAIT_LEFT,
		LANDSCAPE_DOWN,
		PORTRAIT_RIGHT
	}

	private final CommunicatorCall mCall;
	private final List<User> mPeers;
	/**
	 * Holds the last value passed to setSpeakerPhone, starting at false; it does not follow
	 * changes made to mCall by any other route.
	 */
	private boolean mSpeakerphoneOn = false;
	/**
	 * Starts at 1.0 and changes only through setAudioCaptureVolume, which stores the level before
	 * forwarding it.
	 */
	private double mAudioCaptureLevel = 1.0;
	private Date mStartTime = null;

	public PhoneCall(CommunicatorCall call, List<User> peers) {
		mCall = call;
		mPeers = peers;
	}

	public PhoneCallState getCallState() {
		return mCall.getPhoneCallState();
	}

	public Type getType() {
		// Any native type other than VIDEO, including null, is reported as VOICE.
		return mCall.getCallType() == NativeCommunicatorCall.CallType.VIDEO ? Type.VIDEO : Type.VOICE;
	}

	public void changeCallType(Type type) {
		// Likewise, only VIDEO maps to the native VIDEO type; both VOICE and null request VOICE.
		mCall.changeCallType(type == Type.VIDEO ? NativeCommunicatorCall.CallType.VIDEO : NativeCommunicatorCall.CallType.VOICE);
	}

	public void acceptCallTypeChange() {
		mCall.acceptCallTypeChange();
	}

	public void rejectCallTypeChange() {
		mCall.rejectCallTypeChange();
	}

	public void accept() {
		mCall.accept();
	}

	public void end() {
		mCall.end();
	}

	public void addUser(User user) {
		mCall.addUser(user);
	}

	public boolean isConference() {
		return mCall.isConference();
	}

	public List<User> getPeers() {
		// Returns the same list that was passed to the constructor, so a change made through
		// either reference is seen through the other.
		return mPeers;
	}

	public String getReferredBy() {
		return mCall.getReferredBy();
	}

	public String getCallIdentifier() {
		return mCall.getCallIdentifier();
	}

	public byte[] getUserData() {
		return mCall.getUserData();
	}

	public double getCallQuality() {
		return mCall.getCallQuality();
	}

	public void setCallHeld(boolean held) {
		mCall.setCallHeld(held);
	}

	public boolean getCallHeld() {
		return mCall.getCallHeld();
	}

	public void muteOutboundVideo() {
		mCall.muteOutboundVideo();
	}

	public void unmuteOutboundVideo() {
		mCall.unmuteOutboundVideo();
	}

	public void setSpeakerPhone(boolean enable) {
		mSpeakerphoneOn = enable;
		mCall.setSpeakerPhone(enable);
	}

	public boolean isSpeakerphoneOn() {
		return mSpeakerphoneOn;
	}

	/**
	 * A level of 0 mutes the microphone.
	 */
	public void setAudioCaptureVolume(double volume) {
		mAudioCaptureLevel = volume;
		mCall.setAudioCaptureVolume(volume);
	}

	public double getAudioCaptureLevel() {
		return mAudioCaptureLevel;
	}

	public void setStartTime(Date startTime) {
		mStartTime = startTime;
	}

	public Date getStartTime() {
		return mStartTime;
	}

	public void setListener(PhoneCallListener listener) {
		mCall.setListener(listener);
	}

	public void setRemoteVideoView(RemoteVideoView view) {
		mCall.setRemoteVideoView(view);
	}

	public void setCameraPreview(CameraPreview preview) {
		mCall.setCameraPreview(preview);
	}

	public void setDeviceOrientation(CameraOrientation orientation) {
		// Converts by position and relies on both enums having the same order: PORTRAIT_LEFT has
		// ordinal 2 and selects DeviceOrientation.values()[2]. Reordering either enum changes the
		// mapping, and a null orientation throws NullPointerException.
		mCall.setDeviceOrientation(NativeCommunicatorCall.DeviceOrientation.values()[orientation.ordinal()]);
	}
}
