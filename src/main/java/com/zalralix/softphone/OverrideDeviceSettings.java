/*
 * Exposes device overrides through getters only, so every instance keeps its initial values: echo
 * cancellation and UDP SIP on, and every numeric setting at 0.
 */
package com.zalralix.softphone;

/**
 * Device settings that override the SDK's defaults. A new object holds the defaults.
 */
public class OverrideDeviceSettings {
	private boolean mEchoCan = true;
	private long mHalfDuplexEchoCanThreshold = 0;
	private long mHalfDuplexEchoCanTrailerLength = 0;
	private boolean mUdpSipEnabled = true;
	private int mConnectionTimeout = 0;
	private int mPlaybackPixelFormat = 0;

	public boolean isEchoCan() {
		return mEchoCan;
	}

	public long getHalfDuplexEchoCanThreshold() {
		return mHalfDuplexEchoCanThreshold;
	}

	public long getHalfDuplexEchoCanTrailerLength() {
		return mHalfDuplexEchoCanTrailerLength;
	}

	public boolean isUdpSipEnabled() {
		return mUdpSipEnabled;
	}

	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	public int getPlaybackPixelFormat() {
		return mPlaybackPixelFormat;
	}
}
