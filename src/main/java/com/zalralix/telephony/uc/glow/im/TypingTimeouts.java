/*
 * Turns a JSON map of user IDs to last-typing timestamps into typing on/off callbacks.
 * updateTypingNotifications starts a one-shot Handler timeout per user who typed recently and
 * clears it on an explicit stop. setIsTyping records each state in mTypers and notifies the
 * listener. mTypingTimeouts holds a user's entry only while a timeout for that user is pending.
 */
package com.zalralix.telephony.uc.glow.im;

import android.os.Handler;

import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TypingTimeouts {
    private static final String LOG_TAG = "TypingTimeouts";
    private Room mRoom;
    private Map<String, Boolean> mTypers;
    private Map<String, Runnable> mTypingTimeouts;
    private OnTypingListener mOnTypingListener;
    private Handler mHandler;

    /**
     * Typing is shown only for timestamps younger than this, and is cleared this long after the
     * timestamp that started it.
     */
    private static final int TYPING_TIMEOUT_MS = 10000;

    public interface OnTypingListener {
        void onTypingChange(String ucid, UnifiedContact uc, boolean isTyping);
    }

    /**
     * TypingTimeout constructor
     *
     * @param handler the Handler to use for Runnable timeout callbacks
     * @param room the current room
     * @param onTypingListener an OnTypingListener to listen for typing changes
     */
    public TypingTimeouts(Handler handler, Room room, OnTypingListener onTypingListener) {
        mHandler = handler;
        mRoom = room;
        mTypingTimeouts = new HashMap<String, Runnable>();
        mTypers = new HashMap<String, Boolean>();
        mOnTypingListener = onTypingListener;
    }

    public void setOnTypingListener(OnTypingListener onTypingListener) {
        mOnTypingListener = onTypingListener;
    }

    public void setRoom(Room room) {
        mRoom = room;
    }

    public void setFromJson(String typingData) {
        updateTypingNotifications(typingData);
    }

    /**
     * Expects a JSON object whose values are epoch milliseconds. On a JSONException the keys
     * handled before the bad value keep their changes.
     */
    private void updateTypingNotifications(String currentTyping) {
        Log.d(LOG_TAG, "TYPING " + currentTyping);
        try {
            JSONObject json = new JSONObject(currentTyping);
            long timeNow = new Date().getTime();

            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                final String key = (String) keys.next();

                // Don't show self-notifications except on solo groups
                String selfSipUsername = LoginManager.getInstance().getSipUsername();
                if (!key.equals(selfSipUsername) || mRoom.isSelfChat()) {

                    long lastTyping = json.getLong(key);
                    // A user who already has a pending timeout is skipped, so newer timestamps do
                    // not push back the timer started by the first one.
                    if (timeNow - lastTyping > 0 &&
                            timeNow - lastTyping < TYPING_TIMEOUT_MS &&
                            mTypingTimeouts.get(key) == null) {
                        if (mTypingTimeouts.get(key) == null) {
                            Runnable typingTimeout = new Runnable() {
                                @Override
                                public void run() {
                                    // The entry is gone if a zero timestamp already cleared this
                                    // user, so nothing is reported twice.
                                    if (mTypingTimeouts.get(key) != null) {
                                        Log.i(LOG_TAG, key + "is no longer typing (timeout)");
                                        setIsTyping(key, false);
                                        mTypingTimeouts.remove(key);
                                    }
                                }
                            };
                            mTypingTimeouts.put(key, typingTimeout);
                            // The timeout fires when the 10 s window ends. A timestamp 3000 ms old
                            // gives a delay of 10000 - 3000 = 7000 ms.
                            mHandler.postDelayed(typingTimeout,
                                    TYPING_TIMEOUT_MS - (timeNow - lastTyping));
                            Log.d(LOG_TAG, key + " is typing");
                            setIsTyping(key, true);
                        }
                    } else if (lastTyping == 0) {
                        Log.d(LOG_TAG, key + " stopped typing");
                        // TODO: Only show this if we had previously shown
                        // the user typing
                        setIsTyping(key, false);
                        // Cancelling the posted Runnable keeps it from firing a second "not
                        // typing" callback later.
                        Runnable r = mTypingTimeouts.get(key);
                        if (r != null) {
                            mHandler.removeCallbacks(r);
                        }
                        mTypingTimeouts.remove(key);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot update typing notification : " + e);
        }
    }

    /**
     * The contact passed on is the first one found while scanning mTypers in HashMap order among
     * members still typing. It is looked up in the room first, then in the UC store. It need not
     * belong to key, and it is null when no typer resolves.
     */
    private void setIsTyping(String key, boolean isTyping) {
        UnifiedContact uc = null;
        mTypers.put(key, isTyping);
        for (String ucid : mTypers.keySet()) {
            if (mTypers.get(ucid)) {
                Room.RoomMember rm = mRoom.getMember(ucid);
                if (rm != null) {
                    uc = rm.getUnifiedContact();
                }
                if (uc == null) {
                    uc = UCApplication.getUCStore().getUnifiedContactByUcid(ucid);
                }
                if (uc != null) {
                    break;
                }
            }
        }
        mOnTypingListener.onTypingChange(key, uc, isTyping);
    }
}
