/*
 * Hides a chat room from the summary unless it has newer activity. The room id from path field 0
 * and the response timestamp are captured up front, and process passes both to the store's
 * conditional removal.
 */
package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;

import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;

import org.json.JSONException;

public class IMHideRoomResponse extends IMResponse {
	
	private static final String LOG_TAG = "IMHideRoomResponse";
	
	private String mRoomId;
	private long mTimestamp;
	
	public IMHideRoomResponse(GlowResponse response, GlowPathUtils.GlowPath gPath)
			throws IllegalArgumentException, JSONException {
		super(response);

		mRoomId = gPath.mFields.get(0);
		mTimestamp = response.getResponse().getTimestamp();
	}

	@Override
	public boolean process(UCContext ucContext, Context appContext) {
		Log.d(LOG_TAG, "Hiding room " + mRoomId + " if TS is earlier than " + mTimestamp);
		// A false result means the room has later messages; it is only logged.
		boolean success = UCApplication.getGlowStore().removeChatSummaryEntryIfOlder(mRoomId, mTimestamp);
		Log.d(LOG_TAG, success ? "Room hidden" : "There have since been messages, ignored");
		return true;
	}

}
