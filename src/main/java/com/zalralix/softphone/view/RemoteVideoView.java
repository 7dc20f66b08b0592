/*
 * Keeps one Bitmap sized by onFrameSize, fills it from each onFrame buffer and draws it stretched
 * over the whole view. All three methods synchronize on the view, so a frame copy and a draw never
 * overlap.
 */
package com.zalralix.softphone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * RemoteVideoView shows the latest video frame received from the remote party, scaled into the
 * view. Frames are raw pixels in the playback pixel format: RGBA_8888 when that format is given,
 * otherwise RGB_565. They may arrive on any thread.
 */
public class RemoteVideoView extends View {
	private Bitmap mFrame;
	private int mPixelFormat;
	private final Rect mDest = new Rect();

	public RemoteVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The size and format of the frames that follow.
	 */
	public synchronized void onFrameSize(int width, int height, int pixelFormat) {
		mPixelFormat = pixelFormat;
		// A non-positive width or height drops the bitmap, and onFrame then ignores frames until a
		// valid size arrives.
		if (width <= 0 || height <= 0) {
			mFrame = null;
		} else if (mFrame == null || mFrame.getWidth() != width || mFrame.getHeight() != height
				|| mFrame.getConfig() != (pixelFormat == PixelFormat.RGBA_8888 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565)) {
			// A new bitmap is made only when the size or the pixel config changes; otherwise the
			// existing one is reused.
			mFrame = Bitmap.createBitmap(width, height,
					pixelFormat == PixelFormat.RGBA_8888 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		}
	}

	/**
	 * Takes a frame of the size last given to onFrameSize and shows it.
	 */
	public void onFrame(byte[] imageBuffer) {
		synchronized (this) {
			// A buffer shorter than the bitmap is dropped, and only the first getByteCount bytes
			// are copied; for example, 320x240 in RGB_565 needs 320*240*2 = 153600 bytes.
			if (mFrame == null || imageBuffer.length < mFrame.getByteCount()) {
				return;
			}
			mFrame.copyPixelsFromBuffer(ByteBuffer.wrap(imageBuffer, 0, mFrame.getByteCount()));
		}
		// Called outside the lock; postInvalidate works from a non-UI thread and schedules onDraw
		// on the UI thread.
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mFrame != null) {
			mDest.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mFrame, null, mDest, null);
		}
	}
}
