/*
 * Exercises what the app does as it goes to the background and comes back. The first test queues
 * an HTTP upload to a closed port and pauses past the 10 s grace so the Glow connection drops. It
 * then opens a local HttpServer on that port, resumes, and runs the started services to see the
 * queue drain and Glow reconnect; it ends by checking that one connectivity broadcast logs one
 * event. The second test starts a VoIP call, leaves the call screen, runs BackgroundVoipService to
 * check that its foreground notification leads back to the call, and ends the call. Intent
 * services are run by hand because Robolectric does not run started services.
 */
package com.zalralix.telephony.uc.service;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.activity.CallActivity;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.images.ImageUploadService;
import com.zalralix.telephony.uc.network.HttpUploadBuilder;
import com.zalralix.telephony.uc.network.HttpUploadService;
import com.zalralix.telephony.uc.uielements.CallStatusOverlay;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Job 26: what the app does in the background as the user enters and leaves it. */
@RunWith(AppTestRunner.class)
public class BackgroundWorkTest {

    @Test
    public void leavingTheAppDisconnectsAndComingBackReconnectsAndSendsTheQueuedUpload() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SignedIn.as("GB", "07700 900320");
        ActivityController<MainListsActivity> main = Robolectric.buildActivity(MainListsActivity.class).setup();
        waitFor(glow(ConnectionManager.ConnectionState.CONNECTED));

        // A change sent while its server cannot be reached waits in the upload queue.
        int port = freePort();
        // The receiver is registered before the upload runs, so its failure broadcast is captured.
        List<Intent> results = listen(app);
        runService(app, new HttpUploadBuilder(app).setRemoteUrl("http://127.0.0.1:" + port + "/setting")
                .setHttpMethod(HttpUploadService.HttpMethod.PUT).setData("{\"on\":true}")
                .setDataMimetype("application/json").broadcastFailures().build());
        waitFor(count(results, 1));
        // The extra defaults to true, so a broadcast that lacks it also fails this check.
        assertFalse(results.get(0).getBooleanExtra(HttpUploadService.BROADCAST_EXTRA_OUTCOME_SUCCESS, true));
        assertEquals(1, queued(app));

        // Away for longer than the 10 s grace: the connections close.
        main.pause();
        // Eleven seconds of looper time take the app past the 10 s grace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(ApplicationManager.getInstance().isInApp());
        waitFor(glow(ConnectionManager.ConnectionState.DISCONNECTED));
        // Here a feed closed from another thread ends only at the server's next keep-alive (on a
        // device at once); its late end would report the new connection as lost.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All GlowReceiver log entries are rescanned on each poll, and any message with
                // that prefix counts.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GlowReceiver")) {
                    if (item.msg.startsWith("Glow stream ended")) {
                        return true;
                    }
                }
                return false;
            }
        });

        // The server is back; on the return the app reconnects and sends what waited.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = "{}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        try {
            main.resume();
            Intent images = null;
            Intent check = null;
            Intent started;
            // Every started service is drained, keeping the last image notification intent and the
            // last upload check intent.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (ImageUploadService.ACTION_NOTIFY.equals(started.getAction())) {
                    images = started;
                } else if (HttpUploadService.ACTION_CHECK_REQUESTS.equals(started.getAction())) {
                    check = started;
                }
            }
            // The image service receives the current UC API token; if no such intent was started,
            // images is null and this line throws.
            assertEquals(LoginManager.getInstance().getUcapiToken(), images.getStringExtra(ImageUploadService.EXTRA_ACCESS_TOKEN));
            // Running the check action sends the queued upload, which should bring a second,
            // successful broadcast and an empty queue.
            runService(app, check);
            waitFor(count(results, 2));
            assertTrue(results.get(1).getBooleanExtra(HttpUploadService.BROADCAST_EXTRA_OUTCOME_SUCCESS, false));
            assertEquals(0, queued(app));
            waitFor(glow(ConnectionManager.ConnectionState.CONNECTED));
        } finally {
            // The server is stopped even when an assertion fails, so the port is released.
            server.stop(0);
        }

        // Each network change is logged once.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        int events = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Event")) {
            events += item.msg.startsWith("BACKGROUND,network,") ? 1 : 0;
        }
        assertEquals(1, events);
    }

    @Test
    public void callLeftRunningKeepsTheVoipServiceInTheForegroundUntilTheUserReturnsToIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Logging out first means the wait below sees a fresh login rather than an earlier state.
        PhoneManager.getInstance().logout();
        SignedIn.as("GB", "07700 900321");
        ActivityController<MainListsActivity> main = Robolectric.buildActivity(MainListsActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PhoneManager.getInstance().getLoginState() == PhoneManager.LoginState.LOGGED_IN;
            }
        });
        // The call starts a CallActivity, whose intent is taken from the started activities after
        // main is paused.
        UserActionUtilities.doVoipCall(app, null, "u000000322", "Bob Callee", true, PhoneCall.Type.VOICE);
        main.pause();
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        final TextView status = (TextView) call.get().findViewById(R.id.basic_call_call_status);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "0:00".equals(status.getText().toString());
            }
        });

        // The user leaves the call screen for the lists: the call goes on in the background.
        call.pause();
        main.resume();
        // One second of looper time lets the overlay update before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CallStatusOverlay bar = (CallStatusOverlay) main.get().findViewById(R.id.call_status_overlay);
        assertTrue(bar.isVisible());
        Intent started = shadowOf(app).getNextStartedService();
        // Other started services are skipped until BackgroundVoipService; if none was started,
        // started becomes null and this throws.
        while (!BackgroundVoipService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        ServiceController<BackgroundVoipService> service = Robolectric.buildService(BackgroundVoipService.class, started)
                .create().startCommand(0, 1);
        // startCommand must have put the service in the foreground under its notification id.
        assertEquals(BackgroundVoipService.BACKGROUND_VOIP_SERVICE_NOTIFICATION_ID,
                shadowOf(service.get()).getLastForegroundNotificationId());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The notification's content intent carries the resume-call action back to the call
        // screen.
        Intent back = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(CallActivity.ACTION_RESUME_CALL, back.getAction());

        // Tapping the notification returns to the call, which ends the background service.
        main.pause();
        ActivityController<CallActivity> resumed = Robolectric.buildActivity(CallActivity.class, back).setup();
        // Building CallActivity from that intent stops the background service.
        assertEquals(BackgroundVoipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        resumed.get().findViewById(R.id.basic_call_end).performClick();
        resumed.pause();
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After the call ends and the lists resume, the overlay is hidden.
        assertFalse(bar.isVisible());
    }

    private static int freePort() throws Exception {
        // Binding to port 0 gets a free port from the system; the socket is closed so the port is
        // left unbound.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Runs a service the app started, as the system would. */
    private static void runService(Application app, Intent intent) {
        // Fails with "not started" on a null intent; HttpUploadService is always built, whatever
        // component the intent names.
        assertTrue("not started", intent != null);
        Robolectric.buildIntentService(HttpUploadService.class, intent).create().handleIntent();
    }

    private static List<Intent> listen(Application app) {
        final List<Intent> results = new ArrayList<Intent>();
        // Only local broadcasts with the upload action are collected, in the order they arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(HttpUploadService.BROADCAST_ACTION_UPLOAD));
        return results;
    }

    private static int queued(Application app) {
        // Every row of the upload table is counted, with no selection.
        Cursor c = app.getContentResolver().query(UCContentProvider.CONTENT_URI_HTTP_UPLOADS, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static Callable<Boolean> count(final List<Intent> list, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check uses >=, so extra broadcasts still satisfy the wait.
                return list.size() >= n;
            }
        };
    }

    private static Callable<Boolean> glow(final ConnectionManager.ConnectionState state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The state of the connection registered as "GLOW_IM" is compared with the
                // expected one.
                return ConnectionManager.getInstance().getConnection("GLOW_IM").getConnectionState() == state;
            }
        };
    }
}
