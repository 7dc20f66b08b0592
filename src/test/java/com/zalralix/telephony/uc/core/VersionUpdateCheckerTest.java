/*
 * Checks that entering the main screen sends an update request, that nothing is offered while no
 * newer release exists, and that a release added while the app is paused is offered on resume.
 * Accepting the offer starts an ACTION_VIEW intent for the download URL, and resuming afterwards
 * shows install instructions. awaitCheck ties each step to the request's completion: it polls the
 * static UCApiRequest.mUcapiRequestUpdate and idles the main looper, so the assertions run only
 * after the answer has been handled.
 */
package com.zalralix.telephony.uc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.ucapi.UCApiRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 25: entering the app asks the server for the latest version and offers a newer one. */
@RunWith(AppTestRunner.class)
public class VersionUpdateCheckerTest {

    @Test
    public void newerReleaseIsOfferedOnEnteringTheAppThenInstallStepsFollowTheDownload() throws Exception {
        SignedIn.as("GB", "07700 900310");
        // No release newer than this build (1): entering the app shows nothing.
        ActivityController<MainListsActivity> main = Robolectric.buildActivity(MainListsActivity.class).setup();
        awaitCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The user leaves the app; a release appears; coming back offers it.
        main.pause();
        // Moves the main looper's clock 11 seconds ahead while the activity is paused, so the
        // resume below happens later in looper time than the first check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The name 2.0-99.apk is what the offered download URL ends with below. The finally block
        // deletes the file even when an assertion fails, which leaves the releases directory as it
        // was.
        File release = new File(StandIn.releasesDir(), "2.0-99.apk");
        FileOutputStream out = new FileOutputStream(release);
        out.write(new byte[] { 'P', 'K' });
        out.close();
        try {
            main.resume();
            awaitCheck();
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            MainListsActivity screen = main.get();
            assertEquals(screen.getString(R.string.newver), shadowOf(offer).getTitle().toString());
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling runs the click's handling, which starts the activity that
            // getNextStartedActivity reads back.
            shadowOf(Looper.getMainLooper()).idle();
            Intent download = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("http://localhost:" + StandIn.start() + "/download/2.0-99.apk", download.getDataString());

            // Back from the browser: how to install the downloaded file.
            main.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            // The pause and resume just before this line stand for returning from the browser. The
            // install message names UC-2.0.apk, not the release's file name.
            AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.install), shadowOf(install).getTitle().toString());
            assertEquals(screen.getString(R.string.upgrade_open_downloads, "UC-2.0.apk"),
                    shadowOf(install).getMessage().toString());
        } finally {
            release.delete();
        }
    }

    /** Waits for the app's update request to the stand-in to be answered. */
    private static void awaitCheck() throws Exception {
        // Polls every 20 ms for up to 60 s. The field is null until the request is made, and each
        // round idles the main looper so main-thread work can go on. A last idle runs whatever the
        // finished answer posted, such as the offer dialog.
        long end = System.currentTimeMillis() + 60000;
        shadowOf(Looper.getMainLooper()).idle();
        while (UCApiRequest.mUcapiRequestUpdate == null || !UCApiRequest.mUcapiRequestUpdate.isFinished()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no update check");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
