package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.RageShake;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** Job 21: a bug report from a rage shake is sent with the app's and the engine's logs and the screenshot. */
@RunWith(AppTestRunner.class)
public class BugreportSendTest {

    @Test
    public void reportIsSentWithLogFilesAndScreenshot() throws Exception {
        // The reply's sdk_username is the ucid that the server prints as the report's sender.
        String ucid = SignedIn.as("GB", "07700 900430").getString("sdk_username");
        KeypadActivity screen = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        // The engine logs the registration to the file the app gave it.
        waitFor(CallActivityTest.sipLoggedIn());
        ShadowSensorManager sensors = shadowOf((SensorManager) screen.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // Enabled directly rather than from beta status, so this number need not be a beta user.
        RageShake.getInstance().setEnabled(screen, true);
        for (int i = 0; i < 3; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 9.8f, 0}).build());
        }
        Intent shaken = shadowOf(screen).getNextStartedActivity();
        final BugreportActivity report = Robolectric.buildActivity(BugreportActivity.class, shaken).setup().get();

        ViewGroup layout = (ViewGroup) report.findViewById(R.id.layout_main);
        // The send control is taken as the last child of the main layout, so reordering that
        // layout changes what gets clicked.
        View send = layout.getChildAt(layout.getChildCount() - 1);

        // A report needs a description.
        send.performClick();
        assertEquals(report.getString(R.string.bug_alert_no_description),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Umlauts, ß and an en dash check that the text reaches the server unchanged through
        // encoding.
        String text = "Anruf über WLAN brach ab – Größe 5 MB";
        ((TextView) report.findViewById(R.id.bugreport_report_text)).setText(text);
        send.performClick();
        // Disabled right after the click while the upload runs, so it cannot be sent twice.
        assertFalse(send.isEnabled());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return report.isFinishing();
            }
        });
        // Idles the main looper once more, so work posted while finishing, such as the toast, has
        // run before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(report.getString(R.string.bug_success), ShadowToast.getTextOfLatestToast());
        assertEquals(ucid, StandIn.lastMatch("BUGREPORT from (\\w+): "));
        // Each console entry is one line, so ^ and $ match its ends without multiline mode.
        assertEquals(text, StandIn.lastMatch("^Anruf.*$"));
        // The server prints the attachment names on a line that starts with a space and is wrapped
        // in brackets.
        String parts = StandIn.lastMatch("^ \\[(.*)\\]$");
        assertTrue(parts, parts.contains("debug.log.gz"));
        assertTrue(parts, parts.contains("softphone.log.gz"));
        assertTrue(parts, parts.contains("rage_shake.jpg"));
        // Sending a report must leave the user signed in.
        assertTrue(LoginManager.getInstance().hasLoginCredentials());
    }
}
