/*
 * Tracks one call's lifecycle as a state machine over a native call handle and uses the current
 * state to decide what user operations (accept, end, kill, addUser) and engine callbacks may do.
 * Operations call the superclass's native methods and tell the owning Communicator when a call
 * ends. Engine callbacks move the state forward and pass translated events to the optional
 * PhoneCallListener. An outgoing call goes START → CONNECTING → RINGING_REMOTE → IN_PROGRESS, and
 * an incoming one goes START → RINGING → IN_PROGRESS. Ending a call locally moves it to
 * TERMINATING, and the engine's termination callback then finishes it at TERMINATED. In an
 * unexpected state, most methods only log a warning.
 */
package com.zalralix.softphone.internal;

import android.util.Log;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.softphone.User;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.RemoteVideoView;

/**
 * Wrapper implementation for a Communicator call.
 *  
 * This class is provided to facilitate returning a PhoneCall instance back to the 
 * caller for modification. 
 */

public class CommunicatorCall extends NativeCommunicatorCall {
	private static final String LOG_TAG = "CommunicatorCall";
	
	/**
	 * Internal states are finer than PhoneCall.PhoneCallState: getPhoneCallState reports both
	 * START and CONNECTING as CONNECTING, and TERMINATING as TERMINATED.
	 */
	enum State {
		START,
		CONNECTING,
		RINGING,
		RINGING_REMOTE,
		IN_PROGRESS,
		TERMINATING,
		TERMINATED,
		FAILED
	}
	
	/**
	 * The owning communicator is told of answers and terminations, and it also holds the views,
	 * speaker mode and video capture.
	 */
	private Communicator mCommunicator;
	/**
	 * May be null, so every callback checks it before use.
	 */
	private PhoneCallListener mListener; 
	/**
	 * Starts at START and changes only through setState.
	 */
	private State mState;
	
	/**
	 * Local copy of the playback volume, stepped by volumeUp and volumeDown and clamped to
	 * 0.0–1.0; it starts at full volume.
	 */
	private double mPlaybackVolume = 1.0;
	
	public CommunicatorCall(Communicator communicator,long handle) {
		super(communicator,handle);
		mCommunicator = communicator;
		mState = State.START;
	}
	
	public void setListener(PhoneCallListener listener) {
		mListener = listener;
	}
	
	public PhoneCallListener getListener() {
		return mListener;
	}
	
	public PhoneCall.PhoneCallState getPhoneCallState() {
		PhoneCall.PhoneCallState ret = PhoneCall.PhoneCallState.CONNECTING;
		
		switch (mState) {
			case START:
				ret = PhoneCall.PhoneCallState.CONNECTING;
				break;
			case CONNECTING:
				ret = PhoneCall.PhoneCallState.CONNECTING;
				break;
			case RINGING:
				ret = PhoneCall.PhoneCallState.RINGING;
				break;
			case RINGING_REMOTE:
				ret = PhoneCall.PhoneCallState.RINGING_REMOTE;
				break;
			case IN_PROGRESS:
				ret = PhoneCall.PhoneCallState.IN_PROGRESS;
				break;
			// TERMINATING already reports TERMINATED, so callers see the call as ended as soon as
			// end() or kill() runs, before the engine confirms it.
			case TERMINATING:
				ret = PhoneCall.PhoneCallState.TERMINATED;
				break;
			case TERMINATED:
				ret = PhoneCall.PhoneCallState.TERMINATED;
				break;
			case FAILED:
				ret = PhoneCall.PhoneCallState.FAILED;
				break;
			default:
				Log.e(LOG_TAG, "Current state is "+mState.name()+" which doesn't map to PhoneCallState!");
				ret = PhoneCall.PhoneCallState.FAILED;
				break;
		}
		
		return ret;
	}
	
	private void setState(State state) {
		mState = state;
	}
	
	//*********************************************************
	// PhoneCall operations 
	//*********************************************************
	
	public void accept() {
		// Only a call that is ringing locally can be accepted.
		switch (mState) {
			case START:
				// Fall through...
			case CONNECTING:
				// Fall through...
			case RINGING_REMOTE:
				// Fall through...
			case IN_PROGRESS:
				// Fall through...
			case TERMINATING:
				// Fall through...
			case TERMINATED:
				// Fall through...
			case FAILED:
				Log.w(LOG_TAG, "accept() whilst in state "+mState.name());
				break;
			case RINGING:
				super.acceptCall();
				// The state becomes IN_PROGRESS right after acceptCall, so a later onCallAnswered
				// finds IN_PROGRESS, only logs, and does not call the listener's onAnswered.
				setState(State.IN_PROGRESS);
				break;
		}		
	}
	
	public void end() {
		switch (mState) {
			case START:
				// Fall through...
			case CONNECTING:
				// Fall through...
			case RINGING_REMOTE:
				// Fall through...
			case IN_PROGRESS:
				// The communicator is told and the state is set to TERMINATING before the engine
				// call, so the engine's later onCallTerminated sees TERMINATING, sets TERMINATED,
				// and notifies neither the listener nor the communicator again.
				mCommunicator.callTerminated(this);
				setState(State.TERMINATING);
				super.terminateCall();
				break;
			// An incoming call that is still ringing is rejected rather than terminated.
			case RINGING:
				mCommunicator.callTerminated(this);
				setState(State.TERMINATING);
				super.rejectCall(CallEndReason.REJECT);
				break;
			case TERMINATING:
				// Fall through...
			case TERMINATED:
				// Fall through...
			case FAILED:
				Log.w(LOG_TAG, "end() whilst in state "+mState.name());
				break;

		}
	}

	public void volumeUp() {
		// Steps up by 0.1 and is capped at 1.0, so at 1.0 it stays 1.0.
		mPlaybackVolume = Math.min(mPlaybackVolume + 0.1, 1.0);
		setAudioPlaybackVolume(mPlaybackVolume);
	}
		
	public void volumeDown() {
		// Steps down by 0.1 and is floored at 0.0; for example, 0.05 becomes 0.0 rather than
		// -0.05.
		mPlaybackVolume = Math.max(mPlaybackVolume - 0.1, 0.0);
		setAudioPlaybackVolume(mPlaybackVolume);
	}
	
	/**
	 * Ends the call the same way end() does, but then always reports onFailed with GENERAL_FAILURE
	 * and "Call ended" to any listener, even when the call was already terminating, terminated or
	 * failed.
	 */
	@Override
	public void kill() {
		// As in end(), a call still in START is ended in the engine too.
		switch (mState) {
			case TERMINATING:
				// Fall through...
			case TERMINATED:
				// Fall through...
			case FAILED:
				Log.w(LOG_TAG, "kill() whilst in state "+mState.name());
				break;
			case START:
				// Fall through...
			case CONNECTING:
				// Fall through...
			case RINGING_REMOTE:
				// Fall through...
			case IN_PROGRESS:
				mCommunicator.callTerminated(this);
				setState(State.TERMINATING);

				super.terminateCall();
				break;
			case RINGING:
				mCommunicator.callTerminated(this);
				setState(State.TERMINATING);
				super.rejectCall(CallEndReason.REJECT);
				break;
		}
		
		if (mListener != null) {
			mListener.onFailed(PhoneCallListener.CallErrorCode.GENERAL_FAILURE, "Call ended");
		}
	}

	@Override
	public void addUser(User user) {
		// Users can only be added once the call is IN_PROGRESS.
		switch (mState) {
		case START:
			// Fall through...
		case CONNECTING:
			// Fall through...
		case RINGING:
			// Fall through...
		case RINGING_REMOTE:
			Log.w(LOG_TAG, "addUser() whilst in state "+mState.name());
			break;
		case IN_PROGRESS:
			// For a two-party call, the listener gets a new options object to fill in. The upgrade
			// is requested only if setUserData was called on it, even with null. Without a
			// listener, no upgrade is requested.
			if (!this.isConference()) {
				ConferenceUpgradeOptionsInternal options = new ConferenceUpgradeOptionsInternal();
				if (mListener != null) mListener.onPreparingConferenceTransfer(options);

				if (options.hasUserDataChanged()) {
					this.upgradeToConferenceCall(options.getUserData());
				}
			}
			
			// Runs for both conference and two-party calls, after any upgrade request.
			this.addUserToCall(user);
			break;
		case TERMINATING:
			// Fall through...
		case TERMINATED:
			// Fall through...
		case FAILED:
			Log.w(LOG_TAG, "addUser() whilst in state "+mState.name());
			break;
		}
	}
	
	//*********************************************************
	// NativeCommunicatorCall callbacks
	//*********************************************************

	@Override
	protected void onCallTerminated(CallTerminatedReason reason) {
		Log.i(LOG_TAG, "onCallTerminated()");
		 switch (mState) {
			case START:
				// Fall through...
			case CONNECTING:
				// Fall through...
			case RINGING:
				// Fall through...
			case RINGING_REMOTE:
				// Fall through...
			case IN_PROGRESS:
				// The engine ended a call that was still active: the communicator is told, the
				// state becomes TERMINATED, and the reason is passed to the listener.
				mCommunicator.callTerminated(this);
				setState(State.TERMINATED);
				// Remote-side endings become onRemoteEnded with a matching reason, for example
				// CALLTERMINATED_REMOTEBUSY becomes REMOTE_BUSY. Local, error and transfer reasons
				// all become onFailed with GENERAL_FAILURE. A reason not listed here produces no
				// listener call.
				switch (reason) {
				case CALLTERMINATED_UNDEFINED:
					// Fall through...
				case CALLTERMINATED_ERROR:
					// Fall through...
				case CALLTERMINATED_TIMEOUT:
					// Fall through...
				case CALLTERMINATED_ACKNOTRECEIVED:
					// Fall through...
				case CALLTERMINATED_REPLACED:
					// Fall through...
				case CALLTERMINATED_LOCALCANCEL:
					// Fall through...
				case CALLTERMINATED_REJECTED:
					// Fall through...
				case CALLTERMINATED_REFERRED:
					// Fall through...
				case CALLTERMINATED_LOCALBYE:
					// Fall through...
				case CALLTERMINATED_ICEFAIL: 
					// Fall through...
				case CALLTERMINATED_CONFERENCETRANSFER:
					if (mListener != null) mListener.onFailed(PhoneCallListener.CallErrorCode.GENERAL_FAILURE,
							"Call failed");
					break;
				case CALLTERMINATED_REMOTECANCEL:
					// Fall through...
				case CALLTERMINATED_REMOTEBYE:
					if (mListener != null) mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_HUNGUP);
					break;
				case CALLTERMINATED_REMOTEBUSY:
					if (mListener != null) mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_BUSY);
					break;
				case CALLTERMINATED_REMOTEREJECTED:
					if (mListener != null) mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_REJECTED);
					break;
				case CALLTERMINATED_UNAVAILABLE:
					if (mListener != null) mListener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_UNAVAILABLE);
					break;
				case CALLTERMINATED_ANSWEREDELSEWHERE:
					if (mListener != null) mListener.onRemoteEnded(PhoneCallListener.CallEndReason.ANSWERED_ELSEWHERE);
					break;
				}
				break;
			// Termination already started through end() or kill(), which told the communicator, so
			// only the final state is recorded.
			case TERMINATING:
				setState(State.TERMINATED);
				break;
			case TERMINATED:
				// Fall through...
			case FAILED:
				Log.w(LOG_TAG, "onCallTerminated whilst in state "+mState.name());
				break;
		 }
	}

	@Override
	protected void onCallPlaced() {
		// Marks an outgoing call as placed; only a call still in START advances, to CONNECTING.
		switch (mState) {
			case START:
				setState(State.CONNECTING);
				break;
			case CONNECTING:
				// Fall through...
			case RINGING:
				// Fall through...
			case RINGING_REMOTE:
				// Fall through...
			case IN_PROGRESS:
				// Fall through...
			case TERMINATING:
				// Fall through...
			case TERMINATED:
				// Fall through...
			case FAILED:
				Log.w(LOG_TAG, "onCallPlaced() whilst in state "+mState.name());
				break;
		}
	}
	
	@Override
	public void sendRinging() {
		// For an incoming call: only a call in START signals ringing, and it then waits in RINGING
		// for accept() or end().
		switch (mState) {
			case START:
				super.sendRinging();
				setState(State.RINGING);
				break;
			case CONNECTING:
				// Fall through...
			case RINGING:
				// Fall through...
			case RINGING_REMOTE:
				// Fall through...
			case IN_PROGRESS:
				// Fall through...
			case TERMINATING:
				// Fall through...
			case TERMINATED:
				// Fall through...
			case FAILED:
				Log.w(LOG_TAG, "sendRinging() whilst in state "+mState.name());
				break;
		}
	}
	
	@Override
	protected void onRemoteRinging() {
		// Only a CONNECTING call, which means onCallPlaced has already run, moves to
		// RINGING_REMOTE and informs the listener.
		switch (mState) {
		case START:
			// Fall through...
		case RINGING:
			// Fall through...
		case RINGING_REMOTE:
				// Fall through...
		case IN_PROGRESS:
			// Fall through...
		case TERMINATING:
			// Fall through...
		case TERMINATED:
			// Fall through...
		case FAILED:
			Log.w(LOG_TAG, "onRemoteRinging() whilst in state "+mState.name());
			break;
		case CONNECTING:	
			setState(State.RINGING_REMOTE);
			if (mListener != null) mListener.onRemoteRinging();
			break;
		}		
	}

	@Override
	protected void onCallAnswered() {
		Log.i(LOG_TAG,"onCallAnswered()");
		
    	// The communicator is told before the state check, so this happens in every state,
    	// including those that only log.
    	mCommunicator.callAnswered(this);
			
		switch (mState) {
		// START falls through to the warning like the labelled cases, so an answer before
		// onCallPlaced does not change the state.
		case START:
		case IN_PROGRESS:
			// Fall through...
		case TERMINATING:
			// Fall through...
		case TERMINATED:
			// Fall through...
		case FAILED:
			Log.w(LOG_TAG, "onCallAnswered() whilst in state "+mState.name());
			break;
		// An outgoing call (CONNECTING or RINGING_REMOTE) and an incoming one (RINGING) all become
		// IN_PROGRESS.
		case CONNECTING:
			// Fall through...
		case RINGING:
			// Fall through...
		case RINGING_REMOTE:
			setState(State.IN_PROGRESS);
			if (mListener != null) mListener.onAnswered();
			break;
		}
	}
    
    @Override
    protected void onRemoteAudioLevel(int level) {
		// Ignore
    }

    @Override
    protected void onRemoteCameraMetadata(CameraType cameraType, DeviceOrientation deviceOrientation) {
    	// These defaults (front-facing, unknown orientation) stay in place for any engine value
    	// not matched below.
    	PhoneCall.CameraType type = PhoneCall.CameraType.FRONT_FACING;
    	PhoneCall.CameraOrientation orientation = PhoneCall.CameraOrientation.UNKNOWN;
    	
    	switch (cameraType) {
    	case CAM_FRONT:
    		type = PhoneCall.CameraType.FRONT_FACING;
    		break;
    	case CAM_REAR:
    		type = PhoneCall.CameraType.REAR_FACING;
    		break;
    	}
    	
    	switch (deviceOrientation) {
    	case ORI_LANDSCAPE_DOWN:
    		orientation = PhoneCall.CameraOrientation.LANDSCAPE_DOWN;
    		break;
    	case ORI_PORTRAIT_LEFT:
    		orientation = PhoneCall.CameraOrientation.PORTRAIT_LEFT;
    		break;
    	case ORI_LANDSCAPE_UP:
    		orientation = PhoneCall.CameraOrientation.LANDSCAPE_UP;
    		break;
    	case ORI_PORTRAIT_RIGHT:
    		orientation = PhoneCall.CameraOrientation.PORTRAIT_RIGHT;
    		break;
    	case ORI_UNKNOWN:
    		orientation = PhoneCall.CameraOrientation.UNKNOWN;
    		break;
    	}
    	
		if (mListener != null) mListener.onRemoteCameraMetadata(type,orientation);   		
    }
    
    /**
     * Called when a set of call logs have been generated.
     * 
     * @param logs
     * @param logSchema
     * @param callId
     * @param userAgent
     */
    
    @Override
    protected void onCallLogsGenerated(byte[] logs, String logSchema, String callId, String userAgent) {
    	// Passes the raw log bytes and call details to the communicator unchanged.
    	mCommunicator.callLogsGenerated(logs, logSchema, callId, userAgent);
    }
	
	/**
	 * Pass reference to a RemoteVideoView instance.
	 * 
	 * @param v
	 */
	
	public void setRemoteVideoView(RemoteVideoView v) {
		// The view is registered on the communicator, not on this call.
		mCommunicator.setRemoteVideoView(v);
	}
	
	@Override
	public void audioPathChanged() {
		super.audioPathChanged();
	}

	@Override
	public void setAudioCaptureVolume(double volume) {
		super.setAudioCaptureVolume(volume);
	}

	@Override
	public void setAudioPlaybackVolume(double volume) {
		super.setAudioPlaybackVolume(volume);
	}
	
	public void setSpeakerPhone(boolean enable) {
		mCommunicator.setSpeakerPhone(enable);
	}
	
	public void setCameraPreview(CameraPreview cap) {
		// A null preview is ignored; otherwise the preview is linked to the communicator.
		if (cap != null) cap.setCommunicator(mCommunicator);
	}
	
	@Override
	public void setDeviceOrientation(DeviceOrientation deviceOrientation) {
		super.setDeviceOrientation(deviceOrientation);
	}
	
    @Override
    protected void onSendVideoResolution(int width, int height) {
    	// The resolution the engine wants sent becomes the communicator's desired capture size.
    	mCommunicator.onDesiredCaptureSize(width,height);
    }
    
	@Override
	protected void onConferenceTransferStarted() {
		if (mListener != null) mListener.onConferenceTransferStarted();
	}
	
	@Override
	protected void onConferenceCallStarted() {
		if (mListener != null) mListener.onConferenceCallStarted();
	}
	
	@Override
	protected void onCallTypeChangeRequested(CallType type) {
		if (mListener != null) {
			// Any type other than VIDEO is reported as VOICE.
			mListener.onTypeChangeRequested((type == CallType.VIDEO) ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE);
		}	
	}
	
	@Override
	protected void onCallTypeChanged(CallType type) {
		// Video capture is started or stopped on the communicator before the listener is informed
		// of the new type.
		if (type == CallType.VIDEO) {
			mCommunicator.startVideoCapture();
		} else {
			mCommunicator.stopVideoCapture();
		}
		
		if (mListener != null) {
			mListener.onTypeChanged((type == CallType.VIDEO) ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE);
		}
	}
	
	@Override
	protected void onCallTypeChangeFailed() {
		if (mListener != null) {
			mListener.onTypeChangeFailed();
		}
	}
	
	@Override
	protected void onConfStateUpdated(User user) {
		if (mListener != null) {
			mListener.onConferenceStateChanged(user);
		}
	}
	
	@Override
	protected void onReceivingVideo(boolean receiving) {
		if (mListener != null) {
			mListener.onReceivingVideo(receiving);
		}
	}
	
	@Override
	protected void onRemoteCallHoldStateChanged(boolean onHold) {
		if (mListener != null) 
			mListener.onRemoteCallHoldStateChanged(onHold);
	}
}
