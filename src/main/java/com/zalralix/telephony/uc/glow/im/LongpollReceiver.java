package com.zalralix.telephony.uc.glow.im;

import android.os.Handler;

import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.headers.FeedHeader;
import com.dorranor.glowclient.headers.FollowHeader;
import com.dorranor.glowclient.headers.Header;
import com.dorranor.glowclient.headers.Headers;
import com.dorranor.glowclient.request.GetRequest;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

/**
 * Connects to our longpoll GET request.
 */
public class LongpollReceiver implements GlowListener, Runnable {
	// Tuneables
	private final static int RECONNECT_TIME_MS = 2000;
	/**
	 * After each onConnected the receiver reposts itself with this delay; if it fires, run() drops
	 * the stream so it can be re-established.
	 */
	private final static int LONGPOLL_TIMEOUT_MS = 20000;
	
	private static final String LOG_TAG = "LongpollReceiver";
	private GetVersion mGetVersion;
	private GlowServer mServer;
	private GetRequest mLongpollFeed;
	private String mRelativePath;
	private boolean mCancelled = false;
	private boolean mIssuedConnected = false;
	private GlowListener mListener;
	private Request.OnConnectedListener mOnConnectedListener;
	private Handler mHandler;

	/**
	 * @param server
	 *            The server instance to connect through
	 * @param getVersion
	 *            A interface which provides a consistent source of the latest
	 *            server version identifier (eg, sync token or timestamp).
	 * @param listener
	 *            A interface which is issued relevant connection events from
	 *            this longpoll receiver.
	 */
	public LongpollReceiver(Handler uiHandler, GlowServer server,
			GetVersion getVersion, String baseRelPath, GlowListener listener) {
		mGetVersion = getVersion;
		mServer = server;
		mRelativePath = baseRelPath;
		mListener = listener;
		mHandler = uiHandler;
	}

	/**
	 * Install a listener for when this longpoll connects to the server.
	 */
	public void setOnConnectedListener(Request.OnConnectedListener listener) {
		mOnConnectedListener = listener;
	}

	/**
	 * Disconnect this longpoll stream.
	 */
	public void disconnect(boolean cancel) {
		// mCancelled is sticky. Once true, a later disconnect(false) never clears it, so connect()
		// stays a no-op and onFinish forwards to the listener instead of reconnecting.
		if (!mCancelled) {
			mCancelled = cancel;
		}
		// Removes any pending timeout run() so it cannot fire after this disconnect.
		mHandler.removeCallbacks(this);

		// The cancel and the clearing of mLongpollFeed run on the handler thread. This orders them
		// after any connect runnable already posted, and keeps all access to mLongpollFeed on that
		// thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mLongpollFeed != null) {
					try {
						mLongpollFeed.cancel();
					} catch (Exception e) {
						Log.w(LOG_TAG, "Longpoll stream encountered an exception when closing: " + e);
					}
				}
				mLongpollFeed = null;
			}
		});

	}

	/**
	 * Issue a connect from anywhere on the current thread.
	 * The request will be run on the handler's thread and will have
	 * its members initialized (you can assume it will be non null). 
	 */
	public void connect() {
		if (mCancelled) {
			Log.d(LOG_TAG, "Ignoring connect() - cancelled.");
			return;
		}
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only one stream may be live. A disconnect must clear mLongpollFeed before a new
				// connect can take effect.
				if (mLongpollFeed != null) {
					Log.w(LOG_TAG, "connect() but longpoll is already alive. Ignoring.");
					return;
				}
				
				Headers headers = new Headers();
				headers.addHeader(new FeedHeader(FeedHeader.Value.LONGPOLL));
				headers.addHeader(new FollowHeader(FollowHeader.Value.STREAMING));
				// The version is read when each connect runs, so every reconnect starts from the
				// latest identifier.
				headers.addHeader(new Header("baseVer", mGetVersion.getVersion()));
				headers.addHeader(new Header("format", "array"));
				mLongpollFeed = mServer.getRequestFactory().createGetRequest(mRelativePath, headers, LongpollReceiver.this);
				mLongpollFeed.setConnectionListener(new Request.OnConnectedListener() {
					@Override
					public void onConnected() {
						// Until we get bored waiting, we're doing fine!
						mHandler.removeCallbacks(LongpollReceiver.this);
						// Each onConnected restarts the LONGPOLL_TIMEOUT_MS timer.
						mHandler.postDelayed(LongpollReceiver.this, LONGPOLL_TIMEOUT_MS);
						// mOnConnectedListener fires only once across reconnects, until
						// onNetworkError clears mIssuedConnected.
						if (mOnConnectedListener != null && !mIssuedConnected) {
							mOnConnectedListener.onConnected();
							mIssuedConnected = true;
						}
					}
				});
				Log.d(LOG_TAG, "Longpoll: " + mLongpollFeed.getFullPath());
				mServer.send(mLongpollFeed);
			}
		});
	}

	@Override
	public void onFinish() {
		Log.d(LOG_TAG, "[LP] onFinish - cancelled: " + mCancelled);
		if (!mCancelled) {
			// Waits RECONNECT_TIME_MS first. disconnect(false) clears mLongpollFeed, since
			// connect() ignores the call while it is set.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(LOG_TAG, "Refreshing connection from onFinish");
					disconnect(false);
					connect();
				}
			}, RECONNECT_TIME_MS);
		} else {
			mListener.onFinish(); 
		}
	}

	@Override
	public void onComplete(Request request, Response response) {
		mListener.onComplete(request, response);
	}

	@Override
	public void onGlowDataError(Request request, GlowError error) {
		mListener.onGlowDataError(request, error);

	}

	@Override
	public void onNetworkError(Request request, GlowError error) {
		// Error code 2 lets the next connection report onConnected again.
		mIssuedConnected = (error.getCode() != 2);
		mListener.onNetworkError(request, error);
	}
	
	/**
	 * Called when the longpoll timeout expires. Drops the current
	 * stream so that it can be re-established.
	 */
	@Override
	public void run() {
		// The stream is dropped with cancel false, so connect() stays allowed afterwards.
		Log.d(LOG_TAG, "Timeout expired, reconnecting.");
		disconnect(false);
	}

	/**
	 * A callback that allows the LongpollReceiver to get
	 * the latest server version identifier (syncToken) for
	 * this connection.
	 */
	public interface GetVersion {
		/**
		 * Get the lastest version identifier (eg, sync token
		 * or timestamp) from the server.
		 */
		public String getVersion();
	}
	
}
