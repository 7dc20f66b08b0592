/*
 * Walks through a group room's details screen from the signed-in user's side, while GlowPeer
 * objects act as the other members through the server. Sharing a picture into a new group chat
 * creates the room, and the chat's info action opens ChatDetailsActivity. There the test checks
 * the shared-media counts and grid, sets a room icon from a gallery pick, sees an icon a peer
 * sets, leaves the room, and finally opens the screen for an unknown room. Uploads arrive as
 * started services, which runUploads runs by hand. Pictures are small single-colour PNGs, so the
 * top-left pixel of an image shows which file it came from.
 */
package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.PhotoPickerDialogFragment;
import com.zalralix.telephony.uc.glow.im.GlowPeer;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.glow.im.attachments.ui.GlowAttachmentLayout;
import com.zalralix.telephony.uc.images.ImageUploadService;
import com.zalralix.telephony.uc.network.HttpUploadService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9: a group room's details screen — shared media, the room icon both ways, leaving the room. */
@RunWith(AppTestRunner.class)
public class ChatDetailsActivityTest {
    /**
     * The signed-in user's sdk_username; it scopes the room lookup and the check that the user has
     * left.
     */
    private String me;

    @Test
    public void detailsCountSharedPictureSetIconAndLeave() throws Exception {
        final GlowPeer b = new GlowPeer("07700 900601");
        final GlowPeer c = new GlowPeer("07700 900602");
        DeviceContacts.install();
        // Device contacts with the peers' numbers let the app match them to UC users.
        DeviceContacts.add("Bea", "Peer", b.number, null);
        DeviceContacts.add("Cal", "Peer", c.number, null);
        me = SignedIn.as("GB", "07700 900600").getString("sdk_username");
        // Only C is awaited, since once C is a UC user the recipients can be sent to.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(c.ucid);
                return uc != null && uc.isUcUser();
            }
        });

        // A shares a picture into a new group chat with B and C.
        File photo = picture("photo.png", Color.RED);
        // The recipients and the attachment URI make ChatActivity start a group chat with the
        // picture attached.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {b.ucid, c.ucid})
                .putExtra(ChatActivity.EXTRAS_KEY_ATTACHMENT_URI, Uri.fromFile(photo).toString());
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, share).setup().get();
        final Room[] created = new Room[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Room r : UCApplication.getGlowStore().getRooms(me, null, null)) {
                    // The last room that is not one-to-one is taken as the new group.
                    created[0] = r.isOneToOneChat() ? created[0] : r;
                }
                // Waits until the room exists and its one attachment is stored, so the counts
                // below are settled.
                return created[0] != null
                        && UCApplication.getGlowStore().getAllAttachmentsForRoom(created[0].getRoomId()).size() == 1;
            }
        });
        final String id = created[0].getRoomId();
        // B waits for a message body in the room, so the share has reached the server before the
        // details are opened.
        b.await("/uc/rooms/v2/" + id + "/messages/", ".*/body");

        // The chat's info action opens the details: one picture, nothing else; the pictures grid holds it.
        shadowOf(chat).clickMenuItem(R.id.action_info);
        final ChatDetailsActivity details = Robolectric.buildActivity(ChatDetailsActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("1", text(details, R.id.layout_shared_pictures_count));
        assertEquals("0", text(details, R.id.layout_shared_video_count));
        details.findViewById(R.id.layout_shared_pictures).performClick();
        ViewGroup grid = (ViewGroup) details.findViewById(R.id.tablegrid_shared_attachments);
        // The grid has two children, and the shared picture is inside the second.
        assertEquals(2, grid.getChildCount());
        assertTrue(((ViewGroup) grid.getChildAt(1)).getChildAt(0) instanceof GlowAttachmentLayout);
        details.findViewById(R.id.button_back).performClick();
        // Back returns to the counts view and the count is unchanged.
        assertEquals("1", text(details, R.id.layout_shared_pictures_count));

        // A picks a room icon from the gallery: it is uploaded and B finds it in the room's metadata.
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = "org.example.gallery";
        galleryApp.activityInfo.name = "org.example.gallery.Pick";
        shadowOf(details.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryApp);
        details.findViewById(R.id.imageview_roomimage).performClick();
        // Idling shows the photo picker dialog fragment so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        PhotoPickerDialogFragment picker = (PhotoPickerDialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag("select_room_image");
        GridView choices = MyAccountActivityTest.find(picker.getDialog().getWindow().getDecorView(), GridView.class);
        choices.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(details).getNextStartedActivityForResult();
        // The gallery's reply is delivered by hand, carrying a blue picture.
        shadowOf(details).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("icon.png", Color.BLUE))));
        runUploads();
        // B waits for the group_icon metadata; its data field is JSON that holds icon_url.
        JSONObject icon = new JSONObject(b.await("/uc/rooms/v2/" + id + "/metadata/", ".*/group_icon").getString("data"));
        // The uploaded icon is downloaded and its top-left pixel must be blue.
        assertEquals(Color.BLUE, ImageIO.read(new ByteArrayInputStream(b.download(icon.getString("icon_url")))).getRGB(0, 0));

        // B makes the shared picture the room's icon: A's details screen shows it.
        String shared = null;
        for (JSONObject m : b.get("/uc/rooms/v2/" + id + "/messages/")) {
            JSONArray attachments = m.getJSONObject("data").optJSONArray("attachments");
            // The URL of the last attachment among the messages B reads is the red picture shared
            // earlier.
            shared = attachments == null ? shared : attachments.getJSONObject(0).getJSONObject("content").getString("url");
        }
        b.put("/uc/rooms/v2/" + id + "/metadata/group_icon", "application/json", new JSONObject().put("icon_url", shared).toString());
        final ImageView roomImage = (ImageView) details.findViewById(R.id.imageview_roomimage);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Red in the top-left pixel shows the screen switched to B's icon.
                return roomImage.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) roomImage.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED;
            }
        });

        // A leaves from the details screen: editing goes away and B sees A gone.
        details.findViewById(R.id.layout_leave_room).performClick();
        // Leaving asks for confirmation; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the user has left, editing the topic is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.layout_edit_topic).getVisibility());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // B polls until the joined-users entry for this user is gone.
                return b.get("/uc/rooms/v2/" + id + "/metadata/users/joined/" + me).isEmpty();
            }
        });

        // A room the app does not know: the screen closes.
        Intent unknown = new Intent(details.getIntent()).putExtra(ChatDetailsActivity.EXTRA_ROOM_IDS, me + "/0-none");
        assertTrue(Robolectric.buildActivity(ChatDetailsActivity.class, unknown).setup().get().isFinishing());
    }

    /** Runs the upload services the app started, as the system would. */
    private static void runUploads() {
        Intent started;
        // getNextStartedService removes each service it returns, so the loop drains the queue;
        // services of other types are dropped unrun.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ImageUploadService.class.getName().equals(started.getComponent().getClassName())) {
                // handleIntent runs the upload on the test thread, so it has finished before the
                // loop continues.
                Robolectric.buildIntentService(ImageUploadService.class, started).create().handleIntent();
            } else if (HttpUploadService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(HttpUploadService.class, started).create().handleIntent();
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File picture(String name, int color) throws Exception {
        // A 32 by 32 bitmap filled with one colour; PNG is lossless, so the exact colour survives
        // the round trip.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
