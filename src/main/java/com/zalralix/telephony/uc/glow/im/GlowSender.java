/*
 * Sends chat data to the Glow server as PUT requests and reports the outcomes to registered
 * listeners. Message PUTs go through a FIFO queue with one in flight at a time. Two maps guarded
 * by mMapLock track which PUTs each message still awaits. Receipts, typing and topic updates are
 * sent at once and recorded only in mRequestToGlowRequest. Each completion or error callback ends
 * in finishWithState, which advances the queue, updates the message's state when its last PUT ends
 * or any one fails, and fires the message or request callback. When disabled, each send method
 * logs and returns without sending.
 */
package com.zalralix.telephony.uc.glow.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils.GlowPath;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils.GlowPath.GlowPathType;
import com.zalralix.telephony.uc.glow.im.Message.MessageState;
import com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.dorranor.glowclient.GlowError;
import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.DeleteRequest;
import com.dorranor.glowclient.request.PutRequest;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GlowSender implements GlowListener {

	public static final String LOG_TAG = "GlowSender";
	private GlowServer mServer;
	private String mUserId;
	private Context mContext;
	private String mDeviceId;

	/**
	 * Outcome of one request: SENT on success or on an ignored new-room 403, PROBLEM_SENDING on a
	 * network error, and FATAL on a data error.
	 */
	public enum SentState {
		FATAL, PROBLEM_SENDING, SENT;
	}

	/**
	 * onSent(Message) fires when a queued message finishes or fails. The three-argument form fires
	 * for requests recorded in mRequestToGlowRequest, which in this class are receipt, typing and
	 * topic PUTs.
	 */
	public interface OnGlowSendDataListener {
		void onSent(Message message);

		void onSent(GlowRequest req, Response response, SentState state);
	}

	private ArrayList<OnGlowSendDataListener> mListeners;

	/**
	 * FIFO of message PUTs whose head is the one in flight; it stays in the list until its
	 * callback removes it in completePutRequest.
	 */
	private ArrayList<PutRequest> mPutRequests;
	/**
	 * PUTs a message still awaits. The list shrinks as each PUT succeeds, and it is dropped along
	 * with the reverse entries when the last one ends or any one fails.
	 */
	private Map<Message, ArrayList<PutRequest>> mMessagesToPuts;
	private Map<PutRequest, Message> mPutsToMessages;
	/**
	 * Links each receipt, typing or topic PUT to its GlowRequest so the meta callback can pass it
	 * on; message PUTs are not recorded here.
	 */
	private Map<Request, GlowRequest> mRequestToGlowRequest;

	/**
	 * Guards mMessagesToPuts and mPutsToMessages together so the two maps change as one.
	 */
	private final Object mMapLock = new Object();

	/**
	 * Holds the System.nanoTime() at which each message was stored; it is used for the send-time
	 * report and removed once reported.
	 */
	private Map<Message, Long> mTrackingMsgs = new HashMap<Message, Long>();

	private boolean mEnabled = true;

	public GlowSender(GlowServer server, String userId, Context context,
			String deviceId) {
		mServer = server;
		mListeners = new ArrayList<GlowSender.OnGlowSendDataListener>();
		mPutRequests = new ArrayList<PutRequest>();
		mMessagesToPuts = new HashMap<Message, ArrayList<PutRequest>>();
		mPutsToMessages = new HashMap<PutRequest, Message>();
		mRequestToGlowRequest = new HashMap<Request, GlowRequest>();
		mUserId = userId;
		mContext = context;
		mDeviceId = deviceId;
	}

	/**
	 * This gates only new sends; PUTs already queued or in flight still complete and still reach
	 * listeners.
	 */
	void setEnabled(boolean isEnabled) {
		mEnabled = isEnabled;
	}

	public boolean isDisabled() {
		return !mEnabled;
	}

	/**
	 * Duplicates are ignored, so a listener added twice is called once per event.
	 */
	public void addMessageListener(OnGlowSendDataListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);

				Log.d(LOG_TAG, "Added a send message callback listener "
						+ listener);
			}
		}
	}

	public void removeMessageListener(OnGlowSendDataListener listener) {
		synchronized (mListeners) {
			if (mListeners.contains(listener)) {
				mListeners.remove(listener);

				Log.d(LOG_TAG, "Removed a send message callback listener "
						+ listener);
			}
		}
	}

	public void sendDeliveryReceiptFor(String msgId, String roomId,
			String senderId) {
		if (!mEnabled) {
			Log.d(LOG_TAG, "sendDeliveryReceiptFor - IM disabled.");
			return;
		}

		Log.d(LOG_TAG, "Sending delivery receipt for " + roomId + " " + msgId
				+ "   senderId:" + senderId);

		GlowRequest req = GlowPathUtils.createRequestForDeliveryReciept(
				mUserId, senderId, roomId, msgId, mDeviceId);

		PutRequest putReq = mServer.getRequestFactory().createPutRequest(
				req.getRelativePath(), req.getData(), req.getMimeType(), this);

		// The entry is recorded before sending so that it already exists whenever the server's
		// callback arrives.
		mRequestToGlowRequest.put(putReq, req);

		mServer.send(putReq);
	}

	public void sendReadReceiptFor(String msgId, String roomId, String senderId) {
		if (!mEnabled) {
			Log.d(LOG_TAG, "sendReadReceiptFor - IM disabled.");
			return;
		}

		Log.d(LOG_TAG, "Sending read receipt for " + roomId + " " + msgId);

		GlowRequest req = GlowPathUtils.createRequestForReadReciept(mUserId,
				senderId, roomId, msgId, mDeviceId);
		PutRequest putReq = mServer.getRequestFactory().createPutRequest(
				req.getRelativePath(), req.getData(), req.getMimeType(), this);

		mRequestToGlowRequest.put(putReq, req);

		mServer.send(putReq);
	}

	public void sendTypingNotification(String roomId, boolean isTyping) {
		if (!mEnabled) {
			Log.d(LOG_TAG, "sendTypingNotification - IM disabled.");
			return;
		}

		GlowRequest gr = GlowPathUtils.createRequestForTypingNotification(
				mUserId, roomId, isTyping);

		PutRequest putReq = mServer.getRequestFactory().createPutRequest(
				gr.getRelativePath(), gr.getData(), gr.getMimeType(), this);

		mRequestToGlowRequest.put(putReq, gr);

		mServer.send(putReq);
	}

	public void sendRoomTopicUpdate(Room room) {
		if (!mEnabled) {
			Log.d(LOG_TAG, "sendRoomTopicUpdate - IM disabled.");
			return;
		}

		GlowRequest gr = GlowPathUtils.createRequestForRoomTopic(room);

		PutRequest putReq = mServer.getRequestFactory().createPutRequest(
				gr.getRelativePath(), gr.getData(), gr.getMimeType(), this);

		mRequestToGlowRequest.put(putReq, gr);

		mServer.send(putReq);
	}

	/**
	 * There are three cases: upload attachments first, skip a message already SENT, or build the
	 * message's PUTs and queue them. With sendAttachments false, pending uploads are ignored and
	 * the message goes out as it is.
	 */
	public void sendMessage(final Message message, boolean sendAttachments) {
		if (!mEnabled) {
			Log.d(LOG_TAG, "sendMessage - IM disabled.");
			return;
		}

		if (message == null) {
			Log.e(LOG_TAG, "sendMessage with a null message");
			return;
		}

		if (sendAttachments
				&& message.getLocalAttachmentsNeedingUpload().size() > 0) {
			// Upload the attachments first and send the message once the
			// thumbnail is up.
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null
							&& "com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.ACTION_GLOW_UPLOAD"
									.equals(intent.getAction())) {
						// Events for other messages share the same action and are passed over by
						// the matches check.
						if (GlowUploadManager.matches(intent, message)) {
							String uploadState = intent
									.getStringExtra("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOAD_STATE");
							if ("com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.UPLOADED_THUMBNAIL"
									.equals(uploadState)) {
								// The message is reloaded from the store instead of reusing the
								// captured instance, then sent with sendAttachments false so the
								// upload is not started again. The receiver unregisters itself
								// only after this thumbnail event.
								Message currentMsg = UCApplication
										.getGlowStore().getMessage(
												message.getMessageId(),
												message.getRoomId(),
												message.getSenderId());
								Log.d(LOG_TAG,
										"Send message now, thumbnail uploaded. "
												+ currentMsg);
								sendMessage(currentMsg, false);
								LocalBroadcastManager.getInstance(mContext)
										.unregisterReceiver(this);
							}
						}
					}
				}
			};
			LocalBroadcastManager.getInstance(mContext).registerReceiver(
					receiver,
					new IntentFilter(
							"com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager.ACTION_GLOW_UPLOAD"));
			// The receiver is registered before the upload starts, so it is in place for the first
			// upload event.
			GlowUploadManager.getInstance().upload(message);
		} else if (message.getMessageState() == MessageState.SENT) {
			// don't send the message as it has already been done.
			Log.i(LOG_TAG, "Not sending this message because it's "
					+ "already been sent: " + message);
		} else {
			// Create the relative path and data for this message

			try {
				// Any exception here lands in the catch below and marks the message FAILED. That
				// includes the IllegalStateException that storeOngoingMessage throws when the same
				// message is already in flight.
				ArrayList<GlowRequest> requests = message.createRequests();
				ArrayList<PutRequest> putRequestsForMessage = new ArrayList<PutRequest>();

				// create the put requests
				for (GlowRequest req : requests) {
					PutRequest putReq = mServer.getRequestFactory()
							.createPutRequest(req.getRelativePath(),
									req.getData(), req.getMimeType(), this);

					putRequestsForMessage.add(putReq);
				}

				// Initialise lists
				storeOngoingMessage(message, putRequestsForMessage);

				// Call the put method on the server
				synchronized (mPutRequests) {
					// Check if a put is already being done and queue us if so
					boolean canPut = (mPutRequests.isEmpty());

					// Whether we can or not, queue the requests.
					for (PutRequest pr : putRequestsForMessage) {
						Log.i(LOG_TAG, "stack PUT to " + pr.getFullPath()
								+ " with: " + pr.getData());
						mPutRequests.add(pr);
					}

					// canPut was read before this message's PUTs were added, so only an idle queue
					// starts sending here; otherwise completePutRequest sends them in turn.
					// Example: with an empty queue, a message adding [A,B] sends A now and B when
					// A ends.
					if (!mPutRequests.isEmpty() && canPut) {
						PutRequest pr = mPutRequests.get(0);
						Log.i(LOG_TAG, "Starting PUT to " + pr.getFullPath()
								+ " with: " + pr.getData());
						mServer.send(pr);
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to sendMessage: " + e);
				// Listeners get the FAILED message directly from here.
				message.setMessageState(MessageState.FAILED);
				invokeListeners(message);
			}
		}
	}

	/**
	 * The listener list is copied under its lock and the copies are called outside it, so a
	 * listener may add or remove listeners from inside onSent.
	 */
	private void invokeListeners(Message message) {
		ArrayList<OnGlowSendDataListener> listeners = new ArrayList<GlowSender.OnGlowSendDataListener>();
		synchronized (mListeners) {
			for (OnGlowSendDataListener callback : mListeners) {
				listeners.add(callback);
			}
		}

		if (message != null) {
			Long startNs = mTrackingMsgs.get(message);

			if (startNs != null && startNs > 0) {
				// The elapsed nanoseconds become milliseconds; a start 2,500,000,000 ns earlier
				// gives 2,500,000,000 / 1000 / 1000 = 2500 ms.
				long timeTakenMs = (System.nanoTime() - startNs) / 1000 / 1000;

				EasyTrackerUtils.sendTiming(mContext, "Chat", "Send message",
						"State: " + message.getMessageState(), timeTakenMs);
			}

			// The entry is removed even when no time was reported, so a second call for the same
			// message sends no timing.
			mTrackingMsgs.remove(message);
		}

		Log.d(LOG_TAG, "Invoking callbacks on " + mListeners.size()
				+ " listeners.");

		for (OnGlowSendDataListener callback : listeners) {
			callback.onSent(message);
		}
	}

	/**
	 * Uses the same copy-then-call pattern for requests that are not part of a message; no timing
	 * is sent.
	 */
	private void invokeListeners(GlowRequest req, Response response,
			SentState state) {
		ArrayList<OnGlowSendDataListener> listeners = new ArrayList<GlowSender.OnGlowSendDataListener>();
		synchronized (mListeners) {
			for (OnGlowSendDataListener callback : mListeners) {
				listeners.add(callback);
			}
		}

		Log.d(LOG_TAG, "Invoking meta callbacks on " + mListeners.size()
				+ " listeners.");

		for (OnGlowSendDataListener callback : listeners) {
			callback.onSent(req, response, state);
		}
	}

	/**
	 * A message may be in flight only once. Its PUT list and each PUT's reverse link are stored
	 * together under mMapLock, and the start time is taken here.
	 */
	private void storeOngoingMessage(final Message message,
			final ArrayList<PutRequest> requests) throws IllegalStateException {
		synchronized (mMapLock) {
			if (mMessagesToPuts.containsKey(message)) {
				throw new IllegalStateException(
						"Attempted to store a Message which is already ongoing. "
								+ message);
			} else {
				mMessagesToPuts.put(message, requests);
				for (PutRequest pr : requests) {
					mPutsToMessages.put(pr, message);
				}

				mTrackingMsgs.put(message, System.nanoTime());
			}
		}
	}

	/**
	 * Returns the message only when its state is decided, meaning its last pending PUT ended or
	 * one of several failed. Otherwise it returns null, which is also the result for PUTs that no
	 * message owns.
	 */
	private Message completePutRequest(final PutRequest completedRequest,
			SentState sentState) {

		// The queue moves on before the maps are updated, whatever the outcome of this PUT. Only a
		// queued PUT moves it: receipts and typing are sent beside the queue.
		synchronized (mPutRequests) {
			// Example: with queue [A,B], A ending removes A and sends B; with queue [A], A is
			// removed and nothing is sent.
			if (mPutRequests.remove(completedRequest) && !mPutRequests.isEmpty()) {
				PutRequest pr = mPutRequests.get(0);
				Log.i(LOG_TAG, "unstack the next PUT to " + pr.getFullPath()
						+ " with: " + pr.getData());
				mServer.send(pr);
			}
		}

		synchronized (mMapLock) {

			// This is null for receipt-type PUTs and for the remaining PUTs of a message already
			// failed below, since their links were cleared.
			Message msg = mPutsToMessages.get(completedRequest);
			if (msg == null) {
				return null;
			}

			ArrayList<PutRequest> requests = mMessagesToPuts.get(msg);

			// This is the last pending PUT, so the message is done and its state follows the
			// outcome.
			if (requests.size() == 1) {
				if (completedRequest.equals(requests.get(0))) {
					mPutsToMessages.remove(completedRequest);
					mMessagesToPuts.remove(msg);

					// A network problem leaves an incoming message as SHOULD_SEND_INCOMING;
					// success makes it INCOMING and a data error makes it FAILED.
					if (msg.getMessageState() == MessageState.SHOULD_SEND_INCOMING) {
						switch (sentState) {
						case SENT:
							msg.setMessageState(MessageState.INCOMING);
							break;
						case PROBLEM_SENDING:
							msg.setMessageState(MessageState.SHOULD_SEND_INCOMING);
							break;
						case FATAL:
							msg.setMessageState(MessageState.FAILED);
							break;
						}
					} else if (msg.getSenderId().equals(mUserId)) {
						switch (sentState) {
						case SENT:
							msg.setMessageState(MessageState.SENT);
							break;
						case PROBLEM_SENDING:
							msg.setMessageState(MessageState.SHOULD_SEND);
							break;
						case FATAL:
							msg.setMessageState(MessageState.FAILED);
							break;
						}
					}

					return msg;
				} else {
					Log.e(LOG_TAG,
							"completePutRequest for a Message which has "
									+ "1 pending, but it isn't the one provided.."
									+ " PENDING rpath:"
									+ requests.get(0).getPath() + " data:"
									+ requests.get(0).getData()
									+ " PROVIDED rpath:"
									+ completedRequest.getPath() + " data:"
									+ completedRequest.getData());
				}
			} else if (requests.size() > 1) {
				// With more than one PUT pending, any failure ends the whole message. Every
				// remaining link is removed, so those PUTs, still queued, later get null from the
				// lookup above. Example: with [B,C] pending and a network error on B, an own
				// message becomes NOT_SENT, and C is still sent but changes nothing.
				if (sentState != SentState.SENT) {
					Log.d(LOG_TAG,
							"completePutRequest: A put has failed "
									+ "so failing the others too.");

					// A put wasn't successful so make sure we fail every other
					// pending one now.
					for (int i = 0; i < requests.size(); i++) {
						mPutsToMessages.remove(requests.get(i));
					}
					mMessagesToPuts.remove(msg);

					if (msg.getSenderId().equals(mUserId)) {
						switch (sentState) {
						case PROBLEM_SENDING:
							// SHOULD_SEND_INCOMING is kept on a network problem, as in the
							// single-PUT case; SENT cannot reach this switch.
							if (msg.getMessageState() != MessageState.SHOULD_SEND_INCOMING) {
								msg.setMessageState(MessageState.NOT_SENT);
							}
							break;
						case FATAL:
							msg.setMessageState(MessageState.FAILED);
							break;
						}
					}
					return msg;
				} else {
					// On success with others still pending, only this PUT is dropped and the
					// message waits. The list can shrink to one here but not to zero, so the
					// message is settled in the single-PUT branch.
					boolean foundSelf = false;
					for (int i = 0; i < requests.size(); i++) {
						if (requests.get(i).equals(completedRequest)) {
							requests.remove(i);
							foundSelf = true;
							break;
						}
					}
					if (!foundSelf) {
						Log.e(LOG_TAG,
								"completePutRequest for a Message which has "
										+ requests.size()
										+ " pending requests but it "
										+ "isn't any of them:"
										+ " PROVIDED rpath:"
										+ completedRequest.getPath() + " data:"
										+ completedRequest.getData());
					}
				}
			} else if (requests.size() == 0) {
				Log.e(LOG_TAG,
						"completePutRequest for a Message which "
								+ "has no pending put requests.."
								+ " this should never happen.");
			}

			return null;
		}
	}

	/**
	 * A 403 on a NEW_ROOM path counts as success. A path that analyseGlowPath rejects with
	 * IllegalArgumentException is logged, and the error is not ignored.
	 */
	private boolean shouldIgnoreError(Request request, GlowError error) {
		try {
			GlowPath path = GlowPathUtils.analyseGlowPath(request.getPath());
			if (path.mType == GlowPathType.NEW_ROOM && error.getCode() == 403) {
				// this is ok
				Log.d(LOG_TAG, "Treating 403d new room PUT as success: "
						+ request.getPath());
				return true;
			}
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Cannot analyse failed request path: " + e);
		}

		return false;
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onComplete(Request request, Response response) {
		Log.i(LOG_TAG,
				response == null ? "onComplete with null response"
						: ("onComplete: " + response.getPath() + " data:" + response
								.getResponseStr()));

		finishWithState(request, response, SentState.SENT);
	}

	@Override
	public void onGlowDataError(Request request, GlowError error) {
		// Data errors that are not ignored are FATAL, so an own message becomes FAILED; network
		// errors below become PROBLEM_SENDING instead.
		if (shouldIgnoreError(request, error)) {
			finishWithState(request, null, SentState.SENT);
		} else {
			Log.e(LOG_TAG, "onGlowDataError req:" + request.getPath() + "  "
					+ error);
			finishWithState(request, null, SentState.FATAL);
		}
	}

	@Override
	public void onNetworkError(Request request, GlowError error) {
		if (shouldIgnoreError(request, error)) {
			finishWithState(request, null, SentState.SENT);
		} else {
			Log.e(LOG_TAG, "onGlowNetworkError req:" + request.getPath() + "  "
					+ error);
			finishWithState(request, null, SentState.PROBLEM_SENDING);
		}
	}

	/**
	 * Message bookkeeping runs first, then the meta callback. A PUT reaches both only if it is in
	 * both maps, which no send method here does.
	 */
	private void finishWithState(Request request, Response response,
			SentState state) {
		if (request instanceof PutRequest) {
			PutRequest putRequest = (PutRequest) request;
			Message completedMessage = completePutRequest(putRequest, state);
			if (completedMessage != null) {
				invokeListeners(completedMessage);
			}

			// The entry is removed after the callback, so a recorded request fires its meta
			// callback once.
			if (mRequestToGlowRequest.containsKey(putRequest)) {
				GlowRequest req = mRequestToGlowRequest.get(putRequest);
				invokeListeners(req, response, state);
				mRequestToGlowRequest.remove(putRequest);
			}

		} else if (request instanceof DeleteRequest) {
			// Delete requests only get the meta callback and never touch the message queue.
			DeleteRequest delRequest = (DeleteRequest) request;
			if (mRequestToGlowRequest.containsKey(delRequest)) {
				GlowRequest req = mRequestToGlowRequest.get(delRequest);
				invokeListeners(req, response, state);
				mRequestToGlowRequest.remove(delRequest);
			}
		} else {
			Log.e(LOG_TAG, "Request returned is not a put request: "
					+ request.getPath());
		}
	}

}
