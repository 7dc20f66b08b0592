package com.zalralix.telephony.uc.adapters;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.attachments.ui.GlowLocationAttachment;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 10: a click on a chat row holding an attachment opens the attachment (here a sent location, on the map). */
@RunWith(AppTestRunner.class)
public class ChatMessageListAdapterTest {

    private static final String PICKER = "com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity.";

    @Test
    public void clickOnLocationRowOpensItsMap() throws Exception {
        final String peer = new JSONObject(StandIn.signUp("GB", "07700 900841")).getString("sdk_username");
        DeviceContacts.install();
        DeviceContacts.add("Dan", "Moor", "07700 900841", null);
        SignedIn.as("GB", "07700 900840");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UnifiedContact contact = UCApplication.getUCStore().getUnifiedContactByUcid(peer);
                return contact != null && contact.isUcUser();
            }
        });
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {peer});
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();

        // The attachment panel (once the chat's room is loaded), then its location button, as the user does.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (chat.findViewById(R.id.chat_attachment_location) == null) {
                    chat.findViewById(R.id.chat_select_attachment_icon).performClick();
                }
                return chat.findViewById(R.id.chat_attachment_location) != null;
            }
        });
        chat.findViewById(R.id.chat_attachment_location).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).getNextStartedActivity();
        Intent picked = new Intent().putExtra(PICKER + "EXTRA_RESULT_LATITUDE", 51.5).putExtra(PICKER + "EXTRA_RESULT_LONGITUDE", -0.12);
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        final ListView list = ((PullToRefreshListView) chat.findViewById(R.id.listMessages)).getRefreshableView();
        // The row showing the sent location.
        final int[] row = {-1};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
                    if (list.getItemAtPosition(i) instanceof Message
                            && holds(list.getChildAt(i - list.getFirstVisiblePosition()), GlowLocationAttachment.class)) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        });
        list.performItemClick(list.getChildAt(row[0] - list.getFirstVisiblePosition()), row[0], row[0]);

        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(51.5, map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-0.12, map.getDoubleExtra("long", 0), 1e-9);
    }

    private static boolean holds(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (holds(((ViewGroup) v).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
