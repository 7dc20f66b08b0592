/*
 * Immutable width and height pair describing a video resolution; neither value is range-checked.
 */
package com.zalralix.softphone;

/**
 * A video resolution.
 */
public class Resolution {
	private final int mWidth;
	private final int mHeight;

	public Resolution(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
