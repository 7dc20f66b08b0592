/*
 * Checks the shake-to-report flow for a beta user. After signing in, it opens the keypad, adds a
 * fake accelerometer, enables RageShake as the app does, and feeds sensor events. One mild reading
 * must start nothing. Three strong readings must start BugreportActivity and write a non-empty
 * rage_shake.jpg to the cache, and that activity must then show the text, the picture and a
 * checked box for attaching it.
 */
package com.zalralix.telephony.uc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.RageShake;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Job 21: a beta user shakes the phone on a screen; the bug report opens with that screen's picture. */
@RunWith(AppTestRunner.class)
public class BugreportActivityTest {

    @Test
    public void shakeOpensBugReportWithScreenshotForBetaUsers() throws Exception {
        SignedIn.as("GB", "07700 900830");
        KeypadActivity screen = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        ShadowSensorManager sensors = shadowOf((SensorManager) screen.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // As UCApplication does at start; the stand-in answers this number as a beta user (pom.xml).
        RageShake.getInstance().setEnabled(screen, LoginManager.getInstance().isBetaUser());

        // A gentle movement is not a shake.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {2, 9.8f, 0}).build());
        // getNextStartedActivity removes the intent it returns, so null here means nothing was
        // started at all.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // Three strong readings, with 30 along x against gravity's 9.8 on y.
        for (int i = 0; i < 3; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 9.8f, 0}).build());
        }

        Intent report = shadowOf(screen).getNextStartedActivity();
        assertNotNull(report);
        assertEquals(BugreportActivity.class.getName(), report.getComponent().getClassName());
        // Checked before the report activity is built, so the screenshot must already have been
        // saved when the shake was handled.
        assertTrue(Cache.getInstance().createCachedFile("rage_shake.jpg").length() > 0);
        // Built from the intent the shake started, so it receives the same extras.
        BugreportActivity bugreport = Robolectric.buildActivity(BugreportActivity.class, report).setup().get();
        assertEquals(View.VISIBLE, bugreport.findViewById(R.id.bugreport_rageshake_text).getVisibility());
        ImageView picture = (ImageView) bugreport.findViewById(R.id.bugreport_rageshake_picture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertNotNull(picture.getDrawable());
        assertTrue(((CheckBox) bugreport.findViewById(R.id.bugreport_rageshake_picture_checkbox)).isChecked());
    }
}
