/*
 * Shares two PNG files into the app as another app would and checks that the manifest routes the
 * share to ExternalMediaActivity. It then picks a contact in that screen's search list and
 * confirms, by reading the server as that contact, that both pictures reached their one-to-one
 * room as image attachments. Finally it checks that a share whose file is missing closes the
 * screen at once. The waits run in order: the contact store, then the search list, then the
 * server's messages.
 */
package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Gallery;
import android.widget.ListView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.SearchFragment;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.GlowPeer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 22: pictures shared from another app go, after picking a contact, into the chat with that contact. */
@RunWith(AppTestRunner.class)
public class ExternalMediaActivityTest {

    @Test
    public void picturesSharedFromAnotherAppGoToThePickedContactsChat() throws Exception {
        // Bea signs up before the signed-in user's contacts are read, so she can be flagged a UC
        // user; her token later reads the room.
        final JSONObject bea = new JSONObject(StandIn.signUp("GB", "07700 900461"));
        DeviceContacts.install();
        DeviceContacts.add("Bea", "Share", "07700 900461", null);
        // The signed-in user's own sdk username is kept to derive the room id.
        final String me = SignedIn.as("GB", "07700 900460").getString("sdk_username");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact b = UCApplication.getUCStore().getUnifiedContactByNumber("+447700900461");
                return b != null && b.isUcUser();
            }
        });
        Application app = RuntimeEnvironment.getApplication();

        // Another app shares two pictures; the manifest sends them to this screen.
        ArrayList<Uri> pictures = new ArrayList<Uri>();
        pictures.add(picture(app, "red.png", 0xffff0000));
        pictures.add(picture(app, "blue.png", 0xff0000ff));
        // setPackage limits resolution to this app, so the returned targets are its own
        // activities.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").setPackage(app.getPackageName())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(share, 0);
        assertEquals(ExternalMediaActivity.class.getName(), targets.get(0).activityInfo.name);
        ExternalMediaActivity activity = Robolectric.buildActivity(ExternalMediaActivity.class, share).setup().get();
        // The gallery's adapter holds one item per shared URI.
        assertEquals(2, ((Gallery) activity.findViewById(R.id.activity_external_media_gallery)).getAdapter().getCount());

        // The user picks Bea from the contact list; her chat opens and sends both pictures to her.
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().getFragments().get(0);
        final ListView list = (ListView) search.getView().findViewById(R.id.frag_contactlistdialog_listview);
        final int[] row = {-1};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans every row and skips entries that are not SearchableEntry; row[0] ends on
                // the last matching row.
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object entry = list.getAdapter().getItem(i);
                    if (entry instanceof SearchFragment.SearchableEntry
                            && "Bea Share".equals(((SearchFragment.SearchableEntry) entry).getHeading())) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        });
        // getView builds a row view for the click, and the position is passed as the row id as
        // well.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        // The click queues the chat intent instead of starting it, so it is read from the shadow
        // queue.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(ChatActivity.class, open).setup();
        // The room id is derived from both sdk usernames.
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {me, bea.getString("sdk_username")});
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int withPicture = 0;
                // Reads the room's messages as Bea and counts those whose first attachment has an
                // image/png mimetype; the wait needs exactly two, so a third copy would keep it
                // from ending.
                for (JSONObject m : GlowPeer.get(bea.getString("access_token"), "/uc/rooms/v2/" + room + "/messages/")) {
                    JSONArray attachments = m.getJSONObject("data").optJSONArray("attachments");
                    if (attachments != null && "image/png".equals(attachments.getJSONObject(0).getJSONObject("content").getString("mimetype"))) {
                        withPicture++;
                    }
                }
                return withPicture == 2;
            }
        });

        // A share whose picture cannot be read leaves nothing to send: the screen closes.
        Intent broken = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(app.getCacheDir(), "missing.png")));
        // Checked right after setup: the screen has already called finish during creation.
        assertTrue(Robolectric.buildActivity(ExternalMediaActivity.class, broken).setup().get().isFinishing());
    }

    /** A small PNG file of one colour, as the sharing app offers it. */
    private static Uri picture(Application app, String name, int colour) throws Exception {
        // An 8 by 8 bitmap filled with one colour; PNG is lossless, so the quality argument of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(app.getExternalCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A file: URI, which the gallery and the share intent use as it stands.
        return Uri.fromFile(file);
    }
}
