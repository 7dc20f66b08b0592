/*
 * Checked exception for camera failures, built with no detail, with a message, or around a wrapped
 * cause.
 */
package com.zalralix.softphone.camera;

/**
 * Thrown when a camera cannot be opened or driven.
 */
public class CameraException extends Exception {
	private static final long serialVersionUID = 1L;

	public CameraException() {
		super();
	}

	public CameraException(String message) {
		super(message);
	}

	public CameraException(Throwable cause) {
		super(cause);
	}
}
