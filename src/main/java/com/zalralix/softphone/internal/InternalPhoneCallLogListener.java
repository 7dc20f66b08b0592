/*
 * Single callback that receives a call's statistics blob together with its log schema, call id and
 * user agent.
 */
package com.zalralix.softphone.internal;

/**
 * Receives the statistics blob the engine generates at the end of a call.
 */
public interface InternalPhoneCallLogListener {
	public void onCallLogsGenerated(byte[] blob, String logSchema, String callId, String userAgent);
}
