package com.zalralix.telephony.uc.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.activity.attachments.LocationActivity;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Job 10: a click on a chat row holding an attachment opens the attachment (here a sent location, on the map). */
@RunWith(AppTestRunner.class)
public class ChatMessageListAdapterTest {

    private static final String PICKER = "com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity.";

    @Test
    public void clickOnLocationRowOpensItsMap() throws Exception {
        String peer = new JSONObject(StandIn.signUp("GB", "07700 900841")).getString("sdk_username");
        SignedIn.as("GB", "07700 900840");
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {peer});
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        long end = System.currentTimeMillis() + 20000;
        while (GlowMessageSender.getInstance() == null) {
            assertTrue("no sender", System.currentTimeMillis() < end);
            idle();
        }

        chat.findViewById(R.id.chat_attachment_location).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        Intent picked = new Intent().putExtra(PICKER + "EXTRA_RESULT_LATITUDE", 51.5).putExtra(PICKER + "EXTRA_RESULT_LONGITUDE", -0.12);
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.listMessages)).getRefreshableView();
        int row = -1;
        while (row < 0) {
            assertTrue("no location row", System.currentTimeMillis() < end + 20000);
            idle();
            for (int i = 0; i < list.getCount() && list.getChildCount() > 0; i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof Message && ((Message) item).hasAttachments()) {
                    row = i;
                }
            }
        }
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);

        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(51.5, map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-0.12, map.getDoubleExtra("long", 0), 1e-9);
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
