/*
 * Builds deletion requests for one room through GlowPathUtils and sends each one through its own
 * RetryingGlowListener. The retrying listener's complete or failed callbacks are turned into calls
 * on a caller-supplied listener. Single-message and whole-room deletions report the room id plus
 * the sender and message ids, which are null for a whole-room deletion. Bulk deletion sends one
 * request per message and records each outcome in two lists shared by all its callbacks, then
 * reports once every message has an outcome. The server, user and room are fixed at construction
 * and used for every request.
 */
package com.zalralix.telephony.uc.glow.im;

import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Deletes messages within a room.
 */
public class MessageClearer {

	public interface OnMessageClearerListener {
		/**
		 * Once the deletion completes.
		 * 
		 * @param roomId The room id. Never null.
		 * @param withId The contact id if provided. May be null.
		 * @param messageId The messageId if provided. May be null
		 */
		public void onComplete(String roomId, String withId, String messageId);

		/**
		 * When a (set of) messages fail to be deleted.
		 * 
		 * @param roomId The room id
		 * @param withId The contact id if provided. May be null.
		 * @param messageId The messageId if provided. May be null
		 */
		public void onFailed(String roomId, String withId, String messageId);
	}

	/**
	 * Bulk results: onComplete only when no message failed; otherwise onFailed receives both the
	 * succeeded and the failed messages.
	 */
	public interface OnBulkMessageClearerListener {
		public void onComplete();

		public void onFailed(List<Message> deleted, List<Message> failed);
	}

	/**
	 * Set once in the constructor and reused by every request this instance builds, so one
	 * MessageClearer only ever deletes within a single room.
	 */
	private String mRoomId;
	private GlowServer mServer;
	private String mUserId;

	public MessageClearer(GlowServer server, String userId, String roomId) {
		mRoomId = roomId;
		mServer = server;
		mUserId = userId;
	}

	/**
	 * The senderId goes into the deletion request and is echoed back to the listener as withId,
	 * next to the messageId.
	 */
	public void clearMessage(final String senderId, final String messageId,
			final OnMessageClearerListener listener) {
		GlowRequest req = GlowPathUtils.createRequestForMessageDeletion(
				mUserId, mRoomId, messageId, senderId);
		RetryingGlowListener retryingListener = new RetryingGlowListener(
				mServer, req);
		retryingListener
				.send(new RetryingGlowListener.OnGlowRequestFinishListener() {
					@Override
					public void onComplete(GlowRequest glowRequest,
							Request request, Response r) {
						listener.onComplete(mRoomId, senderId, messageId);
					}

					// onFinish does nothing here, so the caller hears only through onComplete or
					// onFailed.
					@Override
					public void onFinish(GlowRequest glowRequest, Request r) {
					}

					@Override
					public void onFailed(GlowRequest glowRequest, Request r) {
						listener.onFailed(mRoomId, senderId, messageId);
					}
				});
	}

	/**
	 * The request is built from only the user and room ids, which targets the whole room; the
	 * listener receives null for withId and messageId.
	 */
	public void clearAllMessages(final OnMessageClearerListener listener) {
		GlowRequest req = GlowPathUtils
				.createRequestForMessageDeletion(mUserId, mRoomId);

		RetryingGlowListener retryingListener = new RetryingGlowListener(
				mServer, req);
		retryingListener
				.send(new RetryingGlowListener.OnGlowRequestFinishListener() {
					@Override
					public void onComplete(GlowRequest glowRequest,
							Request request, Response r) {
						listener.onComplete(mRoomId, null, null);
					}

					@Override
					public void onFinish(GlowRequest glowRequest, Request r) {
					}

					@Override
					public void onFailed(GlowRequest glowRequest, Request r) {
						listener.onFailed(mRoomId, null, null);
					}
				});
	}

	/**
	 * An empty set sends no requests and never calls the listener. The two result lists are shared
	 * by every callback created in the loop and fill as responses arrive.
	 */
	public void clearMessages(final Set<Message> messages,
			final OnBulkMessageClearerListener listener) {
		final List<Message> successfulMessages = new ArrayList<Message>();
		final List<Message> failedMessages = new ArrayList<Message>();
		for (final Message message : messages) {
			GlowRequest req = GlowPathUtils.createRequestForMessageDeletion(
					mUserId, mRoomId, message.getMessageId(),
					message.getSenderId());
			RetryingGlowListener retryingListener = new RetryingGlowListener(
					mServer, req);
			retryingListener
					.send(new RetryingGlowListener.OnGlowRequestFinishListener() {
						@Override
						public void onComplete(GlowRequest glowRequest,
								Request r, Response r2) {
							successfulMessages.add(message);
							checkFinished();
						}

						@Override
						public void onFinish(GlowRequest glowRequest, Request r) {
						}

						@Override
						public void onFailed(GlowRequest glowRequest, Request r) {
							failedMessages.add(message);
							checkFinished();
						}

						// Nothing is reported until the outcome count reaches the set size. For
						// example, with 3 messages of which 2 succeed and 1 fails, the third
						// callback makes 2 + 1 >= 3, and because the failed list is non-empty,
						// onFailed gets the 2 deleted and the 1 failed message.
						private void checkFinished() {
							if (successfulMessages.size()
									+ failedMessages.size() >= messages.size()) {
								if (failedMessages.size() > 0) {
									listener.onFailed(successfulMessages,
											failedMessages);
								} else {
									listener.onComplete();
								}
							}
						}
					});
		}
	}
}
