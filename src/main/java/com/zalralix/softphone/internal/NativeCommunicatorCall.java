/*
 * Wraps a native call handle so Java code can drive a call through static NativeCommunicator JNI
 * methods, and frees the native call only after every user of it is done. A reference count starts
 * at 1 for the owner, and each public operation takes a temporary reference with
 * incrementReferenceCount, makes its native call, and drops that reference in a finally block.
 * delete() releases the owner's reference once and removes the call from the communicator's shared
 * calls collection. Whichever decrement brings the count to 0 calls Call_deleteCall and zeroes the
 * handle, after which every operation refuses. Subclasses supply the event hooks declared at the
 * end.
 */
package com.zalralix.softphone.internal;

import android.util.Log;

import com.zalralix.softphone.User;

public abstract class NativeCommunicatorCall {
	/**
	 * getCallType maps a native integer to a constant by position and changeCallType sends
	 * ordinal(), so the order here fixes the numbers: VOICE is 0, VIDEO is 1 and UNKNOWN is 2.
	 */
	public enum CallType {
		VOICE,
		VIDEO,
		UNKNOWN;
	}
	public enum Direction {
		INCOMING,
		OUTGOING;
	}
	/**
	 * Appears in this class only in the onRemoteCameraMetadata hook signature.
	 */
	public enum CameraType {
		CAM_FRONT,
		CAM_REAR;
	}
	/**
	 * setDeviceOrientation sends ordinal(), so ORI_UNKNOWN goes as 0 through ORI_PORTRAIT_RIGHT as
	 * 4, and reordering these constants changes the values sent.
	 */
	public enum DeviceOrientation {
		ORI_UNKNOWN,
		ORI_LANDSCAPE_UP,
		ORI_PORTRAIT_LEFT,
		ORI_LANDSCAPE_DOWN,
		ORI_PORTRAIT_RIGHT;
	}
	/**
	 * Reaches subclasses through onCallTerminated; this class never converts it to or from an
	 * integer.
	 */
	public enum CallTerminatedReason {
	  CALLTERMINATED_UNDEFINED,
	  CALLTERMINATED_ERROR,
	  CALLTERMINATED_TIMEOUT,
	  CALLTERMINATED_REPLACED,
	  CALLTERMINATED_LOCALBYE,
	  CALLTERMINATED_REMOTEBYE,
	  CALLTERMINATED_LOCALCANCEL,
	  CALLTERMINATED_REMOTECANCEL,
	  CALLTERMINATED_REJECTED,
	  CALLTERMINATED_REFERRED,
	  CALLTERMINATED_ACKNOTRECEIVED,
	  CALLTERMINATED_REMOTEBUSY,
	  CALLTERMINATED_REMOTEREJECTED,
	  CALLTERMINATED_UNAVAILABLE,
	  CALLTERMINATED_ANSWEREDELSEWHERE,
	  CALLTERMINATED_ICEFAIL,
  	  CALLTERMINATED_CONFERENCETRANSFER;
	}
	
	public enum UserConfState {
		USER_CONFSTATE_UNDEFINED,
		USER_CONFSTATE_CONNECTED,
		USER_CONFSTATE_DIALLING_OUT,
		USER_CONFSTATE_DISCONNECTED;
	}
	
	/**
	 * rejectCall passes ordinal(), so REJECT is sent as 0 and BUSY as 1.
	 */
	public enum CallEndReason {
		REJECT,
		BUSY;
	}

	/**
	 * Its communicator handle must be nonzero for any operation to proceed and is passed to the
	 * media and sample-rate calls; its calls collection is both the container and the lock that
	 * delete() uses.
	 */
	private final NativeCommunicator mCommunicator;
	/**
	 * Native call handle, set to 0 once the native call has been freed.
	 */
	private long communicatorCall;
	/**
	 * Starts at 1 for the owner's reference that delete() releases; each in-flight operation adds
	 * one for its duration, so the count never reaches 0 without delete().
	 */
	private int referenceCount = 1;
	/**
	 * Set once delete() has released the owner's reference, so that reference is released only once.
	 */
	private boolean ownerReleased = false;

	/**
	 * Stores the handle as is with the count already at 1, so this class frees the native call
	 * only after delete() has been called.
	 */
	public NativeCommunicatorCall(NativeCommunicator mCommunicator, long call) {
		this.mCommunicator = mCommunicator;
		
		communicatorCall = call;
	}
	
	/**
	 * Logs and returns false without counting when the count has reached 0, the call handle is 0,
	 * or the communicator handle is 0; callers then skip their native call. Sharing this object's
	 * lock with decrementReferenceCount keeps the check and increment from interleaving with the
	 * final release.
	 */
	private synchronized boolean incrementReferenceCount() {
		if ((referenceCount != 0) && (communicatorCall != 0) && (mCommunicator.communicator != 0)) {
			referenceCount++;
		} else {
			Log.e("communicatorjni", "Attempted to call a method on terminated call.");
			return false;
		}
		
		return true;
	}
	
	// Frees the native call once the last reference is released.
	private synchronized void decrementReferenceCount() {
		// Stops extra decrements from driving the count negative.
		if (referenceCount > 0) {
			referenceCount--;
			// Example: the owner's reference plus one in-flight sendRinging gives 2; delete()
			// drops it to 1 and that operation's finally drops it to 0, so the free happens only
			// after the native call has returned.
			if ((referenceCount == 0) && (communicatorCall != 0)) {
				// The field is cleared before Call_deleteCall while the lock is still held, so no
				// later check sees a handle that is being freed.
				long call = communicatorCall;
				communicatorCall = 0;
	
				NativeCommunicator.Call_deleteCall(call);
			}	
		}
	}
	
	/**
	 * A second call finds ownerReleased set and returns early, so the owner's reference is never
	 * decremented twice.
	 */
	public void delete() {
		synchronized(this) {
			if (ownerReleased) {
				return;
			}
			ownerReleased = true;
		}
		// Runs under the calls collection's own lock, not this object's; the handle used as the
		// key is still nonzero here because the owner's reference has not yet been released.
		synchronized(mCommunicator.calls) {
			mCommunicator.calls.remove(communicatorCall);
		}	
		
		// With no operation in flight this brings the count to 0 and frees the native call at
		// once; otherwise the last in-flight operation frees it.
		decrementReferenceCount();
	}

	public void sendRinging() {
		Log.i("communicatorjni", "sendRinging");
		// Pattern shared by every operation below: the native call runs only if the temporary
		// reference was taken, and the finally block releases it even when the native call throws.
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_sendRinging(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void rejectCall(CallEndReason why) {
		Log.i("communicatorjni", "rejectCall");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_rejectCall(communicatorCall, why.ordinal());
			} finally {
				decrementReferenceCount();
			}
		}
	}
		
	public void acceptCall() {
		Log.i("communicatorjni", "acceptCall");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_acceptCall(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void terminateCall() {
		Log.i("communicatorjni", "terminateCall");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_terminateCall(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void addUserToCall(User mUser) {
		Log.i("communicatorjni", "addUserToCall");
		if (incrementReferenceCount()) {
			try {
				
				// A null name is replaced by an empty string before crossing to native code; the
				// address from getEffectiveAor() is passed unchanged.
				String name = mUser.getName();
				if (name == null)
					name = "";
				NativeCommunicator.Call_addUser(communicatorCall, mUser.getEffectiveAor(), name);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	/**
	 * Uses a separate native entry point from the overload that carries user data.
	 */
	public void upgradeToConferenceCall() {
		Log.i("communicatorjni", "upgradeToConferenceCall0");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_upgradeToConferenceCall0(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	/**
	 * Forwards userData to its own native entry point exactly as given, with no copy or null check
	 * in Java.
	 */
	public void upgradeToConferenceCall(byte[] userData) {
		Log.i("communicatorjni", "upgradeToConferenceCall1");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_upgradeToConferenceCall1(communicatorCall, userData);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void sendOutgoingVideo(boolean sendOutgoingVideo) {
		Log.i("communicatorjni", "sendOutgoingVideo");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_sendOutgoingVideo(communicatorCall, sendOutgoingVideo);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void sendOutgoingAudio(boolean sendOutgoingAudio) {
		Log.i("communicatorjni", "sendOutgoingAudio");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_sendOutgoingAudio(communicatorCall, sendOutgoingAudio);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void playIncomingVideo() {
		Log.i("communicatorjni", "playIncomingVideo");
		if (incrementReferenceCount()) {
			try {
				// These media calls need both the communicator handle and the call handle, and
				// incrementReferenceCount has checked that both are nonzero.
				NativeCommunicator.Call_playIncomingVideo(mCommunicator.communicator, communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void stopIncomingVideo() {
		Log.i("communicatorjni", "stopIncomingVideo");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_stopIncomingVideo(mCommunicator.communicator, communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void playIncomingAudio(int audioStreamType, boolean playAudio2Speakers) {
		Log.i("communicatorjni", "playIncomingAudio");
		if (incrementReferenceCount()) {
			try {
				// The stream type and speaker flag are passed through unchanged.
				NativeCommunicator.Call_playIncomingAudio(mCommunicator.communicator, communicatorCall, audioStreamType, playAudio2Speakers);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void stopIncomingAudio() {
		Log.i("communicatorjni", "stopIncomingAudio");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_stopIncomingAudio(mCommunicator.communicator, communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void sendDtmf(char digit) {
		Log.i("communicatorjni", "sendDtmf");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_sendDtmf(communicatorCall, digit);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public String getFromURI() {
		Log.i("communicatorjni", "getFromURI");
		// When the reference can't be taken, getters return a neutral value instead: an empty
		// string here, null for getUserData, 0.0, 0, false or UNKNOWN elsewhere, so callers can't
		// tell a terminated call from a genuinely empty result.
		if (!incrementReferenceCount()) {
			return "";
		}
		try {
			// The native result is computed before finally runs, so the reference is released only
			// once the value is in hand.
			return NativeCommunicator.Call_getFromURI(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public String getReferredBy() {
		Log.i("communicatorjni", "getReferredBy");
		if (!incrementReferenceCount()) {
			return "";
		}
		
		try {
			return NativeCommunicator.Call_getReferredBy(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public String getCallIdentifier() {
		Log.i("communicatorjni", "getCallIdentifier");
		if (!incrementReferenceCount()) {
			return "";
		}
		try {
			return NativeCommunicator.Call_getCallIdentifier(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public byte[] getUserData() {
		Log.i("communicatorjni", "getUserData");
		if (!incrementReferenceCount()) {
			// Null here means the call was already terminated or the communicator handle was 0.
			return null;
		}
		try {
			return NativeCommunicator.Call_getUserData(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public double getCallQuality() {
		Log.i("communicatorjni", "getCallQuality");
		if (!incrementReferenceCount()) {
			return 0.0;
		}
		try {
			return NativeCommunicator.Call_getCallQuality(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public boolean isConference() {
		Log.i("communicatorjni", "isConference");
		if (!incrementReferenceCount()) {
			return false;
		}
		try {
			return NativeCommunicator.Call_isConference(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}

	public String getFromUser() {
		Log.i("communicatorjni", "getFromUser");
		if (!incrementReferenceCount()) {
			return "";
		}
		try {
			return NativeCommunicator.Call_getFromUser(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}

	public String getFromDisplayName() {
		Log.i("communicatorjni", "getFromDisplayName");
		if (!incrementReferenceCount()) {
			return "";
		}
		try {
			return NativeCommunicator.Call_getFromDisplayName(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public CallType getCallType() {
		Log.i("communicatorjni", "getCallType");
		if (!incrementReferenceCount()) {
			return CallType.UNKNOWN;
		}
		try {
			// The native integer indexes CallType.values(), so 1 yields VIDEO, and a value outside
			// 0 to 2 throws ArrayIndexOutOfBoundsException after the finally block has released
			// the reference.
			return CallType.values()[NativeCommunicator.Call_getCallType(communicatorCall)];
		} finally {
			decrementReferenceCount();
		}
	}
	
	public int getAudioSampleRate() {
		Log.i("communicatorjni", "getAudioSampleRate");
		if (!incrementReferenceCount()) {
			return 0;
		}
		try {
			// Needs both handles; returns 0 when the reference can't be taken.
			return NativeCommunicator.Call_getAudioSampleRate(mCommunicator.communicator, communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public void audioPathChanged() {
		Log.i("communicatorjni", "audioPathChanged");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_audioPathChanged(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void setAudioCaptureVolume(double volumePercent) {
		Log.i("communicatorjni", "setAudioCaptureVolume");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_setAudioCaptureVolume(communicatorCall, volumePercent);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void setAudioPlaybackVolume(double volumePercent) {
		Log.i("communicatorjni", "setAudioPlaybackVolume");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_setAudioPlaybackVolume(communicatorCall, volumePercent);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void setDeviceOrientation(DeviceOrientation orientation) {
		// The log line prints the communicator, the handle and the count before the reference is
		// taken.
		Log.i("communicatorjni", "setDeviceOrientation " + mCommunicator + " " + communicatorCall + " " + referenceCount);
		if (incrementReferenceCount()) {
			try {
				// Sends the orientation's position, so ORI_LANDSCAPE_UP goes as 1.
				NativeCommunicator.Call_setDeviceOrientation(communicatorCall, orientation.ordinal());
			} finally {
				decrementReferenceCount();
			}
		}
	}

	public void muteOutboundAudio() {
		Log.i("communicatorjni", "muteOutboundAudio");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_muteOutboundAudio(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}

	public void unmuteOutboundAudio() {
		Log.i("communicatorjni", "unmuteOutboundAudio");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_unmuteOutboundAudio(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}

	public void muteInboundAudio() {
		Log.i("communicatorjni", "muteInboundAudio");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_muteInboundAudio(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}

	public void unmuteInboundAudio() {
		Log.i("communicatorjni", "unmuteInboundAudio");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_unmuteInboundAudio(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	

	public void muteOutboundVideo() {
		Log.i("communicatorjni", "muteOutboundVideo");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_muteOutboundVideo(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}

	public void unmuteOutboundVideo() {
		Log.i("communicatorjni", "unmuteOutboundVideo");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_unmuteOutboundVideo(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}

	/**
	 * Sends the flag directly; getCallHeld returns false both for a call that isn't held and for
	 * one that can no longer be reached.
	 */
	public void setCallHeld(boolean hold) {
		Log.i("communicatorjni", "setCallHeld " + hold);
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_setCallHeld(communicatorCall, hold);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public boolean getCallHeld() {
		Log.i("communicatorjni", "getCallHeld");
		if (!incrementReferenceCount()) {
			return false;
		}
		try {
			return NativeCommunicator.Call_getCallHeld(communicatorCall);
		} finally {
			decrementReferenceCount();
		}
	}
	
	public void changeCallType(CallType type) {
		Log.i("communicatorjni", "changeCallType " + type);
		if (incrementReferenceCount()) {
			try {
				// Sends the constant's position, so even UNKNOWN is passed through as 2.
				NativeCommunicator.Call_changeCallType(communicatorCall, type.ordinal());
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	/**
	 * Takes no type; it answers a pending request of the kind reported through
	 * onCallTypeChangeRequested, and rejectCallTypeChange is its counterpart.
	 */
	public void acceptCallTypeChange() {
		Log.i("communicatorjni", "acceptCallTypeChange");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_acceptCallTypeChange(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	public void rejectCallTypeChange() {
		Log.i("communicatorjni", "rejectCallTypeChange");
		if (incrementReferenceCount()) {
			try {
				NativeCommunicator.Call_rejectCallTypeChange(communicatorCall);
			} finally {
				decrementReferenceCount();
			}
		}
	}
	
	/**
	 * Hooks that subclasses implement; nothing in this class calls them, and they take the enums
	 * declared above rather than raw integers.
	 */
	protected abstract void addUser(User user);
	protected abstract void onConferenceCallStarted();
	protected abstract void onConferenceTransferStarted();
	protected abstract void onConfStateUpdated(User conferenceUser);
	protected abstract void onRemoteRinging();
	protected abstract void onCallAnswered();
	protected abstract void onCallPlaced();
	protected abstract void onCallTerminated(CallTerminatedReason why);
	protected abstract void onRemoteAudioLevel(int level);
	protected abstract void onSendVideoResolution(int width, int height);
	protected abstract void onReceivingVideo(boolean receivingVideo);
	protected abstract void onCallTypeChanged(CallType type);
	protected abstract void onCallTypeChangeRequested(CallType type);
	protected abstract void onCallTypeChangeFailed();
	protected abstract void onCallLogsGenerated(byte[] userData, String toUser, String fromUser, String callIdentifier);
	protected abstract void onRemoteCameraMetadata(CameraType type, DeviceOrientation orientation);
	protected abstract void onRemoteCallHoldStateChanged(boolean isCallHeld);
	protected abstract void kill();
}
