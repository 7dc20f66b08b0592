package com.zalralix.telephony.uc.glow.im;

import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class to make building requests to the Glow server and handling retry logic
 * easier. This class handles the {@link GlowListener} associated with
 * {@link GlowServer#send(com.dorranor.glowclient.request.Request)}. This provides
 * the consumer with an {@link OnGlowRequestFinishListener}
 * <p/>
 * An example use might be:
 *
 * <pre>
 * RetryingGlowListener listener = new RetryingGlowListener(mServer, glowReq);
 * listener.setMaxRetries(10)
 *         .send(new RetryingGlowListener.OnGlowRequestFinishListener() {
 *   &#064;Override
 *   public void onFinish(GlowRequest glowRequest, Request request) {
 *     Log.d(LOG_TAG, &quot;Finish was called&quot;);
 *   }
 *
 *   &#064;Override
 *   public void onComplete(GlowRequest glowRequest, Request request, Response rsp) {
 *     Log.d(LOG_TAG, &quot;Complete was called&quot;);
 *     processData(request.getPath(), rsp.getResponseStr());
 *   }
 *
 *   &#064;Override
 *   public void onFailed(GlowRequest glowRequest, Request request) {
 *     Log.d(LOG_TAG, &quot;Failed was called&quot;);
 *     processFail(request.getPath());
 *   }
 * });
 *
 * // Another request
 * RetryingGlowListener listener2 = new RetryingGlowListener(mServer, glowReq2);
 * listener2.setImmediatelyFailOnDataError(true)
 *          .send(new RetryingGlowListener.OnGlowRequestFinishListener() {
 *   &#064;Override
 *   public void onFinish(GlowRequest glowRequest, Request request) {
 *     Log.d(LOG_TAG, &quot;Finish was called&quot;);
 *   }
 *
 *   &#064;Override
 *   public void onComplete(GlowRequest glowRequest, Request request, Response rsp) {
 *     Log.d(LOG_TAG, &quot;Complete was called&quot;);
 *     processData(request.getPath(), rsp.getResponseStr());
 *   }
 *
 *   &#064;Override
 *   public void onFailed(GlowRequest glowRequest, Request request) {
 *     Log.d(LOG_TAG, &quot;Failed was called&quot;);
 *     processFail(request.getPath());
 *   }
 * });
 * </pre>
 *
 */
public class RetryingGlowListener implements GlowListener {

	/**
	 * Default amount of ms for the base retry time
	 */
	public static final int DEFAULT_BASE_RETRY_TIME_MS = 200;

	/**
	 * Default amount of retries to allow before failing a request
	 */
	public static final int DEFAULT_MAX_RETRIES = 5;

	/**
	 * The type of delay for retries. This type specifies how the delay between
	 * retries should increase.
	 * <p/>
	 * <ul>
	 * <li>
	 * {@link RetryDelayType#EXPONENTIAL}: Delay grows exponentially:
	 * <code>delay = retryTimeMs * 2^numTries</code></li>
	 * <li>{@link RetryDelayType#LINEAR}: Delay increases linearly:
	 * <code>delay = retryTimeMs * numTries</code></li>
	 * <li>{@link RetryDelayType#CONSTANT}: Delay is a constant amount for each
	 * retry: <code>delay = retryTimeMs</code></li>
	 * </ul>
	 */
	public static enum RetryDelayType {
		/**
		 * getDelay() runs after the retry count is incremented. With the default base of 200 ms,
		 * EXPONENTIAL waits 400, 800, 1600, 3200, 6400 ms, and LINEAR waits 200, 400, 600, 800,
		 * 1000 ms.
		 */
		EXPONENTIAL, LINEAR, CONSTANT
	}

	/**
	 * A listener for when the Glow request finishes, fails or completes
	 * successfully.
	 */
	public static interface OnGlowRequestFinishListener {

		/**
		 * The request has finished without an error and all buffered
		 * onComplete callbacks have been delivered.
		 *
		 * @param glowRequest
		 *            the original request passed to the server
		 * @param request
		 *            the internal Glow client's Request that was finishing
		 */
		public void onFinish(GlowRequest glowRequest, Request request);

		/**
		 * The original request has completed successfully.
		 *
		 * @param glowRequest
		 *            the original request passed to the server
		 * @param request
		 *            the internal Glow client's Request that was completed
		 * @param rsp
		 *            the response to the request
		 */
		public void onComplete(GlowRequest glowRequest, Request request, Response rsp);

		/**
		 * The original request failed on all retries.
		 *
		 * @param glowRequest
		 *            the original request passed to the server
		 * @param request
		 *            the internal Glow client's Request that failed
		 */
		public void onFailed(GlowRequest glowRequest, Request request);
	}

	/**
	 * Single thread scheduled executor shared by all listeners that have no executor set.
	 */
	private static final ScheduledExecutorService sDefaultExecutorService = Executors.newScheduledThreadPool(1);

	/**
	 * Set to the shared default in send() only if none has been set, so setExecutorService must
	 * be called before send() to take effect.
	 */
	private ScheduledExecutorService mExecutorService;

	/**
	 * Upper bound in ms for the delay between retries.
	 * <p/>
	 * Defaults to 24 hrs
	 */
	private long mRetryTimeCeiling = 86400000;

	private OnGlowRequestFinishListener mOnGlowRequestFinishListener;

	/**
	 * Base retry time. Depending on the {@link RetryDelayType delayType} this
	 * value is multiplied by the number of retry attempts that have been made.
	 */
	private int mBaseRetryMs = DEFAULT_BASE_RETRY_TIME_MS;

	/**
	 * The total number of amount of retries to attempt.
	 */
	private int mMaxRetries = DEFAULT_MAX_RETRIES;

	/**
	 * If true, onComplete() callbacks will be held in a buffer and released to
	 * the {@link OnGlowRequestFinishListener} in onFinish().
	 */
	private boolean mBufferOnComplete = true;

	/**
	 * The buffer of responses received from onComplete().
	 */
	private List<Response> mBufferOnCompleteList = new ArrayList<Response>();

	/**
	 * If true, and a data error (respose code of 4xx) is seen, the request will
	 * not resend.
	 */
	private boolean mImmediatelyFailOnDataError = false;

	/**
	 * The delay time behavior for any retries
	 */
	private RetryDelayType mRetryDelayType = RetryDelayType.EXPONENTIAL;

	/**
	 * The tag is used for logging.
	 */
	private String mTag = RetryingGlowListener.class.getSimpleName();

	/**
	 * Allowed Data error codes. If a code here is seen, it will not be retried.
	 */
	private List<Integer> mAllowedDataErrorResponseCodes = new ArrayList<Integer>();

	/**
	 * Null means none. send() attaches these entries with Request.addHeader.
	 */
	private Map<String, String> mQueryParameters = null;

	/**
	 * Counts retries over the whole life of this listener and is never reset, so send() can be
	 * called more than once but the retry budget is shared.
	 */
	private int mNumRetries = 0;
	/**
	 * Set by retry() and fail(). The next onFinish() then delivers nothing, resets this flag and
	 * drops buffered responses.
	 */
	private boolean mHasSeenError = false;

	private Request mReq;
	private GlowRequest mRequest;
	private GlowServer mServer;

	/**
	 * Constructs a RetryingGlowListener for the specified
	 * {@link GlowRequest request} and {@link GlowServer server}.
	 *
	 * @param server
	 *            server to send the glow request to
	 * @param request
	 *            request to make to the server
	 */
	public RetryingGlowListener(GlowServer server, GlowRequest request) {
		setRequest(request);
		mServer = server;
	}

	/**
	 * Sends the request to the {@link GlowServer} associated with the
	 * {@link RetryingGlowListener}.
	 * <p/>
	 * If no executor is set, a single thread scheduled executor
	 * will be used.
	 *
	 * @param listener
	 *            listener to call when the request completes
	 */
	public void send(OnGlowRequestFinishListener listener) {
		// Stored before the request is sent, so server callbacks always find a listener.
		mOnGlowRequestFinishListener = listener;
		if (mExecutorService == null) {
			mExecutorService = sDefaultExecutorService;
		}
		// This object is passed as the GlowListener, so all server callbacks for the request
		// arrive here. A null result throws before anything is sent.
		mReq = mRequest.makeRequest(mServer, this);

		if (mReq == null) {
			// TODO: Throw a checked exception here, or just quietly handle it?
			throw new IllegalArgumentException("Incomplete GlowRequest: " + mRequest);
		}

		// Additional query parameters
		if (mQueryParameters != null) {
			// Applied once to mReq. Retries resend the same Request object, so these entries stay
			// on it.
			for (String key : mQueryParameters.keySet()) {
				mReq.addHeader(key, mQueryParameters.get(key));
			}
		}
		mServer.send(mReq);
	}

	/**
	 * Returns the tag used for logging
	 *
	 * @return the tag used for logging
	 */
	public String getTag() {
		return mTag;
	}

	/**
	 * Sets the {@link ScheduledExecutorService} to use to retry failed
	 * requests.
	 *
	 * @param executorService
	 *            a {@link ScheduledExecutorService service} to setup for
	 *            scheduling failed request attempts.
	 */
	public void setExecutorService(ScheduledExecutorService executorService) {
		mExecutorService = executorService;
	}

	/**
	 * Adds query parameter to be sent with specified request when Request is
	 * constructed and sent.
	 *
	 * @param key query key
	 * @param value query value
	 */
	public void addQueryParameter(String key, String value) {
		if (mQueryParameters == null) {
			mQueryParameters = new HashMap<String, String>();
		}

		mQueryParameters.put(key, value);
	}

	/**
	 * Sets the tag to use for logging. By default the tag is the simple
	 * classname.
	 *
	 * @param tag
	 *            used for printing log messages
	 * @return this for chaining
	 */
	public RetryingGlowListener setTag(String tag) {
		mTag = tag;
		return this;
	}

	/**
	 * Returns if immediate failure is set for onGlowDataErrors.
	 *
	 * @return true if {@link RetryingGlowListener} fails immediately for
	 *         {@link #onGlowDataError(Request, GlowError) onGlowDataErrors}
	 *         , false if the client will retry on these errors.
	 */
	public boolean willImmediatelyFailOnDataError() {
		return mImmediatelyFailOnDataError;
	}

	/**
	 * Returns the type of delay applied to retries.
	 *
	 * @return the type of delay applied to retries.
	 * @see RetryDelayType
	 */
	public RetryDelayType getRetryDelayType() {
		return mRetryDelayType;
	}

	/**
	 * Sets the delay behavior to apply to the retries. The default is
	 * exponential.
	 *
	 * @param delayType
	 *            the type of delay behavior to apply to retries
	 * @see RetryDelayType
	 * @return this for chaining
	 */
	public RetryingGlowListener setRetryDelayType(RetryDelayType delayType) {
		mRetryDelayType = delayType;
		return this;
	}

	/**
	 * Sets whether all client callbacks from onComplete() will be buffered
	 * and released on onFinish().
	 *
	 * @param shouldBuffer whether or not onComplete() callbacks will be delayed
	 * @return this for chaining
	 */
	public RetryingGlowListener setBufferedOnComplete(boolean shouldBuffer) {
		mBufferOnComplete = shouldBuffer;
		return this;
	}


	/**
	 * Returns true if all client callbacks from onComplete() will be buffered
	 * and released on onFinish(), false otherwise
	 *
	 * @return whether or not onComplete() callbacks will be delayed
	 */
	public boolean isBufferedOnComplete() {
		return mBufferOnComplete;
	}

	/**
	 * Adds an allowed data error response code. These codes are neither
	 * retried nor treated as a failure when encountered.
	 *
	 * @param code a data error response code
	 * @return this for chaining
	 */
	public RetryingGlowListener addAllowedDataErrorResponseCode(int code) {
		// Duplicates are ignored, and the Integer is compared by equals after autoboxing.
		if (!mAllowedDataErrorResponseCodes.contains(code)) {
			mAllowedDataErrorResponseCodes.add(code);
		}
		return this;
	}

	/**
	 * Replaces the allowed data error response codes.
	 *
	 * @param codes list of response codes that are neither retried nor treated as a failure
	 */
	public void setAllowedDataErrorResponseCodes(List<Integer> codes) {
		// The caller's list is kept by reference, so later edits to it change behaviour. It must
		// not be null, because onGlowDataError calls contains on it.
		mAllowedDataErrorResponseCodes = codes;
	}

	/**
	 * Returns a list of data error codes which, when encountered, are neither
	 * retried nor treated as a failure.
	 *
	 * @return a List of allowed data error codes.
	 */
	public List<Integer> getAllowedDataErrorResponseCodes() {
		// The live list is returned, so changes to it affect error handling.
		return mAllowedDataErrorResponseCodes;
	}

	/**
	 * Sets the Listener to fail immediately upon seeing a data error (responseCode 4xx) instead
	 * of retrying. The default is to not fail immediately, but to retry.
	 *
	 * @param immediatelyFailOnDataError true to fail immediately on data errors,
	 *                                   false to continue with retry logic when data errors are returned
	 * @return this for chaining
	 */
	public RetryingGlowListener setImmediatelyFailOnDataError(boolean immediatelyFailOnDataError) {
		mImmediatelyFailOnDataError = immediatelyFailOnDataError;
		return this;
	}

	/**
	 * Returns the number of retries to attempt before failing.
	 *
	 * @return the number of retries to attempt before failing.
	 */
	public int getMaxRetries() {
		return mMaxRetries;
	}

	/**
	 * Sets the number of retries to attempt before the request fails. The
	 * default is 5.
	 *
	 * @param maxRetries
	 *            number of retry attempts before failing the request
	 * @return this for chaining
	 */
	public RetryingGlowListener setMaxRetries(int maxRetries) {
		// With 0, the first error that is not in the allowed codes fails the request.
		mMaxRetries = maxRetries;
		return this;
	}

	/**
	 * Sets the upper bound in ms for the delay between retries.
	 * <p/>
	 * Defaults to 24 hrs
	 *
	 * @param ms the maximum delay in ms
	 * @return itself for chaining
	 */
	public RetryingGlowListener setRetryTimeCeiling(long ms) {
		mRetryTimeCeiling = ms;
		return this;
	}

	/**
	 * Gets the upper bound in ms for the delay between retries.
	 * <p/>
	 * Defaults to 24 hrs
	 *
	 * @return long ceiling in ms
	 */
	public long getRetryTimeCeiling() {
		return mRetryTimeCeiling;
	}

	/**
	 * Gets the base retry time in ms. This is used for each retry attempt.
	 *
	 * @return the base retry time in ms
	 */
	public int getBaseRetryTime() {
		return mBaseRetryMs;
	}

	/**
	 * Sets the base retry time in ms. This is used for each retry attempt.
	 *
	 * @return this for chaining
	 */
	public RetryingGlowListener setBaseRetryTime(int ms) {
		mBaseRetryMs = ms;
		return this;
	}

	/**
	 * Returns the original Glow Request used to initialize this listener.
	 *
	 * @return the original GlowRequest used to initialize this listener
	 */
	public GlowRequest getRequest() {
		return mRequest;
	}

	/**
	 * Sets the glow request to be used for retries.
	 *
	 * @param request
	 */
	public void setRequest(GlowRequest request) {
		mRequest = request;
	}

	/**
	 * After an attempt that scheduled a retry or failed, that attempt's finish is swallowed. The
	 * client's onFinish fires only for an attempt that saw no such error.
	 */
	@Override
	public void onFinish() {
		// TODO: do we need to avoid this call if the request has been killed already?
		// Only onFinish if we haven't seen an error
		if (!mHasSeenError) {
			// If we're buffering the callbacks, dump all onCompletes to
			// our OnGlowRequestListener
			if (mBufferOnComplete) {
				for (Response resp : mBufferOnCompleteList) {
					mOnGlowRequestFinishListener.onComplete(mRequest, mReq, resp);
				}
			}
			mOnGlowRequestFinishListener.onFinish(mRequest, mReq);
		} else {
			mHasSeenError = false;
		}
		// Cleared in both branches, so responses from an attempt that errored are discarded and
		// never delivered.
		mBufferOnCompleteList.clear();
	}

	@Override
	public void onComplete(Request request, Response rsp) {
		// TODO: Do we need to avoid this call if the request has been killed already? If do, how?
		if (mBufferOnComplete) {
			mBufferOnCompleteList.add(rsp);
		} else {
			// Unbuffered responses are delivered at once, even if the attempt later errors and is
			// retried, so the client may receive responses from several attempts.
			mOnGlowRequestFinishListener.onComplete(mRequest, request, rsp);
		}
	}

	@Override
	public void onGlowDataError(Request request, GlowError err) {
		// Check for allowed data error response codes
		if (mAllowedDataErrorResponseCodes.contains(err.getCode())) {
			Log.d(mTag, "onGlowDataError: " + request.getPath() + " : " + err
					+ " - This code is an allowed data error code.");
		} else if (mNumRetries < mMaxRetries && !mImmediatelyFailOnDataError) {
			// If this is a 4XX we will retry
			Log.e(mTag, "onGlowDataError: " + request.getPath() + " : " + err);
			retry(request);
		} else {
			// If we hit max retries or fail immediately on data errors, fail the request
			Log.e(mTag, "onGlowDataError: " + request.getPath() + " : " + err);
			fail();
		}
	}

	@Override
	public void onNetworkError(Request request, GlowError err) {
		Log.e(mTag, "onNetworkError: " + request.getPath() + " : " + err);
		// If we haven't hit the max retries, keep trying
		if (mNumRetries < mMaxRetries) {
			retry(request);
		} else {
			// If we have retried max times, fail the request
			fail();
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("r:");
		if (mRequest != null) {
			b.append(mRequest.getRelativePath());
		} else {
			b.append("null");
		}

		b.append(" q:");
		if (mQueryParameters != null) {
			b.append(mQueryParameters.toString());
		} else {
			b.append("null");
		}

		return b.toString();
	}

	/**
	 * This resends the same Request object rather than calling makeRequest again. The counter is
	 * incremented before getDelay(), so the first retry already uses a count of 1.
	 */
	private void retry(Request request) {
		mHasSeenError = true;
		mNumRetries++;
		final Request finalRequest = request;
		long delayMs = getDelay();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				mServer.send(finalRequest);
			}
		};
		try {
			// If the executor rejects the task, the request fails at once and is not retried.
			mExecutorService.schedule(r, delayMs, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			Log.e(mTag, "Ruh roh - Task got rejected: " + e
					+ " - Was this ExecutorService terminated? Failing request.");
			fail();
		}
	}

	/**
	 * Fails the request associated with this {@link GlowServer#send send}, and
	 * calls the {@link OnGlowRequestFinishListener#onFailed failed} callback.
	 */
	private void fail() {
		// This stops the onFinish that follows from reporting the request as finished.
		mHasSeenError = true;
		Log.w(mTag, "Failed to send request: " + mRequest.getRelativePath()
				+ " Category:" + mRequest.getCategory().name());
		mOnGlowRequestFinishListener.onFailed(mRequest, mReq);
	}

	/**
	 * Returns the delay in ms to wait before retrying a request.
	 * @return the delay in ms to wait before retrying a request.
	 */
	private long getDelay() {
		long delayMs = mBaseRetryMs;
		switch (mRetryDelayType) {
		case EXPONENTIAL:
			// The double is cast to long, so very large powers saturate at Long.MAX_VALUE and are
			// then cut down to the ceiling below.
			delayMs = (long) (mBaseRetryMs * Math.pow(2, mNumRetries));
			break;
		case LINEAR:
			delayMs = mBaseRetryMs * mNumRetries;
			break;
		case CONSTANT:
		default:
			delayMs = mBaseRetryMs;
		}
		// With the default ceiling of 86400000 ms, a single retry waits no longer than 24 hours.
		if (delayMs > mRetryTimeCeiling) {
			delayMs = mRetryTimeCeiling;
		}
		return delayMs;
	}
}
