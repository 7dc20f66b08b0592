package com.zalralix.softphone;

import android.media.MediaRecorder;
import android.os.Build;

import com.zalralix.softphone.util.DeviceUtilities;

/**
 * Settings for registration and calls.<br>
 * 
 */
public class PhoneManagerSettings {
	
	private String mStunServer;
	private int mStunPort;
	
	/**
	 * The bandwidth, compression, resolution and CPU values are not set by the constructor, so
	 * they start at 0.
	 */
	private float maxBandwidth;
		private float minVideoBandwidth;
	private float maxCompression;
	private float maintainResolution;
	private float maxCpu;
	
	private Resolution maxResolution;
	private Resolution minResolution;
	
	private boolean mShouldSubmitCallLogs;
	private boolean mFeccEnabled;
	private boolean mShouldNegotiateResolution;
	
	private int mRecordStreamType;
	
	// Conference factory URI used for conference calls
	private String mConferenceFactoryUri = null;
	
	// Outbound SIP proxy URI
	private String mOutboundSipProxyUri = null;
	
	/**
	 * A range of 0 to 0 is the default when no media port range has been set.
	 */
	private int mediaPortRangeStart = 0;
	private int mediaPortRangeEnd = 0;
	
	/**
	 * The defaults are no STUN server, port 0, FECC off, call log submission on and no resolution
	 * negotiation. The record source depends on the device.
	 */
	public PhoneManagerSettings() {
		super();
		
		// These represent the user-defined defaults.
		this.setStunServer(null);
		this.setStunPort(0);
		this.setFeccEnabled(false);
		this.setShouldSubmitCallLogs(true);
		this.setShouldNegotiateResolution(false);
		
		// The branch order matters. These models get VOICE_RECOGNITION even on API 11 or later,
		// because this test runs before the SDK_INT check.
		if (DeviceUtilities.isGalaxyS() || DeviceUtilities.isHtcOneX() || DeviceUtilities.isHtcOneXL() || DeviceUtilities.isHtcDesire()) {
			setRecordStreamType(MediaRecorder.AudioSource.VOICE_RECOGNITION);
		} else if (DeviceUtilities.isGalaxyS3() || DeviceUtilities.isGalaxyS4() || Build.VERSION.SDK_INT >= 11) {
			setRecordStreamType(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
		} else {
			setRecordStreamType(MediaRecorder.AudioSource.MIC);
		}
	}
	
	/**
	 * Set the STUN server to use
	 *
	 * @param server The URL of the STUN server.
	 */
	public void setStunServer(String server) {
		mStunServer = server;
	}
	
	public String getStunServer() {
		return mStunServer;
	}
	
	/**
	 * Set the STUN port to use
	 * 
	 * @param port The port of STUN.
	 */
	public void setStunPort(int port) {
		mStunPort = port;
	}
	
	public int getStunPort() {
		return mStunPort;
	}
	
	public void setFeccEnabled(boolean FeccEnabled) {
		mFeccEnabled = FeccEnabled;
	}
	
	public boolean isFeccEnabled() {
		return mFeccEnabled;
	}
	
	public Resolution getMaxResolution() {
		return maxResolution;
	}
	public void setMaxResolution(Resolution resolution) { }
	public Resolution getMinResolution() {
		return minResolution;
	}
	public void setMinResolution(Resolution resolution) { }
	
	public float getMaxBandwidth() {
		return maxBandwidth;
	}
	/**
	 * Set the target maximum bandwidth.
	 *
	 * @param maxBandwidth The target maximum bandwidth.
	 */
	public void setMaxBandwidth(float maxBandwidth) {
		this.maxBandwidth = maxBandwidth;
	}
	public float getMinVideoBandwidth() {
		return minVideoBandwidth;
	}
	public void setMinVideoBandwidth(float minVideoBandwidth) {
		this.minVideoBandwidth = minVideoBandwidth;
	}
    
	/**
	 * Set the maximum compression for video calls.
	 *
	 * @param maxCompression The maximum compression for video calls.
	 */
	public void setMaxCompression(float maxCompression) {
		this.maxCompression = maxCompression;
	}
	public float getMaxCompression() {
		return maxCompression;
	}
	
	public void setMaintainResolution(float maintainResolution) {
		this.maintainResolution = maintainResolution;
	}
	public float getMaintainResolution() {
		return maintainResolution;
	}
	
	/**
	 * Set the desired level of setting centered around CPU.
	 *
	 * @param maxCpu The target maximum CPU.
	 */
	public void setMaxCpu(float maxCpu) {
		this.maxCpu = maxCpu;
	}
	public float getMaxCpu() {
		return maxCpu;
	}
	
	/**
	 * Set whether or not call logs should be automatically submitted
	 * once a call has ended. This defaults to "YES"
	 * 
	 * @param yesOrNo Whether or not to submit logs
	 */
	public void setShouldSubmitCallLogs(boolean yesOrNo) {
		mShouldSubmitCallLogs = yesOrNo;
	}
	public boolean shouldSubmitCallLogs() {
		return mShouldSubmitCallLogs;
	}
	
	/**
	 * Set whether or not endpoints' resolutions should be negotiated
	 * 
	 * @param yesOrNo Whether or not to negotiate the resolution
	 */
	public void setShouldNegotiateResolution(boolean yesOrNo) {
		mShouldNegotiateResolution = yesOrNo;
	}
	
	/**
	 * Check what the resolution negotiation policy is
	 * @return Whether or not the dialog will need to negotiate to calculate the resolution of the call
	 */
	public boolean shouldNegotiateResolution() {
		return this.mShouldNegotiateResolution;
	}
	
	/**
	 * Set the record stream type. This will affect which AudioRecord capture
	 * method is used for the microphone. Be aware that this must be a valid audio
	 * source according to the AudioRecord constant, otherwise your media will fail.
	 * 
	 * @param streamType The stream type to use
	 */
	public void setRecordStreamType(int streamType) {
		// The value is stored without validation. An int that is not a valid
		// MediaRecorder.AudioSource constant is kept as given.
		mRecordStreamType = streamType;
	}
	
	/**
	 * Get whatever recording stream type is currently set on the phone manager.
	 * 
	 * @return The stream type currently being used
	 */
	public int getRecordStreamType() {
		return mRecordStreamType;
	}

	/**
	 * Set the Conference Factory Uri for conference calls
	 */
	public void setConferenceFactoryUri(String uri) {
		this.mConferenceFactoryUri = uri;
	}

	/**
	 * Get Conference Uri
	 *
	 *Method to return mConferenceFactoryUri
	 * @return Conference Factory Uri
	 */
	public String getConferenceFactoryUri() {
		return this.mConferenceFactoryUri;
	}
	
    /**
     * SetOutboundSipProxyUri 
     *
     * Sets the outbound sip proxy uri
     */
    public void setOutboundSipProxyUri(String uri) {
    	this.mOutboundSipProxyUri = uri;
    }
    
    /**
     * getOutboundSipProxyUri gets the outbound sip proxy uri
     *
     */
    public String getOutboundSipProxyUri() {
    	return this.mOutboundSipProxyUri;
    }
    
    /**
     * setMediaPortRangeStart
     * 
     * Sets the beginning of the port range used for media
     */
    public void setMediaPortRangeStart(int start) {
    	this.mediaPortRangeStart = start;
    }
    
    /**
     * getMediaPortRangeStart
     * 
     * gets the beginning of the port range used for media
     */
    public int getMediaPortRangeStart() {
    	return this.mediaPortRangeStart;
    }
    
    
    /**
     * setMediaPortRangeEnd
     * 
     * Sets the end of the port range used for media
     */
    public void setMediaPortRangeEnd(int end) {
    	this.mediaPortRangeEnd = end;
    }
    
    /**
     * getMediaPortRangeEnd
     * 
     * gets the end of port range used for media
     */
    public int getMediaPortRangeEnd() {
    	return this.mediaPortRangeEnd;
    }

}
