/*
 * Runs a multi-step login by email and phone number. offer stores user input from LoginV2Info in
 * LoginV2Storage and asks the LoginV2Sender to send every stored field with the session id, the
 * access token and any Facebook token. The sender reports back to this object's onResponse or
 * onException. Those methods turn the server's status and reason into a LoginScreen, an error, a
 * resend wait time or login completion on LoginV2Callback. Each parsed response is saved, so
 * replayLastServerResponse can rebuild the UI state from storage.
 */
package com.zalralix.telephony.uc.ucapi.login.v2;

import android.content.Context;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.util.StringUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginV2 implements LoginV2Sender.LoginV2Listener {
    public static final String LOG_TAG = "LoginV2";

    public static final String KEY_EMAIL = "email";
    public static final String KEY_MSISDN = "msisdn";

    /**
     * Once this many SMS sends have been acknowledged in this instance, the next send asks for a
     * "call" token.
     */
    public static final int NB_SMS_TOKENS_BEFORE_CALL = 2;

    public static final boolean EXTERNAL_EMAIL_VALIDATION = true;

    public static enum LoginScreen {
        START, EMAIL_CONFIRMATION, EMAIL_SENT_WAIT, SMS_CONFIRMATION, EMAIL_IN_USE, MSISDN_IN_USE
    }

    public static interface LoginV2Callback {
        public void displayScreen(LoginScreen screen);
        public void onError(LoginV2Error error);
        public void onResendDisabled(String method, int seconds);
        public void onLoginComplete(JSONObject profile);
    }

    public static class LoginV2Info {
        public String mCountryCode;
        public Boolean mForceSendAuth;
        public String mNumber;
        public String mEmail;
        public String mSmsCode;
        public String mEmailCode;
    }

    /**
     * Length of the random session id created by startNewSession.
     */
    private static final int LOGIN_SESSION_ID_LENGTH = 16;

    /**
     * Filled only for a "mismatch" response and cleared at the start of each response.
     */
    private String mMaskedEmail;
    private String mMaskedNumber;
    private String mToken;
    /**
     * Set from a "token_incorrect" response and reset to false on every response.
     */
    private boolean mIsEmailCodeIncorrect;
    private boolean mIsMsisdnCodeIncorrect;

    /**
     * Null until the first displayScreen call, then the last screen shown.
     */
    private LoginScreen mCurrentScreen = null;
    private LoginV2Storage mStorage;
    private LoginV2Sender mSender;
    private LoginV2Callback mCallback;
    /**
     * Only changes when a LoginV2Info carries a non-null mForceSendAuth, so the value persists
     * across offers.
     */
    private boolean mForceSendAuth;
    /**
     * Held in memory, not in storage, so a new LoginV2 starts at zero even when the stored session
     * continues.
     */
    private int mMsisdnTokenSendCount = 0;

    public LoginV2(LoginV2Sender loginV2Sender, LoginV2Storage storage, LoginV2Callback callback) {
        mCallback = callback;
        mSender = loginV2Sender;
        mStorage = storage;
    }

    public void setAccessToken(String token) {
        mToken = token;
    }

    /**
     * Clears the stored session before writing a new random id, then shows START.
     */
    public void startNewSession() {
        mStorage.clearSession();
        mStorage.setSessionId(StringUtilities.generateRandomString(LOGIN_SESSION_ID_LENGTH));
        displayScreen(LoginScreen.START);
    }

    /**
     * True whenever storage holds a session id, which startNewSession always writes.
     */
    public boolean hasPreviousSession() {
        return mStorage.getSessionId() != null;
    }

    public LoginV2Storage getStorage() {
        return mStorage;
    }

    /**
     * Runs the stored JSON back through onResponse, which stores it again and can fire callbacks,
     * including onLoginComplete for an AUTHORIZED reply and a counter increment for an SMS SENT
     * reply. Returns false if nothing is stored or the JSON cannot be parsed.
     */
    public boolean replayLastServerResponse() {
        String lastResponse = mStorage.getLastJsonResponse();
        if (lastResponse != null) {
            try {
                onResponse(new LoginV2Response(lastResponse));
                return true;
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot replay last server response: " + e);
            }
        }
        return false;
    }

    public void setCallback(LoginV2Callback callback) {
        mCallback = callback;
    }

    public void setLoginSender(LoginV2Sender sender) {
        mSender = sender;
    }

    /**
     * Null fields in info leave the stored values unchanged, so a partial offer, such as only an
     * SMS code, keeps the earlier email and number.
     */
    public void offer(LoginV2Info info) {
        storeFields(info);
        send();
    }

    public void resetAuthCodes() {
        getStorage().setEnteredMsisdnCode(null);
        getStorage().setEnteredEmailCode(null);
    }

    public String getMaskedEmail() {
        return mMaskedEmail;
    }

    public String getMaskedNumber() {
        return mMaskedNumber;
    }

    public String getAccessToken() {
        return mToken;
    }

    public LoginScreen getScreen() {
        return mCurrentScreen;
    }

    public String getLoginSessionId() {
        return mStorage.getSessionId();
    }

    /**
     * Prefers the server-formatted number saved on an SMS send and falls back to the number the
     * user typed.
     */
    public String getDisplayableNumber() {
        String number = getStorage().getPrettyMsisdn();
        if (number == null) {
            number = getStorage().getEnteredMsisdn();
        }
        return number;
    }

    /**
     * Example: after zero or one SMS send this is false. The second SENT-with-SMS response makes
     * the count 2, so the next send uses "call".
     */
    public boolean willNextTokenBeCall() {
        return mMsisdnTokenSendCount >= NB_SMS_TOKENS_BEFORE_CALL;
    }

    public void send(String suppressTokens[]) {
        // The token preference is "call" or null, and null leaves the choice to the sender.
        String tokenPref = willNextTokenBeCall() ? "call" : null;
        mSender.sendLogin(
                getStorage().getEnteredMsisdn(),
                getStorage().getEnteredCountryCode(),
                getStorage().getEnteredEmail(),
                mForceSendAuth,
                getStorage().getEnteredEmailCode(),
                getStorage().getEnteredMsisdnCode(),
                mToken,
                getStorage().getSessionId(),
                suppressTokens,
                tokenPref,
                getStorage().getFacebookToken(),
                this);
    }

    private void send() {
        send(null);
    }

    /**
     * Resends the stored fields, suppressing both the email and the SMS token.
     */
    public void resendWithoutTokens() {
        send(new String[]{KEY_EMAIL, KEY_MSISDN});
    }

    /**
     * Resends while suppressing only the email token.
     */
    public void resendWithoutEmailToken() {
        send(new String[]{KEY_EMAIL});
    }

    private void storeFields(LoginV2Info info) {
        if (info.mCountryCode != null) {
            getStorage().setEnteredCountryCode(info.mCountryCode);
        }
        if (info.mEmail != null) {
            getStorage().setEnteredEmail(info.mEmail);
        }
        if (info.mEmailCode != null) {
            getStorage().setEnteredEmailCode(info.mEmailCode);
        }
        if (info.mNumber != null) {
            getStorage().setEnteredMsisdn(info.mNumber);
        }
        if (info.mSmsCode != null) {
            getStorage().setEnteredMsisdnCode(info.mSmsCode);
        }
        if (info.mForceSendAuth != null) {
            mForceSendAuth = info.mForceSendAuth;
        }
    }

    private void displayScreen(LoginScreen screen) {
        mCurrentScreen = screen;
        if (mCallback != null) {
            mCallback.displayScreen(screen);
        }
    }

    /**
     * Also the sender's callback, so replayed and live responses follow the same path.
     */
    @Override
    public void onResponse(LoginV2Response response) {
        // Clear mismatch and token incorrect messages; will set if applicable.
        mMaskedEmail = null;
        mMaskedNumber = null;
        mIsEmailCodeIncorrect = false;
        mIsMsisdnCodeIncorrect = false;

        // A null status returns before the response is stored, but after the masked values and
        // incorrect-code flags have been cleared.
        if (response.getStatus() == null) {
            Log.e(LOG_TAG, "Unknown status.");
            return;
        }

        // Saved before dispatch so replayLastServerResponse can repeat exactly this step.
        mStorage.setLastJsonResponse(response.getResponse().toString());
        switch (response.getStatus()) {
        case AUTHORIZED:
            // The new-user flag is stored before onLoginComplete, so the callback can read it from
            // storage.
            getStorage().setNewUser(response.isNewUser());
            if (mCallback != null) {
                mCallback.onLoginComplete(response.getResponse());
            }
            break;
        case NOT_SENT:
            if ("mismatch".equals(response.getReason())) {
                mMaskedEmail = response.getEmailAssociatedWithEnteredMsisdn();
                mMaskedNumber = response.getMsisdnAssociatedWithEnteredEmail();
                // When both the email and the number belong to other accounts, the email case
                // wins.
                if (response.isEmailAssociatedWithAnotherAccount()) {
                    displayScreen(LoginScreen.EMAIL_IN_USE);
                } else if (response.isMsisdnAssociatedWithAnotherAccount()) {
                    displayScreen(LoginScreen.MSISDN_IN_USE);
                } else {
                    Log.e(LOG_TAG, "NOT_SENT due to mismatch but cannot find any mismatch in response..");
                }

            } else if ("full".equals(response.getReason())) {
                // User count limit.. Sign up count 'full'.
                if (mCallback != null) {
                    mCallback.onError(new LoginV2Error(LoginV2Error.USER_COUNT_FULL, "Sign-up is full."));
                }

            } else if ("invalid_fields".equals(response.getReason())) {
                if (mCallback != null) {
                    if (response.hasInvalidEmail()) {
                        mCallback.onError(new LoginV2Error(LoginV2Error.INVALID_EMAIL, "Invalid email address."));
                    } else if (response.hasInvalidMsisdn()) {
                        mCallback.onError(new LoginV2Error(LoginV2Error.INVALID_MSISDN, "Invalid phone number."));
                    } else {
                        Log.e(LOG_TAG, "No recognized invalid field");
                    }
                }
                // on invalid fields, move to try a new login.
                if (mCurrentScreen != LoginScreen.START) {
                    displayScreen(LoginScreen.START);
                }
            } else {
                Log.e(LOG_TAG, "Unhandled reason why NOT_SENT: " + response.getReason());
            }
            break;
        case SENT:
            // If the reply shows both sent, only the email branch runs; only the SMS branch stores
            // the pretty number and bumps the call counter.
            if (response.hasSentEmail()) {
                displayScreen(LoginScreen.EMAIL_SENT_WAIT);
                if (mCallback != null) {
                    mCallback.onResendDisabled(KEY_EMAIL, response.getEmailResendWaitTime());
                }
            } else if (response.hasSentSms()) {
                getStorage().setPrettyMsisdn(response.getPrettyMsisdn());
                mMsisdnTokenSendCount += 1;
                displayScreen(LoginScreen.SMS_CONFIRMATION);
                if (mCallback != null) {
                    mCallback.onResendDisabled(KEY_MSISDN, response.getMsisdnResendWaitTime());
                }
            } else {
                Log.e(LOG_TAG, "SENT but cannot find what has been sent in response..");
            }
            break;
        case UNAUTHORIZED:
            if ("token_incorrect".equals(response.getReason())) {
                mIsEmailCodeIncorrect = response.hasIncorrectEmailToken();
                mIsMsisdnCodeIncorrect = response.hasIncorrectSmsToken();
                // The wrong code is removed from storage so the next send does not repeat it. The
                // email code is checked first, and only one error is reported.
                if (mIsEmailCodeIncorrect) {
                    getStorage().setEnteredEmailCode(null);
                    if (mCallback != null) {
                        mCallback.onError(new LoginV2Error(LoginV2Error.INCORRECT_EMAIL_CODE, "The email code entered is incorrect."));
                    }
                } else if (mIsMsisdnCodeIncorrect) {
                    getStorage().setEnteredMsisdnCode(null);
                    if (mCallback != null) {
                        mCallback.onError(new LoginV2Error(LoginV2Error.INCORRECT_SMS_CODE, "The SMS code entered is incorrect."));
                    }
                } else {
                    Log.e(LOG_TAG, "UNAUTHORIZED due to incorrect token but cannot find an incorrect token in response..");
                }
            } else if ("token_not_validated".equals(response.getReason())) {
                // Shows the waiting screen for whichever channel is still unvalidated, email
                // first. If neither is flagged, the screen does not change.
                if (response.isEmailUnvalidated()) {
                    displayScreen(LoginScreen.EMAIL_SENT_WAIT);
                } else if (response.isMsisdnUnvalidated()) {
                    displayScreen(LoginScreen.SMS_CONFIRMATION);
                }
            } else if ("toosoon".equals(response.getReason())) {
                String failedOn;
                int seconds;
                if (mCallback != null) {
                    mCallback.onError(new LoginV2Error(LoginV2Error.TOO_SOON_TO_RESEND_TOKEN, "Too soon to resend token"));
                }
                // A non-zero email wait time names email as the blocked channel, otherwise the SMS
                // wait is used. Both the error and onResendDisabled are delivered.
                if (response.getEmailResendWaitTime() != 0) {
                    failedOn = KEY_EMAIL;
                    seconds = response.getEmailResendWaitTime();
                } else {
                    failedOn = KEY_MSISDN;
                    seconds = response.getMsisdnResendWaitTime();
                }
                if (mCallback != null) {
                    mCallback.onResendDisabled(failedOn, seconds);
                }
            } else {
                Log.e(LOG_TAG, "Unhandled reason why UNAUTHORIZED: " + response.getReason());
            }
            break;
        }
    }

    @Override
    public void onException(UCApiException exception) {
        int errorCode;
        // UCApiException codes use their own numbering: -2 becomes JSON_PARSE_ERROR, -3 and HTTP
        // 504 become NETWORK_ERROR (-1), and any other code becomes UNKNOWN_ERROR. The exception's
        // message is passed through.
        switch (exception.getErrorCode()) {
            case -2:
                errorCode = LoginV2Error.JSON_PARSE_ERROR;
                break;
            case -3:
            case 504:
                errorCode = LoginV2Error.NETWORK_ERROR;
                break;
            default:
                errorCode = LoginV2Error.UNKNOWN_ERROR;
                break;
        }

        if (mCallback != null) {
            mCallback.onError(new LoginV2Error(errorCode, exception.getErrorMessage()));
        }
    }

    public static LoginV2Storage getDefaultLoginStorage(Context ctx) {
        // Uses the application context and the "NewLoginV2" preferences name, so all instances
        // built here share one store.
        return new LoginV2Storage(new SharedPrefsStorage(ctx.getApplicationContext(), "NewLoginV2"));
    }
}
