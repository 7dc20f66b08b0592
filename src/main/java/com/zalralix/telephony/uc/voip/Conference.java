package com.zalralix.telephony.uc.voip;

import android.content.Context;
import android.text.TextUtils;

import com.zalralix.softphone.User;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.logging.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Manages glow conferences
 *
 */
public class Conference {
	/**
	 * Holds the participant ucids and resolves or creates the room and topic for them.
	 */
	private static final String LOG_TAG = "Conference";
	private Context mContext;
	private String[] mUcids;
	private Room mRoom;
	private String mConferenceTopic;
	
	public Conference(Context c, String[] ucids) {
		mContext = c.getApplicationContext();
		mUcids = ucids;
	}
	
	public Conference(Context c, Collection<User> users) {
		mContext = c.getApplicationContext();
		// convert users to ucid array
		mUcids = new String[users.size()];
		int count = 0;
		for (User u : users) {
			mUcids[count++] = u.getUsername();
		}
	}
	
	/**
	 * Looks up the existing room or creates a new one for the conference
	 * @param roomId - the existing room id, may be null
	 */
	public void process(String roomId) {
		if(roomId != null) {
			mRoom = UCApplication.getGlowStore().getRoom(roomId, LoginManager.getInstance().getSipUsername());
			mConferenceTopic = mRoom.getTopic();
			
			if (TextUtils.isEmpty(mConferenceTopic)) {
				mConferenceTopic = createTopic();
			}			
		}
		
		// Once mRoom is set, later process calls without a room id keep it and create no new room.
		if (mRoom == null) {
			mConferenceTopic = createTopic();
			// createRoom may yield null, and getUserData then returns null.
			mRoom = GlowMessageSender.getInstance().createRoom(mUcids, mConferenceTopic);
			Log.i(LOG_TAG, "Conference.process() produced " + (mRoom == null ? "null room" : mRoom.getRoomId()));
		}
	}
	
	/**
	 * Creates a topic based on the current date
	 * @return the conference label followed by the day and month
	 */
	private String createTopic() {
		Date d = Calendar.getInstance().getTime();
        // Locale.US keeps the digits ASCII. Day 5 of month 3 formats as " 05/03", with a leading
        // space separating it from the label.
        SimpleDateFormat sdf = new SimpleDateFormat(" dd/MM", Locale.US);
		return mContext.getString(R.string.conference) + sdf.format(d);
	}
	
	/**
	 * Gets the conference topic if process() has been called
	 * @return the topic, or null before process() has set one
	 */
	public String getConferenceTopic() {
		return mConferenceTopic;
	}
	
	/**
	 * Gets the user data to be used when adding to a call group
	 * @return - the call group user data, or null if there is no room
	 */
	public String getUserData() {
		return mRoom == null ? null : GlowPathUtils.getCallGroupUserData(mRoom.getRoomId(), LoginManager.getInstance().getMsisdn(mContext));
	}
}
