/*
 * Base activity for attachment screens that turns the launching Intent into a stored Glow message.
 * On create, it reads three string extras (message, room and sender ids), looks the message up in
 * the application's Glow store and builds a GlowAttachmentMonitor for it. A subclass such as
 * ImageWebViewActivity calls super.onUCCreate first and then reads getMessage() and
 * getGlowAttachmentMonitor(). If the lookup fails, the activity is finished and the monitor stays
 * null. The monitor is cleaned up in onDestroy.
 */
package com.zalralix.telephony.uc.activity.attachments;

import android.content.Intent;
import android.os.Bundle;

import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.attachments.GlowAttachmentMonitor;
import com.zalralix.telephony.uc.logging.Log;

/**
 * This class handles the resolution of a Glow message from an incoming Intent
 * plus attachment downloads and their progress.
 */
public abstract class AttachmentFragmentActivity extends UCFragmentActivity {
    public static final String LOG_TAG = "GlowAttachmentFragmentActivity";

    /**
     * These are the Intent extra keys for the message lookup. All three must be present as
     * strings, or the lookup is skipped.
     */
    public static final String KEY_MESSAGE_MSGID = "message_id";
    public static final String KEY_MESSAGE_ROOMID = "message_room_id";
    public static final String KEY_MESSAGE_SENDERID = "message_sender_id";

    /**
     * Both fields are written only by getMessage(Intent). mMessage may hold null after a failed
     * store lookup, and the monitor is created only when a message is found.
     */
    private Message mMessage;
    private GlowAttachmentMonitor mGlowAttachmentMonitor;

    @Override
    public void onUCCreate(Bundle savedInstanceState) {
        // finish() only schedules the activity's end and does not return from a subclass's
        // onUCCreate, so code after its super call still runs.
        if (!getMessage(getIntent())) {
            Log.e(LOG_TAG, "Cannot get message from intent. Terminating.");
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The monitor is null whenever the message lookup failed, so cleanup is guarded.
        if (mGlowAttachmentMonitor != null)
            mGlowAttachmentMonitor.cleanUp();
    }

    public GlowAttachmentMonitor getGlowAttachmentMonitor() {
        return mGlowAttachmentMonitor;
    }

    public Message getMessage() {
        return mMessage;
    }

    /**
     * Returns true only when the intent is non-null, all three ids are present and the store
     * returns a message. For example, if the room id extra is missing, it logs the extras and
     * returns false without querying the store.
     */
    private boolean getMessage(Intent intent) {
        boolean success = false;

        if (intent != null) {
            String messageId = intent.getStringExtra(AttachmentFragmentActivity.KEY_MESSAGE_MSGID);
            String roomId = intent.getStringExtra(AttachmentFragmentActivity.KEY_MESSAGE_ROOMID);
            String senderId = intent.getStringExtra(AttachmentFragmentActivity.KEY_MESSAGE_SENDERID);

            if (messageId != null && roomId != null && senderId != null) {
                mMessage = UCApplication.getGlowStore().getMessage(messageId, roomId, senderId);
                if (mMessage != null) {
                    mGlowAttachmentMonitor = new GlowAttachmentMonitor(getApplicationContext(), mMessage);
                    success = true;
                } else
                    Log.e(LOG_TAG, "Cannot find message for " + messageId + " " + roomId + " " + senderId);
            } else
                Log.e(LOG_TAG, "Missing message extras: " + messageId + " " + roomId + " " + senderId);
        }

        return success;
    }

}
