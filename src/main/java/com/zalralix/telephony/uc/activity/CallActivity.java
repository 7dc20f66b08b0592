package com.zalralix.telephony.uc.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.softphone.ConferenceUpgradeOptions;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.softphone.User;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.tools.managers.application.ApplicationManagerLock;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.adapters.ContactListDialogAdapter;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.calllogs.CallLogEntry;
import com.zalralix.telephony.uc.calllogs.CallLogManager;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.contacts.UserFilter;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.CallVideoFragment;
import com.zalralix.telephony.uc.fragments.ContactListDialogFragment;
import com.zalralix.telephony.uc.fragments.KeypadFragment;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.logging.HistoricIds;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.service.BackgroundVoipService;
import com.zalralix.telephony.uc.uielements.CircledUserLayout;
import com.zalralix.telephony.uc.uielements.ConferenceUserListOverlay;
import com.zalralix.telephony.uc.uielements.SpinnerOverlay;
import com.zalralix.telephony.uc.uielements.UCViewAnimator;
import com.zalralix.telephony.uc.util.SoundsManager;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;
import com.zalralix.telephony.uc.voip.CallAlerter;
import com.zalralix.telephony.uc.voip.Conference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * CallActivity is the component that executes calls, on a single screen.
 */
public class CallActivity extends UCFragmentActivity implements KeypadFragment.OnKeypadFragmentListener, ContactListDialogFragment.OnContactListDialogFragmentListener {

    public static final String LOG_TAG = "CallActivity";

    /**
     * Action used when making an outgoing call.  Either provide a single User in EXTRA_USER or
     * multiple Users in EXTRA_USERS
     */
    public static final String ACTION_CALL = "com.zalralix.telephony.uc.CallActivity.CALL";

    public static final String ACTION_RESUME_CALL = "com.zalralix.telephony.uc.CallActivity.ACTION_RESUME_CALL";

    /**
     * Call activity should prompt for the incoming call handed over in the intent.
     */
    public static final String ACTION_INCOMING = "com.zalralix.telephony.uc.CallActivity.INCOMING";

    public static final String EXTRA_USER = "user";
    public static final String EXTRA_USERS = "users";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_USER_DATA = "com.zalralix.telephony.uc.CallActivity.extra_user_data";
    public static final String EXTRA_UCID = "com.zalralix.telephony.uc.CallActivity.extra_ucid";
    public static final String EXTRA_UC_USER_ID = "com.zalralix.telephony.uc.CallActivity.extra_uc_user_id";
    public static final String EXTRA_USER_ONLINE = "com.zalralix.telephony.uc.CallActivity.extra_uc_user_online";

    /**
     * Launched from Notification where we're waiting for an incoming call.  If we don't get one in time,
     * the call is treated as missed.
     */
    public static final String ACTION_AWAITING_INCOMING = "com.zalralix.telephony.uc.CallActivity.AWAITING_INCOMING";

    private static final long OVERLAY_ANIMATION_DURATION = 500;

    /**
     * In seconds, compared with the elapsed call time, not milliseconds.
     */
    private static final int CALL_QUALITY_STARTUP_DELAY = 5;

    /**
     * The overlay on a video call hides 3000 ms after it was last shown.
     */
    private static final int HIDE_OVERLAY_DELAY_MS = 3000;

    /** Time to wait before we give up on the push timeout and pretend the call was missed. ms */
    private static final int TIME_TO_WAIT_FOR_INCOMING_CALL_FROM_PUSH_MS = 10000;

    /** Call quality at or above which the warning bar is hidden */
    private static final int CALL_QUALITY_HIDE_WARNING_THRESHOLD = 80;

    /** Call quality at or under which the warning bar is shown */
    private static final int CALL_QUALITY_SHOW_WARNING_THRESHOLD = 50;

    /** If the call quality stays at or below this for longer than CALL_QUALITY_TIMEOUT then the call is killed */
    private static final int CALL_QUALITY_KILL_THRESHOLD = 0;
    
    /** Maximum call quality value. */
    private static final int MAX_CALL_QUALITY = 100;

    /** Timeout for the call to stop when call quality counts to the threshold. */
    private static final int CALL_QUALITY_TIMEOUT = 10000;

    private static final String CONF_USERS_TAG = "com.zalralix.telephony.uc.CallActivity.conf_users_tag";

    private UCViewAnimator.BulkUCViewAnimator mFadeInAnimator;

    private UCViewAnimator.BulkUCViewAnimator mFadeOutAnimator;

    private Handler mHandler;

    private Context mContext;

    private CallAlerter mAlerter;

    private TextView mStatusLabel;

    private View mActionLayout;

    private ImageButton mAccept;

    private ImageButton mReject;

    private ImageView mHoldIcon;

    private ImageButton mEnd;

    private Button mTypeChange;

    private ImageButton mAddUser;

    private ImageButton mMuteButton;

    private ImageButton mHoldButton;

    private ImageButton mSpeakerphoneButton;

    /** Plus button from the menu, still present while call is in progress, shows extra option buttons */
    private ImageButton mPlus;

    private ArrayList<View> mOverlayViews;
    private View mTouchLockOverlay;
    private Runnable mFadeOutRunnable;
    private Runnable mFadeInRunnable;
    private CircledUserLayout mCircledUser;

    private UCPhoneCall mUcCall;
    
    private CallVideoFragment mCallVideoFragment = null;

    private SensorEventListener mProximitySensorListener;
    
    private boolean mOverlayOn = true;

    /** The contact that the current call is with. Can be null. */
    private UnifiedContact mCallee;

    /** true if the call failed or was rejected locally, so the user is offered to leave a message */
    private boolean mLocalFailure;
    
    /** The latest reason we got why we ended up in a call-end state */
    private PhoneCallListener.CallEndReason mTermReason;

    private UpdateCallStatusTask mUpdateCallTimeTask;

    private SpinnerOverlay mSpinnerOverlay;

    /** Room ID if this is for a glow room */
    private String mRoomId = null;

    private boolean mProximityMonitoringOn = false;

    private boolean mRemoteHold = false;

    private boolean mSuppressPoorQualityLinkBar = false;

    /** Child class that lets us store the call/state when the user abandons the call to do something else, like email */
    public static class BackgroundCallState {
        private UCPhoneCall mCall;
        private UnifiedContact mAssociatedContact;
        private boolean mIsOnSpeaker;

        /**
         * We need to keep the app alive while a call is held in the background
         */
        private ApplicationManagerLock mApplicationManagerLock;

        /**
         * Simple getter/setting type container for keeping track of a call data when the user abandons the call window
         * to do something else
         * @param otherCall the call to keep, or null
         * @param applicationManager manager used to keep the app alive while a call is stored
         */
        public BackgroundCallState(UCPhoneCall otherCall, ApplicationManager applicationManager) {
            // The keep-alive lock is taken only when a call is actually stored, so the empty state
            // never holds the app alive.
            if(otherCall != null) {
                mApplicationManagerLock = new ApplicationManagerLock(applicationManager, "BackgroundCall");
            }
            this.mCall = otherCall;
        }

        public boolean hasBackgroundedCall() {
            return mCall != null;
        }

        public UnifiedContact getAssociatedContact() {
            return this.mAssociatedContact;
        }

        public void setAssociatedContact(UnifiedContact contact) {
            this.mAssociatedContact = contact;
        }

        public UCPhoneCall getUCPhoneCall() {
            return this.mCall;
        }

        public boolean isOnSpeaker() {
            return this.mIsOnSpeaker;
        }

        public void setIsOnSpeaker(boolean onSpeaker) {
            this.mIsOnSpeaker = onSpeaker;
        }

        public void release() {
            // Nulling the lock after release makes repeated release() calls harmless.
            if(mApplicationManagerLock != null) {
                mApplicationManagerLock.release();
                mApplicationManagerLock = null;
            }
        }
    }

    /**
     * Shared by all instances of this activity. It always holds an object, with an empty state
     * meaning no stored call.
     */
    public static BackgroundCallState sBackgroundCallState = new BackgroundCallState(null, null);


    /**
     * Maintain a copy of the last call, type, etc so we can work accurately.
     */
    private class UCPhoneCall {
        private PhoneCall mCall;
        private List<CUser> mUsers;
        private CallLogEntry.CallDirection mDirection;
        private PhoneCall.Type mType;
        private PhoneStateListener mGsmListener;

        /**
         * Non-conference peers start out disconnected. Conference users are added only through
         * onConferenceStateChanged.
         */
        public UCPhoneCall(PhoneCall call) {
            mCall = call;
            mUsers = new ArrayList<CUser>();
            //
            // Conference calls should not get "preemptively" added to this user list.
            // Their users are added as their conference state changes.
            if(!call.isConference()) {
                for(User u : call.getPeers()) {
                    mUsers.add(new CUser(u, false));
                }
            }
            this.mType = call.getType();
        }

        /**
         * Get the type of the call, video or simple voice
         * @return the type of the call
         */
        public PhoneCall.Type getType() {
            return this.mType;
        }

        public void setType(PhoneCall.Type type) {
            this.mType = type;
        }

        public void setStateListener(PhoneStateListener listener) {
            this.mGsmListener = listener;
        }

        public PhoneStateListener getStateListener() {
            return this.mGsmListener;
        }


        /**
         * Returns a string array of all the users UCIDs in the call
         * @return
         */
        public String[] getUsersUcids() {
            // Both this array and getUserConnectedStates() index mUsers in the same order, so
            // entry n of each describes the same user.
            String[] out = new String[ mUsers.size() ];
            for(int n = 0; n < mUsers.size(); n++) {
                out[n] = mUsers.get(n).getUsername();
            }
            return out;
        }


        /**
         * For conference calls, we keep an array of all the connect state for each ucid in the phone call.  This is
         * returned from this method in the same order as in getUsersUcids()
         * @return
         */
        public boolean[] getUserConnectedStates() {
            boolean[] out = new boolean[ mUsers.size() ];
            for(int n = 0; n < mUsers.size(); n++) {
                out[n] = mUsers.get(n).connected;
            }
            return out;
        }


        /**
         * Remove a user from our list, if it is found
         * Comparison operator is on username entirely - this will not work on other identifiers
         * @param user
         */
        public void removeUser(User user) {
            // Stepping n back after a removal re-checks the index that just shifted, so every
            // entry with that username is removed.
            for(int n = 0; n < mUsers.size(); n++) {
                CUser u = mUsers.get(n);
                if(u.getUsername().equals(user.getUsername())) {
                    mUsers.remove(u);
                    n--;
                }
            }
        }


        /**
         * Add a user to our list if not already found
         * Comparison operator is on username entirely - all users added from the glow system should use this field
         * for UCIDs
         * @param user
         */
        public void addUserIfNotExist(User user) {
            // Usernames are compared exactly, so one user is never listed twice.
            for(CUser u : mUsers) {
                if(u.getUsername().equals(user.getUsername())) {
                    return;
                }
            }
            mUsers.add(new CUser(user, false));
        }

        public PhoneCall getPhoneCall() {
            return this.mCall;
        }

        public void setCallDirection(CallLogEntry.CallDirection direction) {
            this.mDirection = direction;
        }

        public CallLogEntry.CallDirection getCallDirection() {
            return this.mDirection;
        }

        /**
         * Only the first entry with a matching username is updated.
         */
        public void setUserConnected(User user, boolean connected) {
            for(CUser u : mUsers) {
                if(u.getUsername().equals(user.getUsername())) {
                    u.connected = connected;
                    break;
                }
            }
        }

        /**
         * Contained container for the below user class
         */
        private class CUser {
            User user;
            boolean connected;

            public CUser(User user, boolean connected) {
                this.user = user;
                this.connected = connected;
            }

            public String getUsername() {
                return this.user.getUsername();
            }
        }
    }

    // ================================================
    //
    //      Activity Overrides
    //
    // ================================================


    @Override
    protected void onUCCreate(Bundle savedInstanceState) {
        // This call must happen before Activity.setContentView as it modifies the view layout stack
        if (Build.VERSION.SDK_INT < 11) {
            // Window features must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Modify a number of parameters of the window to make, for example, sure we are showing over the lock screen.
        final Window window = this.getWindow();
        // Lets the call screen appear over the lock screen, dismiss the keyguard and wake the
        // display when a call arrives.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView( R.layout.call_rga );

        mHandler = new Handler();
        mContext = this;

        this.mAlerter = new CallAlerter(this);
        
        // The video fragment must exist before onUCResume's handleIntent places, takes or resumes
        // a call through it.
        createVideoFragment();
        
        // Hook up our buttons
        this.mAccept = (ImageButton)findViewById( R.id.basic_call_accept );
        this.mReject = (ImageButton)findViewById( R.id.basic_call_reject );

        this.mTypeChange = (Button)findViewById( R.id.basic_call_action_video_toggle );
        this.mEnd = (ImageButton)findViewById( R.id.basic_call_end );

        this.mAddUser = (ImageButton)findViewById( R.id.basic_call_add_user );

        this.mHoldButton = (ImageButton)findViewById( R.id.basic_call_hold );
        this.mMuteButton = (ImageButton)findViewById( R.id.basic_call_mute );
        this.mSpeakerphoneButton = (ImageButton)findViewById( R.id.basic_call_speaker );
        this.mPlus = (ImageButton)findViewById( R.id.basic_call_plus );

        this.mActionLayout = (View)findViewById( R.id.basic_call_layout_action );

        View backButton = findViewById( R.id.button_back );
        if(backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the back button is clicked we programatically trigger the the equivalent of a user
                    // pressing the back button.
                    onBackPressed();
                }
            });
        }

        this.mCircledUser = (CircledUserLayout)findViewById( R.id.circled_user );
        this.mStatusLabel = (TextView)findViewById( R.id.basic_call_call_status );

        this.mTouchLockOverlay = findViewById( R.id.call_touchlockoverlay );
        // The lock overlay consumes every touch while it is shown.
        this.mTouchLockOverlay.setOnTouchListener( new TouchLockTouchListener() );

        this.mProximitySensorListener = new ProximityEventListener();

        // Register all views that should disappear when the overlay is turned off
        this.mOverlayViews = new ArrayList<View>();
        this.mOverlayViews.add(findViewById( R.id.basic_call_layout_accept_reject ));
        this.mOverlayViews.add(findViewById( R.id.basic_call_layout_buttons ));
        this.mOverlayViews.add(findViewById( R.id.basic_call_layout_plus ));

        this.mSpinnerOverlay = (SpinnerOverlay)findViewById( R.id.spinner_overlay );
        mHoldIcon = (ImageView) findViewById(R.id.hold_icon);

        // Load the animations into memory
        mFadeOutAnimator = new UCViewAnimator.BulkUCViewAnimator(this, this.mOverlayViews, R.anim.disappear, true);
        mFadeOutAnimator.setListener(new UCViewAnimator.OnViewAnimatorListener() {
            @Override
            public void onAnimationStarted(View view, Animation animation) {
            }

            @Override
            public void onAnimationFinished(View view, Animation animation) {
                // Views end up GONE after the fade-out animation but INVISIBLE after a
                // non-animated hide in showOverlay.
                view.setVisibility(View.GONE);
            }
        });


        mFadeInAnimator = new UCViewAnimator.BulkUCViewAnimator(this, this.mOverlayViews, R.anim.fade_in, true);
        mFadeInAnimator.setListener(new UCViewAnimator.OnViewAnimatorListener() {
            @Override
            public void onAnimationStarted(View view, Animation animation) {
                // A view must be visible before its fade-in runs, or the animation would not be
                // seen.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationFinished(View view, Animation animation) {
            }
        });

        this.mFadeOutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "Fade out runnable (overlay on: " + mOverlayOn + ")" );
                // Goes through showOverlay, so for voice calls or calls not in progress the
                // overlay stays visible even when this runnable fires.
                showOverlay( false, false, false );
                if(mOverlayOn) {
                    mOverlayOn = false;
                }
            }
        };

        this.mFadeInRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "Fade in runnable (overlay on: " + mOverlayOn + ")" );
                if(!mOverlayOn) {
                    mOverlayOn = true;
                }
            }
        };
    }

    @Override
    protected void onUCResume() {
        // Returning within 1000 ms of a pause cancels the pending finish and the "ongoing call"
        // notification queued by onUCPause.
        mHandler.removeCallbacks(mBackgroundCallRunnable);

        BackgroundVoipService.stopBackgroundNotification(this);
        handleIntent( getIntent() );
    }

    @Override
    protected void onUCPause() {
        // If we're pausing an active call, the chances are we're pausing to do something else on the phone.  So
        // transfer the current call to sBackgroundCallState
        if(mUcCall != null) {
            // Only a call that is not TERMINATED is stored. An ended call is just detached and
            // dropped.
            if (mUcCall.getPhoneCall().getCallState() != PhoneCall.PhoneCallState.TERMINATED) {
                Log.i(LOG_TAG, "Storing this call.");
                // Outbound video stays muted while the call is stored. setupInCall unmutes it
                // again when the call is shown in progress.
                mUcCall.getPhoneCall().muteOutboundVideo();
                if (sBackgroundCallState.hasBackgroundedCall()) {
                    Log.e(LOG_TAG, "Trying to background more than one call.");
                }
                // The new state holds an ApplicationManagerLock for as long as the call is stored.
                // release() must run once it is resumed or ended.
                sBackgroundCallState = new BackgroundCallState(mUcCall, ApplicationManager.getInstance());
                sBackgroundCallState.setAssociatedContact( this.mCallee );
                mUcCall.getPhoneCall().isSpeakerphoneOn();
                sBackgroundCallState.setIsOnSpeaker(mUcCall.getPhoneCall().isSpeakerphoneOn());
                // The original start time is kept so the background notification shows the real
                // call length, not the time of the pause.
                mBackgroundedNotificationDate = mUcCall.getPhoneCall().getStartTime();
                mShowBackgroundedNotification = true;
            }

            // Detach, but do not kill (when we get back to this activity it'll be null)
            mUcCall = null;
        }
        // The activity finishes 1000 ms after every pause. A quick return, such as a configuration
        // change, cancels this in onUCResume.
        mHandler.postDelayed(mBackgroundCallRunnable, 1000);
        // Stops any push timeout, so a backgrounded activity does not later treat the awaited call
        // as missed.
        startTimeoutWaitingForIncomingCall(false);
    }

    private Runnable mPushTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // We waited for a call after receiving a push, but never got one.
            Log.d(LOG_TAG, "Timed out waiting for a call from a push notification. Missed call.");
            UCApplication.getSoundsManager().play(SoundsManager.Sound.VOIP_FINISHED);
            // Routing the text through getLocalizedReason(REMOTE_UNAVAILABLE) also sets
            // mTermReason. When endCall reaches dismissActivityAfter, the missed push call is then
            // offered a message option rather than a timed close.
            mStatusLabel.setText(getString(R.string.voip_call_ended, getLocalizedReason(PhoneCallListener.CallEndReason.REMOTE_UNAVAILABLE)));
            // Call ended normally but didn't even start, so set it up as a missed call.
            sBackgroundCallState.release();
            endCall(ERROR_DISMISS_TIMEOUT);
            // mUcCall is null here, so this turns proximity monitoring off.
            setupProximityMonitoring();
        }
    };

    /**
     * Errors stay on screen 3000 ms before the activity closes, and normal endings 1000 ms.
     */
    private static final int ERROR_DISMISS_TIMEOUT = 3000;

    private static final int NORMAL_DISMISS_TIMEOUT = 1000;

    private boolean mShowBackgroundedNotification = false;

    private Date mBackgroundedNotificationDate = null;

    private Runnable mBackgroundCallRunnable = new Runnable() {
        @Override
        public void run() {
            // Do not show the overlay if the activity goes into the background.
            findViewById( R.id.conf_users_overlay ).setVisibility(View.GONE);

            if (mShowBackgroundedNotification) {
                // The current time is used only when the call never recorded a start time.
                Date d = mBackgroundedNotificationDate != null? mBackgroundedNotificationDate : new Date();
                BackgroundVoipService.startBackgroundNotification(CallActivity.this, d.getTime());
                Toast.makeText(CallActivity.this, R.string.voip_message_ongoing_call, Toast.LENGTH_SHORT).show();
                mShowBackgroundedNotification = false;
                mBackgroundedNotificationDate = null;
            }

            // Stop ringing and tones and leave the audio route on the speaker state that was
            // stored with the call.
            mAlerter.stopAllAlerts(sBackgroundCallState.isOnSpeaker());
            Log.d(LOG_TAG, "Killing the activity " + sBackgroundCallState.isOnSpeaker());
            finish(); // User abandoned the call completely for something else, they cannot easily get back to it
        }
    };



    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "onNewIntent " + intent.getAction());
        // onNewIntent runs before onResume, so storing the intent lets onUCResume's
        // handleIntent(getIntent()) act on the new one.
        setIntent( intent );
        // The intent is handled in onUCResume
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        setProximityMonitoring(false);
        if (mUpdateCallTimeTask != null) {
            mUpdateCallTimeTask.stopUpdatingCallTime();
            mUpdateCallTimeTask = null;
        }
        // With no stored call, alerts are stopped with the speakerphone on. Otherwise they use the
        // stored speaker state, so a backgrounded call keeps its audio route.
        if (sBackgroundCallState == null || sBackgroundCallState.getUCPhoneCall() == null) {
            Log.d(LOG_TAG, "onDestroy and turn on the speaker");
            mAlerter.stopAllAlerts(true);
        } else {
            Log.d(LOG_TAG, "onDestroy");
            mAlerter.stopAllAlerts(sBackgroundCallState.isOnSpeaker());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    // ================================================
    //
    //      OnClick Code
    //
    // ================================================



    /**
     * Kicks in indeterminate spinner on the callee avatar
     * @param circledUser
     */
    private void showRingingAnimation(CircledUserLayout circledUser) {
        ImageView ringingView = (ImageView) circledUser.findViewById(R.id.user_cell_selected_image);
        ringingView.setBackgroundResource(R.color.ringing_overlay_bg);
        AnimationDrawable ringingDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.ringing);
        ringingView.setImageDrawable(ringingDrawable);
        ringingView.setScaleType(ImageView.ScaleType.CENTER);
        ringingView.setVisibility(View.VISIBLE);
        ringingDrawable.start();
    }

    /**
     * Hide the indeterminate progress spinner on the avatar view
     * @param circledUser
     */
    private void hideRingingAnimation(CircledUserLayout circledUser) {
        ImageView ringingView = (ImageView) circledUser.findViewById(R.id.user_cell_selected_image);
        Drawable ringingDrawable = ringingView.getDrawable();
        if(ringingDrawable instanceof AnimationDrawable) {
            ((AnimationDrawable)ringingDrawable).stop();
        }
        ringingView.setVisibility(View.GONE);
    }

    /**
     * Use the GSM telephony manager to listen for device calls.  If the user receives another call
     * the current call is put on hold, and taken off hold once the device is idle again.
     */
    private void listenForCallStateChanges(final UCPhoneCall call) {
        // Stop the gsm telephony manager from listening for any previous calls
        stopListeningForCallStateChanges(call);
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // The device going idle releases the hold unconditionally, including a hold
                    // set with the hold button.
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.d(LOG_TAG, "Device call state is currently idle.");
                        if(call != null && call.mCall != null) {
                            call.mCall.setCallHeld(false);
                        }
                        break;
                    // A ringing or active device call holds this call, so the two calls do not
                    // share the audio.
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Phone is ringing.  Get the incoming number
                        Log.d(LOG_TAG, "Device is ringing. Call from " + incomingNumber);
                        if(call != null && call.mCall != null) {
                            call.mCall.setCallHeld(true);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Phone is either in-call or off the line having dialed out
                        Log.d(LOG_TAG, "Device call state is currently off hook.");
                        if(call != null && call.mCall != null) {
                            call.mCall.setCallHeld(true);
                        }
                    break;
                }
            }
        };
        Log.d(LOG_TAG, "Start listening for call state updates.");
        call.setStateListener( phoneStateListener );
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        telephonyManager.listen( phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE );
    }

    /**
     * If the user has accepted an incoming call or has a current call running, we monitor GSM for any
     * indication another user is calling in.  This method unbinds GSM listeners.
     */
    private void stopListeningForCallStateChanges(UCPhoneCall call) {
        // Stop listening for incoming calls
        if(call != null && call.getStateListener() != null) {
            Log.d(LOG_TAG, "Stop listening for call state updates.");
            PhoneStateListener s = call.getStateListener();
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
            // LISTEN_NONE unregisters this listener from all telephony events.
            telephonyManager.listen( s, PhoneStateListener.LISTEN_NONE );
        }
    }

    public void onRejectClick(View v) {
        Log.event(Log.EventTag.USER, "call,onRejectClick");
        Log.i(LOG_TAG, "onRejectClick");
        if(mUcCall != null) {
            mUcCall.getPhoneCall().end();
            logCall(true);
        }
        // Stops the incoming ring before the activity closes.
        mAlerter.setInboundRinging(false, false);
        mStatusLabel.setText( R.string.voip_status_rejected );

        // A local rejection sets this flag, which makes dismissActivityAfter offer to leave a
        // message.
        mLocalFailure = true;
        dismissActivityAfter(500);
    }

    public void onAcceptClick(View v) {
        Log.event(Log.EventTag.USER, "call,onAcceptClick");
        Log.i(LOG_TAG, "onAcceptClick");
        // stop the ringing on the speaker when the user accepts the incoming call
        mAlerter.setInboundRinging(false, false);
        if(mUcCall != null) {
            // The alerter's route follows the call's speaker setting before audio starts, and the
            // icon matches it.
            mAlerter.setSpeakerphoneOn( mUcCall.getPhoneCall().isSpeakerphoneOn() );
            mSpeakerphoneButton.setImageResource( mUcCall.getPhoneCall().isSpeakerphoneOn() ? R.drawable.voip_speakerphone : R.drawable.voip_speakerphone_off );
            // Accept first, then set up the in-call UI, which stops all alerts and starts the
            // timer.
            mUcCall.getPhoneCall().accept();
            setupInCall();
        }
    }

    public void onEndClick(View v) {
        Log.event(Log.EventTag.USER, "call,onEndClick");
        Log.i(LOG_TAG, "onEndClick");

        if (mUcCall != null) {
            mUcCall.getPhoneCall().end();
        }
        mStatusLabel.setText( R.string.voip_status_ended );

        // After a normal hang-up the activity closes after 1000 ms.
        endCall(NORMAL_DISMISS_TIMEOUT);
        UCApplication.getSoundsManager().play( SoundsManager.Sound.VOIP_FINISHED );
    }

    public void onPlusClick(View v) {
        Log.event(Log.EventTag.USER, "call,onPlusClick");
        Log.i(LOG_TAG, "onPlusClick");
        // Swap the action layout with the layout that shows all the call buttons
        if ( this.mActionLayout.getVisibility() ==  View.GONE ) {
            this.mActionLayout.setVisibility( View.VISIBLE );
            findViewById( R.id.all_buttons_layout ).setVisibility( View.GONE );
            findViewById( R.id.basic_call_layout_minus ).setVisibility( View.VISIBLE );
        } else {
            this.mActionLayout.setVisibility( View.GONE );
            findViewById( R.id.all_buttons_layout ).setVisibility( View.VISIBLE );
            findViewById( R.id.basic_call_layout_minus ).setVisibility( View.GONE );
        }
    }

    public void onTypeChangeClick(View v) {
        Log.i(LOG_TAG, "onTypeChangeClick");
        if(mUcCall == null)
            return;
        // Ask for the other type. The button stays disabled until onTypeChanged or
        // onTypeChangeFailed enables it again.
        PhoneCall.Type newType = PhoneCall.Type.VIDEO;
        if(mUcCall.getPhoneCall().getType() == PhoneCall.Type.VIDEO) {
            newType = PhoneCall.Type.VOICE;
        }
        mUcCall.getPhoneCall().changeCallType( newType );

        disableButton(mTypeChange);
    }

    private void jumpToChat(String action) {
        // Chat needs either a room or a callee with at least one UCID. The room wins when both are
        // present.
        if ( mRoomId != null || ((mCallee != null) && (!mCallee.getUcids().isEmpty())) ) {
            Intent chatIntent = null;
            if (mRoomId != null) {
                Room room = UCApplication.getGlowStore().getRoom( mRoomId, LoginManager.getInstance().getSipUsername() );
                String subject = null;
                if (room != null) {
                    subject = room.getTopic();
                }
                chatIntent = UserActionUtilities.goToChatScreen(this, mRoomId, null, subject, action);
            } else {
                // Only the callee's first UCID is used.
                chatIntent = UserActionUtilities.goToChatScreen(this, null, new String[] { mCallee.getUcids().get(0) }, mCallee.getLabel(), action);
            }
            ApplicationManager.getInstance().triggerIntent( chatIntent, true );
        } else {
            Log.e(LOG_TAG, "Trying to chat without a callee object - how would this ever work?");
        }
    }

    public void onChatButtonClick(View v) {
        jumpToChat(null);
    }

    public void onSendContactButtonClick(View v) {
        jumpToChat("send_contact");
    }

    public void onSendMediaButtonClick(View v) {
        jumpToChat("send_media");
    }

    public void onSendLocationButtonClick(View v) {
        jumpToChat("send_location");
    }

    public void onPhoneButtonClick(View v) {
        UserActionUtilities.displayPhoneNumberOptionsFor(this, this.mCallee, UserActionUtilities.PhoneNumberOptions.CALL);
    }


    public void onAddUserClick(View v) {
        Log.i(LOG_TAG, "onAddUserClick");

        // A stored background call also counts as a call here. onContactListDialogSubmit adds
        // users only when mUcCall is set.
        UCPhoneCall call = this.mUcCall;
        if (call == null) {
            call = sBackgroundCallState.getUCPhoneCall();
        }

        if (call == null) {
            Log.e(LOG_TAG, "Cannot add users, no call exists.");
            return;
        }

        final String[] extraUcids = null;

        // dedupe existing fragment
        Fragment memberListFragment = getSupportFragmentManager().findFragmentByTag( ADD_USER_TAG );
        // Remove any dialog already shown under this tag, so only one picker is ever open.
        if(memberListFragment != null) {
            getSupportFragmentManager().beginTransaction().remove( memberListFragment ).commit();
        }

        memberListFragment = ContactListDialogFragment.newInstance(
                false,
                new UserFilter(null, null, true),
                null,
                extraUcids,
                null,
                false,
                true,
                false,
                false,
                null,
                null,
                false,
                true,
                true);
        // Add this dialog to the fragment manager
        getSupportFragmentManager().beginTransaction().add( memberListFragment, ADD_USER_TAG ).commit();
    }

    /**
     * Toggle the speakerphone (audio output) on and off
     * @param v
     */
    public void onSpeakerButtonClick(View v) {
        Log.i(LOG_TAG, "onSpeakerButtonClick");
        if(this.mUcCall == null)
            return;

        // While the remote side rings, the ringback follows the new state. While an incoming call
        // rings or connects, the alerter is kept on the speaker either way.
        boolean newState =  !mUcCall.getPhoneCall().isSpeakerphoneOn();
        mUcCall.getPhoneCall().setSpeakerPhone( newState );
        if(mUcCall.getPhoneCall().getCallState() == PhoneCall.PhoneCallState.RINGING_REMOTE) {
            mAlerter.setSpeakerphoneOn(newState);
        } else if(mUcCall.getCallDirection() == CallLogEntry.CallDirection.INCOMING
                && (mUcCall.getPhoneCall().getCallState() == PhoneCall.PhoneCallState.RINGING || mUcCall.getPhoneCall().getCallState() == PhoneCall.PhoneCallState.CONNECTING)) {
            Log.i(LOG_TAG, "onSpeakerButtonClick : force the speaker to on because it is an incoming call");
            mAlerter.setSpeakerphoneOn(true);
        }
        mSpeakerphoneButton.setImageResource( newState ? R.drawable.voip_speakerphone : R.drawable.voip_speakerphone_off);
    }

    public void onMuteButtonClick(View v) {
        Log.i(LOG_TAG, "onMuteButtonClick");
        if(this.mUcCall == null)
            return;

        // The call counts as muted when capture level is 0. The toggle switches between 0.0 and
        // 1.0.
        boolean oldState = mUcCall.getPhoneCall().getAudioCaptureLevel() == 0;
        boolean newMuteOnState =  oldState == false;

        mUcCall.getPhoneCall().setAudioCaptureVolume(newMuteOnState ? 0.0 : 1.0);
        mMuteButton.setImageResource( newMuteOnState ? R.drawable.voip_mute : R.drawable.voip_unmute);
    }

    public void onHoldButtonClick(View v) {
        Log.i(LOG_TAG, "onHoldButtonClick");
        if(this.mUcCall == null)
            return;

        // The hold button shows the action that is available next, not the current state.
        boolean oldState = mUcCall.getPhoneCall().getCallHeld();
        boolean newHoldState =  oldState == false;

        mUcCall.getPhoneCall().setCallHeld(newHoldState);

        // When on hold, show the option to unhold, and vice versa
        mHoldButton.setImageResource( newHoldState  ?  R.drawable.voip_unhold : R.drawable.voip_hold);
    }
    
    public void onToggleCameraButtonClick(View v) {
    	Log.i(LOG_TAG, "onToggleCameraButtonClick");

        if (mCallVideoFragment != null) {
            mCallVideoFragment.toggleCamera();
        }
    }

    private void createVideoFragment() {
        // The fragment is created only if the layout has the container. Without it
        // mCallVideoFragment stays null.
        if (findViewById(R.id.basic_call_video_fragment_container) != null) { // Check that the fragment container is present
            mCallVideoFragment = new CallVideoFragment();

            // Give the handler to CallVideoFragment.
            mCallVideoFragment.setCallbackHandler(mHandler);

            // Add the ResIds of the layout and its touchable views to the arguments bundle for CallVideoFragment.
            Bundle bundle = new Bundle();
            // The fragment inflates this layout and looks up its video views by these ids.
            bundle.putInt("call_layout", R.layout.call_video_fragment);
            bundle.putInt("gl_remote_video_view", R.id.call_remotevideoview);
            bundle.putInt("camera_preview", R.id.call_camerapreview);
            mCallVideoFragment.setArguments(bundle);

            // Set up the listener for CallVideoFragment.
            mCallVideoFragment.setCallVideoFragmentListener(new CallVideoFragment.OnCallVideoFragmentListener() {
                @Override
                public boolean onCameraPreviewTouch(MotionEvent event) {
                    // Touches on the camera preview are consumed and do nothing.
                    return true;
                }

                @Override
                public boolean onGLRemoteVideoViewTouch(MotionEvent event) {
                    // The toggle happens only on ACTION_DOWN, so one tap switches the overlay
                    // once, with a timed fade-out.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        showOverlay(!mOverlayOn, true, true);

                    }
                    return true;
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.basic_call_video_fragment_container, mCallVideoFragment);
            ft.commit();
        }
    }

    private static void enableButton(View v) {
        if (v != null) {
            v.setEnabled(true);
            if (v instanceof ImageButton) {
                ((ImageButton) v).setAlpha(255);
            }
        }
    }

    private static void disableButton(View v) {
        if (v != null) {
            v.setEnabled(false);
            if (v instanceof ImageButton) {
                ((ImageButton) v).setAlpha(128);
            }
        }
    }



    // ------------------------------------------------
    //
    //      Dialog fragment callbacks
    //
    // ------------------------------------------------

    private static final String ADD_USER_TAG = "com.zalralix.telephony.uc.CallActivity.add_user_tag";


    @Override
    public void onKeypadCallClick(String targetNumber, KeypadFragment.CallType type) {

    }

    @Override
    public void onKeypadKeyClick(char id) {

    }

    @Override
    public boolean onContactListDialogUnifiedContactClick(final String tagName, UnifiedContact unifiedContact) {
        List<ContactListDialogAdapter.UnifiedContactAndNumber> out = new ArrayList<ContactListDialogAdapter.UnifiedContactAndNumber>();
        // A contact with several numbers is resolved to one, and the result is passed on as a
        // single selection. Returning true means the click was handled.
        ActivityCommonUtils.resolveContactToSingleNumber(this, unifiedContact, true, new ActivityCommonUtils.MultipleNumberResolution() {
            @Override
            public void onNumberPicked(UnifiedContact unifiedContact, PhoneNumber number) {
                onContactListDialogSubmit( tagName, Collections.singleton(new ContactListDialogAdapter.UnifiedContactAndNumber(unifiedContact, number)));
            }
        });
        return true;
    }

    @Override
    public void onContactListDialogSubmit(String tagName, Collection<ContactListDialogAdapter.UnifiedContactAndNumber> contacts) {
        // Add user into conference is the user chooser has this tag
        if(ADD_USER_TAG.equals( tagName ))  {
            // Users are added only if some were picked and a call is on screen. Otherwise the user
            // is told none were selected.
            if(contacts.size() > 0  &&  mUcCall != null) {
                // Posted to the UI thread because this callback may arrive off it.
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText( CallActivity.this, R.string.voip_message_adding_users, Toast.LENGTH_SHORT ).show();
                    }
                } );
                for(ContactListDialogAdapter.UnifiedContactAndNumber uc : contacts) {
                    // Only numbers with an active UC user are added, both to the local list and to
                    // the call itself.
                    if(uc.getNumber().isUcUserActive()) {
                        final String ucid = uc.getNumber().getUcid();
                        mUcCall.addUserIfNotExist( new User( ucid, uc.getContact().getFullName() ) );
                        mUcCall.getPhoneCall().addUser( new User(ucid, uc.getContact().getFullName()) );
                        Log.i(LOG_TAG, "Adding user to conference call: " + ucid);
                    } else {
                        Log.e(LOG_TAG, "Cannot add " + uc.getContact().getFullName() + " to the call, isUcUserActive:" + uc.getNumber().isUcUserActive()) ;
                    }
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtilities.showToast(CallActivity.this, Toast.LENGTH_SHORT, R.string.voip_message_no_users_selected);
                    }
                });
            }
        } else if(CONF_USERS_TAG.equals( tagName )) {
            // go to the peoples page for the given users
            if(contacts.size() == 1) {
                final UnifiedContact unifiedContact = contacts.iterator().next().getContact();
                Log.i(LOG_TAG, "Preparing to show user page for " + unifiedContact.getContactId());

                Bundle extras = new Bundle();
                extras.putStringArray("unified_contact_id_list",
                        new String[] { unifiedContact.getContactId() }
                );

                // Trigger navigation to the user details page.
                Intent intent = ActivityTransitionManager.getInstance().makeTransition(this, "SCREEN_CONTACT_DETAILS", null, extras);
                ApplicationManager.getInstance().triggerIntent(intent, true);
            }
        }
    }

    @Override
    public void onKeypadBackClick() {

    }

    @Override
    public CharSequence onRequestUserText(UnifiedContact contact) {
        // If we are requesting the user text for a contact in a dialog, it should be because it's
        // part of a Glow conference call. For that reason, we add the appropriate label depending on
        // whether or not they have joined the call.
        String ucids[] = mUcCall.getUsersUcids();
        boolean states[] = mUcCall.getUserConnectedStates();
        // A contact not found in the call gets an empty label.
        if (ucids.length == states.length) {
            // Match up the contact with one of the ucids at a given position in the array.
            List<String> contactUcids = contact.getUcids();
            if (contactUcids != null) {
                for (int n = 0; n < ucids.length; n++) {
                    if (contactUcids.contains(ucids[n])) {
                        return getString(states[n] ? R.string.membership_joined : R.string.membership_invited);
                    }
                }
            }
            Log.e(LOG_TAG, "onRequestUserText - User not found in call: " + contact.toString());
        }
        return "";
    }


    // ================================================
    //
    //      Utility Methods
    //
    // ================================================

    private void logCallId(boolean incoming) {
        UCPhoneCall call = mUcCall;
        // Falls back to the stored call, so logging still works while the call is in the
        // background.
        if (call == null && sBackgroundCallState.hasBackgroundedCall()) {
            call = sBackgroundCallState.getUCPhoneCall();
        }
        if (call != null && call.getPhoneCall() != null) {
            String callId = call.getPhoneCall().getCallIdentifier();
            // Calls with an empty call id are not logged.
            if (!TextUtils.isEmpty(callId)) {
                Log.d(LOG_TAG, "Logging callId " + callId + " incoming:" + incoming);
                HistoricIds.log(this, callId, incoming ? "Incoming Call" : "Outgoing Call");
            }
        }
    }
    
    /**
     * Enable buttons for in-call
     */
    private void enableInCallButtons() {
        mStatusLabel.setText( R.string.voip_status_in_call );
        mAccept.setVisibility( View.GONE );
        mReject.setVisibility( View.GONE );
        mEnd.setVisibility( View.VISIBLE );
        // The call type cannot be toggled on a conference call.
        if (mUcCall != null && mUcCall.getPhoneCall().isConference()) {
            // Disable the video toggle button.
            disableButton(mTypeChange);
        } else {
            enableButton(mTypeChange);
        }
        enableButton(mAddUser);
        enableButton(mMuteButton);
        enableButton(mHoldButton);
    }
    
    /** From the intent, set up the call */
    private void handleIntent(Intent intent) {
        if (intent == null)
            return;

        Log.d(LOG_TAG, "handleIntent " + intent.getAction());

        String action = intent.getAction();

        // Always disable type change button until the call is set up
        disableButton(mTypeChange);
        // Always disable add user button until the call is set up
        disableButton(mAddUser);
        // Always disable mute, this must be restarted if the user has exited the app for any reason
        disableButton(mMuteButton);
        // Always disable hold, this must be restarted if the user has exited the app for any reason
        disableButton(mHoldButton);

        // The room id is worked out again for every intent, so a conference room never carries
        // over into a later call.
        mRoomId = null;

        // null means no stored preference, so the type-based default applies below.
        Boolean wantSpeakerphone = null;

        String userData = null;
        if (intent.hasExtra(EXTRA_USER_DATA)) {
            userData = intent.getStringExtra(EXTRA_USER_DATA);
        }

        // ACTION_CALL takes either a list in EXTRA_USERS or a single user in EXTRA_USER.
        if(action.equals(ACTION_CALL) && !sBackgroundCallState.hasBackgroundedCall()) {
            // Make an outgoing call
            ArrayList<User> users;
            if (intent.hasExtra(EXTRA_USERS)) {
                users = intent.getParcelableArrayListExtra(EXTRA_USERS);
            } else {
                users = new ArrayList<User>();
                users.add((User)intent.getParcelableExtra(EXTRA_USER));
            }
            PhoneCall.Type type = (PhoneCall.Type)intent.getSerializableExtra(EXTRA_TYPE);
            // Place the call through the video fragment
            PhoneCall call = mCallVideoFragment.placeCall(users, type, userData, new BasicPhoneCallListener());
            // When the call cannot be placed, a failed attempt is still logged before the activity
            // closes after 3000 ms.
            if (call == null) {
                // Failed, don't update the UI, just close the activity
                Log.d(LOG_TAG, "PhoneCall returned null when placing a call.");
                mStatusLabel.setText(R.string.voip_status_failed);
                mUcCall = null;
                sendAttemptedCallLog(type, users == null ? null : users.get(0).getUsername(), true);
                endCall(ERROR_DISMISS_TIMEOUT);
                UCApplication.getSoundsManager().play(SoundsManager.Sound.VOIP_FAIL);
            } else {
                // Log the initiated call
                sendAttemptedCallLog(type, users == null ? null : users.get(0).getUsername(), false);
                // Ok, all went well, start the ringing/setup
                mUcCall = new UCPhoneCall( call );
                mUcCall.setCallDirection( CallLogEntry.CallDirection.OUTGOING );
                listenForCallStateChanges(mUcCall);

                // Without the online flag, the label shows the push status instead of connecting.
                mStatusLabel.setText(intent.getBooleanExtra(EXTRA_USER_ONLINE, false)
                        ? R.string.voip_status_connecting :
                        R.string.voip_status_pushing);
                // Play the alerting tone while connecting
                mAlerter.setAlertingTone(true, type == PhoneCall.Type.VIDEO);
                // Video calls ring on the speakerphone
                mAlerter.setSpeakerphoneOn( type == PhoneCall.Type.VIDEO );
                setupProximityMonitoring();
                // Conference users are taken from the intent list, because UCPhoneCall does not
                // preload peers for conferences.
                if (call.isConference()) {
                    for(User u : users) {
                        mUcCall.addUserIfNotExist(u);
                    }
                    updateConferenceUserBar();
                } else {
                    showRingingAnimation(mCircledUser);
                }
            }
            mAccept.setVisibility( View.GONE );
            mReject.setVisibility( View.GONE );
            mEnd.setVisibility( View.VISIBLE );
            mPlus.setVisibility( View.VISIBLE );
        } else if(action.equals(ACTION_AWAITING_INCOMING)) {
            Log.d(LOG_TAG, "Waiting for incoming phone call");

            mAccept.setVisibility( View.GONE );
            mReject.setVisibility( View.GONE );
            mEnd.setVisibility( View.VISIBLE );
            mPlus.setVisibility( View.GONE );
            mStatusLabel.setText( R.string.voip_status_connecting );

            // Get the UCID so we can look up the contact for UI sake
            String senderid = intent.getStringExtra(EXTRA_UCID);
            if(senderid != null) {
                mCallee = UCApplication.getUCStore().getUnifiedContactByUcid(senderid);
            }
            // Starts the 10000 ms wait. If ACTION_INCOMING does not arrive in time,
            // mPushTimeoutRunnable treats the call as missed.
            startTimeoutWaitingForIncomingCall(true);

            showRingingAnimation(mCircledUser);
        } else if(action.equals(ACTION_INCOMING) && !sBackgroundCallState.hasBackgroundedCall()) {
            // Only answer this if there is no backgrounded call; otherwise the backgrounded call is resumed below.

            // The awaited call has arrived, stop the timeout
            startTimeoutWaitingForIncomingCall(false);

            // Incoming call
            PhoneCall call = mCallVideoFragment.takeCall(intent, new BasicPhoneCallListener());
            if (call == null) {
                // Failed, don't update the UI, just close the activity
                Log.d(LOG_TAG, "PhoneCall returned null when taking a call.");
                mStatusLabel.setText(R.string.voip_status_failed);
                mUcCall = null;
                endCall(ERROR_DISMISS_TIMEOUT);
                UCApplication.getSoundsManager().play(SoundsManager.Sound.VOIP_FAIL);
                // Returning here skips the layout and speaker setup below. The activity only shows
                // the failure and closes.
                return;
            }
            mUcCall = new UCPhoneCall( call );
            mUcCall.setCallDirection( CallLogEntry.CallDirection.INCOMING );
            listenForCallStateChanges(mUcCall);
            mAccept.setVisibility( View.VISIBLE );
            mReject.setVisibility( View.VISIBLE );
            mEnd.setVisibility( View.GONE );
            mPlus.setVisibility( View.VISIBLE );
            mStatusLabel.setText(R.string.voip_status_incoming);
            List<User> pusers = call.getPeers();
            String usernm = null;
            //
            // Determine who is calling.
            //
            // This must be done differently depending on whether or not the call is an ordinary or
            // a conference call.
            //
            // For ordinary calls, the first peer is the person who has initiated the call.
            //
            // For conference calls the call provides a referredBy field which contains
            // the UCID of the person who authorised the transfer/leg-out.
            if (call.isConference()) {
                String refer = call.getReferredBy();
                Log.d(LOG_TAG, "Conference call REFERRED-BY: " + refer);
                // Worked example: "sip:abc@host" gives substring(4, 7), which is "abc". A value
                // without "sip:" or "@" leaves usernm null, and no contact lookup is done.
                if ((!TextUtils.isEmpty(refer)) && (refer.contains("@")) && (refer.startsWith("sip:"))) {
                    // The REFERRED-BY should be of the format: sip:(UCID)@...
                    // Where the UCID is the UCID of the person leg-ing out.
                    usernm = refer.substring("sip:".length(), refer.indexOf("@"));
                }
            } else if(pusers != null && pusers.size() > 0) {
                // For an ordinary call, the first peer is taken as the caller. A null peer or
                // username leaves the caller unknown.
                User firstUser = pusers.get(0);
                if(firstUser != null  &&  firstUser.getUsername() != null) {
                    usernm = firstUser.getUsername();
                }
            }
            if (!TextUtils.isEmpty(usernm)) {
                Log.d(LOG_TAG, "Incoming call from ucid " + usernm);
                mCallee = UCApplication.getUCStore().getUnifiedContactByUcid(usernm);
            }

            logCallId(true);
            Log.event(Log.EventTag.BACKGROUND, "sip,incomingCall," + usernm);

            mAlerter.setInboundRinging(true, call.getType() == PhoneCall.Type.VIDEO);
            if (!call.isConference()) {
                showRingingAnimation(mCircledUser);
            }
        } else if(action.equals(ACTION_RESUME_CALL) || sBackgroundCallState.hasBackgroundedCall()) {
            // Pull the call from sBackgroundCallState
            if(sBackgroundCallState.hasBackgroundedCall()) {
                mUcCall = sBackgroundCallState.getUCPhoneCall();
                mCallee = sBackgroundCallState.getAssociatedContact();

                wantSpeakerphone = sBackgroundCallState.isOnSpeaker();

                // Release any locks on the last stored call
                sBackgroundCallState.release();
                // Swap in an empty state straight after releasing the lock, so that
                // hasBackgroundedCall() reports false for the rest of this method and for later
                // pauses.
                sBackgroundCallState = new BackgroundCallState(null, null);

                this.mCallVideoFragment.resumeCall(mUcCall.getPhoneCall(), new BasicPhoneCallListener());

                // Rebuild the UI for the state the call reached while it was in the background.
                // TERMINATED and other states leave the controls as set earlier.
                switch(mUcCall.getPhoneCall().getCallState()) {
                    case RINGING :
                        mStatusLabel.setText(R.string.voip_status_incoming);
                        mAlerter.setInboundRinging(true, mUcCall.getType() == PhoneCall.Type.VIDEO);
                        mAccept.setVisibility(View.VISIBLE);
                        mReject.setVisibility(View.VISIBLE);
                        mEnd.setVisibility(View.GONE);
                        if (!this.mUcCall.getPhoneCall().isConference()) {
                            showRingingAnimation(mCircledUser);
                        }
                        break;

                    case RINGING_REMOTE :
                        mStatusLabel.setText(R.string.voip_status_ringing);
                        // Start the ringback.
                        mAlerter.setOutboundRinging(true, mUcCall.getType() == PhoneCall.Type.VIDEO);
                        mAccept.setVisibility(View.GONE);
                        mReject.setVisibility(View.GONE);
                        mEnd.setVisibility(View.VISIBLE);
                        if (!this.mUcCall.getPhoneCall().isConference()) {
                            showRingingAnimation(mCircledUser);
                        }
                        break;

                    case IN_PROGRESS :
                        setupInCall();
                        break;

                    case CONNECTING :
                        mStatusLabel.setText(intent.getBooleanExtra(EXTRA_USER_ONLINE, false)
                                ? R.string.voip_status_connecting :
                                R.string.voip_status_pushing);
                        mAccept.setVisibility( View.GONE );
                        mReject.setVisibility( View.GONE );
                        mEnd.setVisibility( View.VISIBLE );
                        // If come back while the call is connecting, start the sound
                        mAlerter.setAlertingTone(true, mUcCall.getType() == PhoneCall.Type.VIDEO);
                        if (!this.mUcCall.getPhoneCall().isConference()) {
                            showRingingAnimation(mCircledUser);
                        }
                        break;
                }
                if(this.mUcCall.getType() == PhoneCall.Type.VOICE) {
                    if (!this.mUcCall.getPhoneCall().isConference()) {
                        showRingingAnimation(mCircledUser);
                    }
                }

                if (this.mUcCall.getPhoneCall().isConference()) {
                    updateConferenceUserBar();
                }
            } else {
                // This should not be possible
                Log.e(LOG_TAG, "Got ACTION_RESUME_CALL but there is no stored call to resume!");
            }
        }

        // Establish who we're talking to for the user.
        String contactId = null;
        // An explicit contact id in the intent overrides any callee found above.
        if(intent.hasExtra( EXTRA_UC_USER_ID )) {
            contactId = intent.getStringExtra( EXTRA_UC_USER_ID );
            if(contactId != null) {
                mCallee = UCApplication.getUCStore().getUnifiedContact(contactId);
            }
        }

        // Update the display with details of the callee
        setCalleeInformation();

        // for conference calls we need the room id for doing room specific stuff like
        // upgrading a call to conference
        if (mUcCall != null && mUcCall.getPhoneCall().isConference()) {
            // User data from the intent wins. The call's own user data is used only when the
            // intent carried none.
            if (userData == null && mUcCall.getPhoneCall().getUserData() != null) { // could have been set above
                userData = new String(mUcCall.getPhoneCall().getUserData());
            }
            // A null room id leaves the name and avatar from setCalleeInformation in place.
            mRoomId = userData == null ? null : GlowPathUtils.getRoomIdFromUserData( userData );
            if (mRoomId == null) {
                Log.e(LOG_TAG, "Couldn't extract room id from user data: " + userData);
            } else {
                // At least update the profile pic and name of the room
                Room room = UCApplication.getGlowStore().getRoom( mRoomId, LoginManager.getInstance().getSipUsername());
                if (room != null) {
                    mCircledUser.setImageUri(room.getIconUrl());
                    ((TextView)this.findViewById(R.id.basic_call_name)).setText(room.getTopic());
                }
            }
        }

        // Enable UI features
        if (mUcCall != null) {
            // Video calls default to the speakerphone and keep the screen on. A speaker state
            // stored with a backgrounded call overrides that default.
            boolean speaker = false;
            if (mUcCall.getType() == PhoneCall.Type.VIDEO) {
                speaker = true;
                //Dont allow the screen to lock if this is video
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            if(wantSpeakerphone != null) {
                speaker = wantSpeakerphone;
            }

            // Update type button so we know whether it's a video or voice call.  "Find the next type" not "current type"
            updateChangeTypeButton(mUcCall.getType());
                
            // Default speakerphone to on for video calls
            mUcCall.getPhoneCall().setSpeakerPhone( speaker );
            // A newly taken incoming call always rings on the speaker, whatever the call's own
            // speaker setting.
            if (action.equals(ACTION_INCOMING) && !sBackgroundCallState.hasBackgroundedCall()) {
                Log.e(LOG_TAG, "Turn the speaker on while starting an incoming call");
                mAlerter.setSpeakerphoneOn( true );
            }
            // The icon follows the chosen state, not the alerter's ringing route.
            mSpeakerphoneButton.setImageResource( speaker ? R.drawable.voip_speakerphone : R.drawable.voip_speakerphone_off );
            mMuteButton.setImageResource( mUcCall.getPhoneCall().getAudioCaptureLevel() == 0 ? R.drawable.voip_mute : R.drawable.voip_unmute);
            mHoldButton.setImageResource( mUcCall.getPhoneCall().getCallHeld()  ?  R.drawable.voip_unhold : R.drawable.voip_hold);

            // Show the views for the current call type
            showLayout(mUcCall.getPhoneCall().getType());

        } else if(action.equals(ACTION_AWAITING_INCOMING)) {

            // We're hoping to get an incoming call
            showLayout(PhoneCall.Type.VOICE);

        } else {
            // Don't update UI, we're going to self-destruct
            mStatusLabel.setText(R.string.voip_status_failed);
            dismissActivityAfter(ERROR_DISMISS_TIMEOUT);
        }

        // The camera toggle joins the views that fade with the overlay only for video calls.
        if (mUcCall != null && mUcCall.getPhoneCall().getType() == PhoneCall.Type.VIDEO) {
            mOverlayViews.add(findViewById( R.id.basic_call_toggle_camera ));
        }
    }

    /**
     * Update the change type button based on the passed in call type. If the phone call is a video type
     * we offer to change it to a voice call and vice versa.
     * @param type The type that the current call is in.
     */
    private void updateChangeTypeButton(PhoneCall.Type type) {
        // The button offers the other type. A video call shows the voice option and a voice call
        // shows the video option.
        if (type == PhoneCall.Type.VIDEO) {
            mTypeChange.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_menu_voip_call), null, null);
            mTypeChange.setText(getResources().getText(R.string.user_app_call));
        } else {
            mTypeChange.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_menu_video_call), null, null);
            mTypeChange.setText(getResources().getText(R.string.chat_button_video_call));
        }
    }

    /**
     * By default we blindly notify the user when a call terminates.  But for some special circumstances
     * we want to offer the user other options like leaving voicemail.
     * @return
     */
    private boolean shouldOfferVoiceMail() {
        // Reading the flags also resets them, so the answer is given only once per ending. A
        // non-null mTermReason replaces the local-failure value. For example, a local reject with
        // a stored REMOTE_HUNGUP reason gives false.
        boolean res = mLocalFailure;
        mLocalFailure = false;  // reset it
        if(mTermReason != null) {
            res = mTermReason == PhoneCallListener.CallEndReason.REMOTE_BUSY
                    || mTermReason == PhoneCallListener.CallEndReason.REMOTE_UNAVAILABLE
                    || mTermReason == PhoneCallListener.CallEndReason.REMOTE_REJECTED;
            mTermReason = null; // reset it
        }
        return res;
    }

    /**
     * Call finish() on the activity instance in the numOfMs specified, unless the user is offered to
     * leave a voice or video message instead.
     * @param numOfMs
     */
    private void dismissActivityAfter(int numOfMs) {
        // If we should offer voicemail, we don't finish automatically.
        if (shouldOfferVoiceMail()) {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            // Item 0 opens a voice message and item 1 a video message. Any other choice or a
            // cancel closes after 100 ms.
            builder.setTitle(null);
            List<String> list = new ArrayList<String>();
            list.add(getString(R.string.send_voice_message));
            list.add(getString(R.string.send_video_message));
            String[] buttons = list.toArray(new String[list.size()]);
            builder.setItems(buttons, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        jumpToChat("send_voice");
                        // shouldOfferVoiceMail has already cleared mLocalFailure and mTermReason,
                        // so this second call takes the plain finish path after 500 ms instead of
                        // showing the dialog again.
                        dismissActivityAfter(500);
                     } else if (which == 1) {
                        jumpToChat("send_video");
                        dismissActivityAfter(500);
                    } else {
                        dismissActivityAfter(100);
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissActivityAfter(100);
                }
            });
            // The dialog is shown only while the activity is active. Otherwise the activity is not
            // closed by this call.
            if (isActive()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            Log.d(LOG_TAG, "Activity is going to self-destruct in " + numOfMs + "ms");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            // Finishing goes through mHandler, so pending posts from before this point run first.
            mHandler.postDelayed(runnable, numOfMs);
        }
    }

    /**
     * Starts or stops the timer which treats the call as missed if it has not arrived in time
     * after the push notification
     * @param startTimer
     */
    private void startTimeoutWaitingForIncomingCall(boolean startTimer) {
        Log.d(LOG_TAG, "startTimeoutWaitingForIncomingCall " + startTimer);
        // Cancel any running timeout
        mHandler.removeCallbacks(mPushTimeoutRunnable);
        // Queue up the missed call handling
        if(startTimer) {
            mHandler.postDelayed(mPushTimeoutRunnable, TIME_TO_WAIT_FOR_INCOMING_CALL_FROM_PUSH_MS);
        }
    }

    private void updateConferenceUserBar() {
        // With no users, the bar is left as it is.
        String[] userUcids = mUcCall.getUsersUcids();
        if(userUcids == null || userUcids.length == 0)
            return;

        // Strip our user
        final String yourUcid = LoginManager.getInstance().getSipUsername();
        // The local user's own UCID is left out of the bar.
        boolean[] allStates = mUcCall.getUserConnectedStates();
        ArrayList<String> temp = new ArrayList<String>();
        ArrayList<Boolean> tempStates = new ArrayList<Boolean>();
        for(int n = 0; n < userUcids.length; n++) {
            if(!yourUcid.equals( userUcids[n] )) {
                temp.add(userUcids[n]);
                tempStates.add(allStates[n]);
            }
        }
        final String[] ucids = temp.toArray( new String[temp.size()] );
        final boolean[] states = new boolean[tempStates.size()];
        for(int n = 0; n < states.length; n++) {
            states[n] = tempStates.get(n);
        }

        Log.d(LOG_TAG, "updateConferenceUserBar with " + Arrays.toString(ucids));

        ConferenceUserListOverlay conf = (ConferenceUserListOverlay)findViewById( R.id.conf_users_overlay );
        conf.setUcids( ucids, states );
        conf.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dedupe
                Fragment memberListFragment = getSupportFragmentManager().findFragmentByTag( CONF_USERS_TAG );
                if(memberListFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove( memberListFragment ).commit();
                }

                ArrayList<UnifiedContact> showList = new ArrayList<UnifiedContact>();
                for(String ucid : ucids) {
                    UnifiedContact uc = UCApplication.getUCStore().getUnifiedContactByUcid(ucid);
                    if(uc != null) {
                        showList.add( uc );
                    }
                }

                memberListFragment = ContactListDialogFragment.newInstance(
                        false,
                        null,
                        null,
                        null,
                        null,
                        false,
                        false,
                        false,
                        false,
                        null,
                        showList,
                        true,
                        false,
                        false);
                // Add this dialog to the fragment manager
                getSupportFragmentManager().beginTransaction().add( memberListFragment, CONF_USERS_TAG ).commit();
            }
        } );

        // Hide the overlay when there is nobody else to show
        if (ucids.length == 0) {
            conf.hide();
        } else {
            conf.show();
        }
    }

    private void showLayout(PhoneCall.Type type) {
        // Show the appropriate views for whatever type of call is ongoing.

        if (type != null) {
            findViewById(R.id.basic_call_name).setVisibility(View.VISIBLE);
            mCircledUser.setVisibility(View.VISIBLE);

            switch (type) {
                case VIDEO: {
                    findViewById(R.id.basic_call_toggle_camera).setVisibility(View.VISIBLE);

                    // Video views are shown only once the call is in progress. Before that, the
                    // status label stays visible.
                    if (mUcCall != null && mUcCall.getPhoneCall().getCallState() == PhoneCall.PhoneCallState.IN_PROGRESS) {
                        mCallVideoFragment.setCameraPreviewVisible(true);
                        mCallVideoFragment.setRemoteVideoViewVisible(true);

                        findViewById(R.id.basic_call_name).setVisibility(View.INVISIBLE);
                        mCircledUser.setVisibility(View.INVISIBLE);
                        findViewById(R.id.basic_call_call_status).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.basic_call_call_status).setVisibility(View.VISIBLE);
                    }
                } break;
                case VOICE: {
                    findViewById(R.id.basic_call_call_status).setVisibility(View.VISIBLE);
                    findViewById(R.id.basic_call_toggle_camera).setVisibility(View.GONE);

                    mCallVideoFragment.setCameraPreviewVisible(false);
                    mCallVideoFragment.setRemoteVideoViewVisible(false);
                } break;
                default: {
                    Log.e(LOG_TAG, "Unknown type " + type);
                } break;
            }
        }
    }

    private String getCalleeName() {
        String calleeName = getString(R.string.unknown);
        // The first peer's decoded name wins over the contact label. "unknown" is used only when
        // neither exists.
        if(mUcCall != null && mUcCall.getPhoneCall() != null && mUcCall.getPhoneCall().getPeers() != null && mUcCall.getPhoneCall().getPeers().size() > 0) {
            calleeName = mUcCall.getPhoneCall().getPeers().get(0).getName();
            calleeName = GlowPathUtils.decodeSenderAddress(calleeName);
        } else if(mCallee != null) {
            calleeName = mCallee.getLabel();
        }
        return calleeName;
    }

    private void setCalleeInformation() {
        // Set up the details overlay
        String name = getCalleeName();
        // Pick the background image from the contact id so a contact always gets the same one

        int backgroundId = R.drawable.cover1;
        if(mCallee != null) {
            int bits = mCallee.getContactId().hashCode();
            // Java's % keeps the sign of the hash, so a negative hash gives a negative remainder
            // (for example -7 % 4 is -3). That matches no case and leaves the default cover1, so
            // the choice is stable per contact but not spread evenly.
            int coverNum = bits % 4;
            switch (coverNum) {
                case 0:
                    backgroundId = R.drawable.cover1;
                    break;
                case 1:
                    backgroundId = R.drawable.cover2;
                    break;
                case 2:
                    backgroundId = R.drawable.cover3;
                    break;
                case 3:
                    backgroundId = R.drawable.cover4;
                    break;
            }
        }

        Bitmap bm = BitmapFactory.decodeResource( mContext.getResources(), backgroundId );

        // Downscale the image so it looks blurred when stretched over the background
        final int targetHeight = 64;
        // Worked example: a 720x1280 cover becomes 36x64. The scale keeps the aspect ratio, with
        // the width rounded down.
        int scaledWidth = bm.getWidth() * targetHeight / bm.getHeight();
        bm = Bitmap.createScaledBitmap(bm, scaledWidth, targetHeight, true );
        ((ImageView)findViewById( R.id.basic_call_background )).setImageBitmap( bm );

        ((ImageView)findViewById( R.id.basic_call_background )).setColorFilter(0xFF999999, PorterDuff.Mode.MULTIPLY);

        ((TextView)findViewById( R.id.basic_call_name )).setText( name );

        this.mCircledUser.setUser( this.mCallee );
    }

    /**
     * Called when the call has ended or is interrupted.  The activity will close after {timeToDismissMs}
     * @param timeToDismissMs ms into the future we wait before closing the activity
     */
    private void endCall(int timeToDismissMs) {
        // With no call on screen, alerts stop with the speaker on.
        if(mUcCall != null) {
            Log.d(LOG_TAG, "endCall");
            mAlerter.stopAllAlerts(mUcCall.getPhoneCall().isSpeakerphoneOn());
        } else {
            Log.d(LOG_TAG, "endCall : turn on the speaker");
            mAlerter.stopAllAlerts(true);
        }

        if(mUcCall != null && mUcCall.getStateListener() != null) {
            stopListeningForCallStateChanges(mUcCall);
        }
        
        logCall(false);
        mCallVideoFragment.stopCall();

        // Ending a call clears the background notification and any stored call, and releases its
        // keep-alive lock.
        BackgroundVoipService.stopBackgroundNotification(this);
        sBackgroundCallState.release();
        sBackgroundCallState =  new BackgroundCallState(null, null);

        // If we are showing the call duration stop the task that is incrementing it
        if (mUpdateCallTimeTask != null) {
            mUpdateCallTimeTask.stopUpdatingCallTime();
            mUpdateCallTimeTask = null;
        }
        
        // It's possible the overlay is hidden at termination.  In which case, show it
        showOverlay( true, false, false );

        // Regardless of interruption or not, determine if we should leave the user here if the call did not go through
        dismissActivityAfter( timeToDismissMs );
    }

    /** Writes the entry of the call on screen in the call log. */
    private void logCall(boolean rejectedByLocalUser) {
        if (mUcCall != null) {
            PhoneCall call = mUcCall.getPhoneCall();
            User peer = call.getPeers().get(0);
            CallLogManager.getInstance().logCall(this, peer.getName(), mCallee == null ? null : mCallee.getContactId(),
                    peer.getUsername(), call.getStartTime(), mTermReason, mUcCall.getCallDirection(),
                    call.getStartTime() != null, mUcCall.getType(), rejectedByLocalUser, null);
        }
    }

    private void sendAttemptedCallLog(PhoneCall.Type callType, String otherNumber, boolean status) {
        // The attempt log is sent from the user's encoded MSISDN.
        String sender = GlowPathUtils.encodeSenderAddress( LoginManager.getInstance().getMsisdn( this ),
                GlowPathUtils.SenderAddress.UC_MSISDN);
        // A missing call type is logged as voice.
        if (callType == null) {
            callType = PhoneCall.Type.VOICE;
        }

        // No log is sent when the other party's UCID is unknown.
        if(otherNumber != null) {
            GlowMessageSender.getInstance().sendAttemptedCallLog(
                sender,
                callType,
                otherNumber,
                status);
        } else {
            Log.e(LOG_TAG, "sendAttemptedCallLog cannot log call as there is no UCID.");
        }
    }


    // ------------------------------------------------
    //
    //      Proximity Monitoring
    //
    // ------------------------------------------------

    private void setProximityMonitoring(boolean on) {
        // Registers or unregisters only on a real change, so repeated calls never add the same
        // listener twice.
        if (mProximityMonitoringOn != on) {
            mProximityMonitoringOn = on;
            SensorManager mSensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (on) {
                mSensorManager.registerListener(mProximitySensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                mSensorManager.unregisterListener(mProximitySensorListener);
                // The lock overlay is hidden when monitoring stops, so the screen is not left
                // untouchable with no sensor to clear it.
                mTouchLockOverlay.setVisibility(View.GONE);
            }
        }
    }

    private void setupProximityMonitoring() {
        // Only voice calls that are ringing either way or in progress use the sensor. Video calls,
        // connecting calls and ended calls turn it off.
        boolean monitoringOn = false;
        if (mUcCall != null) {
            PhoneCall call = mUcCall.getPhoneCall();
            // Only voice calls that are ringing or in progress use the proximity sensor
            if (call.getType() == PhoneCall.Type.VOICE
                    && (call.getCallState() == PhoneCall.PhoneCallState.IN_PROGRESS
                    || call.getCallState() == PhoneCall.PhoneCallState.RINGING
                    || call.getCallState() == PhoneCall.PhoneCallState.RINGING_REMOTE)) {
                monitoringOn = true;
            }
        }
        setProximityMonitoring( monitoringOn );
    }

    private void setupInCall() {
        boolean speakerOn = mUcCall != null ? mUcCall.getPhoneCall().isSpeakerphoneOn() : sBackgroundCallState.isOnSpeaker();
        Log.d(LOG_TAG, "setupInCall " + speakerOn);
        // Stop ALL sounds
        mAlerter.stopAllAlerts(speakerOn);

        // Clear the end flags from any earlier ringing phase, so a later ending is judged only on
        // what happens from now on.
        mTermReason = null;
        mLocalFailure = false;
        this.mCallVideoFragment.startCall();

        Date callStartTime = new Date();
        
        if(this.mUcCall != null) {
            Log.i(LOG_TAG, " === Call information === ");

            Log.i(LOG_TAG, "Call-ID callid is " + this.mUcCall.getPhoneCall().getCallIdentifier());
            Log.i(LOG_TAG, "Type: " + this.mUcCall.getPhoneCall().getType());
            List<User> users = this.mUcCall.getPhoneCall().getPeers();

            if(users != null && users.size() > 0) {
                Log.i(LOG_TAG, "Users=" + users.size() +
                        " with uname=" + users.get(0).getUsername() +
                        " name=" + users.get(0).getName() );
            }
            String userdata = null;
            if(mUcCall.getPhoneCall().getUserData() == null) {
                userdata = "null";
            } else {
                userdata = new String(mUcCall.getPhoneCall().getUserData());
            }
            Log.i(LOG_TAG, "Userdata: " + userdata);


            // Pairs with muteOutboundVideo in onUCPause, so video resumes when the call screen is
            // back in progress.
            mUcCall.getPhoneCall().unmuteOutboundVideo();

            // The first time a call goes in progress, its start time is recorded on the PhoneCall.
            // After a resume the stored time is reused, so the timer and notification continue
            // instead of restarting at 0:00.
            if (mUcCall.getPhoneCall().getStartTime() == null) {
                mUcCall.getPhoneCall().setStartTime(callStartTime);
            } else {
                callStartTime = mUcCall.getPhoneCall().getStartTime();
            }

            this.showOverlay(true, false, mUcCall.getPhoneCall().getType() == PhoneCall.Type.VIDEO);
            
            // If video call
            if (mUcCall.getPhoneCall().getType() == PhoneCall.Type.VIDEO) {
                mCallVideoFragment.setCameraPreviewVisible(true);
                mCallVideoFragment.setRemoteVideoViewVisible(true);
                findViewById(R.id.basic_call_name).setVisibility(View.INVISIBLE);
                findViewById(R.id.basic_call_call_status).setVisibility(View.GONE);
                mCircledUser.setVisibility(View.INVISIBLE);
            } else {
                // Let the screen turn off again for voice calls
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        
        enableInCallButtons();
        setupProximityMonitoring();
        // runOnUiThread runs the first tick at once when called on the UI thread, so the label
        // shows "0:00" right away instead of after the first second.
        mUpdateCallTimeTask = new UpdateCallStatusTask(callStartTime);
        runOnUiThread(mUpdateCallTimeTask);

        hideRingingAnimation(mCircledUser);
    }

    private void showOverlay(boolean on, boolean animated, boolean andTimeout) {
        // While the extra action layout is open, overlay calls are ignored entirely, including the
        // timed fade-out.
        if ( mActionLayout.getVisibility() == View.VISIBLE ) return;

        // For voice calls, and for any call not yet IN_PROGRESS, the overlay is forced on with no
        // animation or timeout, whatever the caller asked for.
        if ( mUcCall != null ) {
            // If audio only, never fade out overlay
            if ( mUcCall.getPhoneCall().getType() == PhoneCall.Type.VOICE ) {
                on = true;
                animated = false;
                andTimeout = false;
            }
            // If the call is connecting or otherwise not progressing, always show the overlay
            if (mUcCall.getPhoneCall().getCallState() != PhoneCall.PhoneCallState.IN_PROGRESS) {
                on = true;
                animated = false;
                andTimeout = false;
            }
        }
        Log.i(LOG_TAG, "setOverlayOn " + on + " animated:" + animated + " with timeout: " + andTimeout );

        // Do not fade the call status when showing the call overlay buttons.
        this.mHandler.removeCallbacks( mFadeOutRunnable );

        // Show or hide the layouts of the overlay
        for(View v : mOverlayViews) {
            // INVISIBLE keeps the overlay views' layout space, so surrounding views do not jump
            // when the overlay toggles.
            v.setVisibility( on ? View.VISIBLE : View.INVISIBLE );
        }

        mOverlayOn = on;

        // If requested, start a timer that will hide the overlay HIDE_OVERLAY_DELAY_MS from now
        if(andTimeout) {
            // Any earlier pending fade-out was removed above, so only one hide is ever queued. It
            // fires 3000 ms after the latest show.
            this.mHandler.postDelayed(this.mFadeOutRunnable, HIDE_OVERLAY_DELAY_MS);
        }
    }

    private String getLocalizedReason(PhoneCallListener.CallEndReason reason) {
        String out;
        if(reason == null) {
            out = getString(R.string.voip_reason_unknown);
        } else {
            // Besides returning text, this stores the reason in mTermReason, which
            // shouldOfferVoiceMail reads later. Passing REMOTE_UNAVAILABLE here therefore makes
            // the activity offer a voice or video message instead of closing on its own.
            mTermReason = reason;
            switch (reason) {
                case REMOTE_BUSY:
                    out = getString(R.string.voip_reason_remote_busy);
                    break;
                case REMOTE_HUNGUP:
                    out = getString(R.string.voip_reason_remote_hungup);
                    break;
                case REMOTE_REJECTED:
                    out = getString(R.string.voip_reason_remote_rejected);
                    break;
                case REMOTE_UNAVAILABLE:
                    out = getString(R.string.voip_reason_remote_unavailable);
                    break;
                case ANSWERED_ELSEWHERE:
                    out = getString(R.string.voip_reason_answered_elsewhere);
                    break;
                default:
                    out = getString(R.string.voip_reason_unknown);
                    break;
            }
        }
        return out;
    }
    
    private String getLocalizedError(PhoneCallListener.CallErrorCode error) {
    	String out;
    	if(error == null) {
    		out = getString(R.string.voip_error_unknown);
    	} else {
    		switch(error) {
                case GENERAL_FAILURE:
                    out = getString(R.string.voip_error_general_failure);
                    break;
                default:
                    out = getString(R.string.voip_error_unknown);
                    break;
            }
    	}
    	return out;
    }

    private class BasicPhoneCallListener implements PhoneCallListener {

        @Override
        public void onRemoteRinging() {
            Log.i(LOG_TAG, "onRemoteRinging");
            Log.event(Log.EventTag.BACKGROUND, "call,onRemoteRinging");

            mStatusLabel.setText(R.string.voip_status_ringing);
            // Falls back to the stored call, so the ringback type is right even while
            // backgrounded. With no call at all, voice ringback is used.
            UCPhoneCall call = mUcCall;
            if (call == null) {
                call = sBackgroundCallState.mCall;
            }
            mAlerter.setOutboundRinging(true, call == null? false : call.getType() == PhoneCall.Type.VIDEO);
            setupProximityMonitoring();
            logCallId(false);
        }

        @Override
        public void onAnswered() {
            Log.event(Log.EventTag.BACKGROUND, "call,onAnswered");
            Log.i(LOG_TAG, "onAnswered");
            setupInCall();
        }

        @Override
        public void onRemoteEnded(PhoneCallListener.CallEndReason reason) {
            Log.i(LOG_TAG, "onRemoteEnded " + reason);
            Log.event(Log.EventTag.BACKGROUND, "call,onRemoteEnded," + reason);

            mTermReason = reason;
            mStatusLabel.setText(getString(R.string.voip_call_ended, getLocalizedReason(reason)));

            // A busy remote marks the call direction BUSY for the call log.
            if (reason == PhoneCallListener.CallEndReason.REMOTE_BUSY) {
                UCPhoneCall call = mUcCall;
                if (call == null && sBackgroundCallState.hasBackgroundedCall()) {
                    call = sBackgroundCallState.getUCPhoneCall();
                }
                if (call != null) {
                    call.setCallDirection(CallLogEntry.CallDirection.BUSY);
                }
            }

            // Release the lock held for any backgrounded call
            sBackgroundCallState.release();

            switch(reason) {
                case REMOTE_HUNGUP:
                case ANSWERED_ELSEWHERE:
                    UCApplication.getSoundsManager().play( SoundsManager.Sound.VOIP_FINISHED );
                    break;

                case REMOTE_UNAVAILABLE:
                case REMOTE_REJECTED:
                case REMOTE_BUSY:
                    UCApplication.getSoundsManager().play( SoundsManager.Sound.VOIP_BUSY );
                    break;
                default:
                    break;
            }

            endCall(ERROR_DISMISS_TIMEOUT);
            // After endCall the call is no longer ringing or in progress, so this normally turns
            // monitoring off.
            setupProximityMonitoring();
        }

        @Override
        public void onFailed(PhoneCallListener.CallErrorCode errorCode, String errorCodeInterpritation) {
            Log.event(Log.EventTag.BACKGROUND, "call,onFailed," + errorCode);
            Log.i(LOG_TAG, "onFailed " + errorCode + " " + errorCodeInterpritation);

            mStatusLabel.setText(getString(R.string.voip_call_ended, errorCodeInterpritation));
            // Only GENERAL_FAILURE logs a failed attempt and offers to leave a message.
            if (errorCode != null && errorCode == PhoneCallListener.CallErrorCode.GENERAL_FAILURE) {
                String receiver = null;
                PhoneCall.Type type = null;
                UCPhoneCall call = mUcCall;
                if (call != null) {
                    PhoneCall c = call.getPhoneCall();
                    if (c != null) {
                        type = c.getType();
                        receiver = c.getPeers().get(0).getUsername();
                    }
                }
                sendAttemptedCallLog(type, receiver, true);
                mLocalFailure = true; // Offer the user to leave a message
            }

            UCApplication.getSoundsManager().play(SoundsManager.Sound.VOIP_FAIL);
            endCall(ERROR_DISMISS_TIMEOUT);
        }

        @Override
    	public void onRemoteCameraMetadata(PhoneCall.CameraType type, PhoneCall.CameraOrientation orientation) {

    	}

        @Override
        public void onReceivingVideo(boolean receiving) {
            Log.i(LOG_TAG, "onReceivingVideo " + receiving);
        }

        @Override
        public void onConferenceTransferStarted() {
            Log.event(Log.EventTag.BACKGROUND, "call,onConferenceTransferStarted");
            Log.i(LOG_TAG, "onConferenceTransferStarted");
            // Hides the poor-quality warning from the start of the transfer until 2000 ms after
            // onConferenceCallStarted.
            mSuppressPoorQualityLinkBar = true;
        }

        @Override
        public void onConferenceCallStarted() {
            Log.event(Log.EventTag.BACKGROUND, "call,onConferenceCallStarted");
            Log.i(LOG_TAG, "onConferenceCallStarted");

            // We give the call some time to settle before showing the poor quality link overlay.
            mHandler.postDelayed( new Runnable() {
                    @Override
                public void run() {
                    Log.d(LOG_TAG, "Removing suppression of poor quality link bar");
                    mSuppressPoorQualityLinkBar = false;
                }
            }, 2000 );
        }

        @Override
        public void onTypeChanged(PhoneCall.Type newType) {
            Log.event(Log.EventTag.BACKGROUND, "call,onTypeChanged," + newType);
            Log.i(LOG_TAG, "onTypeChanged " + newType);
            if (mUcCall != null) {
                mUcCall.setType(newType);
            }

            enableButton(mTypeChange);
            updateChangeTypeButton(newType);
            setupProximityMonitoring();
            showOverlay( true, false, newType == PhoneCall.Type.VIDEO );
            // After showOverlay, which shows every overlay view, so the camera toggle follows the type.
            showLayout(newType);

            if (newType == PhoneCall.Type.VIDEO) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        	UCApplication.getSoundsManager().play(SoundsManager.Sound.VOIP_UPGRADE);
        }

        @Override
        public void onTypeChangeFailed() {
            Log.event(Log.EventTag.BACKGROUND, "call,onTypeChangedFailed");
            Log.i(LOG_TAG, "onTypeChangeFailed");
            Toast.makeText( mContext, R.string.voip_message_type_change_failed, Toast.LENGTH_SHORT ).show();

            if(mUcCall != null) {
                updateChangeTypeButton(mUcCall.getType());
            }
            enableButton(mTypeChange);
        }

        @Override
        public void onTypeChangeRequested(PhoneCall.Type requestedType) {
            Log.i(LOG_TAG, "onTypeChangeRequested " + requestedType);
            Log.event(Log.EventTag.BACKGROUND, "call,onTypeChangeRequested");

            // Inform the other user that we cannot handle the change while in the background
            if(sBackgroundCallState.hasBackgroundedCall() == true) {
                if (sBackgroundCallState.getUCPhoneCall() != null) {
                    sBackgroundCallState.getUCPhoneCall().getPhoneCall().rejectCallTypeChange();
                }
            } else if ( isDestroyed() ) {
                if(mUcCall != null) {
                    mUcCall.getPhoneCall().rejectCallTypeChange();
                }
            } else {

                final String type = getString( requestedType == PhoneCall.Type.VIDEO ? R.string.voip_message_type_video : R.string.voip_message_type_voice );

                AlertDialog.Builder builder = new AlertDialog.Builder( mContext);
                builder.setMessage( String.format( getString(R.string.voip_message_change_type), type ) );
                builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mUcCall != null) {
                            mUcCall.getPhoneCall().acceptCallTypeChange();
                        }
                    }
                });
                builder.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mUcCall != null) {
                            mUcCall.getPhoneCall().rejectCallTypeChange();
                        }
                    }
                });
                // Not cancelable, so the user must accept or reject the change.
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                RageShake.getInstance().registerDialog(alert);
                alert.show();
            }
        }

        @Override
        public void onConferenceStateChanged(User user) {
            String logMessage = "call,onConferenceStateChanged," + user.getUsername() + "," + user.getState();
            Log.event(Log.EventTag.BACKGROUND, logMessage);
            Log.i(LOG_TAG, "Conference state changed for user " + user.getUsername() + " to state " + user.getState().name());
            UCPhoneCall call = mUcCall;
            if (call == null) {
                call = sBackgroundCallState.getUCPhoneCall();
            }
            if(call == null) {
                Log.w(LOG_TAG, "Cannot update conference state change as cannot find PhoneCall");
            } else {
                // Users dialling out are listed but not connected. Connected users are marked and
                // play a join sound. Disconnected users are removed and play a leave sound.
                if(user.getState() == User.UserConfState.USER_CONFSTATE_DIALLING_OUT) {
                    call.addUserIfNotExist(user);
                } else if(user.getState() == User.UserConfState.USER_CONFSTATE_CONNECTED) {
                    call.addUserIfNotExist(user);
                    call.setUserConnected(user, true);
                    playConferenceSound(true, user.getUsername());
                } else if(user.getState() == User.UserConfState.USER_CONFSTATE_DISCONNECTED) {
                    call.removeUser(user);
                    playConferenceSound(false, user.getUsername());
                }
                // Update GUI overlay
                if(mUcCall != null && mUcCall.getType() == PhoneCall.Type.VOICE) {
                    updateConferenceUserBar();
                }
            }
        }

        private void playConferenceSound(boolean joining, String intiatingUcid) {
            // No join or leave sound plays for the local user's own UCID.
            if (LoginManager.getInstance().getSipUsername().equals(intiatingUcid)){
                // Do nothing.
            } else {
                UCApplication.getSoundsManager().play(joining ? SoundsManager.Sound.CREATE : SoundsManager.Sound.DELETE, 100, true);
            }
        }

        /**
         * The remote has requested the call to go on (unhold) or off (hold)
         * @param held
         */
        @Override
        public void onRemoteCallHoldStateChanged(boolean held) {
            Log.event(Log.EventTag.BACKGROUND, "call,onRemoteCallHoldStateChanged," + held);
            Log.i(LOG_TAG, "onRemoteCallHoldStateChanged " + held);

            // The call-status task reads this flag to pause the quality checks.
            mRemoteHold = held;

            if(held) {
                mHoldIcon.setVisibility( View.VISIBLE );
            } else {
                mHoldIcon.setVisibility( View.INVISIBLE );
            }
        }

        @Override
        public void onPreparingConferenceTransfer(ConferenceUpgradeOptions options) {
            Log.event(Log.EventTag.BACKGROUND, "call,onPreparingConferenceTransfer");
            Context context = UCApplication.getContext();
            UCPhoneCall call = mUcCall;
            if (call == null && sBackgroundCallState.hasBackgroundedCall()) {
                call = sBackgroundCallState.getUCPhoneCall();
            }
            if (call != null) {
                String[] ucids = call.getUsersUcids();
                Log.i(LOG_TAG, "onPreparingConferenceTransfer with ucids " + Arrays.toString(ucids));
                // User data from the conference is attached only when the call has users and
                // processing produced some.
                if (ucids != null && ucids.length > 0) {
                    Conference conference = new Conference(context, ucids);
                    conference.process( null );
                    String userData = conference.getUserData();
                    if (userData != null) {
                        options.setUserData(userData.getBytes());
                    }
                }
            }
        }

    }

    private class UpdateCallStatusTask implements Runnable {

        /**
         * The label and the quality checks update once a second.
         */
        private  final static int UPDATE_CALL_TIME_REFRESH_RATE_MS = 1000; // How often the call time gets updated

        private boolean mQuit = false;

        private  Date mStartDate;

        private  Date mCallQualityDeadDate = null;

        public  UpdateCallStatusTask(Date startdate) {
            this.mStartDate = startdate;
        }

        private void stopUpdatingCallTime() {
            // Removing the pending post and setting mQuit together stop the loop both between
            // ticks and during a tick that is already running.
            mHandler.removeCallbacks( this );
            mQuit = true;
        }

        public void run () {
            Date now = new Date();
            // calculate the call time by subtracting the date stored when the call was made from the time now
            long milliseconds = now.getTime() - mStartDate.getTime();
            long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
            long sec  = seconds % 60;
            long min = (seconds - sec) / 60;

            // Locale.US keeps ASCII digits and the "m:ss" form on every device locale.
            String time = String.format(Locale.US,
                    "%d:%02d", min, sec);

            mStatusLabel.setText( time );

            // If remote hold mode is active (the other side has put us on hold),
            // then we reset the dead date every step - that way it will never be reached.
            // When the call comes off remote hold, we will resume monitoring call quality.
            if( mRemoteHold == true ) {
                mCallQualityDeadDate = null;
            }

            //
            // Fetch and process call quality metrics
            //
            if( mUcCall != null && mUcCall.getPhoneCall() != null && mRemoteHold == false) {
                double quality = mUcCall.getPhoneCall().getCallQuality();
                Log.i(LOG_TAG, "callQuality = " + quality + " suppression:" + mSuppressPoorQualityLinkBar);
                // The warning is never touched in the first 5 seconds or while suppression is on.
                // Values from 51 to 79 leave the bar as it was, so it does not flicker around a
                // single threshold.
                if(seconds > CALL_QUALITY_STARTUP_DELAY && mSuppressPoorQualityLinkBar == false) {
                    if(quality <= CALL_QUALITY_SHOW_WARNING_THRESHOLD) {
                        mSpinnerOverlay.show( getString(R.string.voip_poor_quality, (int)quality) );
                    } else if(quality >= CALL_QUALITY_HIDE_WARNING_THRESHOLD) {
                        mSpinnerOverlay.hide();
                    }
                }
                // If the call quality is at or below zero then we set the dead date. If it
                // stays there for more than 10 seconds then we end the call.
                if(quality <= CALL_QUALITY_KILL_THRESHOLD) {
                    // The first sample at or below 0 only stamps the time. The call ends on the
                    // first later tick more than 10000 ms after the stamp, which is about the
                    // eleventh one-second tick if quality never rises.
                    if(mCallQualityDeadDate == null) {
                        mCallQualityDeadDate = now;
                        Log.i(LOG_TAG, "Call quality reached 0. Timestamping " + now.getTime());
                    } else if(now.getTime() - mCallQualityDeadDate.getTime() > CALL_QUALITY_TIMEOUT) {
                        Log.e(LOG_TAG, "Knifing call as call quality is too low. Call-ID: " + mUcCall.getPhoneCall().getCallIdentifier());
                        mSpinnerOverlay.hide();
                        mStatusLabel.setText( R.string.voip_status_link_lost );
                        if(mUcCall != null) {
                            mUcCall.getPhoneCall().end();
                        }
                        UCApplication.getSoundsManager().play(SoundsManager.Sound.VOIP_FAIL);
                        endCall(ERROR_DISMISS_TIMEOUT);
                        mCallQualityDeadDate = null;
                        return;
                    }
                } else if(quality > 0 && mCallQualityDeadDate != null) {
                    mCallQualityDeadDate = null;
                    Log.i(LOG_TAG, "Call quality has recovered. Removed timestamp.");
                }
            }
            
            // Only call itself if this was not called from the quit routine
            if (!mQuit) {
                mHandler.postDelayed(this, UPDATE_CALL_TIME_REFRESH_RATE_MS);
            }
        }
    }

    // Shows the touch lock overlay while something is close to the proximity sensor, such as the
    // user's ear, so the call screen cannot be touched by accident.
    private class ProximityEventListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the first value is read. It is the distance for a proximity sensor.
            float max = event.sensor.getMaximumRange();
            float[] values = event.values;
            float proximity_val = values[0];
    
            // Any reading below the sensor's maximum range counts as something near, such as an
            // ear. Touches are then swallowed by the lock overlay.
            if(proximity_val < max) {
                mTouchLockOverlay.setVisibility( View.VISIBLE );
            } else {
                mTouchLockOverlay.setVisibility( View.GONE );
            }
        }
    }
       
    
    private class TouchLockTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch( View v, MotionEvent event ) {
            // do nothing, this is here only to catch and ignore all touch events during call
            return true;
        }
    }
}
