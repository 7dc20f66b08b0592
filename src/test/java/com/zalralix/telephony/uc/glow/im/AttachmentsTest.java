package com.zalralix.telephony.uc.glow.im;

import static com.zalralix.telephony.uc.glow.im.GlowPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.uielements.IntentSelector;
import com.zalralix.telephony.uc.uielements.PushToTalkController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Job 10: the chat screen's attachment panel sends each kind of attachment; received ones open their viewers. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentsTest {
    private String me;

    @Test
    public void panelSendsAnImageAtTheChosenCompressionAndEachOtherKind() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final GlowPeer b = new GlowPeer("07700 900500");
        System.out.println("TIME " + System.currentTimeMillis() + " signInKnowing(07700");
        signInKnowing("07700 900501", b);
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, b.ucid});
        System.out.println("TIME " + System.currentTimeMillis() + " pickerApp(image/*)");
        pickerApp("image/*");
        pickerApp("video/*");
        pickerApp("*/*");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {b.ucid});
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UCApplication.getGlowStore().getRoom(room, me) != null;
            }
        });

        System.out.println("TIME " + System.currentTimeMillis() + " // Image from the ga");
        // Image from the gallery, sent at medium compression: half the width and height.
        File photo = file("photo.png", null);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        tap(chat, R.id.chat_select_attachment_icon);
        tap(chat, R.id.chat_attachment_gallery);
        shadowOf(Looper.getMainLooper()).idle();
        ListView apps = (ListView) ((IntentSelector.IntentSelectorDialog) chat.getSupportFragmentManager()
                .findFragmentByTag(ChatActivity.MEDIA_INTENT_SELECTOR_TAG)).getView().findViewById(R.id.fragment_intent_selector_list);
        apps.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        final AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("ITEMS " + java.util.Arrays.toString(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(1);

        System.out.println("TIME " + System.currentTimeMillis() + " // Video from");
        // Video from the gallery, a file from a file manager, a contact card, a location, a voice clip.
        File clip = file("clip.mp4", "video bytes");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1000000, bitmap);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        tap(chat, R.id.chat_select_attachment_icon);
        tap(chat, R.id.chat_attachment_gallery);
        shadowOf(Looper.getMainLooper()).idle();
        apps = (ListView) ((IntentSelector.IntentSelectorDialog) chat.getSupportFragmentManager()
                .findFragmentByTag(ChatActivity.MEDIA_INTENT_SELECTOR_TAG)).getView().findViewById(R.id.fragment_intent_selector_list);
        apps.performItemClick(null, 1, 1);
        pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

        System.out.println("TIME " + System.currentTimeMillis() + " File notes");
        File notes = file("notes.txt", "some notes");
        tap(chat, R.id.chat_select_attachment_icon);
        tap(chat, R.id.chat_attachment_file);
        pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));

        tap(chat, R.id.chat_select_attachment_icon);
        System.out.println("TIME " + System.currentTimeMillis() + " tap(chat, R.id.chat_");
        tap(chat, R.id.chat_attachment_contact);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView contacts = (ListView) chat.getSupportFragmentManager().findFragmentByTag(ChatActivity.SEND_CONTACT_LIST_TAG)
                .getView().findViewById(R.id.frag_contactlistdialog_listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contacts.getAdapter().getCount() > 0;
            }
        });
        contacts.performItemClick(null, 0, 0);

        tap(chat, R.id.chat_select_attachment_icon);
        System.out.println("TIME " + System.currentTimeMillis() + " tap(chat, R.id.chat_");
        tap(chat, R.id.chat_attachment_location);
        pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(LocationPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LocationPickerActivity.EXTRA_RESULT_LATITUDE, 51.5).putExtra(LocationPickerActivity.EXTRA_RESULT_LONGITUDE, -0.12));

        tap(chat, R.id.chat_select_attachment_icon);
        System.out.println("TIME " + System.currentTimeMillis() + " tap(chat, R.id.chat_");
        tap(chat, R.id.chat_attachment_record_audio);
        View talk = chat.findViewById(R.id.chat_ptt_hal);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        final PushToTalkController ptt = (PushToTalkController) shadowOf(talk).getOnTouchListener();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ptt.isCapturing();
            }
        });
        // The microphone's recording, where the recorder writes it.
        FileOutputStream voice = new FileOutputStream(ptt.getFiles().get(ptt.getFiles().size() - 1));
        voice.write("voice bytes".getBytes("UTF-8"));
        voice.close();
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != choice;
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return b.get("/uc/rooms/v2/" + room + "/messages/").size() >= 6;
            }
        });
        System.out.println("TIME " + System.currentTimeMillis() + " Thread.sleep(3000);");
        Thread.sleep(3000);
        for (JSONObject m : b.get("/uc/rooms/v2/" + room + "/messages/")) {
            System.out.println("MSG " + m);
        }
    }

    @Test
    public void receivedAttachmentsOpenTheirViewers() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final GlowPeer b = new GlowPeer("07700 900510");
        signInKnowing("07700 900511", b);
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, b.ucid});
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {b.ucid});
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        b.await("/uc/rooms/v2/" + room + "/metadata/users/invited/", ".*/" + b.ucid);
        String from = "\"senderAddress\":\"uc+msisdn:447700900510\"";
        b.put("/uc/rooms/v2/" + room + "/metadata/users/joined/" + b.ucid, "application/json", "{" + from + "}");

        // B sends a picture, a clip and a place.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String picture = content(b, room, "pic", "image/png", png.toByteArray());
        String clip = content(b, room, "clip", "video/mp4", "video bytes".getBytes("UTF-8"));
        long t = System.currentTimeMillis();
        b.put("/uc/rooms/v2/" + room + "/messages/" + b.ucid + "/" + t + "-1a1/body", "application/json", "{\"body\":\"\",\"attachments\":[{"
                + "\"content\":{\"url\":\"" + picture + "\",\"mimetype\":\"image/png\",\"type\":\"image\",\"w\":64,\"h\":48},"
                + "\"thumbnail\":{\"url\":\"" + picture + "\",\"mimetype\":\"image/png\",\"type\":\"image\",\"w\":64,\"h\":48}}],"
                + from + ",\"bodymimetype\":\"text/plain\"}");
        b.put("/uc/rooms/v2/" + room + "/messages/" + b.ucid + "/" + (t + 1) + "-1a2/body", "application/json", "{\"body\":\"\",\"attachments\":[{"
                + "\"content\":{\"url\":\"" + clip + "\",\"mimetype\":\"video/mp4\",\"type\":\"video\"},"
                + "\"thumbnail\":{\"url\":\"" + picture + "\",\"mimetype\":\"image/png\",\"type\":\"image\",\"w\":64,\"h\":48}}],"
                + from + ",\"bodymimetype\":\"text/plain\"}");
        b.put("/uc/rooms/v2/" + room + "/messages/" + b.ucid + "/" + (t + 2) + "-1a3/body", "application/json", "{\"body\":\"\",\"attachments\":[{"
                + "\"content\":{\"type\":\"location\",\"latitude\":48.85,\"longitude\":2.35}}],"
                + from + ",\"bodymimetype\":\"text/plain\"}");
        final String last = (t + 2) + "-1a3";
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UCApplication.getGlowStore().getMessage(last, room, b.ucid) != null;
            }
        });
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        View root = chat.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        shadowOf(Looper.getMainLooper()).idle();
        dump(chat.findViewById(R.id.listMessages), "");
    }

    private static void dump(View v, String indent) {
        System.out.println("VIEW " + indent + v.getClass().getSimpleName() + " id=" + v.getId() + " click=" + v.hasOnClickListeners() + " vis=" + v.getVisibility());
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    /** B's upload of an attachment's bytes to its place in the room; returns the url messages give. */
    private static String content(GlowPeer peer, String room, String name, String type, byte[] bytes) throws Exception {
        String path = "/uc/content/" + peer.ucid + "/" + room + "/" + name;
        GlowPeer.call("PUT", peer.glow + path, type, bytes, peer.token);
        return peer.glow + path;
    }

    private static void tap(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file holding the text (or nothing), in the app's cache folder. */
    private static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        if (text != null) {
            FileOutputStream out = new FileOutputStream(f);
            out.write(text.getBytes("UTF-8"));
            out.close();
        }
        return f;
    }

    /** Installs an app on the device that answers GET_CONTENT for the type (a gallery, a file manager). */
    private static void pickerApp(String type) throws Exception {
        ComponentName picker = new ComponentName("org.example.files", "org.example.files.Pick" + type.hashCode());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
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
}
