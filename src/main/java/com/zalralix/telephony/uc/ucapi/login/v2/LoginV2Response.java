/*
 * Turns one login reply, given as JSON text or an already parsed object, into flags and values
 * that the getters read. Both constructors store the object and run init once, and init reads each
 * optional key. Any absent key leaves its field at the declared default, so booleans read false,
 * wait times 0, and strings and status null. The four array keys go through parseArray, which maps
 * "email" and "msisdn" entries onto paired flags. A malformed value, such as a non-array under an
 * array key, surfaces as a JSONException from the constructor.
 */
package com.zalralix.telephony.uc.ucapi.login.v2;

import com.zalralix.telephony.uc.logging.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginV2Response {
    public static final String LOG_TAG = "LoginV2Response";

    private static final String KEY_SENT_LIST = "sent";
    private static final String KEY_REASON = "reason";
    private static final String KEY_STATUS = "status";
    private static final String KEY_INCORRECT_TOKENS = "incorrect_tokens";
    private static final String KEY_UNVALIDATED_TOKENS = "unvalidated_tokens";
    private static final String KEY_IS_NEW_USER = "isNewUser";
    private static final String KEY_PRETTY_MSISDN = "prettyMsisdn";
    private static final String KEY_EMAIL_RESEND_WAIT = "emailResendWait";
    private static final String KEY_MSISDN_RESEND_WAIT = "msisdnResendWait";
    private static final String KEY_INVALID_FIELDS = "invalid_fields";
    private static final String KEY_CURRENT_ASSOCIATIONS = "currentAssocs";

    private static final String KEY_MSISDN = "msisdn";
    private static final String KEY_EMAIL = "email";

    private static final String VALUE_TRUE = "true";

    /**
     * The flags below are only ever set to true, by init or parseArray, and are then just read
     * through the getters.
     */
    private boolean mUnvalidatedEmail = false;
    private boolean mUnvalidatedMsisdn = false;
    private boolean mIsNewUser = false;
    private int mEmailResendWaitTime = 0;
    private int mMsisdnResendWaitTime = 0;
    private boolean mHasInvalidEmail = false;
    private boolean mHasInvalidMsisdn = false;
    private boolean mEmailAssociatedWithAnotherAccount;
    private boolean mMsisdnAssociatedWithAnotherAccount;
    private boolean mHasSentEmail;
    private boolean mHasSentSms;
    private boolean mHasIncorrectEmailToken;
    private boolean mHasIncorrectSmsToken;
    private String mMsisdnAssociatedWithEnteredEmail;
    private String mEmailAssociatedWithEnteredMsisdn;

    /**
     * Maps the server's status text to LoginStatus; matching is exact and case-sensitive, so
     * "Sent" or any unlisted word is not found.
     */
    private static HashMap<String, LoginStatus> LOGIN_STATUS_MAP = new HashMap<String, LoginStatus>();

    static {
        LOGIN_STATUS_MAP.put("sent", LoginStatus.SENT);
        LOGIN_STATUS_MAP.put("authorized", LoginStatus.AUTHORIZED);
        LOGIN_STATUS_MAP.put("unauthorized", LoginStatus.UNAUTHORIZED);
        LOGIN_STATUS_MAP.put("notsent", LoginStatus.NOT_SENT);
    }

    private String mReason;
    private LoginStatus mStatus;
    private JSONObject mResponse;
    private String mPrettyMsisdn;

    public LoginV2Response(String response) throws JSONException {
        // Throws JSONException when the text does not parse as a JSON object, before init runs.
        mResponse = new JSONObject(response);
        init();
    }

    public LoginV2Response(JSONObject response) throws JSONException {
        mResponse = response;
        init();
    }

    private void init() throws JSONException {
        // The whole reply goes to the debug log only when it has no access_token key.
        if (!mResponse.has("access_token")) {
            Log.d(LOG_TAG, mResponse.toString());
        }

        if (mResponse.has(KEY_INCORRECT_TOKENS)) {
            parseArray(KEY_INCORRECT_TOKENS);
        }
        if (mResponse.has(KEY_SENT_LIST)) {
            parseArray(KEY_SENT_LIST);
        }

        if (mResponse.has(KEY_REASON)) {
            mReason = mResponse.getString(KEY_REASON);
        }

        if (mResponse.has(KEY_STATUS)) {
            String statusStr = mResponse.getString(KEY_STATUS);
            // An unknown status string yields null from the map, so getStatus returns null both
            // when the key is missing and when its value is not recognised.
            mStatus = LOGIN_STATUS_MAP.get(statusStr);
        }

        if (mResponse.has(KEY_UNVALIDATED_TOKENS)) {
            parseArray(KEY_UNVALIDATED_TOKENS);
        }

        if (mResponse.has(KEY_IS_NEW_USER)) {
            // Compared as text with "true", so "false", "TRUE" or any other text leaves mIsNewUser
            // false.
            mIsNewUser = mResponse.getString(KEY_IS_NEW_USER).equals(VALUE_TRUE);
        }

        if (mResponse.has(KEY_PRETTY_MSISDN)) {
            mPrettyMsisdn = mResponse.getString(KEY_PRETTY_MSISDN);
        }

        if (mResponse.has(KEY_EMAIL_RESEND_WAIT)) {
            // Stored as given; 0 stays when the key is absent, so a reported wait of 0 and a
            // missing wait look the same to callers.
            mEmailResendWaitTime = mResponse.getInt(KEY_EMAIL_RESEND_WAIT);
        }

        if (mResponse.has(KEY_MSISDN_RESEND_WAIT)) {
            mMsisdnResendWaitTime = mResponse.getInt(KEY_MSISDN_RESEND_WAIT);
        }

        if (mResponse.has(KEY_INVALID_FIELDS)) {
            parseArray(KEY_INVALID_FIELDS);
        }

        // currentAssocs holds one optional object per identifier, and a JSON null value counts as
        // no association. For example, {"email":{"msisdn":"123"},"msisdn":null} sets only the
        // email flag and sets mMsisdnAssociatedWithEnteredEmail to "123".
        if (mResponse.has(KEY_CURRENT_ASSOCIATIONS)) {
            JSONObject associations = mResponse.getJSONObject(KEY_CURRENT_ASSOCIATIONS);
            if (associations.has(KEY_EMAIL) && associations.get(KEY_EMAIL) != JSONObject.NULL) {
                mEmailAssociatedWithAnotherAccount = true;
                // A present, non-null value must itself be an object; otherwise getJSONObject
                // throws and the constructor fails.
                JSONObject emails = associations.getJSONObject(KEY_EMAIL);
                if (emails.has(KEY_MSISDN)) {
                    mMsisdnAssociatedWithEnteredEmail = emails.getString(KEY_MSISDN);
                }
            }

            if (associations.has(KEY_MSISDN) && associations.get(KEY_MSISDN) != JSONObject.NULL) {
                mMsisdnAssociatedWithAnotherAccount = true;
                JSONObject msisdns = associations.getJSONObject(KEY_MSISDN);
                if (msisdns.has(KEY_EMAIL)) {
                    mEmailAssociatedWithEnteredMsisdn = msisdns.getString(KEY_EMAIL);
                }
            }
        }
    }

    public JSONObject getResponse() {
        return mResponse;
    }

    public String getReason() {
        return mReason;
    }

    public LoginStatus getStatus() {
        return mStatus;
    }

    public String getMsisdnAssociatedWithEnteredEmail() {
        return mMsisdnAssociatedWithEnteredEmail;
    }

    public String getEmailAssociatedWithEnteredMsisdn() {
        return mEmailAssociatedWithEnteredMsisdn;
    }

    public boolean isEmailUnvalidated() {
        return mUnvalidatedEmail;
    }

    public boolean isMsisdnUnvalidated() {
        return mUnvalidatedMsisdn;
    }

    public boolean isMsisdnAssociatedWithAnotherAccount() {
        return mMsisdnAssociatedWithAnotherAccount;
    }

    public boolean isEmailAssociatedWithAnotherAccount() {
        return mEmailAssociatedWithAnotherAccount;
    }

    public boolean hasSentEmail() {
        return mHasSentEmail;
    }

    public boolean hasSentSms() {
        return mHasSentSms;
    }

    public boolean hasIncorrectEmailToken() {
        return mHasIncorrectEmailToken;
    }

    public boolean hasIncorrectSmsToken() {
        return mHasIncorrectSmsToken;
    }

    public boolean isNewUser() {
        return mIsNewUser;
    }

    public String getPrettyMsisdn() {
        return mPrettyMsisdn;
    }

    public int getEmailResendWaitTime() {
        return mEmailResendWaitTime;
    }

    public int getMsisdnResendWaitTime() {
        return mMsisdnResendWaitTime;
    }

    public boolean hasInvalidEmail() {
        return mHasInvalidEmail;
    }

    public boolean hasInvalidMsisdn() {
        return mHasInvalidMsisdn;
    }

    /**
     * Sets one flag for each recognised entry of the array under key: the entry picks the email or
     * msisdn side, and the key picks which of four flags. Entries other than "email" and "msisdn"
     * are skipped, duplicates set the same flag again, and an empty array changes nothing.
     * Example: key "sent" with ["msisdn","push"] sets only mHasSentSms.
     */
    private void parseArray(String key) throws JSONException {
        JSONArray array = mResponse.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            String value = array.getString(i);
            if (KEY_EMAIL.equals(value)) {
                if (KEY_INCORRECT_TOKENS.equals(key)) {
                    mHasIncorrectEmailToken = true;
                } else if (KEY_SENT_LIST.equals(key)) {
                    mHasSentEmail = true;
                } else if (KEY_UNVALIDATED_TOKENS.equals(key)) {
                    mUnvalidatedEmail = true;
                } else if (KEY_INVALID_FIELDS.equals(key)) {
                    mHasInvalidEmail = true;
                }
            } else if (KEY_MSISDN.equals(value)) {
                if (KEY_INCORRECT_TOKENS.equals(key)) {
                    mHasIncorrectSmsToken = true;
                } else if (KEY_SENT_LIST.equals(key)) {
                    mHasSentSms = true;
                } else if (KEY_UNVALIDATED_TOKENS.equals(key)) {
                    mUnvalidatedMsisdn = true;
                } else if (KEY_INVALID_FIELDS.equals(key)) {
                    mHasInvalidMsisdn = true;
                }
            }
        }
    }

    /**
     * The only values the status map can produce.
     */
    public enum LoginStatus {
        NOT_SENT, SENT, AUTHORIZED, UNAUTHORIZED
    }
}
