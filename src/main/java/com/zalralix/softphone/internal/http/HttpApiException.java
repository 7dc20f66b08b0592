/*
 * Checked exception pairing a numeric error code with a message; toString renders code 404 with
 * message "Not Found" as "(404) Not Found".
 */
package com.zalralix.softphone.internal.http;

/**
 * An error from an HttpApiRequest: a status code and a message.
 */
public class HttpApiException extends Exception {
	private static final long serialVersionUID = 1L;

	private int mErrorCode;

	public HttpApiException(int errorCode, String errorMessage) {
		super(errorMessage);
		mErrorCode = errorCode;
	}

	@Override
	public String toString() {
		return "(" + mErrorCode + ") " + getMessage();
	}
}
