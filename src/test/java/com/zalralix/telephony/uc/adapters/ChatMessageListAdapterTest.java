/*
 * The test checks that a click on a sent-location row in a chat opens LocationActivity at the sent
 * point, even when that row's view was first bound to a picture whose load has not finished. It
 * signs up a peer, adds them as a device contact, signs in, and waits until the store knows the
 * peer as a UC user. It then makes ImageLoader's threads block on a latch, opens ChatActivity with
 * the peer and a picture attachment, and sends a location through the attachment panel with a
 * made-up picker result. Once both messages are sent, it rebinds the picture row's view to the
 * location row, releases the latch, waits for the late picture to land, and clicks. The finally
 * block always releases the latch and restores a normal executor.
 */
package com.zalralix.telephony.uc.adapters;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static com.zalralix.telephony.uc.activity.MyAccountActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.activity.attachments.LocationActivity;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.ChatTest;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.attachments.ui.GlowImageAttachment;
import com.zalralix.telephony.uc.glow.im.attachments.ui.GlowLocationAttachment;
import com.zalralix.telephony.uc.images.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 10: a click on a chat row holding an attachment opens the attachment (here a sent location,
 * on the map), also in a row that a still loading picture had before.
 */
@RunWith(AppTestRunner.class)
public class ChatMessageListAdapterTest {

    /**
     * This is the prefix of the picker's result extra keys. Joined with EXTRA_RESULT_LATITUDE or
     * EXTRA_RESULT_LONGITUDE, it gives the keys the chat reads from the result delivered below.
     */
    private static final String PICKER = "com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity.";

    @Test
    public void clickOnLocationRowOpensItsMap() throws Exception {
        // The peer's SIP user name from the sign-up reply serves as the chat recipient and as the
        // key the store is polled by.
        final String peer = new JSONObject(StandIn.signUp("GB", "07700 900841")).getString("sdk_username");
        DeviceContacts.install();
        DeviceContacts.add("Dan", "Moor", "07700 900841", null);
        SignedIn.as("GB", "07700 900840");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact contact = UCApplication.getUCStore().getUnifiedContactByUcid(peer);
                // The chat is opened only once the store holds the peer and marks them as a UC
                // user.
                return contact != null && contact.isUcUser();
            }
        });
        // Pictures load only when the test lets them, as from a slow server.
        final CountDownLatch slow = new CountDownLatch(1);
        // With a SynchronousQueue and no core threads, each load task gets its own thread, up to
        // 64. beforeExecute blocks every such thread on slow, so no picture can finish loading
        // until the test counts the latch down.
        ImageLoader.setExecutorService(new ThreadPoolExecutor(0, 64, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    // An interrupt while waiting fails the test instead of letting the load run
                    // early.
                    throw new AssertionError(e);
                }
            }
        });
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        // The decoded bytes of ChatTest.PNG are written to the cache directory to give the chat a
        // real file to attach.
        out.write(Base64.decode(ChatTest.PNG, Base64.DEFAULT));
        out.close();
        // The chat opens with a picture shared into it.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {peer});
        // The file URI as an extra makes the chat send the picture when it opens.
        open.putExtra(ChatActivity.EXTRAS_KEY_ATTACHMENT_URI, Uri.fromFile(photo).toString());
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();

        // The attachment panel (once the chat's room is loaded), then its location button, as the user does.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The icon is clicked only while the location button is missing, so a panel that
                // is already open is not clicked again on a later poll.
                if (chat.findViewById(R.id.chat_attachment_location) == null) {
                    chat.findViewById(R.id.chat_select_attachment_icon).performClick();
                }
                return chat.findViewById(R.id.chat_attachment_location) != null;
            }
        });
        chat.findViewById(R.id.chat_attachment_location).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        // The same start also sits in the plain started-activity queue, and is removed there so
        // that the later getNextStartedActivity returns the map intent.
        shadowOf(chat).getNextStartedActivity();
        Intent picked = new Intent().putExtra(PICKER + "EXTRA_RESULT_LATITUDE", 51.5).putExtra(PICKER + "EXTRA_RESULT_LONGITUDE", -0.12);
        // The chat receives RESULT_OK with 51.5, -0.12, as if the user had saved that point in the
        // picker.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        final ListView list = ((PullToRefreshListView) chat.findViewById(R.id.listMessages)).getRefreshableView();
        // The rows showing the picture and the sent location, once both are sent: a message
        // still being sent may move when the server dates it.
        final int[] row = {-1, -1};
        // Only visible rows are scanned. A position is turned into a child index by subtracting
        // the first visible position, so position 7 with the first visible at 5 is child 2.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both indexes are reset on every poll, so a row found earlier that has since
                // moved is not kept.
                row[0] = row[1] = -1;
                for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
                    View v = list.getChildAt(i - list.getFirstVisiblePosition());
                    Object item = list.getItemAtPosition(i);
                    boolean sent = item instanceof Message && ((Message) item).getMessageState() == Message.MessageState.SENT;
                    if (sent && find(v, GlowImageAttachment.class) != null) {
                        row[0] = i;
                    } else if (sent && find(v, GlowLocationAttachment.class) != null) {
                        row[1] = i;
                    }
                }
                return row[0] >= 0 && row[1] >= 0;
            }
        });
        try {
            // The picture's row is given to the location before the picture has loaded.
            View reused = list.getAdapter().getView(row[0], null, list);
            final ImageView picture = find(find(reused, GlowImageAttachment.class), ImageView.class);
            // Passing the picture row as convertView rebinds that same view to the location
            // message while the picture load is still pending.
            list.getAdapter().getView(row[1], reused, list);
            // Once released, the pending load completes into the ImageView captured from the
            // reused view.
            slow.countDown();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return picture.getDrawable() != null;
                }
            });
            // The click goes to the location's position, with the reused view and the position as
            // the id.
            list.performItemClick(reused, row[1], row[1]);
        } finally {
            // Counting down again does nothing if the latch is already 0. It unblocks the threads
            // if the test failed before then, and other tests get a cached pool back.
            slow.countDown();
            ImageLoader.setExecutorService(Executors.newCachedThreadPool());
        }

        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), map.getComponent().getClassName());
        // The map intent carries the point as the "lat" and "long" extras.
        assertEquals(51.5, map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-0.12, map.getDoubleExtra("long", 0), 1e-9);
    }
}
