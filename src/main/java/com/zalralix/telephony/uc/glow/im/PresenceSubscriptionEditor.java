/*
 * Changes one contact's presence subscription on the Glow server and records the result in
 * GlowMessageStore. The static entry points take pending subscriptions from the store, or a single
 * ucid, and build one editor per contact. Each editor's execute() gets a listener that writes
 * success or failure back to the store. When monitoring, they also fetch the contact's current
 * presence data and inject it into the receiver stream. execute() sends a PUT or a DELETE, and
 * after a network error onFinish calls retry(), which reschedules execute() on a shared scheduler
 * with growing delays.
 */
package com.zalralix.telephony.uc.glow.im;

import android.content.Context;
import android.database.Cursor;

import com.zalralix.telephony.uc.db.GlowMessageStore;
import com.zalralix.telephony.uc.glow.im.responses.GlowResponse;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.DeleteRequest;
import com.dorranor.glowclient.request.PutRequest;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class PresenceSubscriptionEditor {
	public static final String LOG_TAG = "GlowPresenceSubscriptionEditor";

	/**
	 * Allows up to five rescheduled attempts after the first send, so an editor sends at most six
	 * times.
	 */
	private static final int MAX_RETRIES = 5;
	private static final int BASE_RETRY_TIME_MS = 1000;
	/**
	 * One thread shared by every editor, so scheduled retries from all instances run one at a time
	 * on it.
	 */
	private static final ScheduledExecutorService sScheduler = Executors.newScheduledThreadPool(1);

	/**
	 * Static and shared by every editor; a scheduled retry reads it only when it fires, so
	 * clearing it stops pending retries of all instances.
	 */
	private static boolean sAllowRetries = true;

	public interface OnPresenceSubscriptionListener {
		public void onPresenceSubscriptionChanged(String ucid, boolean subscribed);
		public void onPresenceSubscriptionFailed(String ucid);
	}

	private GlowServer mServer;

	private String mUserId;
	private String mTargetContactId;
	private boolean mMonitor;
	private int mNumberRetries = 0;
	/**
	 * Set once a success or a data error has been reported; onFinish reads it so that only an
	 * outcome with neither leads to a retry.
	 */
	private boolean mHasFinished = false;
	private OnPresenceSubscriptionListener mListener;
	private GlowRequest mGlowRequest;

	public PresenceSubscriptionEditor(Context context, GlowServer server, String userId,
			String ucid, boolean monitor) {
		mServer = server;
		mTargetContactId = ucid;
		mMonitor = monitor;
		mUserId = userId;
		mGlowRequest = GlowPathUtils.createRequestForPresenceSubscription(mUserId, mTargetContactId, mMonitor);
	}

	/**
	 * Each pending row is re-sent with monitor true, so each one also triggers a fetch of current
	 * presence data.
	 */
	static void sendPendingPresenceSubscriptions(Context context, GlowServer glowServer,
			GlowReceiver glowReceiver, final GlowMessageStore store, String userId) {
		Cursor c = store.getPendingPresenceSubscriptions();
		if (c != null && c.getCount() != 0) {
			Log.i(LOG_TAG, "Sending " + c.getCount() + " pending presence subscriptions.");
			c.moveToFirst();
			int idx = c.getColumnIndexOrThrow("tel_ucid");
			while (!c.isAfterLast()) {
				String ucid = c.getString(idx);
				processPresenceSubscription(context, glowServer, glowReceiver, store, userId,
						ucid, true);
				c.moveToNext();
			}
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
			Log.d(LOG_TAG, "No pending presence subscriptions to send.");
		}
	}

	static void processPresenceSubscription(Context context, final GlowServer glowServer,
			final GlowStream glowReceiver, final GlowMessageStore store, String userId, String ucid,
			boolean monitor) {
		// Re-enables retries for all editors, undoing any earlier setAllowRetries(false).
		PresenceSubscriptionEditor.setAllowRetries(true);
		// With no server the subscription is marked failed in the store at once, with no send and
		// no retry.
		if (glowServer == null) {
			store.updatePresenceSubscriptionAsFailed(ucid);
		} else {
			PresenceSubscriptionEditor pse = new PresenceSubscriptionEditor(context, glowServer,
					userId, ucid, monitor);
			pse.execute(new OnPresenceSubscriptionListener() {
				@Override
				public void onPresenceSubscriptionFailed(String ucid) {
					store.updatePresenceSubscriptionAsFailed(ucid);
				}

				@Override
				public void onPresenceSubscriptionChanged(String ucid, boolean monitoring) {
					store.updatePresenceSubscription(ucid, monitoring);
				}

			});

			if (monitor) {
				// If we are monitoring presence, we should get the current state
				// so we can update the status in the UI
				GlowRequest req = GlowPathUtils.createRequestForPresenceData(ucid);
				RetryingGlowListener rgl = new RetryingGlowListener(glowServer, req);
				// A 404 for the presence data is neither retried nor reported through onFailed, so
				// nothing is injected for it.
				rgl.addAllowedDataErrorResponseCode(404);
				rgl.send(new RetryingGlowListener.OnGlowRequestFinishListener() {
					@Override
					public void onFinish(GlowRequest glowRequest, Request request) {
					}

					@Override
					public void onComplete(GlowRequest glowRequest, Request request,
							Response response) {
						// RetryingGlowListener buffers responses by default, so this runs from its
						// onFinish, once for each buffered response.
						GlowResponse buf = new GlowResponse(request, response, true, false);
						glowReceiver.injectMessage(buf);
					}

					@Override
					public void onFailed(GlowRequest glowRequest, Request request) {
						Log.w(LOG_TAG, "Failed to get current presence state for ucid " + ucid);
					}
				});
			}
		}
	}

	static void setAllowRetries(boolean allowRetries) {
		sAllowRetries = allowRetries;
	}

	public void execute(final OnPresenceSubscriptionListener listener) {
		mListener = listener;
		if (mGlowRequest.getType() == GlowRequest.RequestType.PUT) {
			PutRequest put = mServer.getRequestFactory().createPutRequest(
					mGlowRequest.getRelativePath(), mGlowRequest.getData(),
					mGlowRequest.getMimeType(), new GlowListener() {
						@Override
						public void onFinish() {
							// If no success or data error has been recorded when onFinish runs, as
							// after a network error, the same subscription is sent again through
							// retry().
							if (!mHasFinished) {
								retry();
							}
						}

						@Override
						public void onComplete(Request req, Response rsp) {
							Log.i(LOG_TAG, "PUT onComplete: Presence subscription changed for "
									+ mTargetContactId + " with response " + rsp.getResponseStr());
							mListener.onPresenceSubscriptionChanged(mTargetContactId, true);
							mHasFinished = true;
						}

						@Override
						public void onGlowDataError(Request req, GlowError err) {
							Log.e(LOG_TAG, "PUT onGlowDataError: Cannot change presence subscription for "
									+ mTargetContactId + " because " + err);
							mListener.onPresenceSubscriptionFailed(mTargetContactId);
							mHasFinished = true;
						}

						// Only logs and leaves mHasFinished false, so onFinish schedules a retry.
						@Override
						public void onNetworkError(Request req, GlowError err) {
							Log.e(LOG_TAG, "PUT onNetworkError: Cannot change presence subscription for "
									+ mTargetContactId + " because " + err);
							Log.e(LOG_TAG, req.getFullPath() + " with "
									+ ((PutRequest) req).getData());
						}
					});
			mServer.send(put);
		} else if (mGlowRequest.getType() == GlowRequest.RequestType.DELETE) {
			DeleteRequest del = mServer.getRequestFactory().createDeleteRequest(
					mGlowRequest.getRelativePath(), new GlowListener() {
						@Override
						public void onFinish() {
							if (!mHasFinished) {
								retry();
							}
						}

						@Override
						public void onComplete(Request req, Response rsp) {
							Log.i(LOG_TAG, "DELETE onComplete: Presence subscription changed for "
									+ mTargetContactId);
							mListener.onPresenceSubscriptionChanged(mTargetContactId, false);
							mHasFinished = true;
						}

						@Override
						public void onGlowDataError(Request req, GlowError err) {
							Log.e(LOG_TAG, "DELETE onGlowDataError: Cannot change presence subscription for "
									+ mTargetContactId + " because " + err);
							mListener.onPresenceSubscriptionFailed(mTargetContactId);
							mHasFinished = true;
						}

						@Override
						public void onNetworkError(Request req, GlowError err) {
							Log.e(LOG_TAG, "DELETE onNetworkError: Cannot change presence subscription for "
									+ mTargetContactId + " because " + err);
						}
					});
			mServer.send(del);
		} else {
			Log.e(LOG_TAG, "execute() - Invalid request type " + mGlowRequest.getType().name());
			mListener.onPresenceSubscriptionFailed(mTargetContactId);
		}
	}

	/**
	 * The count belongs to this editor and is never reset, so every resend by this editor counts
	 * against the same limit.
	 */
	private void retry() {
		mNumberRetries++;
		// On the sixth call this gives up without calling the listener, so this editor makes no
		// update to the store.
		if (mNumberRetries > MAX_RETRIES) {
			Log.w(LOG_TAG,
					"Giving up on updating this presence subscription "
							+ mTargetContactId + ". Come back when you have a connection.");
		} else {
			// The delay doubles each time: retries 1 to 5 wait 2000, 4000, 8000, 16000 and 32000
			// ms.
			int retryTimeMs = (int) Math.pow(2, mNumberRetries) * BASE_RETRY_TIME_MS;
			Log.d(LOG_TAG, "Retrying " + mTargetContactId + " in " + retryTimeMs + " ms");
			sScheduler.schedule(new Runnable() {
				@Override
				public void run() {
					// The flag is read when the task fires, not when it was scheduled, so
					// setAllowRetries(false) in between skips the resend and the listener is never
					// called.
					if (PresenceSubscriptionEditor.sAllowRetries) {
						execute(mListener);
					} else {
						Log.w(LOG_TAG, "Failed to update presence subscription for "
								+ mTargetContactId);
					}
				}
			}, retryTimeMs, TimeUnit.MILLISECONDS);
		}
	}
}
