package zzscratch.standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import com.zalralix.softphone.*;
import com.zalralix.softphone.internal.NativeCommunicator;
import com.zalralix.telephony.uc.StandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpScratchTest {
    static { StandIn.start(); }
    static final List<String> ev = Collections.synchronizedList(new ArrayList<String>());

    static String get(String q) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("uc.server") + "/login2?" + q).openConnection();
        InputStream in = c.getInputStream(); String s = new Scanner(in).useDelimiter("\\A").next(); return s;
    }

    PhoneCallListener l = (PhoneCallListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{PhoneCallListener.class},
        (p, m, a) -> { ev.add(m.getName() + (a == null ? "" : Arrays.toString(a))); return null; });

    @Test
    public void flow() throws Exception {
        String q = "apiUser=uc-local&deviceId=dev1&clientLoginSecret=s1&countryCode=GB&phoneNumber=7700900555";
        System.out.println(get(q));
        String code = StandIn.smsCode("447700900555");
        String r = get(q + "&msisdnToken=" + code);
        System.out.println(r);
        String user = r.replaceAll(".*\"sdk_username\":\"([^\"]+)\".*", "$1");
        String pass = r.replaceAll(".*\"sdk_password\":\"([^\"]+)\".*", "$1");
        org.robolectric.shadows.ShadowLog.stream = System.out; final Application app = RuntimeEnvironment.getApplication();
        PhoneManager pm = PhoneManager.getInstance();
        pm.start(app);
        PhoneLoginListener ll = new PhoneLoginListener() {
            public void onLoginSuccess() { ev.add("loginOK"); }
            public void onLoginError(PhoneLoginError e, String m) { ev.add("loginErr " + e + " " + m); }
            public void onLoginRetry() {}
            public void onLoginStateChanged(PhoneManager.LoginState s) { ev.add("state " + s); }
        };
        Intent i = new Intent("INC"); i.setClassName(app, "x.Y");
        PendingIntent pi = PendingIntent.getActivity(app, 0, i, 2);
        pm.login(new Credentials(new User(user, "Me"), "uc-local", null, "wrong", null), app, pi, ll);
        Thread.sleep(1500);
        System.out.println(ev); ev.clear();
        pm.login(new Credentials(new User(user, "Me"), "uc-local", null, pass, null), app, pi, ll);
        Thread.sleep(1500);
        System.out.println(ev); ev.clear();
        PhoneCall call = pm.placeCall(new User("u111", "Bob"), PhoneCall.Type.VIDEO, l);
        System.out.println("state " + call.getCallState() + " " + call.getCallIdentifier() + " q=" + call.getCallQuality());
        Thread.sleep(1200);
        System.out.println(ev + " " + call.getCallState()); ev.clear();
        call.changeCallType(PhoneCall.Type.VOICE);
        Thread.sleep(600);
        System.out.println(ev + " " + call.getType()); ev.clear();
        call.end();
        Thread.sleep(1500);
        System.out.println(ev + " " + call.getCallState()); ev.clear();
        System.out.println(StandIn.lastMatch("CALLLOG.*"));
        long h = NativeCommunicator.incomingCall("u222", "Carol", false, null, null);
        Thread.sleep(500);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        System.out.println("STARTED " + started + " extras=" + started.getExtras());
        PhoneCall in = pm.takeCall(started, l);
        System.out.println("in " + in.getCallState() + " " + in.getPeers().get(0).getUsername() + " " + in.getPeers().get(0).getName());
        in.accept();
        Thread.sleep(500);
        System.out.println(ev + " " + in.getCallState()); ev.clear();
        in.end();
        Thread.sleep(500);
        System.out.println(ev + " " + in.getCallState()); ev.clear();
    }
}
