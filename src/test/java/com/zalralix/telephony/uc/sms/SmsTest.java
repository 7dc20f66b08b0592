/*
 * Drives one SMS conversation: sign in, wait for the device contact Sam to reach the store, open
 * his details and follow the SMS button into ChatActivity. That chat screen and its text field
 * then serve three sends in order, each relying on what the one before left. The first send
 * accepts the cost prompt and is refused; the second reaches the shadow SmsManager once an isms
 * service and a messaging app exist; the third fails with the radio off. Success is checked on the
 * chat server through GlowPeer, and failure in the content provider.
 */
package com.zalralix.telephony.uc.sms;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.android.internal.telephony.ISms;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.activity.UserActivity;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.GlowPeer;
import com.zalralix.telephony.uc.glow.im.Message;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Job 18: an SMS to a contact who does not use the app, sent by the phone and mirrored into the chat. */
@RunWith(AppTestRunner.class)
public class SmsTest {

    @Test
    public void smsFromTheContactScreenIsSentAndMirroredIntoTheChat() throws Exception {
        DeviceContacts.install();
        // The number is given in national form, but the lookups below use +447700900451, so the
        // test relies on the app converting it for the GB account signed in next.
        DeviceContacts.add("Sam", "Sms", "07700 900451", null);
        // Supplies sdk_username, the chat id that goes into the room id, and access_token, which
        // is used to read the room from the server.
        final JSONObject me = SignedIn.as("GB", "07700 900450");
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UCApplication.getUCStore().getUnifiedContactByNumber("+447700900451") != null;
            }
        });
        UnifiedContact sam = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900451");

        // Contact details as the contact list opens them; the SMS button leads to Sam's SMS chat.
        Bundle args = new Bundle();
        args.putInt("landing_contact_list_index", 0);
        args.putStringArray("unified_contact_id_list", new String[] {sam.getContactId()});
        final UserActivity details = Robolectric.buildActivity(UserActivity.class,
                ActivityTransitionManager.getInstance().makeTransition(app, "SCREEN_CONTACT_DETAILS", null, args)).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.findViewById(R.id.fragment_contact_details_sms_button) != null;
            }
        });
        details.findViewById(R.id.fragment_contact_details_sms_button).performClick();
        // Robolectric records the started intent without launching it, and ChatActivity is built
        // from that same intent so it gets Sam's extras.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        final String ucid = me.getString("sdk_username");
        // Built from the chat id and Sam's international number; the room wait, the server query
        // and the database query all address this id.
        final String room = GlowPathUtils.createSmsRoomId(ucid, "+447700900451");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UCApplication.getGlowStore().getRoom(room, ucid) != null;
            }
        });

        // The first SMS asks to accept its cost; a phone without an SMS app then refuses it and keeps the text.
        EditText text = (EditText) chat.findViewById(R.id.sendText);
        text.setText("hello by sms");
        // The first click opens an AlertDialog for the SMS cost, and its positive button lets the
        // send go ahead.
        chat.findViewById(R.id.send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.sms_cannot_send), ShadowToast.getTextOfLatestToast());
        // The kept text is what the next click sends, without being set again.
        assertEquals("hello by sms", text.getText().toString());

        // On a phone that can send SMS, with its messaging app, the SMS goes to the phone's SMS manager.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            // asBinder returns a fresh Binder so that isms has a binder to register.
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // A messaging activity for ACTION_SENDTO smsto: makes the package manager report an SMS
        // app.
        Intent smsApp = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:12345"));
        ResolveInfo messaging = new ResolveInfo();
        messaging.activityInfo = new ActivityInfo();
        messaging.activityInfo.packageName = "com.example.messaging";
        messaging.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(smsApp, messaging);
        // No dialog is answered here, because the cost was accepted on the first send.
        chat.findViewById(R.id.send).performClick();
        // The app sends through sendMultipartTextMessage even for this short text, with the whole
        // body in part 0.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+447700900451", sent.getDestinationAddress());
        assertEquals("hello by sms", sent.getParts().get(0));

        // The phone reports it sent: the message is mirrored into the SMS room on the chat server.
        sent.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        // The mirror follows the RESULT_OK report, so the room is polled until it holds exactly
        // one message with this body.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reads the server's copy of the room with the user's access token, not the local
                // database.
                List<JSONObject> msgs = GlowPeer.get(me.getString("access_token"), "/uc/rooms/v2/" + room + "/messages/");
                return msgs.size() == 1 && "hello by sms".equals(msgs.get(0).getJSONObject("data").getString("body"));
            }
        });

        // An SMS the phone cannot send (radio off) is marked not sent, with a toast saying why.
        text.setText("no signal");
        chat.findViewById(R.id.send).performClick();
        // Read again because the last-sent record and its sent intent now belong to this send.
        sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("no signal", sent.getParts().get(0));
        sent.getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.check_airplane_mode)));
        // Sorting by descending _id puts the room's newest row, the failed message, first.
        Cursor c = app.getContentResolver().query(UCContentProvider.CONTENT_URI_MESSAGES, null, "room_id=?", new String[] {room}, "_id DESC");
        assertTrue(c.moveToFirst());
        assertEquals("no signal", c.getString(c.getColumnIndexOrThrow("msg_body")));
        // The state column holds the MessageState ordinal.
        assertEquals(Message.MessageState.NOT_SENT_OUTGOING_SMS.ordinal(), c.getInt(c.getColumnIndexOrThrow("msg_state")));
        c.close();
        // Read at once, without waiting: the failed SMS was never mirrored, so the server still
        // has one message.
        assertEquals(1, GlowPeer.get(me.getString("access_token"), "/uc/rooms/v2/" + room + "/messages/").size());
    }
}
