/*
 * Immutable pairing of an error code with a message, reported through LoginV2Callback.onError.
 */
package com.zalralix.telephony.uc.ucapi.login.v2;

public class LoginV2Error {
    /**
     * The codes are 0 or negative. toString formats them as "(code) - message", for example "(-5)
     * - Sign-up is full."
     */
    public static final int UNKNOWN_ERROR = 0;
    public static final int NETWORK_ERROR = -1;
    public static final int JSON_PARSE_ERROR = -2;
    public static final int INCORRECT_EMAIL_CODE = -3;
    public static final int INCORRECT_SMS_CODE = -4;
    public static final int USER_COUNT_FULL = -5;
    public static final int TOO_SOON_TO_RESEND_TOKEN = -6;
    public static final int INVALID_EMAIL = -7;
    public static final int INVALID_MSISDN = -8;

    private String mError;
    private int mCode;

    public LoginV2Error(int code, String error) {
        mError = error;
        mCode = code;
    }

    public String getMessage() {
        return mError;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "(" + getCode() + ") - " + getMessage();
    }
}
