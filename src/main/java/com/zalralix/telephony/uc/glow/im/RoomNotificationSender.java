/*
 * Reads and writes a user's per-room notification settings, the enable and displayBody flags,
 * through HTTP requests handed to an upload service. A PUT built by sendNotificationConfig goes
 * out through sendRequest under ACTION, and the handler from newInstance, which answers to that
 * same action, stores the settings for the room id found in the request URL. A GET from
 * getNotificationConfig uses its own broadcast action and a locally registered receiver that
 * passes the parsed response to the caller's listener.
 */
package com.zalralix.telephony.uc.glow.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils.GlowPath;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.network.HttpUploadBuilder;
import com.zalralix.telephony.uc.network.HttpUploadLifecycleRequest;
import com.zalralix.telephony.uc.network.HttpUploadService;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Handles GET and PUT room notification setting operations.
 * 
 * This class handles enabling/disabling the Room notifications.
 * 
 * 
 */
public class RoomNotificationSender extends HttpUploadLifecycleRequest {
	private static final String LOG_TAG = "RoomNotificationSender";
	
	/**
	 * The handler stores what was sent rather than what the server answered: the flags come from
	 * info.requestData. For example, a PUT with enable true and displayBody false stores exactly
	 * those two values for the room once info.success is true.
	 */
	public static HttpUploadLifecycleResponse newInstance() {
		return new HttpUploadLifecycleResponse() {

			@Override
			public String getRequestAction() {
				return RoomNotificationSender.ACTION;
			}

			@Override
			public void onReceive(Context context, Intent intent, HttpUploadLifecycleRequest.HttpUploadResponseInfo info) {
				String relativePath = GlowPathUtils.getRelativePath(info.requestUrl);
				boolean notificationsEnabled = false;
				boolean displayBody = false;
				
				try {
					GlowPath path = GlowPathUtils.analyseGlowPath(relativePath);
					if (path.mType == GlowPath.GlowPathType.ROOM_NOTIFICATION_SETTINGS) {
						// The room id is the first field that analyseGlowPath extracts from the
						// path.
						String roomId = path.mFields.get(0);

						// For any other mimetype both flags keep their false defaults, and a
						// successful request then stores them as false.
						if ("application/json".equals(info.requestMimetype)) {
							JSONObject json;
							// getBoolean throws JSONException when a key is absent, so a body
							// without either flag ends in the catch below and nothing is stored.
							json = new JSONObject(info.requestData);
							notificationsEnabled = json.getBoolean("enable");
							displayBody = json.getBoolean("displayBody");
						}
						
						if (info.success && roomId != null) {
							// A Room made from just the id carries only the two flags into
							// storeRoomNotifications.
							Room r = new Room(roomId, null);
							r.setDisplayBodyEnabled(displayBody);
							r.setNotificationsEnabled(notificationsEnabled);
							UCApplication.getGlowStore().storeRoomNotifications(r);
						} else {
							Log.e(LOG_TAG, "Unable to store room notifications for room " + roomId);
						}
					} else {
						Log.e(LOG_TAG, "Cannot parse response, wrong type: " + path.mType);
					}
					
				} catch (Exception e) {
					// Any failure while parsing the path or the body is logged here and the store
					// is left unchanged.
					Log.e(LOG_TAG, "Cannot parse response " + info.requestUrl + " : " + e);
				}
				
			}
			
		};
	}

	private static final String GET_METHOD_ACTION = "com.zalralix.telephony.uc.glow.im.RoomNotificationSender.GET_METHOD_ACTION";
	private static final String ACTION = "com.zalralix.telephony.uc.glow.im.RoomNotificationSender.ACTION";
	private String mUserId;
	private String mAccessToken;
	
	public RoomNotificationSender(Context context, String userId, String accessToken) {
		super(context);
		mUserId = userId;
		mAccessToken = accessToken;
	}
	
	public static interface OnRoomNotificationListener {
		public void onRoomNotification(String roomId, boolean enabled, boolean displayBody);
	}

	/**
	 * Queries Glow for the notification correspondending to the roomId.
	 * 
	 * @param roomId
	 *            The room's ID.
	 * @param listener
	 *            Where the notification settings will be returned
	 */
	public void getNotificationConfig(final String roomId, final OnRoomNotificationListener listener) {
		// The same helper is called without flags here, producing the GET form of the request.
		GlowRequest req = GlowPathUtils.createRequestForRoomNotification(mUserId, roomId);
		String path = GlowPathUtils.absoluteUrl(req.getRelativePath());

		HttpUploadBuilder builder = new HttpUploadBuilder(getContext());

		NameValuePair pair = GlowPathUtils.getAccessTokenAsHeader(mAccessToken);
		builder.addHttpHeader(pair.getName(), pair.getValue());
		builder.setBroadcastAction(GET_METHOD_ACTION).fireOneShot();
		builder.setHttpMethod(HttpUploadService.HttpMethod.GET).setRemoteUrl(path);
		Intent intent = builder.broadcastFailures().build();

		// Registered before startService so that the result broadcast cannot arrive unobserved.
		// The receiver stays registered after the room-id mismatch return, and finally unregisters
		// it once it has handled any other broadcast.
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				HttpUploadResponseInfo info = parse(intent);
				// Defaults to false, so every outcome except a room id mismatch unregisters the
				// receiver, including a failed request and any thrown exception.
				boolean keepRegistered = false;
				try {
					if (info.success) {
						String relativePath = GlowPathUtils.getRelativePath(info.requestUrl);
						GlowPath path = GlowPathUtils.analyseGlowPath(relativePath);
						if (path.mType != GlowPath.GlowPathType.ROOM_NOTIFICATION_SETTINGS) {
							throw new IllegalArgumentException("Not a room notification settings path");
						}
						String pathRoomId = path.mFields.get(0);
						// Every pending GET shares GET_METHOD_ACTION, so a broadcast for another
						// room's request reaches this receiver too; it is skipped so the receiver
						// can still catch the answer for its own room.
						if (!roomId.equals(pathRoomId)) {
							keepRegistered = true;
							return;
						}

						JSONObject json = new JSONObject(info.response);
						// getJSONObject throws if "data" is missing, which the catch logs, while
						// optBoolean yields false for a missing flag, so a "data" object without
						// "enable" reports notifications as disabled.
						boolean enabled = json.getJSONObject("data").optBoolean("enable");
						boolean displayBody = json.getJSONObject("data").optBoolean("displayBody");
						// The listener is called only on success with a matching room; on failure
						// or a parse error it is never called.
						listener.onRoomNotification(roomId, enabled, displayBody);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "Unable to parse GET response: " + e);
				} finally {
					if (!keepRegistered) {
						LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this);
					}
				}
				
			}

			// Rebuilds the response fields from the intent extras; a missing outcome extra counts
			// as failure and a missing code reads as 0.
			private HttpUploadResponseInfo parse(Intent i) {
				HttpUploadResponseInfo h = new HttpUploadResponseInfo();
				h.requestData = i.getStringExtra("com.zalralix.telephony.uc.core.HttpUploadService.DATA_STRING");
				h.requestMimetype = i.getStringExtra("com.zalralix.telephony.uc.core.HttpUploadService.DATA_MIMETYPE");
				h.requestUrl = i.getStringExtra("com.zalralix.telephony.uc.core.HttpUploadService.REMOTE_URL");
				h.response = i.getStringExtra("com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_EXTRA_DATA");
				h.responseCode = i.getIntExtra("com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_EXTRA_CODE", 0);
				h.success = i.getBooleanExtra("com.zalralix.telephony.uc.core.HttpUploadService.BROADCAST_EXTRA_OUTCOME_SUCCESS", false);
				return h;
			}
		};

		// Set up listener
		LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(receiver, new IntentFilter(GET_METHOD_ACTION));
	
		// Start the request
		this.getContext().startService(intent);
	}
	
	/**
	 * Sends a PUT request with the enable param set.
	 * @param roomId The room ID to update.
	 * @param enable The param to send.
	 */
	public void sendNotificationConfig(String roomId, boolean enable, boolean displayBody) {
		// Builds the PUT for this user and room, carrying both flags as the request body.
		GlowRequest req = GlowPathUtils.createRequestForRoomNotification(mUserId, roomId, null, enable, displayBody);
		String path = GlowPathUtils.absoluteUrl(req.getRelativePath());

		HttpUploadBuilder builder = new HttpUploadBuilder(getContext());

		NameValuePair pair = GlowPathUtils.getAccessTokenAsHeader(mAccessToken);
		builder.addHttpHeader(pair.getName(), pair.getValue());
		// Using ACTION rather than the GET action routes the result to the handler from
		// newInstance, which stores the flags that were sent.
		builder.setBroadcastAction(getRequestAction()).setData(req.getData()).setDataMimetype(req.getMimeType());
		builder.setHttpMethod(HttpUploadService.HttpMethod.PUT).setRemoteUrl(path);
		Intent intent = builder.broadcastFailures().build();
		
		sendRequest(this, intent);
	}

	@Override
	public String getRequestAction() {
		// Matches the action used by the handler from newInstance, tying PUT results to it.
		return ACTION;
	}
	
}
