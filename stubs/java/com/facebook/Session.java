// Stand-in for the Facebook SDK 3.x Session (sign-in service): signs in locally with a token made on the device and contacts nothing.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    /**
     * Opens a new active session. Without login UI there is no cached token to open with, so null
     * is returned. With it, the session opens with a new token and the callback hears it on the
     * main thread, after this call returns, as after the real login UI.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
        if (!allowLoginUI) {
            return null;
        }
        final Session session = new Session();
        synchronized (Session.class) {
            sActiveSession = session;
        }
        session.mState = SessionState.OPENING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A random UUID is made on the device here; the real SDK gets the token from its
                // login flow.
                session.mAccessToken = UUID.randomUUID().toString();
                session.mState = SessionState.OPENED;
                if (callback != null) {
                    callback.call(session, session.mState, null);
                }
            }
        });
        return session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        mState = SessionState.CLOSED;
    }
}
