package com.zalralix.telephony.uc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** Jobs 13 (hold, camera, type change), 14 (incoming call by push) and 15 (conference). */
@RunWith(AppTestRunner.class)
public class CallFeaturesTest {

    @Test
    public void videoCallHoldsSwitchesCameraAndTurnsIntoAVoiceCall() throws Exception {
        Application app = signIn("07700 900550");
        String bob = new JSONObject(StandIn.signUp("GB", "07700 900551")).getString("sdk_username");
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

        UserActionUtilities.doVoipCall(app, null, bob, "Bob", true, PhoneCall.Type.VIDEO);
        final CallActivity call = callScreen(app);
        assertEquals(0, call.findViewById(R.id.basic_call_toggle_camera).getVisibility());
        LoginActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.findViewById(R.id.call_remotevideoview).getVisibility() == 0;
            }
        });

        call.findViewById(R.id.basic_call_hold).performClick();
        assertEquals(R.drawable.voip_unhold, image(call, R.id.basic_call_hold));
        call.findViewById(R.id.basic_call_hold).performClick();
        assertEquals(R.drawable.voip_hold, image(call, R.id.basic_call_hold));

        CameraPreview preview = (CameraPreview) call.findViewById(R.id.call_camerapreview);
        call.findViewById(R.id.basic_call_toggle_camera).performClick();
        assertTrue(preview.isCurrentCameraFront());
        call.findViewById(R.id.basic_call_toggle_camera).performClick();
        assertFalse(preview.isCurrentCameraFront());

        final Button type = (Button) call.findViewById(R.id.basic_call_action_video_toggle);
        assertEquals(call.getString(R.string.user_app_call), type.getText().toString());
        type.performClick();
        assertFalse(type.isEnabled());
        LoginActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isEnabled();
            }
        });
        assertEquals(call.getString(R.string.chat_button_video_call), type.getText().toString());
        assertEquals(8, call.findViewById(R.id.basic_call_toggle_camera).getVisibility());
        assertEquals(8, preview.getVisibility());
        assertEquals(0, call.findViewById(R.id.basic_call_call_status).getVisibility());

        call.findViewById(R.id.basic_call_end).performClick();
        assertEquals(PhoneCall.Type.VOICE.ordinal() + "", callLog(app, bob, "call_type"));
    }

    /** Signs a new user in and waits until the app has registered its SIP account. */
    private static Application signIn(String number) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneManager.getInstance().logout();
        SignedIn.as("GB", number);
        Robolectric.buildActivity(MainListsActivity.class).setup();
        LoginActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PhoneManager.getInstance().getLoginState() == PhoneManager.LoginState.LOGGED_IN
                        && LoginManager.getInstance().getSipUsername().equals(
                                PhoneManager.getInstance().getCurrentCredentials().getUser().getUsername());
            }
        });
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the start opened (the tutorial)
        }
        return app;
    }

    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Runs the call screen the app started. */
    private static CallActivity callScreen(Application app) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, started).setup().get();
    }

    private static int image(CallActivity call, int id) {
        return shadowOf(((ImageButton) call.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String callLog(Application app, String ucid, String column) {
        Cursor c = app.getContentResolver().query(UCContentProvider.CONTENT_URI_CALL_LOGS,
                new String[] { column }, "ucid=?", new String[] { ucid }, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }
}
