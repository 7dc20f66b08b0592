/*
 * Carries an error code and message to listener callbacks. The code is one of the constants below,
 * or the HTTP status when a request runner gets a non-2xx response, e.g. 404.
 */
package com.dorranor.glowclient;

public class GlowError {
	public static final int INVALID_RESPONSE_JSON = 1;
	public static final int GENERAL_ERROR = 2;
	public static final int REJECTED_EXECUTION = 4;
	public static final int STREAM_TERMINATED = 3;
	
	
    private int mCode = 0;
    
    private String mMessage = "";
    
    public GlowError(int theCode) {
    	mCode = theCode;
    }
    
    public GlowError(int theCode, String theMessage) {
        mCode = theCode;
        mMessage = theMessage;
    }
    
    /**
     * Leaves the code at 0, a value none of the constants use.
     */
    public GlowError(String theMessage) {
        mMessage = theMessage;
    }
    
    public String getMessage() {
        return( mMessage );
    }
    
    public int getCode() {
        return( mCode );
    }
    
    public String toString() {
        return( mCode + ": " + mMessage );
    }
    
}
