/*
 * Sends each kind of attachment from ChatActivity's attachment panel and opens received ones, with
 * native graphics so Bitmaps hold real pixels. openChatWith signs in, installs picker apps, opens
 * the chat with a GlowPeer and stores the screen in fields the tests use. The first test sends an
 * image at a chosen size, a video, a file, a contact, a place and a voice clip, checks refusals,
 * then reads what the peer finds in the room. The second has the peer post attachments, taps rows
 * to collect the viewers' intents and runs each viewer, completing downloads through runDownloads
 * and fetch over HTTPS.
 */
package com.zalralix.telephony.uc.glow.im;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.activity.attachments.ImageWebViewActivity;
import com.zalralix.telephony.uc.activity.attachments.LocationActivity;
import com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity;
import com.zalralix.telephony.uc.activity.attachments.VideoActivity;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.attachments.GlowAttachmentMonitor;
import com.zalralix.telephony.uc.glow.im.attachments.UCDownloadManager;
import com.zalralix.telephony.uc.uielements.IntentSelector;
import com.zalralix.telephony.uc.uielements.PushToTalkController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: the chat screen's attachment panel sends each kind of attachment; received ones open their viewers. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentsTest {
    /**
     * The signed-in user's sdk_username, set by openChatWith and used to find the room in the
     * local store.
     */
    private String me;
    private ChatActivity mChat;
    /**
     * The controller is kept beside the activity so the screen can be recreated as on a rotation.
     */
    private ActivityController<ChatActivity> mScreen;

    @Test
    public void panelSendsAnImageAtTheChosenCompressionAndEachOtherKind() throws Exception {
        final GlowPeer b = new GlowPeer("07700 900500");
        final String room = openChatWith("07700 900501", b);
        final ChatActivity chat = mChat;

        // A picked picture is offered at three sizes (whole KB); "Medium" sends it at half width and height.
        File photo = file("photo.png", null);
        Bitmap bitmap = noise(256, 192);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Sizes are whole KB by integer division, and the dialog offers kb, kb / 2 and kb / 4: a
        // 150 KB photo reads 150, 75 and 37.
        long kb = photo.length() / 1024;
        pickFromGallery(chat, 0, Activity.RESULT_OK, Uri.fromFile(photo));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Original size (" + kb + " KB)", "Medium (" + kb / 2 + " KB)", "Small (" + kb / 4 + " KB)"),
                Arrays.asList(shadowOf(choice).getItems()));
        // Item 1 is Medium, which the check on the sent image below shows as 128 by 96, half of
        // 256 by 192.
        shadowOf(choice).clickOnItem(1);

        // A cancelled pick sends nothing; a picture gone before its size is chosen is reported and not sent.
        pickFromGallery(chat, 0, Activity.RESULT_CANCELED, null);
        File gone = file("gone.png", null);
        out = new FileOutputStream(gone);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        pickFromGallery(chat, 0, Activity.RESULT_OK, Uri.fromFile(gone));
        // The file is deleted after the pick but before a size is chosen, so choosing Small finds
        // nothing and shows compression_fail_desc.
        assertTrue(gone.delete());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(chat.getString(R.string.compression_fail_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A video from the gallery (the device's media framework knows its frames).
        File clip = file("clip.mp4", "video bytes");
        // The media metadata is registered under the file's path: a 2000 ms clip of 64 by 48 with
        // a frame at 1,000,000 microseconds, one second in, from which the thumbnail comes.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1000000, noise(64, 48));
        pickFromGallery(chat, 1, Activity.RESULT_OK, Uri.fromFile(clip));

        // A file from a file manager.
        File notes = file("notes.txt", "some notes");
        tap(chat, R.id.chat_select_attachment_icon);
        tap(chat, R.id.chat_attachment_file);
        // The file manager's pick is answered with an intent whose data is the file's URI.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));

        // A file over the server's hard size limit is refused.
        final SharedPreferences limits = chat.getSharedPreferences("shared_preferences", 0);
        // The hard size limit arrives in shared preferences only after the app has fetched it, so
        // the oversized pick waits for the key.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return limits.contains(GlowMessageSender.CONTENT_SIZE_LIMIT_HARD_SHAREDPREF);
            }
        });
        File huge = file("huge.bin", null);
        RandomAccessFile sparse = new RandomAccessFile(huge, "rw");
        // setLength makes a sparse file one byte over the limit without writing its contents, so
        // little disk is used.
        sparse.setLength(limits.getLong(GlowMessageSender.CONTENT_SIZE_LIMIT_HARD_SHAREDPREF, 0) + 1);
        sparse.close();
        tap(chat, R.id.chat_select_attachment_icon);
        tap(chat, R.id.chat_attachment_file);
        pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(huge)));
        assertEquals(chat.getString(R.string.content_size_over_hard_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(huge.delete());

        // A contact card, picked from the contact list.
        tap(chat, R.id.chat_select_attachment_icon);
        tap(chat, R.id.chat_attachment_contact);
        // The contact list opens under SEND_CONTACT_LIST_TAG and fills later; row 0 is expected to
        // be the peer, whose number the contact card check below looks for.
        final ListView contacts = (ListView) chat.getSupportFragmentManager().findFragmentByTag(ChatActivity.SEND_CONTACT_LIST_TAG)
                .getView().findViewById(R.id.frag_contactlistdialog_listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contacts.getAdapter().getCount() > 0;
            }
        });
        contacts.performItemClick(null, 0, 0);

        // A place set in the location picker.
        tap(chat, R.id.chat_select_attachment_icon);
        tap(chat, R.id.chat_attachment_location);
        pick = shadowOf(chat).getNextStartedActivityForResult();
        // The location button must start LocationPickerActivity; its result returns latitude 51.5
        // and longitude -0.12 as extras.
        assertEquals(LocationPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LocationPickerActivity.EXTRA_RESULT_LATITUDE, 51.5).putExtra(LocationPickerActivity.EXTRA_RESULT_LONGITUDE, -0.12));

        // A voice clip: press to talk, press again to stop, confirm.
        tap(chat, R.id.chat_select_attachment_icon);
        tap(chat, R.id.chat_attachment_record_audio);
        View talk = chat.findViewById(R.id.chat_ptt_hal);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The view's touch listener is the PushToTalkController, whose capture starts on the first
        // press.
        final PushToTalkController ptt = (PushToTalkController) shadowOf(talk).getOnTouchListener();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ptt.isCapturing();
            }
        });
        // What the microphone recorded, where the recorder writes it.
        FileOutputStream voice = new FileOutputStream(ptt.getFiles().get(ptt.getFiles().size() - 1));
        voice.write("voice bytes".getBytes("UTF-8"));
        voice.close();
        // The dialog shown before the second press is remembered so the wait can tell when the
        // confirm dialog replaces it.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != before;
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // B finds six messages, one of each kind, with their contents.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both counts are needed: byType keys by type, so six messages with a repeated
                // type would give fewer than six keys.
                return b.get("/uc/rooms/v2/" + room + "/messages/").size() == 6 && byType(b.get("/uc/rooms/v2/" + room + "/messages/")).size() == 6;
            }
        });
        Map<String, JSONObject> sent = byType(b.get("/uc/rooms/v2/" + room + "/messages/"));
        assertEquals(128, sent.get("image").getJSONObject("content").getInt("w"));
        assertEquals(96, sent.get("image").getJSONObject("content").getInt("h"));
        assertEquals("video bytes", new String(b.download(sent.get("video").getJSONObject("content").getString("url")), "UTF-8"));
        assertEquals(64, sent.get("video").getJSONObject("thumbnail").getInt("w"));
        assertEquals("notes.txt", sent.get("file").getJSONObject("content").getString("contentFilename"));
        assertEquals("some notes", new String(b.download(sent.get("file").getJSONObject("content").getString("url")), "UTF-8"));
        // The contact card's merged-contacts JSON must include a text entry with the peer's
        // number.
        assertTrue(sent.get("contact").getJSONObject("content").getJSONObject("merged-contacts").toString().contains("\"text\":\"07700 900500\""));
        assertEquals(51.5, sent.get("location").getJSONObject("content").getDouble("latitude"), 1e-9);
        assertEquals(-0.12, sent.get("location").getJSONObject("content").getDouble("longitude"), 1e-9);
        assertEquals("voice bytes", new String(b.download(sent.get("audio").getJSONObject("content").getString("url")), "UTF-8"));

        // The camera's chooser, open when the screen is turned, closes with the old screen.
        tap(chat, R.id.chat_select_attachment_icon);
        tap(chat, R.id.chat_attachment_camera);
        assertNotNull(chat.getSupportFragmentManager().findFragmentByTag(ChatActivity.CAMERA_INTENT_SELECTOR_TAG));
        // recreate stands for turning the device: the new activity must not bring back the camera
        // chooser fragment.
        ChatActivity turned = mScreen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(turned.getSupportFragmentManager().findFragmentByTag(ChatActivity.CAMERA_INTENT_SELECTOR_TAG));
    }

    @Test
    public void receivedAttachmentsOpenTheirViewers() throws Exception {
        final GlowPeer b = new GlowPeer("07700 900510");
        final String room = openChatWith("07700 900511", b);
        // The peer is given the invited path and a pattern ending in its ucid, then marks itself
        // joined so the room accepts its messages.
        b.await("/uc/rooms/v2/" + room + "/metadata/users/invited/", ".*/" + b.ucid);
        // from is a JSON fragment without braces, spliced into each message body.
        String from = "\"senderAddress\":\"uc+msisdn:447700900510\",\"bodymimetype\":\"text/plain\"";
        b.put("/uc/rooms/v2/" + room + "/metadata/users/joined/" + b.ucid, "application/json", "{" + from + "}");

        // B sends a picture, a clip and a place.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        noise(64, 48).compress(Bitmap.CompressFormat.PNG, 100, png);
        String picture = content(b, room, "pic", "image/png", png.toByteArray());
        // The same image JSON serves as the picture's content and thumbnail and as the clip's
        // thumbnail.
        String image = "{\"url\":\"" + picture + "\",\"mimetype\":\"image/png\",\"type\":\"image\",\"w\":64,\"h\":48,\"size\":" + png.size() + "}";
        String clip = content(b, room, "clip", "video/mp4", "video bytes".getBytes("UTF-8"));
        send(b, room, "{\"content\":" + image + ",\"thumbnail\":" + image + "}", from);
        // The clip's size is 11, the UTF-8 length of "video bytes".
        send(b, room, "{\"content\":{\"url\":\"" + clip + "\",\"mimetype\":\"video/mp4\",\"type\":\"video\",\"size\":11},\"thumbnail\":" + image + "}", from);
        final String last = send(b, room, "{\"content\":{\"type\":\"location\",\"latitude\":48.85,\"longitude\":2.35}}", from);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the location, sent last, is awaited in the local store.
                return UCApplication.getGlowStore().getMessage(last, room, b.ucid) != null;
            }
        });

        // Tapping each row opens its viewer (once the row shows its thumbnail).
        final ListView list = ((PullToRefreshListView) mChat.findViewById(R.id.listMessages)).getRefreshableView();
        final Map<String, Intent> viewers = new HashMap<String, Intent>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each pass measures and lays out the whole window at 480 by 1600 so the list
                // creates its children, then maps each adapter position to a child through the
                // first visible position; positions without a child are skipped.
                for (int position = 0; position < list.getAdapter().getCount(); position++) {
                    View screen = mChat.getWindow().getDecorView();
                    screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                    screen.layout(0, 0, 480, 1600);
                    View row = list.getChildAt(position - list.getFirstVisiblePosition());
                    // The list's header and footer take no taps.
                    if (row != null && list.getAdapter().isEnabled(position)) {
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                        shadowOf(Looper.getMainLooper()).idle();
                        // A row whose thumbnail is not shown yet starts nothing, so the scan
                        // repeats until three distinct viewer classes have started.
                        Intent started = shadowOf(mChat).getNextStartedActivity();
                        if (started != null) {
                            viewers.put(started.getComponent().getClassName(), started);
                        }
                    }
                }
                return viewers.size() == 3;
            }
        });

        // The picture: its thumbnail shows while the download runs, then the downloaded file.
        ImageWebViewActivity imageViewer = Robolectric.buildActivity(ImageWebViewActivity.class,
                viewers.get(ImageWebViewActivity.class.getName())).setup().get();
        final WebView web = (WebView) imageViewer.findViewById(R.id.image_webview);
        // Before the download ends the web view holds HTML with an element whose id is thumbnail.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("id='thumbnail'"));
        // A second viewer, closed while the download runs, stops listening to it.
        ActivityController<ImageWebViewActivity> closed = Robolectric.buildActivity(ImageWebViewActivity.class,
                viewers.get(ImageWebViewActivity.class.getName())).setup();
        // A second viewer from the same intent registers its monitor as a listener of the queued
        // download; closing it must remove it from every download's listeners.
        GlowAttachmentMonitor monitor = closed.get().getGlowAttachmentMonitor();
        assertTrue(listensToDownloads(monitor));
        closed.pause().stop().destroy();
        assertFalse(listensToDownloads(monitor));
        // runDownloads finishes the queued download and broadcasts its completion; the first
        // viewer then loads a javascript: URL.
        runDownloads();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().startsWith("javascript:");
            }
        });
        // With DOTALL the pattern matches the whole URL and keeps only the quoted text after "src
        // = ", the file's URI; a URL without it stays unchanged and fails the read.
        String shown = shadowOf(web).getLastLoadedUrl().replaceAll("(?s).*src = '([^']*)'.*", "$1");
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(Uri.parse(shown).getPath()).toPath()));

        // The clip streams over https with the user's credentials.
        VideoActivity videoViewer = Robolectric.buildActivity(VideoActivity.class, viewers.get(VideoActivity.class.getName())).setup().get();
        VideoView player = (VideoView) videoViewer.findViewById(R.id.video);
        // VideoView's private mUri and mHeaders are read by reflection, and fetching the URI with
        // those headers must give the clip's bytes.
        Uri stream = ReflectionHelpers.getField(player, "mUri");
        Map<String, String> headers = ReflectionHelpers.getField(player, "mHeaders");
        assertEquals("https", stream.getScheme());
        assertEquals("video bytes", new String(fetch(stream.toString(), headers, null), "UTF-8"));

        // The place opens on the map; without coordinates the viewer closes.
        Intent place = viewers.get(LocationActivity.class.getName());
        assertEquals(48.85, place.getDoubleExtra(LocationActivity.KEY_LATITUDE, 0), 1e-9);
        assertEquals(2.35, place.getDoubleExtra(LocationActivity.KEY_LONGITUDE, 0), 1e-9);
        assertFalse(Robolectric.buildActivity(LocationActivity.class, place).setup().get().isFinishing());
        // An intent with no coordinates makes LocationActivity finish during setup.
        assertTrue(Robolectric.buildActivity(LocationActivity.class, new Intent()).setup().get().isFinishing());
    }

    /**
     * Signs the app in as a new user whose phone book holds the peer, opens the chat with the peer
     * as the contact screen does and waits for its room; returns the room id.
     */
    private String openChatWith(String number, final GlowPeer peer) throws Exception {
        DeviceContacts.install();
        // The peer is the only contact added, with its number as both last name and phone number.
        DeviceContacts.add("Peer", peer.number, peer.number, null);
        me = SignedIn.as("GB", number).getString("sdk_username");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Chatting needs the peer known as a UC user, so the screen is opened only after
                // the contact store says so.
                UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(peer.ucid);
                return uc != null && uc.isUcUser();
            }
        });
        // Three picker apps are installed so the gallery and file buttons find activities for
        // images, videos and any type.
        pickerApp("image/*");
        pickerApp("video/*");
        pickerApp("*/*");
        // The chat is opened with a one-element recipients array holding the peer's ucid.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {peer.ucid});
        mScreen = Robolectric.buildActivity(ChatActivity.class, open).setup();
        mChat = mScreen.get();
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, peer.ucid});
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The room id is computed from both ucids and awaited in the local store until the
                // screen has created it.
                return UCApplication.getGlowStore().getRoom(room, me) != null;
            }
        });
        return room;
    }

    /** Opens the attachment panel, the gallery button's chooser, the chooser's entry, and returns the gallery's result. */
    private static void pickFromGallery(ChatActivity chat, int entry, int result, Uri picked) {
        tap(chat, R.id.chat_select_attachment_icon);
        tap(chat, R.id.chat_attachment_gallery);
        ListView apps = (ListView) chat.getSupportFragmentManager().findFragmentByTag(ChatActivity.MEDIA_INTENT_SELECTOR_TAG)
                .getView().findViewById(R.id.fragment_intent_selector_list);
        // The chooser row at entry is clicked with the same value as its id; its
        // started-for-result intent is then taken and answered.
        apps.performItemClick(null, entry, entry);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // A null picked URI sends the result with no data intent, as a cancelled gallery does.
        shadowOf(chat).receiveResult(pick.intent, result, picked == null ? null : new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity activity, int id) {
        // Idling before the click lets pending layout and fragment work finish, and after it runs
        // what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean listensToDownloads(GlowAttachmentMonitor monitor) {
        // Each download entry in the manager's private mDownloadInfos is checked for the monitor
        // in its own listeners list.
        for (Object download : (List<?>) ReflectionHelpers.getField(UCDownloadManager.getInstance(), "mDownloadInfos")) {
            if (((List<?>) ReflectionHelpers.getField(download, "listeners")).contains(monitor)) {
                return true;
            }
        }
        return false;
    }

    /** The messages' first attachments by their content type. */
    private static Map<String, JSONObject> byType(List<JSONObject> messages) throws Exception {
        Map<String, JSONObject> found = new HashMap<String, JSONObject>();
        for (JSONObject m : messages) {
            // Only the first attachment of each message is read, keyed by its content type; a
            // later message with the same type replaces the earlier.
            JSONObject a = m.getJSONObject("data").getJSONArray("attachments").getJSONObject(0);
            found.put(a.getJSONObject("content").getString("type"), a);
        }
        return found;
    }

    /** A picture of random pixels (which PNG cannot shrink much). */
    private static Bitmap noise(int width, int height) {
        int[] pixels = new int[width * height];
        // Seeding with the width gives the same pixels for the same size on every run.
        Random random = new Random(width);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is forced to 0xFF so every pixel is opaque, and the colour is 24 random bits.
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** A file holding the text (or nothing yet), in the app's cache folder. */
    private static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // With text null the file is not created here; the caller writes it, and for huge.bin
        // sizes it.
        if (text != null) {
            FileOutputStream out = new FileOutputStream(f);
            out.write(text.getBytes("UTF-8"));
            out.close();
        }
        return f;
    }

    /** Installs an app on the device that answers GET_CONTENT for the type (a gallery, a file manager). */
    private static void pickerApp(String type) throws Exception {
        // The class name uses the type's hash code so each type gets its own activity in the same
        // package.
        ComponentName picker = new ComponentName("org.example.files", "org.example.files.Pick" + type.hashCode());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        // The filter answers GET_CONTENT in the default category for the type, which is what the
        // chat's chooser finds.
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    /** The peer's upload of an attachment's bytes to its place for the room; returns the url messages give. */
    private static String content(GlowPeer peer, String room, String name, String type, byte[] bytes) throws Exception {
        String path = "/uc/content/" + peer.ucid + "/" + room + "/" + name;
        // The bytes are uploaded with the peer's token; the returned URL is the server base plus
        // the path, as messages carry it.
        GlowPeer.call("PUT", peer.glow + path, type, bytes, peer.token);
        return peer.glow + path;
    }

    /** The peer's message with one attachment; returns its id. */
    private static String send(GlowPeer peer, String room, String attachment, String from) throws Exception {
        // The id is the nanosecond clock with a fixed suffix; it is both the message's path
        // element and the value returned.
        String id = System.nanoTime() + "-1a1";
        peer.put("/uc/rooms/v2/" + room + "/messages/" + peer.ucid + "/" + id + "/body", "application/json",
                "{\"body\":\"\",\"attachments\":[" + attachment + "]," + from + "}");
        return id;
    }

    /**
     * Does the device download service's work for the requests the app queued: fetches each with the
     * app's headers (trusting the stand-in's certificate), stores it where asked and announces it.
     */
    private static void runDownloads() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Ids run from 0 to the request count inclusive so the loop covers ids whether they start
        // at 0 or 1; missing ids return null and are skipped.
        for (long id = 0; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest queued = shadowOf(request);
            Map<String, String> headers = new HashMap<String, String>();
            // The app's request headers are copied so the fetch carries the same credentials the
            // download service would send.
            for (Pair<String, String> header : queued.getRequestHeaders()) {
                headers.put(header.first, header.second);
            }
            File target = new File(queued.getDestination().getPath());
            target.getParentFile().mkdirs();
            // The target must not exist yet, since Files.copy without options refuses to overwrite
            // a file.
            fetch(queued.getUri().toString(), headers, target);
            queued.setTotalSize(target.length());
            queued.setBytesSoFar(target.length());
            // The request is marked fully downloaded before the broadcast, so a query on
            // completion sees the final size and status.
            queued.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The broadcast is limited to the app's package and carries the download's id.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Fetches an https url with the headers, trusting the stand-in's certificate; into the file, or returned. */
    private static byte[] fetch(String url, Map<String, String> headers, File into) throws Exception {
        KeyStore trust = KeyStore.getInstance("JKS");
        // The trust store's path is taken from the text StandIn.lastMatch finds for the pattern.
        FileInputStream in = new FileInputStream(StandIn.lastMatch("trust store (\\S+)"));
        trust.load(in, "standin".toCharArray());
        in.close();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        // The TLS context trusts only that store and uses no client key.
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            c.setRequestProperty(header.getKey(), header.getValue());
        }
        // With a file given, the response is copied into it and null returned; otherwise the body
        // comes back as bytes.
        if (into != null) {
            Files.copy(c.getInputStream(), into.toPath());
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream body = c.getInputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the stream, which stops the loop; a zero is not expected
        // with a non-empty buffer.
        for (int n; (n = body.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        body.close();
        return bytes.toByteArray();
    }
}
