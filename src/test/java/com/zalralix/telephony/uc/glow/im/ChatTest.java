package com.zalralix.telephony.uc.glow.im;

import static com.zalralix.telephony.uc.glow.im.GlowPeer.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Chat jobs of the app (user A) with other users, who are driven over HTTP at the Glow stand-in. */
@RunWith(AppTestRunner.class)
public class ChatTest {
    private String me;

    @Test
    public void oneToOneMessagesReachTheOtherSideAndComeBackDeliveredAndRead() throws Exception {
        final GlowPeer b = new GlowPeer("07700 900201");
        signInKnowing("07700 900202", b);
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, b.ucid});
        ChatActivity chat = openChat(room, b.ucid);

        EditText text = (EditText) chat.findViewById(R.id.sendText);
        text.setText("hello");
        chat.findViewById(R.id.send).performClick();
        // An empty message is not sent.
        chat.findViewById(R.id.send).performClick();
        text.setText("again");
        chat.findViewById(R.id.send).performClick();

        // B is told of the room and finds both messages in it, in order.
        b.await("/uc/users/" + b.ucid + "/", ".*/rooms/v2/" + room);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return b.get("/uc/rooms/v2/" + room + "/messages/").size() == 2;
            }
        });
        List<JSONObject> msgs = b.get("/uc/rooms/v2/" + room + "/messages/");
        assertEquals("hello", msgs.get(0).getJSONObject("data").getString("body"));
        assertEquals("again", msgs.get(1).getJSONObject("data").getString("body"));

        // B's client acknowledges both; A's store shows them delivered and read.
        for (JSONObject m : msgs) {
            String feedback = "/uc/rooms/v2/" + room + "/feedback/" + me + "/" + messageId(m) + "/" + b.ucid + "/peer/";
            b.put(feedback + "received", "application/json", "{}");
            b.put(feedback + "read", "application/json", "{}");
        }
        final String last = messageId(msgs.get(1));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Message m = UCApplication.getGlowStore().getMessage(last, room, me);
                return m != null && m.getDeliveredTimestamp(b.ucid) != null && m.getReadTimestamp(b.ucid) != null;
            }
        });
    }

    @Test
    public void typingAndPresenceReachTheOtherSide() throws Exception {
        final GlowPeer b = new GlowPeer("07700 900211");
        signInKnowing("07700 900212", b);
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, b.ucid});
        ChatActivity chat = openChat(room, b.ucid);

        // A's app is connected, so B sees A online; A types and B sees it.
        assertEquals("ONLINE", b.await("/uc/bots/presence/output/" + me + "/state", ".*").getString("data"));
        ((EditText) chat.findViewById(R.id.sendText)).setText("h");
        assertEquals(true, b.await("/uc/rooms/v2/" + room + "/typing/", ".*/" + me).getJSONObject("data").has("typing"));

        // B's client connects and types; A's contact shows B online and the room shows B typing.
        b.poll();
        b.put("/uc/rooms/v2/" + room + "/typing/" + b.ucid, "application/json", "{\"typing\":" + System.currentTimeMillis() + "}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact bob = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900211");
                return bob.getPresence() == UnifiedContact.Presence.ONLINE && typing(room).contains(b.ucid);
            }
        });
    }

    @Test
    public void groupRoomIsCreatedRetitledChangedAndLeft() throws Exception {
        final GlowPeer b = new GlowPeer("07700 900221");
        final GlowPeer c = new GlowPeer("07700 900222");
        final GlowPeer d = new GlowPeer("07700 900223");
        signInKnowing("07700 900220", b, c, d);

        // Two recipients make a group room, created by A and announced to B and C.
        final Room room = GlowMessageSender.getInstance().createRoom(new String[] {b.ucid, c.ucid}, "Group");
        final String id = room.getRoomId();
        assertEquals(me, id.split("/")[0]);
        b.await("/uc/users/" + b.ucid + "/", ".*/rooms/v2/" + id);
        c.await("/uc/rooms/v2/" + id + "/metadata/users/invited/", ".*/" + c.ucid);

        // B joins with its own client: A's member list follows.
        b.put("/uc/rooms/v2/" + id + "/metadata/users/joined/" + b.ucid, "application/json", "{\"senderAddress\":\"uc+msisdn:447700900221\"}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UCApplication.getGlowStore().getMembershipState(id, b.ucid) == Room.RoomMember.Membership.JOINED;
            }
        });

        GlowMessageSender.getInstance().setTopicInRoom(room, "Plans");
        assertEquals("Plans", b.await("/uc/rooms/v2/" + id + "/metadata/", ".*/topic").getString("data"));

        GlowMessageSender.getInstance().addMembersToRoom(room, Arrays.asList(new BasicNameValuePair(d.ucid, "Dan")));
        d.await("/uc/rooms/v2/" + id + "/metadata/users/invited/", ".*/" + d.ucid);
        GlowConnection glow = (GlowConnection) UCApplication.getUCContext().getConnectionManager().getConnection("GLOW_IM");
        new RoomLeaver(glow, room, d.ucid).leaveRoom(new RoomLeaver.OnRoomLeaverListener() {
            @Override
            public void onRoomLeft(Room left) {
            }

            @Override
            public void onFailedRoomLeave(Room left) {
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return d.get("/uc/rooms/v2/" + id + "/metadata/users/invited/" + d.ucid).isEmpty();
            }
        });

        GlowMessageSender.getInstance().leaveRoom(room);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return b.get("/uc/rooms/v2/" + id + "/metadata/users/joined/" + me).isEmpty();
            }
        });
    }

    /** Signs the app in as a new user whose phone book holds the peers; waits until they are known as app users. */
    private void signInKnowing(String number, final GlowPeer... peers) throws Exception {
        DeviceContacts.install();
        for (GlowPeer p : peers) {
            DeviceContacts.add("Peer", p.number, p.number, null);
        }
        me = SignedIn.as("GB", number).getString("sdk_username");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (GlowPeer p : peers) {
                    UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(p.ucid);
                    if (uc == null || !uc.isUcUser()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Opens the chat screen with one other user as the contact screen does; waits for its room. */
    private ChatActivity openChat(final String room, final String other) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {other});
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UCApplication.getGlowStore().getRoom(room, me) != null;
            }
        });
        return chat;
    }

    private static String messageId(JSONObject message) throws Exception {
        return message.getString("id").split("/")[8];
    }

    private static String typing(String room) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UCContentProvider.CONTENT_URI_ROOMS,
                new String[] {"typing"}, "room_id=?", new String[] {room}, null);
        String typing = c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        c.close();
        return typing;
    }
}
