/*
 * Shows a small window over the device lock screen for an incoming call, an incoming chat message
 * or a missed call, chosen by the action of the current intent. handleIntent runs on every
 * onResume and onNewIntent. It copies the extras into fields, fills the summary text and chat
 * bubble, and wires the two buttons. Every button click ends in cleanup, which clears state,
 * cancels notifications and finishes. A local broadcast can turn an incoming-call screen into a
 * missed-call screen, and saved instance state carries the intent and fields across recreation.
 */
package com.zalralix.telephony.uc.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This screen is designed for the user to be 'pulled' back into the app, when they are on the lock screen.
 */
public class LockScreenActivity extends Activity {
    public static final String LOG_TAG = "LockScreenActivity";
    /**
     * handleIntent recognises these three action strings; any other action leaves the screen as it
     * is.
     */
    public static final String ACTION_MISSED_CALL
            = "com.zalralix.telephony.uc.activity.LockScreenActivity.missed_call";
    public static final String ACTION_INCOMING_CALL
            = "com.zalralix.telephony.uc.activity.LockScreenActivity.incoming_call";
    public static final String ACTION_INCOMING_CHAT
            = "com.zalralix.telephony.uc.activity.LockScreenActivity.incoming_chat";
    public static final String EXTRA_CONTACT_NAME = "extra_contact_name";
    public static final String EXTRA_CALL_IS_CONFERENCE = "extra_call_is_conference";
    public static final String EXTRA_CALL_IS_VIDEO = "call_is_video";
    public static final String EXTRA_CONTACT_ID = "extra_contact_id";
    public static final String EXTRA_CHAT_BODY = "extra_chat_body";
    public static final String EXTRA_ROOM_ID = "extra_room_id";
    /**
     * Action of the local broadcast that mReceiver listens for to switch an incoming-call screen
     * to a missed-call screen.
     */
    public static final String MISSED_CALL_SCREEN = LOG_TAG + ".MISSED_CALL_SCREEN";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_CONTACT_ID = "contact_id";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_INTENT = "saved_intent";
    private static final String KEY_TIMESTAMP = "ts";
    private static final String KEY_CALL_IS_CONF = "is_conf";
    private static final String KEY_CALL_IS_VIDEO = "is_video";

    private String mContactName;
    private String mContactUcid;
    private String mChatBody;
    private String mRoomId;
    /**
     * Formatted display time of the chat message. It is set only while null, so repeated
     * handleIntent calls from onResume or a restore keep showing the same time.
     */
    private String mTimestamp;
    private boolean mIsConferenceCall;
    private boolean mIsVideoCall;

    private Button mLeftButton;
    private Button mRightButton;
    private TextView mSummaryText;
    private LinearLayout mChatContentAnchor;
    private EditText mChatEditText;
    private Button mChatSendButton;
    private LinearLayout mChatLayout;

    /**
     * Reacts only while the current intent is an incoming call. The replacement intent carries
     * just the contact name. The missed-call branch of handleIntent therefore depends on
     * mContactUcid still holding the value set during incoming-call setup. setIntent comes before
     * handleIntent so that a later onResume redraws the missed-call screen rather than the
     * incoming call.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MISSED_CALL_SCREEN.equals(intent.getAction())) {
                Log.d(LOG_TAG, "Received " + MISSED_CALL_SCREEN);
                // If we are currently on an incoming call screen, switch to the missed-call screen.
                Intent currentIntent = getIntent();
                if (currentIntent != null && ACTION_INCOMING_CALL.equals(currentIntent.getAction())) {
                    Log.d(LOG_TAG, "Replacing to missed call because currently viewing incoming call screen.");
                    Intent newIntent = new Intent(ACTION_MISSED_CALL);
                    newIntent.setClass(context, LockScreenActivity.class);
                    newIntent.putExtra(EXTRA_CONTACT_NAME, intent.getStringExtra(EXTRA_CONTACT_NAME));
                    setIntent(newIntent);
                    handleIntent(newIntent);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flags to make this activity appear on the lock screen
        Window window = getWindow();
        // These flags let the window show above the keyguard, dismiss the keyguard and wake the
        // screen. That way an event arriving while the device is locked is visible at once.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Set content from the resource XML file
        setContentView(R.layout.lock_screen);

        // Grab UI elements
        mSummaryText = (TextView) findViewById(R.id.lock_screen_text);
        mLeftButton = (Button) findViewById(R.id.lock_screen_left_button);
        mRightButton = (Button) findViewById(R.id.lock_screen_right_button);
        mChatEditText = (EditText) findViewById(R.id.lock_screen_edittext);
        mChatSendButton = (Button) findViewById(R.id.lock_screen_sendbutton);
        mChatContentAnchor = (LinearLayout) findViewById(R.id.lock_screen_chat_bubble_anchor);
        mChatLayout = (LinearLayout) findViewById(R.id.lock_screen_chat_send_area);

        // Re-load necessary data from save instance state if possible.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_INTENT)) {
            Log.i(LOG_TAG, "Set intent to savedInstance");
            setIntent((Intent) savedInstanceState.getParcelable(KEY_INTENT));
            mContactUcid = savedInstanceState.getString(KEY_CONTACT_ID);
            mRoomId = savedInstanceState.getString(KEY_ROOM_ID);
            mTimestamp = savedInstanceState.getString(KEY_TIMESTAMP);
            mIsConferenceCall = savedInstanceState.getBoolean(KEY_CALL_IS_CONF);
            mIsVideoCall = savedInstanceState.getBoolean(KEY_CALL_IS_VIDEO);
        }

        // Receive 'missed call' broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(MISSED_CALL_SCREEN));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later onResume calls re-handle the new event rather
        // than the old one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Facebook analytics
        AppEventsLogger.activateApp(this, Branding.FACEBOOK_APP_ID);

        // Determine what we are supposed to do now
        handleIntent(getIntent());
        Log.d(LOG_TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves both the intent and the fields derived from it. The missed-call and chat screens
        // rely on mContactUcid and mTimestamp surviving recreation.
        outState.putParcelable(KEY_INTENT, getIntent());
        outState.putString(KEY_CONTACT_ID, mContactUcid);
        outState.putString(KEY_ROOM_ID, mRoomId);
        outState.putString(KEY_TIMESTAMP, mTimestamp);
        outState.putBoolean(KEY_CALL_IS_CONF, mIsConferenceCall);
        outState.putBoolean(KEY_CALL_IS_VIDEO, mIsVideoCall);
    }

    /**
     * Each of a missing intent, a missing action or missing extras finishes the activity. An
     * unrecognised action only logs and keeps whatever UI and listeners were set before.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            Log.w(LOG_TAG, "No intent");
            finish();
            return;
        }

        // Determine our behavior based on the ACTION that was specified
        String action = intent.getAction();
        if (action == null) {
            Log.e(LOG_TAG, "Unable to determine action for this lock screen. Terminating.");
            finish();
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(LOG_TAG, "No extras contained for this lock screen. Terminating.");
            finish();
            return;
        }

        if (action.equals(ACTION_INCOMING_CALL)) {
            // Load data that is contained within the extras
            Log.i(LOG_TAG, "Setting up incoming call screen.");
            mContactName = extras.getString(EXTRA_CONTACT_NAME);
            mContactUcid = extras.getString(EXTRA_CONTACT_ID);
            mIsConferenceCall = extras.getBoolean(EXTRA_CALL_IS_CONFERENCE);
            mIsVideoCall = extras.getBoolean(EXTRA_CALL_IS_VIDEO);
            // An incoming call needs both a name for the text and an id for accepting the call;
            // without either the screen closes.
            if (mContactName == null || mContactUcid == null) {
                Log.e(LOG_TAG, "No name and id extra for this incoming call. Terminating.");
                finish();
                return;
            }
            String summaryStr;
            // The two flags select one of four strings. For example, video true and conference
            // false gives lock_screen_incoming_video_call formatted with the contact name.
            if (mIsVideoCall) {
                if (mIsConferenceCall) {
                    summaryStr = getString(R.string.lock_screen_incoming_video_conference_call, mContactName);
                } else {
                    summaryStr = getString(R.string.lock_screen_incoming_video_call, mContactName);
                }
            } else {
                if (mIsConferenceCall) {
                    summaryStr = getString(R.string.lock_screen_incoming_voice_conference_call, mContactName);
                } else {
                    summaryStr = getString(R.string.lock_screen_incoming_voice_call, mContactName);
                }
            }
            mSummaryText.setText(summaryStr);

            mLeftButton.setText(R.string.lock_screen_ignore);
            mRightButton.setText(R.string.lock_screen_accept);

            mChatLayout.setVisibility(View.GONE);
            mChatContentAnchor.setVisibility(View.GONE);

            // Setup button functions so that either 'accept' or 'ignore' work as we would expect
            mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(LOG_TAG, "Accepting call from (" + mContactUcid + ")");

                    Bundle extras = new Bundle();
                    // The call screen receives the caller's id under this key, together with the
                    // awaiting-incoming action given to makeTransition below.
                    extras.putString("com.zalralix.telephony.uc.CallActivity.extra_ucid", mContactUcid);

                    // Determine what screen to launch
                    Intent intent = ActivityTransitionManager.getInstance().makeTransition(LockScreenActivity.this,
                            "SCREEN_VOIP", "com.zalralix.telephony.uc.CallActivity.AWAITING_INCOMING", extras);

                    // Launch the screen
                    startActivity(intent);

                    cleanup();
                }
            });
            mLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanup();
                }
            });
        } else if (action.equals(ACTION_INCOMING_CHAT)) {

            // Load data that is contained within the extras
            Log.i(LOG_TAG, "Setting up chat screen.");
            mContactName = extras.getString(EXTRA_CONTACT_NAME);
            mChatBody = extras.getString(EXTRA_CHAT_BODY);
            mRoomId = extras.getString(EXTRA_ROOM_ID);
            // The timestamp is computed before validation, so it is set even when the check below
            // finishes the activity.
            if(mTimestamp == null)
                mTimestamp = SimpleDateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

            // All three values are required. The room id is used to open the chat, and the name
            // and body are displayed.
            if (mRoomId == null || mContactName == null || mChatBody == null) {
                Log.e(LOG_TAG, "No name/ID/body associated with this chat message. Terminating.");
                finish();
                return;
            }

            mChatLayout.setVisibility(View.GONE);
            mChatContentAnchor.setVisibility(View.VISIBLE);

            // Clear the anchor
            mChatContentAnchor.removeAllViews();

            // Prepare a bubble for the last message to be added to the linear layout
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The message preference defaults to shown. When it is off, only the sender's name
            // appears and the bubble is omitted.
            if (prefs.getBoolean(getString(R.string.settings_key_message_show), true)) {
                // With attachToRoot true, inflate returns the anchor itself. The lookups below
                // therefore search the anchor, which holds only this bubble after removeAllViews.
                View messageView = getLayoutInflater().inflate(R.layout.chat_message, mChatContentAnchor, true);
                View msgLayout = messageView.findViewById(R.id.msg_layout);
                msgLayout.setBackgroundResource(R.drawable.chat_bubble_left);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                msgLayout.setLayoutParams(params); // Changes the width to WRAP_CONTENT

                // Populate timestamp string
                TextView tv = (TextView) messageView.findViewById(R.id.msg_timestamp);
                tv.setText(mTimestamp);

                // Human readable message
                tv = (TextView) messageView.findViewById(R.id.msg_body);
                tv.setText(mChatBody);
            }

            mSummaryText.setText(mContactName);
            mLeftButton.setText(R.string.lock_screen_ignore);
            mRightButton.setText(R.string.lock_screen_view);

            // Setup button functions so that either 'accept' or 'ignore' work as we would expect
            mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(LOG_TAG, "Viewing chat from (" + mRoomId + ")");

                    // Chat with this user
                    Intent  intent =  UserActionUtilities.goToChatScreen(LockScreenActivity.this, mRoomId, null,
                            mContactName, null);
                    startActivity(intent);

                    cleanup();
                }
            });
            mLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanup();
                }
            });
        } else if (action.equals(ACTION_MISSED_CALL)) {
            // Load data that is contained within the extras
            Log.i(LOG_TAG, "Setting up missed call screen.");
            mContactName = extras.getString(EXTRA_CONTACT_NAME);
            // mContactUcid is not read from this intent's extras. It must remain from an earlier
            // incoming-call setup, the broadcast switch or a restore; otherwise the screen closes.
            if (mContactUcid == null || mContactName == null) {
                Log.e(LOG_TAG, "No name/ID associated with this missed call. Terminating.");
                finish();
                return;
            }

            // The contact name is appended directly after the localized missed-call prefix.
            mSummaryText.setText(getString(R.string.lock_screen_missed_call) + mContactName);
            mLeftButton.setText(R.string.lock_screen_ignore);
            mRightButton.setText(R.string.lock_screen_callback);

            mChatLayout.setVisibility(View.GONE);
            mChatContentAnchor.setVisibility(View.GONE);

            // Setup button functions so that either 'accept' or 'ignore' work as we would expect
            mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(LOG_TAG, "Calling back " + mContactName + " (" + mContactUcid + ")");

                    // Determine what screen to launch
                    Intent intent = ActivityTransitionManager.getInstance().makeTransition(LockScreenActivity.this,
                            "SCREEN_MAIN", null, null);

                    // Launch the screen
                    startActivity(intent);

                    cleanup();
                }
            });
            mLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanup();
                }
            });
        } else {
            Log.e(LOG_TAG, "Unknown intent action " + action);
        }
    }

    /**
     * Ends every button path. Clearing the intent means that if handleIntent runs again before the
     * activity is gone, it sees null and finishes rather than redrawing.
     */
    private void cleanup() {
        // Remove all persistent data from this lock screen instance
        mContactName = null;
        mContactUcid = null;

        // Dismiss any notifications that were active
        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notifications with ids 1 and 2, so the matching notification does not remain
        // once the user has acted on the lock screen.
        notifyMgr.cancel(1);
        notifyMgr.cancel(2);

        // Remove any remaining data on this intent
        setIntent(null);

        // Close the lock screen
        finish();
    }
}
