/*
 * Runs the phone-number login flow on one screen by showing or hiding the start, code, in-use and
 * profile panels to match the LoginV2.LoginScreen that LoginV2 reports through displayScreen. Each
 * button handler builds a LoginV2Info holding only the fields for the current step and passes it
 * to mLogin.offer. LoginV2 answers through displayScreen, onError, onResendDisabled or
 * onLoginComplete, and each of these moves its work to the UI thread. mHandler carries two timers,
 * the resend countdown and the e-mail poll, and onDestroy drops both. After login, new users get
 * the profile panel and all others go through finishLogin to the main screen.
 */
package com.zalralix.telephony.uc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.UCActionBarActivity;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.sync.SyncManager;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.ucapi.contactsv2.ProfileRequest;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2Error;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2Sender;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2Storage;
import com.zalralix.telephony.uc.ucapi.login.v2.PostLoginStager;
import com.zalralix.telephony.uc.util.StringUtilities;

import org.json.JSONObject;

/**
 * Log in (or confirm changed account details) with country, phone number and optional e-mail,
 * confirmed by the code sent by SMS or e-mail. LoginV2 drives the screens; callbacks arrive on its
 * request thread and are moved to the UI thread here.
 */
public class LoginActivity extends UCActionBarActivity implements LoginV2.LoginV2Callback, PostLoginStager.OnPostLoginListener {

    private static final String LOG_TAG = "LoginActivity";

    public static final String ACTION_EDIT_ACCOUNT = "com.zalralix.telephony.uc.activity.LoginActivity.EDIT_ACCOUNT";

    /**
     * Delay before mEmailPoll asks again while the screen is EMAIL_SENT_WAIT; each showScreen call
     * posts the poll once, so another poll happens only if LoginV2 reports EMAIL_SENT_WAIT again.
     */
    private static final long EMAIL_POLL_MS = 4000;

    private LoginV2 mLogin;
    /**
     * True when the activity is started with ACTION_EDIT_ACCOUNT; it keeps the edit title on the
     * start screen, and on completion or back it clears the editing-credentials flag in
     * LoginManager.
     */
    private boolean mEditing;
    /**
     * Created on the thread running onUCCreate, so posted runnables run on the UI thread; every
     * timer goes through it so onDestroy can remove them all at once.
     */
    private final Handler mHandler = new Handler();
    /**
     * Seconds left before resend is allowed again; zero or less means the button is enabled.
     * onResendDisabled sets it and mResendTick counts it down.
     */
    private int mResendSeconds;

    private TextView mTitle;
    private TextView mError;
    private EditText mCountry;
    private EditText mNumber;
    private EditText mEmail;
    private EditText mCode;
    private TextView mCodeInfo;
    private Button mResend;
    private TextView mInUseInfo;
    private EditText mName;

    private final Runnable mResendTick = new Runnable() {
        @Override
        public void run() {
            // Example: onResendDisabled with 3 shows 3, then the ticks show 2, 1 and 0; at 0 no
            // further tick is posted and updateResendButton enables the button.
            mResendSeconds--;
            updateResendButton();
            if (mResendSeconds > 0) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /** While the e-mail link is not yet opened, ask again without sending another e-mail. */
    private final Runnable mEmailPoll = new Runnable() {
        @Override
        public void run() {
            // The screen is checked again because the user may have moved on during the delay,
            // even though showScreen also removes a pending poll whenever a new screen is shown.
            if (mLogin.getScreen() == LoginV2.LoginScreen.EMAIL_SENT_WAIT) {
                mLogin.resendWithoutEmailToken();
            }
        }
    };

    @Override
    protected void onUCCreate(Bundle savedInstanceState) {
        setContentView(R.layout.login_screens);
        mTitle = (TextView) findViewById(R.id.login_title);
        mError = (TextView) findViewById(R.id.login_error);
        mCountry = (EditText) findViewById(R.id.login_country);
        mNumber = (EditText) findViewById(R.id.login_number);
        mEmail = (EditText) findViewById(R.id.login_email);
        mCode = (EditText) findViewById(R.id.login_code);
        mCodeInfo = (TextView) findViewById(R.id.login_code_info);
        mResend = (Button) findViewById(R.id.login_code_resend);
        mInUseInfo = (TextView) findViewById(R.id.login_in_use_info);
        mName = (EditText) findViewById(R.id.login_name);
        // Branding default; showScreen replaces it with the stored entered country code when there
        // is one.
        mCountry.setText(Branding.COUNTRY_CODE_ISO);

        findViewById(R.id.login_start_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginV2.LoginV2Info info = new LoginV2.LoginV2Info();
                info.mCountryCode = mCountry.getText().toString().trim().toUpperCase();
                info.mNumber = mNumber.getText().toString().trim();
                info.mEmail = mEmail.getText().toString().trim();
                offer(info);
            }
        });
        findViewById(R.id.login_code_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginV2.LoginV2Info info = new LoginV2.LoginV2Info();
                // One code field serves both confirmations, so the current screen decides whether
                // the text goes out as the SMS code or the e-mail code.
                if (mLogin.getScreen() == LoginV2.LoginScreen.SMS_CONFIRMATION) {
                    info.mSmsCode = mCode.getText().toString().trim();
                } else {
                    info.mEmailCode = mCode.getText().toString().trim();
                }
                offer(info);
            }
        });
        mResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mError.setVisibility(View.GONE);
                // A null info asks LoginV2 to send again with what it already holds; the button
                // can only be pressed once mResendSeconds is zero or less.
                mLogin.send(null);
            }
        });
        View.OnClickListener change = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both change buttons drop the current session so other details can be entered;
                // LoginV2 then reports which screen to show.
                mLogin.startNewSession();
            }
        };
        findViewById(R.id.login_code_change).setOnClickListener(change);
        findViewById(R.id.login_in_use_change).setOnClickListener(change);
        findViewById(R.id.login_in_use_force).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginV2.LoginV2Info info = new LoginV2.LoginV2Info();
                // Only mForceSendAuth is set; the number and e-mail come from the session LoginV2
                // already holds.
                info.mForceSendAuth = true;
                offer(info);
            }
        });
        findViewById(R.id.login_profile_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfileName(mName.getText().toString().trim());
            }
        });

        // The branches below all use mLogin, and the callbacks they trigger update the views found
        // above, so it is built after the views and before the branches.
        mLogin = new LoginV2(new LoginV2Sender(StringUtilities.getDeviceUniqueIdentifier(this)),
                LoginV2.getDefaultLoginStorage(this), this);
        mEditing = ACTION_EDIT_ACCOUNT.equals(getIntent().getAction());
        if (mEditing) {
            // MyAccountActivity has stored the changed number and e-mail: send them at once.
            mLogin.setAccessToken(LoginManager.getInstance().getUcapiToken());
            LoginV2Storage storage = mLogin.getStorage();
            mLogin.startNewSession();
            mTitle.setText(R.string.login_title_edit);
            // The stored entered values are offered straight away, as the start-submit button
            // would do, so the start screen is only shown again if LoginV2 reports it.
            LoginV2.LoginV2Info info = new LoginV2.LoginV2Info();
            info.mCountryCode = storage.getEnteredCountryCode();
            info.mNumber = storage.getEnteredMsisdn();
            info.mEmail = storage.getEnteredEmail();
            offer(info);
        } else if (mLogin.getStorage().getLoginStep() == PostLoginStager.LOGIN_STEP_PROFILE_SETUP
                && LoginManager.getInstance().hasLoginCredentials()) {
            // A new user who left during profile set-up, and who already holds credentials,
            // returns straight to the profile panel without a login session.
            displayPostLoginScreen(PostLoginStager.LOGIN_STEP_PROFILE_SETUP);
        } else if (!mLogin.hasPreviousSession() || !mLogin.replayLastServerResponse()) {
            // Otherwise the last server response of the previous session is replayed to restore
            // its screen; with no session, or when the replay returns false, a new session starts.
            mLogin.startNewSession();
        }
    }

    @Override
    protected void onUCResume() {
    }

    @Override
    protected void onUCPause() {
    }

    @Override
    public void onDestroy() {
        // Removes both the resend tick and the e-mail poll, so neither runs after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** The login screen stays when LoginStateController closes the other screens. */
    @Override
    public boolean shouldBeKilled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (mEditing) {
            // Backing out of an edit clears the editing flag in LoginManager, as a completed edit
            // does in onLoginComplete.
            LoginManager.getInstance().setEditingLoginCredentials(this, false);
        }
        super.onBackPressed();
    }

    private void offer(LoginV2.LoginV2Info info) {
        // Hides the previous error before each attempt; a new error appears only if onError is
        // called again.
        mError.setVisibility(View.GONE);
        mLogin.offer(info);
    }

    @Override
    public void displayScreen(final LoginV2.LoginScreen screen) {
        // LoginV2 calls back on its request thread, and views may only be changed on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showScreen(screen);
            }
        });
    }

    private void showScreen(LoginV2.LoginScreen screen) {
        Log.d(LOG_TAG, "displayScreen " + screen);
        // Any pending poll belongs to the previous screen; EMAIL_SENT_WAIT posts a fresh one
        // below.
        mHandler.removeCallbacks(mEmailPoll);
        showPanel(R.id.login_panel_start, screen == LoginV2.LoginScreen.START);
        showPanel(R.id.login_panel_code, screen == LoginV2.LoginScreen.SMS_CONFIRMATION
                || screen == LoginV2.LoginScreen.EMAIL_CONFIRMATION || screen == LoginV2.LoginScreen.EMAIL_SENT_WAIT);
        showPanel(R.id.login_panel_in_use, screen == LoginV2.LoginScreen.EMAIL_IN_USE || screen == LoginV2.LoginScreen.MSISDN_IN_USE);
        // The profile panel is shown only by displayPostLoginScreen and never for a LoginV2
        // screen.
        showPanel(R.id.login_panel_profile, false);
        LoginV2Storage storage = mLogin.getStorage();
        switch (screen) {
            case START:
                if (!mEditing) {
                    mTitle.setText(R.string.login_title_start);
                }
                // A null stored country leaves the field's current text in place, which is the
                // branding default on first display.
                if (storage.getEnteredCountryCode() != null) {
                    mCountry.setText(storage.getEnteredCountryCode());
                }
                mNumber.setText(storage.getEnteredMsisdn());
                mEmail.setText(storage.getEnteredEmail());
                break;
            case SMS_CONFIRMATION:
                mTitle.setText(R.string.login_title_sms);
                mCodeInfo.setText(getString(R.string.login_sms_sent, mLogin.getDisplayableNumber()));
                // Clears any code typed for an earlier SMS screen.
                mCode.setText(null);
                updateResendButton();
                break;
            case EMAIL_SENT_WAIT:
                // EMAIL_SENT_WAIT arranges one poll and then uses the same texts as
                // EMAIL_CONFIRMATION.
                mHandler.postDelayed(mEmailPoll, EMAIL_POLL_MS);
                // fall through: the code may be typed in while the link is not opened
            case EMAIL_CONFIRMATION:
                mTitle.setText(R.string.login_title_email);
                mCodeInfo.setText(getString(R.string.login_email_sent, storage.getEnteredEmail()));
                updateResendButton();
                break;
            case EMAIL_IN_USE:
                mTitle.setText(R.string.login_title_in_use);
                // For EMAIL_IN_USE the message is filled with the masked number from LoginV2; for
                // MSISDN_IN_USE below it is filled with the masked e-mail.
                mInUseInfo.setText(getString(R.string.login_email_in_use, mLogin.getMaskedNumber()));
                break;
            case MSISDN_IN_USE:
                mTitle.setText(R.string.login_title_in_use);
                mInUseInfo.setText(getString(R.string.login_msisdn_in_use, mLogin.getMaskedEmail()));
                break;
        }
    }

    private void showPanel(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateResendButton() {
        // Example: with mResendSeconds at 5 the button is disabled and shows the wait text with 5;
        // at 0 it is enabled and shows call-me on the SMS screen when LoginV2 says the next token
        // will be a call, and resend otherwise.
        mResend.setEnabled(mResendSeconds <= 0);
        if (mResendSeconds > 0) {
            mResend.setText(getString(R.string.login_resend_wait, mResendSeconds));
        } else {
            mResend.setText(mLogin.getScreen() == LoginV2.LoginScreen.SMS_CONFIRMATION && mLogin.willNextTokenBeCall()
                    ? R.string.login_call_me : R.string.login_resend);
        }
    }

    @Override
    public void onError(final LoginV2Error error) {
        Log.w(LOG_TAG, "onError " + error);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int message;
                // Each known error code maps to its own message; any other code, including the
                // UNKNOWN_ERROR that onLoginComplete sends, shows the generic message.
                switch (error.getCode()) {
                    case LoginV2Error.NETWORK_ERROR: message = R.string.login_error_network; break;
                    case LoginV2Error.JSON_PARSE_ERROR: message = R.string.login_error_parse; break;
                    case LoginV2Error.INCORRECT_EMAIL_CODE: message = R.string.login_error_email_code; break;
                    case LoginV2Error.INCORRECT_SMS_CODE: message = R.string.login_error_sms_code; break;
                    case LoginV2Error.USER_COUNT_FULL: message = R.string.login_error_full; break;
                    case LoginV2Error.TOO_SOON_TO_RESEND_TOKEN: message = R.string.login_error_too_soon; break;
                    case LoginV2Error.INVALID_EMAIL: message = R.string.login_error_invalid_email; break;
                    case LoginV2Error.INVALID_MSISDN: message = R.string.login_error_invalid_msisdn; break;
                    default: message = R.string.login_error_unknown; break;
                }
                mError.setText(message);
                mError.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onResendDisabled(String method, final int seconds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new countdown replaces any running one, so two ticks never decrement the
                // counter together.
                mHandler.removeCallbacks(mResendTick);
                mResendSeconds = seconds;
                updateResendButton();
                // Zero or fewer seconds enables the button at once, with no tick posted.
                if (seconds > 0) {
                    mHandler.postDelayed(mResendTick, 1000);
                }
            }
        });
    }

    @Override
    public void onLoginComplete(final JSONObject profile) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager lm = LoginManager.getInstance();
                // If LoginManager rejects the profile, the user stays on the current screen with
                // the generic error and nothing below is stored.
                if (!lm.updateFromServer(LoginActivity.this, profile, true)) {
                    onError(new LoginV2Error(LoginV2Error.UNKNOWN_ERROR, "Invalid login response."));
                    return;
                }
                LoginV2Storage storage = mLogin.getStorage();
                // The country and e-mail the user entered are copied into LoginManager, and the
                // msisdn returned by the server goes into storage; optString avoids a
                // JSONException when that key is missing.
                lm.setCountryCode(LoginActivity.this, storage.getEnteredCountryCode());
                lm.setEmail(LoginActivity.this, storage.getEnteredEmail());
                storage.setMsisdn(profile.optString("msisdn"));
                // There are three endings: an account edit finishes at once, a new user is marked
                // incomplete and sent to profile set-up, and a returning user finishes.
                if (mEditing) {
                    lm.setEditingLoginCredentials(LoginActivity.this, false);
                    finishLogin();
                } else if (storage.isNewUser()) {
                    lm.setLoginPhaseComplete(LoginActivity.this, false);
                    displayPostLoginScreen(PostLoginStager.LOGIN_STEP_PROFILE_SETUP);
                } else {
                    finishLogin();
                }
            }
        });
    }

    @Override
    public void displayPostLoginScreen(int loginStep) {
        // The step is stored first, so onUCCreate can reopen profile set-up if the activity is
        // recreated before the step ends.
        mLogin.getStorage().setLoginStep(loginStep);
        if (loginStep == PostLoginStager.LOGIN_STEP_PROFILE_SETUP) {
            showPanel(R.id.login_panel_start, false);
            showPanel(R.id.login_panel_code, false);
            showPanel(R.id.login_panel_in_use, false);
            showPanel(R.id.login_panel_profile, true);
            mTitle.setText(R.string.login_title_profile);
        } else {
            // Any other step, such as LOGIN_STEP_FINISHED_POST_LOGIN_PROCESS, ends the login.
            finishLogin();
        }
    }

    /** Profile set-up: the name goes to the server; an empty name is left for later. */
    private void saveProfileName(final String name) {
        if (name.length() == 0) {
            displayPostLoginScreen(PostLoginStager.LOGIN_STEP_FINISHED_POST_LOGIN_PROCESS);
            return;
        }
        // The request is authorised with the SIP username and UCAPI token that LoginManager holds
        // after login.
        ProfileRequest request = new ProfileRequest(this, LoginManager.getInstance().getSipUsername(),
                LoginManager.getInstance().getUcapiToken());
        request.setName(name);
        request.sendRequest(new ProfileRequest.ProfileRequestListener() {
            @Override
            public void onResponse(JSONObject json, String coverUrl, String profilePictureUrl, String n) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The name is stored locally only after the server has accepted it, and
                        // then the login finishes.
                        LoginManager.getInstance().setProfileName(LoginActivity.this, name);
                        displayPostLoginScreen(PostLoginStager.LOGIN_STEP_FINISHED_POST_LOGIN_PROCESS);
                    }
                });
            }

            @Override
            public void onException(UCApiException exception) {
                // A failure leaves the profile panel up with the network error so the user can try
                // again; onError moves to the UI thread by itself.
                onError(new LoginV2Error(LoginV2Error.NETWORK_ERROR, exception.getErrorMessage()));
            }
        });
    }

    private void finishLogin() {
        LoginV2Storage storage = mLogin.getStorage();
        // The session is cleared and the step marked finished before leaving, so the profile
        // branch in onUCCreate no longer applies.
        storage.clearSession();
        storage.setLoginStep(PostLoginStager.LOGIN_STEP_FINISHED_POST_LOGIN_PROCESS);
        LoginManager.getInstance().setLoginPhaseComplete(this, true);
        UCApplication.startContactSync();
        SyncManager.getInstance().startListeningForSyncEvents();
        Intent main = ActivityTransitionManager.getInstance().makeTransition(this, "SCREEN_MAIN", null, null);
        startActivity(main);
        // Finishing removes the login screen from the back stack, so back from the main screen
        // does not return here.
        finish();
    }
}
