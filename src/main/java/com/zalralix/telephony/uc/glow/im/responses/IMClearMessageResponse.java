/*
 * Turns a clear-message path into deletions in the local message store. The constructor uses the
 * path type to choose between clearing one message and clearing a batch, and captures the
 * identifiers or cutoff time needed. process then deletes and asks the glow store to reprocess
 * that room's summary.
 */
package com.zalralix.telephony.uc.glow.im.responses;

import android.content.Context;

import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;

import org.json.JSONException;

public class IMClearMessageResponse extends IMResponse {
	
	private static final String LOG_TAG = "IMClearMessageResponse";
	
	private ClearType mType;
	private String mRoomId;
	private String mSenderId;
	private String mMessageId;
	private long mTimestamp;
	
	public enum ClearType {
		SINGLE, GROUP
	}
	
	/**
	 * Path field 0 is the room. A single clear reads the sender and message id from fields 1 and
	 * 2, while a group clear takes its cutoff from the response timestamp. Any other path type is
	 * rejected with IllegalArgumentException.
	 */
	public IMClearMessageResponse(GlowResponse response, GlowPathUtils.GlowPath gPath) throws IllegalArgumentException, JSONException {
		super(response);
		
		mRoomId = gPath.mFields.get(0);
		
		if (gPath.mType == GlowPathUtils.GlowPath.GlowPathType.CLEAR_SINGLE_MESSAGE) {
			mType = ClearType.SINGLE;
			mSenderId = gPath.mFields.get(1);
			mMessageId = gPath.mFields.get(2);
		} else if (gPath.mType == GlowPathUtils.GlowPath.GlowPathType.CLEAR_MESSAGES) {
			mType = ClearType.GROUP;
			mTimestamp = response.getResponse().getTimestamp();
		} else {
			throw new IllegalArgumentException("Unknown type: " + gPath.mType);
		}
	}

	@Override
	public boolean process(UCContext ucContext, Context appContext) {
		switch (mType) {
		case SINGLE :
			Log.d(LOG_TAG, "Deleting " + mRoomId + " / " + mSenderId + " / " + mMessageId);
			ucContext.getGlowMessageStore().deleteMessage(mMessageId, mRoomId, mSenderId, null);
			UCApplication.getGlowStore().reprocessSummary(mRoomId);
			break;
		case GROUP :
			Log.d(LOG_TAG, "Deleting all messages in " + mRoomId + " with a TS earlier than " + mTimestamp);
			ucContext.getGlowMessageStore().removeMessagesInRoom(mRoomId, mTimestamp);
			UCApplication.getGlowStore().reprocessSummary(mRoomId);
			break;
		}
		
		return true;
	}

}
