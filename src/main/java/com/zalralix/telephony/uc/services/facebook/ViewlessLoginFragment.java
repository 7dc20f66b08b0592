/*
 * Wraps the Facebook SDK's active session for a host activity. Login and logout requests go
 * through the SDK, and every outcome ends in notifyListener, whether it comes from the SDK's
 * status callback or from a session that is already open. notifyListener reports whether the
 * session is open, plus its token. The listener is the attached activity and is held only between
 * onAttach and onDetach, so reports made while detached are dropped.
 */
package com.zalralix.telephony.uc.services.facebook;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.Session;
import com.facebook.SessionState;
import com.zalralix.telephony.uc.logging.Log;

/**
 * A fragment without a view that logs in to and out of Facebook through the SDK session, and tells
 * its activity, which must implement {@link FacebookLoginListener}, when the login state changes.
 */
public class ViewlessLoginFragment extends Fragment {

    private static final String LOG_TAG = "ViewlessLoginFragment";

    public interface FacebookLoginListener {
        /**
         * @param loggedIn Whether the session is open.
         * @param accessToken The session's token, or null when logged out.
         * @param pictureUrl The user's picture, or null when not known.
         */
        void onLoginStateChange(boolean loggedIn, String accessToken, String pictureUrl);
    }

    private FacebookLoginListener mListener;

    /**
     * The SDK calls this on each session state change, including failures. A failure is only
     * logged; the listener still gets the session's current state.
     */
    private final Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                Log.w(LOG_TAG, "Facebook session " + state + ": " + exception);
            }
            notifyListener(session);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is rethrown with the activity's name, so a host that lacks the interface
        // is named in the error.
        try {
            mListener = (FacebookLoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("The activity " + activity.getLocalClassName() + " does not implement FacebookLoginListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity; notifyListener skips
        // the call while this is null.
        mListener = null;
    }

    /**
     * Opens the session, showing the Facebook login when needed. An open session is reported at
     * once.
     */
    public void onClickLogin() {
        Session session = Session.getActiveSession();
        // An already-open session needs no SDK round trip and is reported at once.
        if (session != null && session.isOpened()) {
            notifyListener(session);
        } else if (getActivity() != null) {
            // Passing true allows the SDK to show its login UI; the result arrives later through
            // mStatusCallback.
            Session.openActiveSession(getActivity(), true, mStatusCallback);
        } else {
            Log.e(LOG_TAG, "Cannot log in to Facebook while detached.");
        }
    }

    /**
     * Closes the session and forgets its token.
     */
    public void onClickLogout() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        // Called even when there is no session, so the listener always hears that it is logged
        // out.
        notifyListener(session);
    }

    private void notifyListener(Session session) {
        boolean loggedIn = session != null && session.isOpened();
        Log.i(LOG_TAG, "Facebook logged in: " + loggedIn);
        if (mListener != null) {
            // The picture URL is always null here, and the token is sent only for an open session.
            mListener.onLoginStateChange(loggedIn, loggedIn ? session.getAccessToken() : null, null);
        }
    }
}
