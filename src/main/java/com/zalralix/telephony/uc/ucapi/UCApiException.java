/*
 * Carries a numeric code and message for a failed UC API call, plus a flag telling whether both
 * came from the server's JSON error object.
 */
package com.zalralix.telephony.uc.ucapi;

public class UCApiException extends Exception {

    private static final long serialVersionUID = 1L;
    
    /**
     * These negative codes are set locally and cannot clash with HTTP statuses, which
     * BasicUCApiRequest also passes as codes for non-2xx replies.
     */
    public static final int CODE_JSON_PARSE_ERROR = -2;
    public static final int CODE_NETWORK_ERROR = -3;
    public static final int CODE_REQUEST_CANCELLED = -4;
    public static final int CODE_CANNOT_CONNECT = 504;

    private int mErrorCode = 0;
    private String mErrorMessage = null;
    private boolean mFromJson = false;

    public UCApiException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }
    
    public UCApiException(int errorCode, String errorMessage, boolean fromJson) {
        super(errorMessage);
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
        this.mFromJson = fromJson;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
    
    public boolean isErrorFromJson() {
        return mFromJson;
    }
    
    /**
     * Produces text such as "(404) Server error"; the log messages in this package concatenate
     * exceptions into strings this way.
     */
    @Override
    public String toString() {
        return "(" + getErrorCode() + ") " + getErrorMessage();
    };

};
