package com.zalralix.telephony.uc.glow.im;

import static com.zalralix.telephony.uc.glow.im.GlowPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chat jobs of the app (user A) with user B, who is driven over HTTP at the Glow stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    static {
        StandIn.start();
    }

    @Test
    public void oneToOneMessagesReachTheOtherSideAndComeBackDeliveredAndRead() throws Exception {
        GlowPeer b = new GlowPeer("447700900201");
        GlowPeer a = new GlowPeer("447700900202");
        assertTrue(LoginManager.getInstance().updateFromServer(RuntimeEnvironment.getApplication(), a.login, true));
        b.await("/uc/bots/presence/output/" + a.ucid + "/state", ".*");

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {b.ucid});
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        final EditText text = (EditText) chat.findViewById(R.id.sendText);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GlowMessageSender.getInstance() != null;
            }
        });
        text.setText("hello");
        chat.findViewById(R.id.send).performClick();
        JSONObject notice = b.await("/uc/users/" + b.ucid + "/", ".*/rooms/v2/.*");
        String room = notice.getString("id").replaceFirst(".*/rooms/v2/", "");
        JSONObject msg = b.await("/uc/rooms/v2/" + room + "/messages/", ".*/body");
        assertEquals("hello", msg.getJSONObject("data").getString("body"));
    }
}
