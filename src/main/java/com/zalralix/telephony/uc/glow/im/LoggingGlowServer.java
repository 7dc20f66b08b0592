/*
 * Logs each outgoing request's full path through Log.con. When the request carries a callback, it
 * swaps in a wrapper that logs responses, errors and metadata before handing each call to the
 * original listener. A null request goes straight to the superclass untouched.
 */
package com.zalralix.telephony.uc.glow.im;

import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowConfig;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowMetadataListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.headers.Headers;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.MetadataResponse;
import com.dorranor.glowclient.response.Response;

/**
 * GlowServer that logs every request sent and the responses and errors
 * returned for it.
 */
public class LoggingGlowServer extends GlowServer {

	public static final String LOG_TAG = "LoggingGlowServer";

	public LoggingGlowServer(GlowConfig config, Headers headers) {
		super(config, headers);
	}

	@Override
	public void send(Request request) {
		if (request != null) {
			StringBuilder b = new StringBuilder();
			String fullpath = request.getFullPath();
			if (fullpath == null) {
				fullpath = "null path";
			}
			b.append(fullpath);
			Log.con(LOG_TAG, request.getFullPath());
			// The callback is replaced on the request itself. A request with no callback is sent
			// unwrapped, so nothing about its results is logged here.
			GlowListener listener = request.getCallback();
			if (listener != null) {
				request.setCallback(new LoggingGlowListener(listener));
			}
		}

		super.send(request);
	}

	/**
	 * Each callback is logged when its argument is non-null and is then forwarded unchanged, nulls
	 * included.
	 */
	private class LoggingGlowListener implements GlowMetadataListener {

		private GlowListener mListener;

		public LoggingGlowListener(GlowListener listener) {
			mListener = listener;
		}

		@Override
		public void onFinish() {
			mListener.onFinish();
		}

		@Override
		public void onComplete(Request request, Response response) {
			if (response != null) {
				Log.con(LOG_TAG, "" + response.getResponseStr());
			}
			mListener.onComplete(request, response);
		}

		@Override
		public void onGlowDataError(Request request, GlowError error) {
			if (error != null) {
				Log.con(LOG_TAG, error.toString());
			}
			mListener.onGlowDataError(request, error);
		}

		@Override
		public void onNetworkError(Request request, GlowError error) {
			if (error != null) {
				Log.con(LOG_TAG, error.toString());
			}
			mListener.onNetworkError(request, error);
		}

		@Override
		public void onMetadataReceived(MetadataResponse response) {
			if (response != null) {
				Log.con(LOG_TAG, "" + response.getRawData());
			}

			// Metadata is forwarded only when the original listener implements
			// GlowMetadataListener; otherwise it is dropped after logging.
			if (mListener instanceof GlowMetadataListener) {
				((GlowMetadataListener) mListener)
						.onMetadataReceived(response);
			}
		}
	}
}
