/*
 * Checked exception carrying only a message that says why the PhoneManager refused or failed a
 * request.
 */
package com.zalralix.softphone;

/**
 * Thrown when the PhoneManager cannot do what was asked.
 */
public class PhoneException extends Exception {
	private static final long serialVersionUID = 1L;

	public PhoneException(String message) {
		super(message);
	}
}
