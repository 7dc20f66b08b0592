package com.zalralix.telephony.uc.glow.im;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.fragments.SettingsInUseTest;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;
import com.zalralix.telephony.uc.util.EmojiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Chat jobs of the app (user A) with other users, who are driven over HTTP at the Glow stand-in. */
@RunWith(AppTestRunner.class)
public class ChatTest {
    /**
     * Every controller started through show, in start order; leaveScreens closes them, and the
     * group test reads element 0 to reach the first chat screen it opened.
     */
    private final List<ActivityController<ChatActivity>> shown = new ArrayList<ActivityController<ChatActivity>>();
    /**
     * A's sdk_username from the latest sign-in; it is null until signInKnowing runs.
     */
    private String me;

    @Test
    public void oneToOneMessagesReachTheOtherSideAndComeBackDeliveredAndRead() throws Exception {
        final GlowPeer b = new GlowPeer("07700 900201");
        signInKnowing("07700 900202", b);
        // The one-to-one room id is derived from both user ids, so the test knows the room's
        // server path before the app creates the room.
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, b.ucid});
        ChatActivity chat = openChat(room, b.ucid);

        EditText text = (EditText) chat.findViewById(R.id.sendText);
        text.setText("hello");
        // Sending clears the field, which is why the next click finds it empty; the wait below
        // expects exactly four messages, so that click must add none.
        chat.findViewById(R.id.send).performClick();
        // An empty message is not sent.
        chat.findViewById(R.id.send).performClick();
        text.setText("again");
        chat.findViewById(R.id.send).performClick();
        // From the emoji keyboard: an emoji goes as its text code, a lone sticker as a sticker.
        chat.findViewById(R.id.chat_select_emoticon_icon).performClick();
        ViewPager keyboard = (ViewPager) chat.findViewById(R.id.emoji_pager);
        // Page 1 yields the first emoji of category 0, sent as its text code, and page 0 yields
        // the sticker asserted as sticker_1.png; the assertions below tie each page to what it
        // sends.
        pick(keyboard, 1);
        chat.findViewById(R.id.send).performClick();
        pick(keyboard, 0);
        chat.findViewById(R.id.send).performClick();

        // B is told of the room and finds both messages in it, in order.
        b.await("/uc/users/" + b.ucid + "/", ".*/rooms/v2/" + room);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Four messages are expected: hello, again, the emoji and the sticker. Any extra
                // message would keep the count from ever equalling 4, and the wait would never
                // succeed.
                return b.get("/uc/rooms/v2/" + room + "/messages/").size() == 4;
            }
        });
        List<JSONObject> msgs = b.get("/uc/rooms/v2/" + room + "/messages/");
        assertEquals("hello", msgs.get(0).getJSONObject("data").getString("body"));
        assertEquals("again", msgs.get(1).getJSONObject("data").getString("body"));
        assertEquals(EmojiUtils.AppleEmoji.getEmojiListByCategory(0).get(0).getStringCode(), msgs.get(2).getJSONObject("data").getString("body"));
        JSONObject sticker = msgs.get(3).getJSONObject("data").getJSONArray("attachments").getJSONObject(0).getJSONObject("content");
        assertEquals("sticker", sticker.getString("type"));
        assertEquals("sticker_1.png", sticker.getString("sticker"));

        // B's client acknowledges both; A's store shows them delivered and read.
        for (JSONObject m : msgs) {
            // The feedback path names the room, the sender (A), the message id and the receiver
            // (B), then "peer"; the same prefix takes "received" and then "read".
            String feedback = "/uc/rooms/v2/" + room + "/feedback/" + me + "/" + messageId(m) + "/" + b.ucid + "/peer/";
            b.put(feedback + "received", "application/json", "{}");
            b.put(feedback + "read", "application/json", "{}");
        }
        // Only the second message ("again") is checked; once both of its timestamps for B are
        // stored, the acknowledgements have reached A's store.
        final String last = messageId(msgs.get(1));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Message m = UCApplication.getGlowStore().getMessage(last, room, me);
                return m != null && m.getDeliveredTimestamp(b.ucid) != null && m.getReadTimestamp(b.ucid) != null;
            }
        });

        // B's client posts a notice. Shown in a row that one of A's own messages used, its time
        // still reads on the list's background.
        b.put("/uc/rooms/v2/" + room + "/metadata/users/joined/" + b.ucid, "application/json", "{\"senderAddress\":\"uc+msisdn:447700900201\"}");
        // The message id is built from the current time in milliseconds and a fixed suffix, so
        // each run posts under a new id.
        b.put("/uc/rooms/v2/" + room + "/messages/" + b.ucid + "/" + System.currentTimeMillis() + "-2b2/body", "application/json",
                "{\"body\":\"Teodor is travelling\",\"bodymimetype\":\"text/plain\",\"bodytype\":\"notice\",\"senderAddress\":\"uc+msisdn:447700900201\"}");
        final ListView list = ((PullToRefreshListView) chat.findViewById(R.id.listMessages)).getRefreshableView();
        // rows[0] will hold the list position of A's "again" message and rows[1] that of the
        // notice; both stay -1 until found. An array is used because the anonymous callable cannot
        // assign to a local.
        final int[] rows = {-1, -1};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getCount(); i++) {
                    Object item = list.getItemAtPosition(i);
                    if (item instanceof Message && "again".equals(((Message) item).getBody())) {
                        rows[0] = i;
                    } else if (item instanceof Message && "notice".equals(((Message) item).getBodyType())) {
                        rows[1] = i;
                    }
                }
                return rows[0] >= 0 && rows[1] >= 0;
            }
        });
        // The notice row is built with the "again" row's view as convertView, so the adapter
        // reuses a view last bound to one of A's own messages; this checks that the own-message
        // timestamp colour is not carried over.
        View row = list.getAdapter().getView(rows[1], list.getAdapter().getView(rows[0], null, list), list);
        int time = ((TextView) row.findViewById(R.id.msg_timestamp)).getCurrentTextColor();
        // Luminance runs from 0 for black to 1 for white, so a value under 0.3 means dark
        // timestamp text.
        assertTrue(Color.luminance(time) < 0.3f);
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
        // A single typed character is enough; the check only needs a "typing" key in A's typing
        // entry for the room.
        assertEquals(true, b.await("/uc/rooms/v2/" + room + "/typing/", ".*/" + me).getJSONObject("data").has("typing"));

        // B's client connects and types; A's contact shows B online and the room shows B typing.
        b.poll();
        // The typing value is a timestamp in milliseconds.
        b.put("/uc/rooms/v2/" + room + "/typing/" + b.ucid, "application/json", "{\"typing\":" + System.currentTimeMillis() + "}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact bob = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900211");
                // typing(room) returns the room's typing column as a string, so contains looks for
                // B's id anywhere within it.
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
        show(chatWith(b.ucid, c.ucid));
        // created[0] ends up as the last room in the store that is not one-to-one; a one-to-one
        // room later in the list leaves the earlier pick in place.
        final Room[] created = new Room[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Room r : UCApplication.getGlowStore().getRooms(me, null, null)) {
                    created[0] = r.isOneToOneChat() ? created[0] : r;
                }
                return created[0] != null;
            }
        });
        final Room room = created[0];
        final String id = room.getRoomId();
        // A group room's id begins with its creator's id as the first path segment.
        assertEquals(me, id.split("/")[0]);
        b.await("/uc/users/" + b.ucid + "/", ".*/rooms/v2/" + id);
        // C is checked only for an invitation; C never joins in this test.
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

        // Each member is given as a pair of ucid and display name.
        GlowMessageSender.getInstance().addMembersToRoom(room, Arrays.asList(new BasicNameValuePair(d.ucid, "Dan")));
        d.await("/uc/rooms/v2/" + id + "/metadata/users/invited/", ".*/" + d.ucid);
        GlowConnection glow = (GlowConnection) UCApplication.getUCContext().getConnectionManager().getConnection("GLOW_IM");
        // RoomLeaver is run with D's id, which removes D's invitation. Both listener callbacks are
        // empty because the result is checked on the server, where D's invited entry must become
        // empty.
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

        // B changes the group picture. Each change shows as a row of A's group chat.
        b.put("/uc/rooms/v2/" + id + "/metadata/group_icon", "application/json", "{\"icon_url\":\"http://127.0.0.1:" + StandIn.start() + "/none.png\"}");
        final ListView list = ((PullToRefreshListView) shown.get(0).get().findViewById(R.id.listMessages)).getRefreshableView();
        // A's own number, in the form in which the topic and kick rows name A.
        final String a = "+447700900220";
        final String dan = UCApplication.getUCStore().getUnifiedContactByUcid(d.ucid).getLabel();
        final String bob = UCApplication.getUCStore().getUnifiedContactByUcid(b.ucid).getLabel();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Quote characters are stripped from the kick text before searching, so the search
                // matches the row's text without them.
                return SettingsInUseTest.find(list, list.getContext().getString(R.string.chat_meta_topic_change, a, "Plans")) != null
                        && SettingsInUseTest.find(list, list.getContext().getString(R.string.chat_kicked, a, dan).replace("\"", "")) != null
                        && SettingsInUseTest.find(list, list.getContext().getString(R.string.chat_meta_image_change, bob)) != null;
            }
        });

        // Leaving is confirmed from B's side, when A's joined entry for the room becomes empty.
        GlowMessageSender.getInstance().leaveRoom(room);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return b.get("/uc/rooms/v2/" + id + "/metadata/users/joined/" + me).isEmpty();
            }
        });
    }

    @Test
    public void imageAttachmentUploadsAndDownloads() throws Exception {
        final GlowPeer b = new GlowPeer("07700 900241");
        signInKnowing("07700 900242", b);
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, b.ucid});
        // The decoded image is written to the cache directory so it can be shared into the chat by
        // file URI, the same way a gallery share would provide it.
        final byte[] png = Base64.decode(PNG, Base64.DEFAULT);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(png);
        out.close();

        // Shared from the gallery into a chat: the image is uploaded and announced in a message.
        Intent share = chatWith(b.ucid).putExtra(ChatActivity.EXTRAS_KEY_ATTACHMENT_URI, Uri.fromFile(photo).toString());
        show(share);
        // Waits for a message body in the room and takes the first attachment's content from it.
        JSONObject content = b.await("/uc/rooms/v2/" + room + "/messages/", ".*/body").getJSONObject("data")
                .getJSONArray("attachments").getJSONObject(0).getJSONObject("content");
        assertEquals("image", content.getString("type"));
        // The message goes out once its thumbnail is up; the picture itself may still be on its way.
        final String url = content.getString("url");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    // A FileNotFoundException means the picture is not uploaded yet, so the
                    // condition returns false and the wait goes on.
                    return Arrays.equals(png, b.download(url));
                } catch (FileNotFoundException e) {
                    return false;
                }
            }
        });

        // The app fetches the attachment (over https, with its token) as the chat list does to show it.
        final byte[][] fetched = new byte[1][];
        ImageLoader.createThumbnailLoader(RuntimeEnvironment.getApplication()).requestAsync(Uri.parse(content.getString("url")), null,
                new ImageLoaderCallback.StreamCallback() {
                    @Override
                    public void onLoaded(Uri imageUri, InputStream data, Object context) {
                        fetched[0] = GlowPeer.readAll(data);
                    }
                });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fetched[0] != null;
            }
        });
        assertArrayEquals(png, fetched[0]);
    }

    @Test
    public void catchUpAfterReconnectBringsMessagesSentWhileAway() throws Exception {
        final GlowPeer b = new GlowPeer("07700 900231");
        signInKnowing("07700 900232", b);
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, b.ucid});
        ActivityController<ChatActivity> chat = show(chatWith(b.ucid));
        waitForRoom(room);
        b.await("/uc/rooms/v2/" + room + "/metadata/users/invited/", ".*/" + b.ucid);

        // A leaves the app: ten seconds later the app disconnects from Glow and goes offline.
        chat.pause().stop();
        // The first idle runs work already posted by the stop. The next call moves the looper
        // clock 11 seconds forward, past the ten-second delay before the app disconnects.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Only the first entry of the presence state is read.
                return "OFFLINE".equals(b.get("/uc/bots/presence/output/" + me + "/state").get(0).getString("data"));
            }
        });
        // A new id for B's message, used both to post it and to look it up in A's store with B as
        // sender.
        final String away = System.currentTimeMillis() + "-1a1";
        // B joins the room before posting into it.
        b.put("/uc/rooms/v2/" + room + "/metadata/users/joined/" + b.ucid, "application/json", "{\"senderAddress\":\"uc+msisdn:447700900231\"}");
        b.put("/uc/rooms/v2/" + room + "/messages/" + b.ucid + "/" + away + "/body", "application/json",
                "{\"body\":\"while you were away\",\"bodymimetype\":\"text/plain\",\"senderAddress\":\"uc+msisdn:447700900231\"}");

        // Back in the app: the catch-up brings the message.
        chat.start().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Message m = UCApplication.getGlowStore().getMessage(away, room, b.ucid);
                return m != null && "while you were away".equals(m.getBody());
            }
        });
    }

    /** Taps the first key on the emoji keyboard's page. */
    private static void pick(ViewPager keyboard, int page) {
        // After the page is selected, the looper is idled so its grid exists. Each grid is tagged
        // with its page index, and the click goes to the first child at position 0.
        keyboard.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        GridView keys = (GridView) keyboard.findViewWithTag(page);
        keys.performItemClick(keys.getChildAt(0), 0, 0);
    }

    /** Signs the app in as a new user whose phone book holds the peers; waits until they are known as app users. */
    private void signInKnowing(String number, final GlowPeer... peers) throws Exception {
        // Device contacts are set up again for each sign-in, and every peer is added under the
        // label "Peer" with its number.
        DeviceContacts.install();
        for (GlowPeer p : peers) {
            DeviceContacts.add("Peer", p.number, p.number, null);
        }
        // me is set here and read by every later step that builds a room id or path.
        me = SignedIn.as("GB", number).getString("sdk_username");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True only when every peer has a contact that is an app user; with no peers it is
                // true at once.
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

    /** Opens the chat screen with one other user as the contact screen does; waits until A follows its room. */
    private ChatActivity openChat(final String room, final String other) throws Exception {
        // The room must exist in A's store and be subscribed to before the screen is handed back,
        // so messages sent later have a room to land in.
        ChatActivity chat = show(chatWith(other)).get();
        waitForRoom(room);
        return chat;
    }

    private void waitForRoom(final String room) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Room r = UCApplication.getGlowStore().getRoom(room, me);
                // Existing alone is not enough; the room must also be subscribed to.
                return r != null && r.isSubscribedToRoom();
            }
        });
    }

    /** Starts the chat screen; it leaves the screen again after the test, as the user would. */
    private ActivityController<ChatActivity> show(Intent intent) {
        // setup drives the activity through create, start and resume so it is on screen. The
        // controller is kept so it can be closed later.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        shown.add(chat);
        return chat;
    }

    @After
    public void leaveScreens() {
        for (ActivityController<ChatActivity> chat : shown) {
            // Screens the test already destroyed are skipped, so no controller is destroyed twice.
            if (!chat.get().isDestroyed()) {
                chat.pause().stop().destroy();
            }
        }
        // Runs work posted while the screens were torn down before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the contact screens start the chat screen with. */
    private static Intent chatWith(String... recipients) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        // One recipient opens a one-to-one chat, as in the other tests; two open a group room, as
        // in groupRoomIsCreatedRetitledChangedAndLeft.
        open.putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, recipients);
        return open;
    }

    /** A 4x4 PNG image. */
    public static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNQSDgARwzEcQD+QxQB7BidQwAAAABJRU5ErkJggg==";

    private static String messageId(JSONObject message) throws Exception {
        // A message id on the server is a slash-separated path, and its ninth segment is the id
        // used in feedback paths and store lookups.
        return message.getString("id").split("/")[8];
    }

    private static String typing(String room) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UCContentProvider.CONTENT_URI_ROOMS,
                new String[] {"typing"}, "room_id=?", new String[] {room}, null);
        // Returns an empty string when the room has no row or its typing column is null.
        String typing = c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        c.close();
        return typing;
    }
}
