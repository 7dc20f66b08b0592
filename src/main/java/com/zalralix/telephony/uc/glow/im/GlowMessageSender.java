package com.zalralix.telephony.uc.glow.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.calllogs.CallLogEntry;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.contacts.ContactGroup;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.Debug;
import com.zalralix.telephony.uc.core.UCContext;
import com.zalralix.telephony.uc.glow.im.responses.GlowResponse;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;
import com.zalralix.telephony.uc.images.ImageUploadService;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.network.HttpUploadBuilder;
import com.zalralix.telephony.uc.network.HttpUploadService;
import com.zalralix.telephony.uc.sms.SmsSender;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.ucapi.contactsv2.ProfileRequest;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.StringUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Glow Message Sender class acts as a wrapper for all Glow IM operations. It makes interacting
 * with the IM system easier from the UI.
 */
public class GlowMessageSender extends BroadcastReceiver implements GlowSender.OnGlowSendDataListener {
	private static final String LOG_TAG = "GlowMessageSender";
	private static GlowMessageSender instance;
	/** The MSISDN. **/
	private String mUserMsisdn;
	/** The UCID for the current user. **/
	private String mUserId;
	/** The access token. **/
	private String mAccessToken;
	/** The current UCContext **/
	private UCContext mUcContext;
	/** The context used to send message loads. **/
	private Context mContext;
	/** Tracks all rooms which we are currently joining (adding) **/
	private ArrayList<String> mCurrentRoomJoiners = new ArrayList<String>();
	/** Used to store the current instance of GlowMessageHandler so we can provide it to other classes **/
	private GlowMessageHandler mGlowMessageHandler;
	/** Has all the credentials **/
	private boolean mHasCredentials = false;
	/** Used to take a room object and translate into a Glow send operation. **/
	private GlowSender mGlowSender;
	/** Tracks all current ContactGroupSyncers. Used to prevent double-ups. */
	private HashSet<String> mCurrentContactGroupSyncers = new HashSet<String>();
	/** List of current paginating rooms. **/
	private List<String> mPaginators = new ArrayList<String>();
	/** List of current cleaning rooms. **/
	private List<String> mCleaners = new ArrayList<String>();
	/** A set of room ids for viewing rooms. Used to automatically mark them as read. */
	private HashSet<String> mViewingRoomIds = new HashSet<String>();


	/**
	 * The {@link SharedPreferences} content size limit (hard limit) key.
	 * A content size over this limit won't be letting to send. 
	 */
	public static final String CONTENT_SIZE_LIMIT_HARD_SHAREDPREF = "uc_config_content_limit_hard";
	
	/**
	 * The {@link SharedPreferences} content size limit (soft limit) key.
	 * A content size over this limit won't be letting to send but
	 * user may reject it. 
	 */
	public static final String CONTENT_SIZE_LIMIT_SOFT_SHAREDPREF = "uc_config_content_limit_soft";
	
	
	/**
	 * A lazily created singleton. It is synchronized so that two threads cannot create two
	 * instances. Its fields stay empty until init and a connection update have both run.
	 */
	public static synchronized GlowMessageSender getInstance() {
		if (instance == null) {
			instance = new GlowMessageSender();
		}
		return instance;
	}

	protected GlowMessageSender() {

	}

	public void init(UCContext ucContext, Context context, GlowMessageHandler glowMessageHandler) {
		mUcContext = ucContext;
		mContext = context;
		mGlowMessageHandler = glowMessageHandler;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalralix.telephony.uc.connections.GlowConnection.CONNECTION_UPDATED");
		// The receiver is registered locally, so only in-process connection updates reach
		// onReceive. init must run before those updates are sent, or credentials are never set.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(this, intentFilter);
	}

	/**
	 * Creates a one to one room with the target UCID. This method will generate a room ID (if one
	 * is not already present in the database).
	 * @param targetUcids The target UCIDs to send a message to. If the room is a single to one
	 *            room, the length of this array must be only 1.
	 * @return The room which can be sent to.
	 */
	public Room createRoom(String[] targetUcids) {
		return createRoom(targetUcids, null);
	}

	/**
	 * Creates a one to one room with the target UCID. This method will generate a room ID (if one
	 * is not already present in the database).
	 * @param targetUcids The target UCIDs to send a message to. If the room is a single to one
	 *            room, the length of this array must be only 1.
	 * @param groupTopic The group topic to use (optional).
	 * @return The room which can be sent to.
	 */
	public Room createRoom(String[] targetUcids, String groupTopic) {
		Room room = null;
		if (hasCredentials()) {
			// add current user to the list
			List<String> ucidsList = new ArrayList<String>();
			for (String targetUcid : targetUcids) {
				ucidsList.add(targetUcid);
			}
			// Only self is de-duplicated. Passing your own UCID as the only target gives 1 entry,
			// which still takes the one-to-one path.
			if (!ucidsList.contains(mUserId)) {
				ucidsList.add(mUserId);
			}
			targetUcids = ucidsList.toArray(new String[ucidsList.size()]);

			String roomId = null;
			boolean is1to1Chat = false;
			// The current user is already in the list, so one target plus self gives 2 entries and
			// a one-to-one room. Duplicate targets are not removed: {A, A} plus self gives 3
			// entries and a new group room ID.
			if (targetUcids.length <= 2 && targetUcids.length > 0) {
				roomId = GlowPathUtils.getOneToOneRoomId(targetUcids);
				is1to1Chat = true;
			} else if (targetUcids.length > 2) {
				roomId = GlowPathUtils.generateGroupRoomId(mUserId);
			} else {
				Log.e(LOG_TAG, "Cannot generate a room ID with no target UCIDs.");
				return null;
			}
			// check if the room already exists.
			room = mUcContext.getGlowMessageStore().getRoom(roomId, mUserId);
			boolean roomExistsInDb = room != null ? true : false;
			if (!roomExistsInDb) {
				room = Room.create(mContext, roomId, mUserId, mUserMsisdn, null);
			}
			// A one-to-one room that is in sync, or that already has a subscription or more than
			// one member, is returned before anything is written to the database.
			if (is1to1Chat) {
				if (room.isInSync()) {
					// return because no metadata is needed for 1to1 chats.
					return room;
				} else if (room.isSubscribedToRoom() || room.getMembers().size() > 1) {
					// we already received an invitation or something from this person SO just send
					// a new room update message to confirm it. no need to create a room now.
					sendNewRoomMetadata(room, true);
					return room;
				}
			}
			// topic
			if (groupTopic != null && !"".equals(groupTopic)) {
				room.setTopic(groupTopic);
			}
			// add members
			room.removeMember(mUserId);
			for (String targetUcid : targetUcids) {
				String targetSms = GlowPathUtils.getNumberFromUcid(targetUcid);
				if (targetSms == null) {
					// wait for the sync when it is sent. This will allow the user to go to that
					// chat window and see it is not ready yet.
					UnifiedContact uc = mUcContext.getUCStore().getUnifiedContactByUcid(targetUcid);
					// When no contact matches, the raw UCID is used as the display name.
					String name = targetUcid;
					if (uc != null) {
						name = uc.getFullName();
					}
					room.addMember(targetUcid, Room.RoomMember.Membership.PENDING_INVITE,
							name, false);
				}
			}
			// insert into database as PENDING_INVITE.
			try {
				mUcContext.getGlowMessageStore().insertOrUpdateRoom(room, roomExistsInDb);
				mUcContext.getGlowMessageStore().storeRoomMembers(room.getRoomId(),
						room.getMembers().values());
				mUcContext.getGlowMessageStore().createSummary(roomId, !room.isOneToOneChat(),
						new Date().getTime(), true);
				sendNewRoomMetadata(room, true);
			} catch (SQLiteException e) {
				room = null;
				Log.e(LOG_TAG, "Cannot create room " + roomId + " because " + e);
			}
		}
		return room;
	}

	/**
	 * Sends out the NEW ROOM metadata. This is a wrapper for a common task which is also done by
	 * the sending SMSs to Glow.
	 * @param room The room object to send out.
	 * @param addMembersToRoomObject Passed on to the {@link RoomMemberNotifier}.
	 */
	void sendNewRoomMetadata(Room room, boolean addMembersToRoomObject) {
		if (hasCredentials()) {
			RoomMemberNotifier notifier = new RoomMemberNotifier(
					(GlowConnection) mUcContext.getConnectionManager().getConnection(
							"GLOW_IM"
							), mUcContext.getUCStore(),
					mUserId, mUserMsisdn, room,
					addMembersToRoomObject, new RoomMemberNotifier.OnRoomCreationListener() {

						@Override
						public void onRoomNotified(String userId, Room room) {
							Log.i(LOG_TAG, "onRoomNotified " + room);
							if (room.getTopic() != null) {
								mUcContext.getGlowMessageStore().storeRoomTopic(room.getRoomId(),
										room.getTopic(), true);
							}
							mUcContext.getGlowMessageStore().storeRoomMembers(room.getRoomId(),
									room.getMembers().values());
						}

						@Override
						public void onRoomNotificationFailed(String userId, Room room,
								boolean fatalError) {
							Log.e(LOG_TAG, "onRoomNotificationFailed " + room + " FATAL: "
									+ fatalError);
							if (room.getTopic() != null) {
								mUcContext.getGlowMessageStore().storeRoomTopic(room.getRoomId(),
										room.getTopic(), room.isTopicRecent());
							}
							mUcContext.getGlowMessageStore().storeRoomMembers(room.getRoomId(),
									room.getMembers().values());
						}
					});
			notifier.create();
		}
	}

	/**
	 * Send a message to the given target UCIDs.
	 * @param senderAddress The 'sender address' for this message. See
	 *            {@link GlowPathUtils#encodeSenderAddress(String, SenderAddress)}
	 *            for more information.
	 * @param room The room to send to, generated by {@link #createRoom(String...)}.
	 * @param body The message body.
	 * @param bodyMimetype The MIME type of the body. See rfc2045 and
	 *            {@link Message#getBodyMimeType()} for details.
	 * @param attachments (Optional) URLs for attachments to be posted with the message.
	 * @param smsRoomId (Optional) The SMS room ID generated from this SMS.
	 * @param sentTs (Optional) The SMS sent timestamp.
	 */
	public void sendMessage(String senderAddress, Room room, String body, String bodyMimetype,
			List<Uri> attachments,
			String smsRoomId, Long sentTs, Activity activity) {
		sendMessage(senderAddress, room, body, bodyMimetype, attachments, smsRoomId, sentTs, activity, false);
	}
	
	
	/**
	 * Send a message to the given target UCIDs.
	 * @param senderAddress The 'sender address' for this message. See
	 *            {@link GlowPathUtils#encodeSenderAddress(String, SenderAddress)}
	 *            for more information.
	 * @param room The room to send to, generated by {@link #createRoom(String...)}.
	 * @param body The message body.
	 * @param bodyMimetype The MIME type of the body. See rfc2045 and
	 *            {@link Message#getBodyMimeType()} for details.
	 * @param attachments (Optional) URLs for attachments to be posted with the message.
	 * @param smsRoomId (Optional) The SMS room ID generated from this SMS.
	 * @param sentTs (Optional) The SMS sent timestamp.
	 * @param forcefulSend if <code>true</code>, then it will send - otherwise, prompts if the content size is beyond a point defined by 
	 * shared preferences whose keys are {@link #CONTENT_SIZE_LIMIT_HARD_SHAREDPREF} and
	 * {@link #CONTENT_SIZE_LIMIT_SOFT_SHAREDPREF}.
	 */
	private void sendMessage(final String senderAddress,final  Room room, final String body,final  String bodyMimetype,
			final List<Uri> attachments,
			final String smsRoomId,final Long sentTs,final  Activity activity, boolean forcefulSend) {
		if (hasCredentials()) {

			if (room != null && mUserId != null) {
				// if delivery info is hidden, send read receipts for the unread messages now.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				boolean blockSendingReceipts = prefs.getBoolean(
						mContext.getString(R.string.settings_key_chat_hide_delivery),
						false);
				// This block runs only when the hide-delivery setting is on. Each unread message
				// is stored as READ_NOT_SENT before its receipt is sent. The state becomes
				// READ_AND_SENT only when onSent confirms the send.
				if (blockSendingReceipts) {
					Cursor c = mUcContext.getGlowMessageStore().getUnreadMessages(room.getRoomId());
					int iMsg = c.getColumnIndexOrThrow("msg_acks_msg_id");
					int iSender = c.getColumnIndexOrThrow("msg_acks_sender_id");
					if (c != null) {
						while (c.moveToNext()) {
							String msgId = c.getString(iMsg);
							String senderId = c.getString(iSender);
							mUcContext.getGlowMessageStore().setReadReceiptState(msgId,
									room.getRoomId(), senderId,
									Message.ReadReceiptState.READ_NOT_SENT);
							mGlowSender.sendReadReceiptFor(msgId, room.getRoomId(), senderId);
						}
						c.close();
					}
				}
				
				// A forced send skips the size checks entirely. This is the path taken after the
				// user picks "send anyway".
				if (!forcefulSend && attachments != null) {
					// get attachments
					Iterator<Uri> attachmentIterator = attachments.iterator();
					while (attachmentIterator.hasNext()) {
						Uri attaUri = attachmentIterator.next();
						// A size of -1 means unknown. It is never larger than a non-negative
						// limit, so an attachment whose size cannot be read is sent without a
						// prompt.
						long fileSize = -1;
						try {
							InputStream stream = ResourceUtilities.getInputStreamFromUri(mContext, attaUri);
							if (stream != null) {
								try {
									// The size is the stream's available() estimate, and only a
									// positive value is trusted.
									int avail = stream.available();
									if (avail > 0) {
										fileSize = avail;
									}
								} catch (IOException e) {
									Log.e(LOG_TAG, "Cannot get available size of input stream : " + e);
								} finally {
									try {
										stream.close();
									} catch (IOException e) {
									}
								}
							}
							Log.d(LOG_TAG, "sendMessage: Looks like " + attaUri + " is " + fileSize + " bytes");
						} catch (Exception e) {
							Log.e(LOG_TAG, "sendMessage: Cannot get file size for " + attaUri + " because " + e);
						}
						// check size
						long hardLim = mContext.getSharedPreferences("shared_preferences", 0)
								.getLong(CONTENT_SIZE_LIMIT_HARD_SHAREDPREF, Long.MAX_VALUE);
						long softLim = mContext.getSharedPreferences("shared_preferences", 0)
								.getLong(CONTENT_SIZE_LIMIT_SOFT_SHAREDPREF, Long.MAX_VALUE);
						// The first attachment over a limit stops the whole send, before the
						// message is built or stored. Over the hard limit the only choice is to
						// dismiss the dialog.
						if (fileSize > hardLim) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(R.string.error);
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.setMessage(R.string.content_size_over_hard_limit);
							builder.create().show();
							return;
						} else if (fileSize > softLim) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.setPositiveButton(R.string.content_sendanyway, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Re-enters with forcefulSend true so the size checks are not
									// repeated. The read-receipt block above runs a second time.
									sendMessage(senderAddress, room, body, bodyMimetype, attachments,
											smsRoomId, sentTs, activity, true);
								}
							});
							builder.setMessage(R.string.content_size_over_soft_limit);
							builder.create().show();
							return;
						}
					}
				}

				// else send the messages anyway
				String roomId = room.getRoomId();
				// An SMS room ID given by the caller replaces the room's own ID. That ID then
				// decides, through getNumberFromSmsRoom, whether the message goes by SMS or
				// through Glow.
				if (smsRoomId != null) {
					roomId = smsRoomId;
				}
				Message message = new Message(senderAddress, mUserId, roomId, body, bodyMimetype,
						room.getUserListVersion());
				message.setSentTimestamp(sentTs);
				if (attachments != null) {
					message.addLocalAttachments(attachments);
				}
				String msisdn = GlowPathUtils.getNumberFromSmsRoom(roomId);
				try {
					if (msisdn != null) {
						// It is an SMS room, so store the message and send it via SMS.
						// Pick the 'other' address just so we can come up with a nice room
						// subscription process.
						String fakeMsisdnUcid = GlowPathUtils.getOtherUcidForOneToOneRoom(roomId,
								mUserId);
						// Creating the one-to-one room with the other party makes sure the SMS
						// room exists and has announced its metadata before the message is stored.
						if (fakeMsisdnUcid != null) {
							createRoom(new String[] {
								fakeMsisdnUcid
							});
						}
						Log.d(LOG_TAG, "Sending sms to " + msisdn + " in room " + roomId);
						// The SMS state is stored with the message, so a later resend through
						// sendMessage(Message) goes by SMS again rather than through Glow.
						message.setMessageState(Message.MessageState.SHOULD_SEND_OUTGOING_SMS);
						mUcContext.getGlowMessageStore().storeMessageBody(message);
						mUcContext.getGlowMessageStore().updateSummary(message, true);
						SmsSender.getInstance().sendSMS(mContext, msisdn, body, roomId,
								message.getMessageId(), message.getSenderId());
					} else {
						// standard Glow based message.
						mUcContext.getGlowMessageStore().storeMessageBody(message);
						mUcContext.getGlowMessageStore().updateSummary(message, true);
						mGlowSender.sendMessage(message, true);
					}
					
				} catch (Exception e) {
					Log.e(LOG_TAG, "Cannot store and send message: " + e);
				}
			} else {
				Log.e(LOG_TAG, "Cannot send message: no room/ucid.");
			}
		}
	}

	/**
	 * Routine to handle receiving a new room ID on a GLOW message server. This method will create
	 * the new room in the database if needed, and attempt to send the metadata for the room over
	 * the GLOW server.
	 * @param roomId The room ID of the new room.
	 * @param targetUserId The target user ID who the room request is going to.
	 */
	void handleIncompleteRoom(String roomId, String targetUserId) {
		if (hasCredentials()) {
			if (!targetUserId.equals(mUserId)) {
				Log.e(LOG_TAG, "Cannot handle incomplete room " + roomId
						+ " as this manager is manging user ID " + mUserId + " and not "
						+ targetUserId);
			} else {
				// check we've got the room in the database
				Room room = mUcContext.getGlowMessageStore().getRoom(roomId, targetUserId);
				if (room == null) {
					// weird stuff happened...
					Log.w(LOG_TAG,
							"handleIncompleteRoom was given a room ID which is not in the database. "
									+ roomId);
				} else {
					if (room.isCreatedGroupChat(targetUserId) || room.isOneToOneChat()) {
						sendNewRoomMetadata(room, true);
					} else {
						// try to join it! maybe the other person invited us.
						joinNewRoom(room, targetUserId, true);
					}
				}
			}
		}
	}

	/**
	 * Request all history to be cleared for a given room. The room must be in sync.
	 * @param roomId The room to clear.
	 * @param listener Non-null for callbacks about clearing status.
	 */
	public void clearMessagesInRoom(String roomId, MessageClearer.OnMessageClearerListener listener) {
		clearMessageInRoom(roomId, null, null, listener);
	}

	/**
	 * Request a specific message to be cleared up in room. The room must be in sync, and the
	 * message sender must be in the room.
	 * @param roomId The room to clear.
	 * @param senderId The userId of the message.
	 * @param messageId The message ID of the message.
	 * @param listener Non-null for callbacks.
	 */
	public void clearMessageInRoom(String roomId, String senderId, String messageId,
			final MessageClearer.OnMessageClearerListener listener) {
		GlowServer server = ((GlowConnection) ConnectionManager.getInstance().getConnection(
				"GLOW_IM")).getGlowServer();
		if (!hasCredentials() || server == null) {
			Log.e(LOG_TAG, "Cannot clear message in room, not started up.");
			// The listener must not be null: it is called even when nothing was started.
			listener.onFailed(roomId, senderId, messageId);
		} else {
			// make sure we don't do a double clean!
			synchronized (mCleaners) {
				if (mCleaners.contains(roomId)) {
					Log.w(LOG_TAG, "Already processing clean request for room " + roomId);
					listener.onFailed(roomId, senderId, messageId);
					return;
				}
				mCleaners.add(roomId);
			}
			// create an inner 'pass through' object so we can remove the room objects
			MessageClearer.OnMessageClearerListener wrappedListener = new MessageClearer.OnMessageClearerListener() {

				@Override
				public void onFailed(String roomId, String senderId, String messageId) {
					synchronized (mCleaners) {
						mCleaners.remove(roomId);
					}
					listener.onFailed(roomId, senderId, messageId);
				}

				@Override
				public void onComplete(String roomId, String senderId, String messageId) {
					synchronized (mCleaners) {
						mCleaners.remove(roomId);
					}
					listener.onComplete(roomId, senderId, messageId);
				}
			};
			MessageClearer cleaner = new MessageClearer(server, mUserId, roomId);
			// If either the sender or the message ID is missing, the whole room is cleared.
			if (senderId == null || messageId == null) {
				cleaner.clearAllMessages(wrappedListener);
			} else {
				cleaner.clearMessage(senderId, messageId, wrappedListener);
			}
		}
	}

	/**
	 * Update the room icon of a given room.
	 * @param context The context to use to send the http request.
	 * @param roomId The room whose icon will be updated.
	 * @param uri The uri of the image (jpg or png).
	 */
	public void updateRoomIcon(Context context, final String roomId, final Uri uri) {
		final String accessToken = mUcContext.getLoginManager().getUcapiToken();
		if (!hasCredentials() || accessToken == null) {
			Log.e(LOG_TAG, "Cannot update room icon, not started up.");
		} else {
			String md5 = ResourceUtilities.getMd5FromUri(mContext, uri);
			// The attachment URL contains the MD5 of the image content.
			final String relativeUrl = GlowPathUtils.getAttachmentUrl(mUserId, roomId, md5);
			final String remote = GlowPathUtils.absoluteUrl(relativeUrl);

			final Context finalContext = context;
			// Thumbnails are capped at 128 pixels. The caller's context drives the loader, the
			// upload and the HTTP service, while mContext is used for the MD5.
			ImageLoader.createThumbnailLoader(context).setMaxSize(128, false)
					.requestAsync(uri, null, new ImageLoaderCallback.BitmapCallback() {

						@Override
						public void onLoaded(Uri uri, Bitmap bitmap, Object userdata) {
							// When the bitmap cannot be decoded, -1 is sent as both width and
							// height.
							int w = -1, h = -1;
							if (bitmap != null) {
								w = bitmap.getWidth();
								h = bitmap.getHeight();
							}
							// update on the ImageUpload
							ImageUploadService.ImageUploadData imageUploadData = new ImageUploadService.ImageUploadData(uri, remote, true);
							// run a roomicon upload
							imageUploadData.maxSize = 128;
							ImageUploadService.uploadImage(imageUploadData, finalContext,
									accessToken);
							GlowRequest req = GlowPathUtils.createRequestForRoomIcon(roomId,
									remote, w, h);
							HttpUploadBuilder http = new HttpUploadBuilder(finalContext);
							http.setData(req.getData());
							http.setDataMimetype(req.getMimeType());
							http.setHttpMethod(HttpUploadService.HttpMethod.PUT);
							NameValuePair glowTokenHeader = GlowPathUtils
									.getAccessTokenAsHeader(accessToken);
							http.addHttpHeader(glowTokenHeader.getName(), glowTokenHeader.getValue());
							http.setRemoteUrl(GlowPathUtils.absoluteUrl(req.getRelativePath()));
							finalContext.startService(http.build());
							// update room to point to icon
							mUcContext.getGlowMessageStore().storeRoomIcon(roomId, remote);
						}
					});
		}
	}

	/**
	 * Request all history to be cleared for a given room. The room must be in sync.
	 * @param roomId The room to clear.
	 * @param messages A set of messages to clear. These should be part of the given room.
	 * @param listener Non-null for callbacks about clearing status.
	 */
	public void clearMessagesInRoom(String roomId, Set<Message> messages,
			MessageClearer.OnBulkMessageClearerListener listener) {
		GlowServer server = ((GlowConnection) ConnectionManager.getInstance().getConnection(
				"GLOW_IM")).getGlowServer();
		if (!hasCredentials() || server == null) {
			Log.e(LOG_TAG, "Cannot clear messages in room, not started up.");
			List<Message> failedList = new ArrayList<Message>();
			failedList.addAll(messages);
			// With no server or credentials, every given message is reported in the second list
			// and the first list is empty.
			listener.onFailed(new ArrayList<Message>(), failedList);
		} else {
			MessageClearer cleaner = new MessageClearer(server, mUserId, roomId);
			cleaner.clearMessages(messages, listener);
		}
	}

	/**
	 * Add the current user to the room.
	 *
	 * @param room The room to join.
	 * @param ucid The UCID which the message was sent from.
	 * @param wasInvited True if this service was the result of receiving an invite.
	 */
	public void joinNewRoom(final Room room, final String ucid, final boolean wasInvited) {
		Log.d(LOG_TAG, "joinNewRoom :" + room + " with user " + ucid + " old:" + wasInvited);
		if (hasCredentials()) {
			// Only one joiner may run per room ID. The ID is added just before add() and removed
			// in both callbacks, so a later join can proceed.
			for (String roomId : mCurrentRoomJoiners) {
				if (roomId.equals(room.getRoomId())) {
					Log.e(LOG_TAG, "Not adding new room joiner for " + room.getRoomId()
							+ " as we already have a RoomJoiner working on it.");
					return;
				}
			}

			final GlowStream receiver = mGlowMessageHandler.getIncomingGlowStream();
			if (receiver == null) {
				Log.e(LOG_TAG, "No incoming glow stream, cannot join room!");
			} else {
				try {
					RoomJoiner roomJoiner = new RoomJoiner(
							(GlowConnection) mUcContext.getConnectionManager().getConnection(
									"GLOW_IM"),
							receiver, room, ucid, mUserMsisdn, wasInvited, new RoomJoiner.RoomAdderListener() {

								@Override
								public void onRoomAdded(Room room, String userId) {
									Log.d(LOG_TAG, "Added room " + room);
									// A successful join marks the room as in sync and inside, so
									// createRoom later returns it without sending metadata.
									room.setInSync(true); // we received something from sync :)
									room.setLeaveState(Room.LeaveState.INSIDE_ROOM);
									try {
										mUcContext.getGlowMessageStore().updateRoom(room);
									} catch (SQLiteException e) {
										Log.e(LOG_TAG, "onRoomAdded Unable to update room "
												+ room.getRoomId() + " as subscribed: " + e);
									}
									mCurrentRoomJoiners.remove(room.getRoomId());
								}

								@Override
								public void onRoomAddFail(Room room, String userId,
										RoomJoiner.RoomAddFailReason why) {
									Log.e(LOG_TAG, "FAILED to add room " + room + " because "
											+ why.name());
									// After a fatal failure the room is not written back. For
									// other reasons the room is updated with whatever state it now
									// holds.
									if (why != RoomJoiner.RoomAddFailReason.FATAL_ERROR) {
										try {
											mUcContext.getGlowMessageStore().updateRoom(room);
										} catch (SQLiteException e) {
											Log.e(LOG_TAG,
													"onRoomAddFail Unable to update room "
															+ room.getRoomId() + " because: " + e);
										}
									}
									mCurrentRoomJoiners.remove(room.getRoomId());
								}
							});
					mCurrentRoomJoiners.add(room.getRoomId());
					roomJoiner.add();
				} catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, "Malformed new room data. Room:" + room + " User:" + ucid);
				}
			}
		}
	}

	/**
	 * Join the given room object from the database.
	 * @param room The room object from the database.
	 */
	public void joinRoom(Room room) {
		if (hasCredentials()) {
			// Joining an existing room goes through the invited path, with the current user as the
			// sender UCID.
			joinNewRoom(room, mUserId, true);
		}
	}

	/**
	 * Used to get whether or not this is already an SMS subscribed room with the given origin.
	 * Non-blocking!
	 * @param origin The SMS address.
	 * @return True if this room already exists.
	 */
	public boolean hasSubcribedSMSRoomWith(String origin) {
		// False is also returned when credentials, origin, room ID or sender ID are missing.
		boolean alreadyExists = false;
		if (hasCredentials()) {
			if (origin == null) {
				Log.e(LOG_TAG, "sentSmsToGlow: No origin specified!");
			} else {
				Log.d(LOG_TAG, "hasSubcribedARoomWith");
				String roomId = GlowPathUtils.createSmsRoomId(mUserId, origin); // a UCID in here
				if (roomId == null) {
					Log.e(LOG_TAG, "Cannot resolve room id from origin " + origin
							+ " - not sending. ucid:" + mUserId);
				} else {
					String theirSenderId = GlowPathUtils.getOtherUcidForOneToOneRoom(roomId, mUserId);
					if (theirSenderId == null) {
						Log.e(LOG_TAG, "Cannot resolve sender id from origin " + origin
								+ " - not sending.");
					} else {
						// otherwise, we've got the room ID :)
						Room room = mUcContext.getGlowMessageStore().getRoom(roomId, mUserId);
						boolean roomExistsInDb = room != null ? true : false;
						if (!roomExistsInDb) {
							room = Room.create(mContext, roomId, mUserId, mUserMsisdn, origin);
						}
						// A room created here is not stored. Only its subscription flag is read.
						alreadyExists = room.isSubscribedToRoom();
					}
				}
			}
		}
		return alreadyExists;
	}

	/**
	 * Send an SMS message update to Glow to keep everyone in sync. This can be used to keep an SMS
	 * state up to date including incoming messages, outgoing ones, and sent status
	 * @param origin The origin which will either be the sender (if incoming) or the recipient (if
	 *            outgoing)
	 * @param content The content of the SMS. Do NOT put in an attachment.
	 * @param ts The timestamp of the SMS.
	 * @param state The state of the SMS - incoming, sent, or DB synced outgoing.
	 * @param roomId Optional - the actual room ID. Used by the sent status.
	 * @param messageId Optional - the message ID. Used by the sent status.
	 * @param senderId The senderId who wrote the message. Used by the database.
	 * @return The message object ready to be sent (ready for SMS subscriptions)
	 */
	public Message sendSmsToGlow(String origin, String content, long ts, SmsSender.SmsState state, String roomId,
			String messageId, String senderId) {
		Message msg = null;
		if (hasCredentials()) {
			// Without an origin, null is returned and nothing is stored.
			if (origin == null) {
				Log.e(LOG_TAG, "sentSmsToGlow: No origin specified!");
			} else {
				Log.d(LOG_TAG, "sendSmsToGlow");
				String senderAddress = GlowPathUtils.encodeSenderAddress(origin, GlowPathUtils.SenderAddress.UC_SMS);
		
				if (state == SmsSender.SmsState.INCOMING) {
					// For incoming SMS the room ID is always derived from the origin, whatever the
					// caller passed. For SENT the caller's room ID is required.
					roomId = GlowPathUtils.createSmsRoomId(mUserId, origin); // a UCID in here
				} 
				if (roomId == null) {
					Log.e(LOG_TAG, "Cannot resolve room id from origin " + origin
							+ " - not sending. ucid:" + mUserId);
				} else {
					String theirSenderId = GlowPathUtils.getOtherUcidForOneToOneRoom(roomId, mUserId);
					if (theirSenderId == null) {
						Log.e(LOG_TAG, "Cannot resolve sender id from origin " + origin
								+ " - not sending.");
					} else {
						// otherwise, we've got the room ID :)
						Room room = mUcContext.getGlowMessageStore().getRoom(roomId, mUserId);
						boolean roomExistsInDb = room != null ? true : false;
						if (!roomExistsInDb) {
							room = Room.create(mContext, roomId, mUserId, mUserMsisdn, origin);
						}
						// When this user is not yet subscribed, self is forced back to a pending,
						// un-notified invite. The room is then stored and the metadata is sent
						// again.
						if (!room.isSubscribedToRoom()) {
							// get the member object and add it.
							Room.RoomMember self = room.getMember(mUserId);
							if (self == null) {
								Log.e(LOG_TAG, "Didn't find self in room " + room + " with userId:"
										+ mUserId);
								if (mUserId == null) {
									// With no user ID, no member can be created, so null is
									// returned and nothing is stored.
									return null;
								}
								self = new Room.RoomMember(mUserId,
										Room.RoomMember.Membership.LEFT, mUserMsisdn, true /* sms */);
								room.addMember(self);
							}
							self.setMembership(Room.RoomMember.Membership.PENDING_INVITE);
							self.setHasBeenNotified(false);
							room.addMember(self);
							// insert into database as PENDING_INVITE. leaves the msisdn as the room
							// name for the chat list. This will mean when the chat list is
							// displayed
							// we have a pre-populated list of SMSy people.
							try {
								mUcContext.getGlowMessageStore().insertOrUpdateRoom(room,
										roomExistsInDb);
							} catch (SQLiteException e) {
								Log.e(LOG_TAG, "sendSmsToGlow: Failed to insert room " + room);
							}
							// The summary is created even if the room insert above failed.
							mUcContext.getGlowMessageStore().createSummary(roomId, false,
									new Date().getTime(), true);
							// don't need to add to the current room object, just send it.
							// doing this work will get the name by polling the content providers
							// when the notification is created!
							sendNewRoomMetadata(room, true);
						}
						// In this branch the ternary always picks the other party as sender, and
						// the summary is updated as a message written by them.
						if (state == SmsSender.SmsState.INCOMING) {
							// incoming
							msg = new Message(senderAddress, state == SmsSender.SmsState.INCOMING ? theirSenderId : mUserId,
									room.getRoomId(), content, "text/plain", room.getUserListVersion());
							msg.setMessageState(Message.MessageState.SHOULD_SEND_INCOMING);
							try {
								mUcContext.getGlowMessageStore().storeMessageBody(msg);
								mUcContext.getGlowMessageStore().updateSummary(msg, false); // the
																							// other
																							// party
																							// wrote
																							// it.
								mGlowSender.sendMessage(msg, false);
							} catch (Exception e) {
								Log.e(LOG_TAG, "Cannot store and send msg: " + e);
							}
						} else if (state == SmsSender.SmsState.SENT) {
							// do I have this message in the db? if so, retrieve it.
							msg = mUcContext.getGlowMessageStore().getMessage(messageId, roomId, senderId);
							if (msg == null) {
								Log.e(LOG_TAG,
										"Sent SMS but no record of it in the db. MID:" + messageId + " RID:" + roomId + " SID:" + senderId);
							} else {
								msg.setMessageState(Message.MessageState.SHOULD_SEND);
								try {
									mUcContext.getGlowMessageStore().storeMessageBody(msg);
									mUcContext.getGlowMessageStore().updateSummary(msg, false);
									mGlowSender.sendMessage(msg, false);
								} catch (Exception e) {
									Log.e(LOG_TAG, "Cannot store and send sms sync: " + e);
								}
							}
						} else {
							Log.w(LOG_TAG, "sendSms called whilst the sms was " + state.name()
									+ ": origin " + origin);
						}
					}
				}
			}
		}
		return msg;
	}

	/**
	 * Send a call log entry to the given client: attempted call (called = not.
	 * @param senderAddress A specific 'sender address' for this send. See
	 *            {@link GlowPathUtils#encodeSenderAddress(String, SenderAddress)}
	 *            for more information.
	 * @param callType The type of call which went wrong. Used if called = false only.
	 * @param otherId The other person in the room who tried calling (could be a SMS number or a
	 *            UCID)
	 * @param inRoom True if this call log needs to be sent to the room. False if it is not required
	 *            and the room has already been created - this param only is important if you want
	 *            &quot;no, don't send attempted call log, but create a room.&quot;
	 */
	public void sendAttemptedCallLog(String senderAddress, PhoneCall.Type callType, String otherId,
			boolean inRoom) {
		if (hasCredentials()) {
			Log.i(LOG_TAG, "sendAttemptedCallLog " + otherId);
			if (otherId != null) {
				// create a room if it doesn't already exist (may or may not send metadata - this is
				// just a wrapper for the room object manipulation)
				Room room = createRoom(new String[] {
					otherId
				});
				if (room == null) {
					Log.e(LOG_TAG,
							"Cannot create room. Cannot send attempted call log to " + otherId);
				} else {
					// The room is created, and may send metadata, even when inRoom is false and no
					// call log message is sent.
					if (inRoom) {
						String jsonBody = CallLogEntry.createAttemptedCallLogEntry(callType);
						Message message = new Message(senderAddress, mUserId, room.getRoomId(),
								jsonBody, "application/json", room.getUserListVersion());
						message.setBodyType("call");
						try {
							mUcContext.getGlowMessageStore().storeMessageBody(message);
							mUcContext.getGlowMessageStore().updateSummary(message, true);
							mGlowSender.sendMessage(message, false);
						} catch (Exception e) {
							Log.e(LOG_TAG, "Cannot store and send attempted call log: " + e);
						}
					}
				}
			}
		}
	}

	/**
	 * Send a call log entry to Glow for GSM calls
	 * @param senderAddress The 'sender address' of this call (see
	 *            {@link GlowPathUtils#encodeSenderAddress(String, SenderAddress)}).
	 * @param otherId The other person in the room who tried calling (could be a SMS number or a
	 *            UCID)
	 * @param isConnected True if the call actual connected.
	 * @param timeMs How many ms the call was for. Only required if =IsConnected.
	 */
	public void sendGsmCallLog(String senderAddress, String otherId, boolean isConnected, long timeMs) {
		if (hasCredentials()) {
			Log.i(LOG_TAG, "sendGsmCallLog " + otherId);
			if (otherId != null) {
				// create a room if it doesn't already exist (may or may not send metadata - this is
				// just a wrapper for the room object manipulation)
				Room room = createRoom(new String[] {
					otherId
				});
				if (room == null) {
					Log.e(LOG_TAG, "Cannot create room. Cannot send GSM call log info. Other ID: "
							+ otherId);
				} else {
					String jsonBody = CallLogEntry.createGsmCallLogEntryBody(otherId, isConnected,
							timeMs);
					Message message = new Message(senderAddress, mUserId, room.getRoomId(),
							jsonBody, "application/json", room.getUserListVersion());
					message.setBodyType("call");
					try {
						mUcContext.getGlowMessageStore().storeMessageBody(message);
						mUcContext.getGlowMessageStore().updateSummary(message, true);
						mGlowSender.sendMessage(message, false);
					} catch (Exception e) {
						Log.e(LOG_TAG, "Cannot store and send gsm call log: " + e);
					}
				}
			}
		}
	}

	/**
	 * Send (or re-send) a message to the given target UCIDs.
	 */
	public void sendMessage(Message message) {
		if (hasCredentials()) {
			// Messages stored in either SMS state are resent by SMS from the number in their room
			// ID. All other messages go through Glow.
			if (message.getMessageState() == Message.MessageState.SHOULD_SEND_OUTGOING_SMS
					|| message.getMessageState() == Message.MessageState.NOT_SENT_OUTGOING_SMS) {
				// send via SMS
				String msisdn = GlowPathUtils.getNumberFromSmsRoom(message.getRoomId());
				Log.d(LOG_TAG, "sendMessage (via SMS) to " + msisdn + " with: " + message);
				if (msisdn == null) {
					Log.e(LOG_TAG, "Cannot send SMS, cannot get msisdn from room "
							+ message.getRoomId());
				} else {
					SmsSender.getInstance().sendSMS(mContext, msisdn, message.getBody(),
							message.getRoomId(), message.getMessageId(), message.getSenderId());
				}
			} else {
				// standard Glow based message.
				mGlowSender.sendMessage(message, true);
			}
		}
	}

	/**
	 * Sends out any outstanding delivery acknowledgement messages.
	 * @param roomId The room to mark messages read in.
	 */
	private void markMessagesRead(String roomId) {
		if (hasCredentials()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean blockSendingReceipts = prefs.getBoolean(
					mContext.getString(R.string.settings_key_chat_hide_delivery),
					false);
			if (!blockSendingReceipts) {
				// Receipts are sent only when the hide-delivery setting is off. The summary is
				// marked read either way.
				Cursor c = mUcContext.getGlowMessageStore().getUnreadMessages(roomId);
				int iMsg = c.getColumnIndexOrThrow("msg_acks_msg_id");
				int iSender = c.getColumnIndexOrThrow("msg_acks_sender_id");
				if (c != null) {
					while (c.moveToNext()) {
						String msgId = c.getString(iMsg);
						String senderId = c.getString(iSender);
						mUcContext.getGlowMessageStore().setReadReceiptState(msgId, roomId,
								senderId, Message.ReadReceiptState.READ_NOT_SENT);
						mGlowSender.sendReadReceiptFor(msgId, roomId, senderId);
					}
					c.close();
				}
			}
			mUcContext.getGlowMessageStore().markSummaryAsRead(roomId);
		}
	}

	/**
	 * Add a presence subscription to this user.
	 * @param contactId The contact ID to start/stop subscribing to.
	 * @param addSubscription True to subscribe, false to stop subscription.
	 */
	public void setPresenceSubscription(String contactId, boolean addSubscription) {
		if (hasCredentials()) {
			GlowServer server = ((GlowConnection) ConnectionManager.getInstance().getConnection(
					"GLOW_IM")).getGlowServer();
			GlowStream receiver = mGlowMessageHandler.getIncomingGlowStream();
			if (server == null || receiver == null) {
				Log.w(LOG_TAG, "Not setting presence subscription, missing server/receiver.");
			} else {
				PresenceSubscriptionEditor.processPresenceSubscription(mContext, server, receiver,
						mUcContext.getGlowMessageStore(), mUserId, contactId, addSubscription);
			}
		}
	}

	/**
	 * Reject an invitation to the given room.
	 * @param roomId The room to reject. This will remove it from the chat list.
	 */
	public void rejectInvite(String roomId) {
		// Only the local chat summary is removed. Nothing is sent to the server.
		mUcContext.getGlowMessageStore().removeChatSummaryEntry(roomId);
	}

	/**
	 * Paginate the given room. By default, it only retrieves REST based history.
	 * @param room The room to paginate (populate history for it).
	 * @param listener The callback called for success/failure of bits and pieces.
	 */
	public void requestPagination(final Room room, final RoomPaginator.OnPaginatedListener listener) {
		if (room != null) {
			String earliestVers = mUcContext.getGlowMessageStore().getEarliestMessageVersion(
					room.getRoomId());
			// "-1" marks a room whose history is used up. The listener then gets empty message and
			// feedback callbacks and the finish callback straight away.
			if ("-1".equals(earliestVers)) {
				// call finished.
				Log.d(LOG_TAG, "Room " + room + " is already at the earliest version.");
				if (listener != null) {
					listener.onMessagesPaginated(room.getRoomId(), null, null);
					listener.onFeedbackPaginated(room.getRoomId(), null, null);
					listener.onPaginationFinished(room.getRoomId());
				}
			} else {
				synchronized (mPaginators) {
					// Only one paginator may run per room. It is added to the list right before
					// paging starts and removed only in onPaginationFinished.
					if (!mPaginators.contains(room.getRoomId())) {
						// no one else is paginating this room
						GlowServer server = ((GlowConnection) ConnectionManager.getInstance()
								.getConnection("GLOW_IM"))
								.getGlowServer();
						if (server == null) {
							if (listener != null) {
								listener.onFailed(room.getRoomId(), false);
							}
						} else {
							final GlowStream receiver = mGlowMessageHandler
									.getIncomingGlowStream();
							if (receiver == null) {
								if (listener != null) {
									listener.onFailed(room.getRoomId(), false);
								}
							} else {
								RoomPaginator paginator = new RoomPaginator(server, room.getRoomId(),
										earliestVers, null);
								mPaginators.add(room.getRoomId());
								paginator.setGetMetadata(false);
								paginator.paginate(new RoomPaginator.OnPaginatedListener() {

									@Override
									public void onMessagesPaginated(String roomId,
											List<GlowResponse> responses, String earliestVersion) {
										for (GlowResponse glowResponse : responses) {
											// ensure we don't send any responses
											glowResponse.setSendResponses(false);
											receiver.injectMessage(glowResponse);
										}
										// An empty page means there is no older history, so the
										// room is set to "-1" and later requests finish at once.
										if (responses.size() == 0) {
											Log.i(LOG_TAG, "No more paginated results for room "
													+ roomId);
											mUcContext.getGlowMessageStore()
													.setEarliestMessageVersion(roomId, "-1");
										}
										if (listener != null) {
											listener.onMessagesPaginated(roomId, responses,
													earliestVersion);
										}
									}

									@Override
									public void onFeedbackPaginated(String roomId,
											List<GlowResponse> responses, String versionFrom) {
										for (GlowResponse glowResponse : responses) {
											// ensure we don't send any responses
											glowResponse.setSendResponses(false);
											receiver.injectMessage(glowResponse);
										}
										// A null starting version is stored as "-1", which ends
										// pagination for the room.
										mUcContext.getGlowMessageStore().setEarliestMessageVersion(
												roomId, versionFrom != null ? versionFrom : "-1");
										if (listener != null) {
											listener.onFeedbackPaginated(roomId, responses,
													versionFrom);
										}
									}

									@Override
									public void onFailed(String roomId, boolean requestError) {
										if (listener != null) {
											listener.onFailed(roomId, requestError);
										}
									}

									@Override
									public void onMetadataDownloaded(String roomId,
											List<GlowResponse> responses) {
										if (listener != null) {
											listener.onMetadataDownloaded(roomId, responses);
										}
									}

									@Override
									public void onPaginationFinished(String roomId) {
										synchronized (mPaginators) {
											mPaginators.remove(room.getRoomId());
										}
										if (listener != null) {
											listener.onPaginationFinished(roomId);
										}
									}
								});
							}
						}
					} else {
						Log.d(LOG_TAG, "Ignoring pagination request for " + room
								+ " as one is ongoing.");
					}
				}
			}
		}
	}

	/**
	 * Send a typing notification.
	 * @param room The room to send to.
	 * @param isTyping TRUE if you are currently typing something.
	 */
	public void sendTypingNotification(Room room, boolean isTyping) {
		if (hasCredentials()) {
			mGlowSender.sendTypingNotification(room.getRoomId(), isTyping);
		}
	}

	/**
	 * Set the topic in this room. New metadata ping will not be sent out.
	 * @param room The room to set the topic on.
	 * @param newTopic The new topic to use.
	 */
	public void setTopicInRoom(Room room, String newTopic) {
		if (hasCredentials()) {
			room.setTopic(newTopic);
			// The topic is stored with its flag false before the update is sent. Once the server
			// confirms, onSent stores null with true for the room.
			mUcContext.getGlowMessageStore().storeRoomTopic(room.getRoomId(), newTopic, false);
			sendTopicInRoom(room);
		}
	}

	/**
	 * Send the topic of this room. The room topic MUST be set locally already.
	 * @param room The room to use.
	 */
	public void sendTopicInRoom(Room room) {
		if (hasCredentials()) {
			mGlowSender.sendRoomTopicUpdate(room);
		}
	}

	/** Abstraction method for listeners. */
	private boolean hasCredentials() {
		if (!mHasCredentials) {
			Log.e(LOG_TAG, "No credentials set!");
		}
		if (Debug.SILENT_MODE) {
			Log.d(LOG_TAG, "Silent mode on.");
		}
		// Silent mode wins over stored credentials, so every method guarded by this check does
		// nothing while it is on. The check also logs on each call, so the log shows how often
		// guarded methods were called with no credentials.
		return Debug.SILENT_MODE ? false : mHasCredentials;
	}

	/** Synchronises the given contact group with the server. */
	public void syncGroup(ContactGroup groupToSync,
			final ContactGroupSyncer.OnGroupSyncedListener onGroupSyncedListener) {
		final String groupId = groupToSync.getGroupId();
		// Only one sync may run per group ID. The ID is removed in every final callback, so a new
		// sync can start once one ends.
		if (mCurrentContactGroupSyncers.contains(groupId)) {
			Log.d(LOG_TAG, "Already got a contact group sync in progress, ignoring.");
		} else {
			Log.d(LOG_TAG, "syncGroup " + groupToSync);
			if (hasCredentials()) {
				mCurrentContactGroupSyncers.add(groupId);
				ContactGroupSyncer syncer = new ContactGroupSyncer(
						mUserId,
						groupToSync,
						(GlowConnection) mUcContext.getConnectionManager().getConnection(
								"GLOW_IM")
						);
				syncer.syncGroup(new ContactGroupSyncer.OnGroupSyncedListener() {

					@Override
					public void onGroupSynced(ContactGroup syncedGroup) {
						Log.d(LOG_TAG, "ContactGroupSyncer.onGroupSynced " + syncedGroup);
						syncedGroup.setSyncState(ContactGroup.GroupSyncState.SYNCED);
						mUcContext.getUCStore().storeContactGroup(syncedGroup, true);
						mCurrentContactGroupSyncers.remove(groupId);
						if (onGroupSyncedListener != null) {
							onGroupSyncedListener.onGroupSynced(syncedGroup);
						}
					}

					@Override
					public void onConflict(ContactGroupSyncer serverSyncer,
							ContactGroup actualContactGroup, ContactGroup serverContactGroup) {
						Log.d(LOG_TAG, "ContactGroupSyncer.onConflict");
						// With no listener to settle a conflict, onResolveConflict(true) is called
						// at once.
						if (onGroupSyncedListener == null) {
							Log.d(LOG_TAG, "No listener to resolve this conflict, so clobbering.");
							serverSyncer.onResolveConflict(true);
						} else {
							onGroupSyncedListener.onConflict(serverSyncer, actualContactGroup,
									serverContactGroup);
						}
					}

					@Override
					public void onFailedSync(ContactGroup actualContactGroup) {
						Log.d(LOG_TAG, "ContactGroupSyncer.onFailedSync " + actualContactGroup);
						actualContactGroup.setSyncState(ContactGroup.GroupSyncState.NEEDS_SYNC);
						mUcContext.getUCStore().storeContactGroup(actualContactGroup, true);
						mCurrentContactGroupSyncers.remove(groupId);
						if (onGroupSyncedListener != null) {
							onGroupSyncedListener.onFailedSync(actualContactGroup);
						}
					}

					@Override
					public void onDeleted(ContactGroup deleted, boolean isServerCopy) {
						// Only a confirmed server delete removes the local group. Otherwise the
						// group is stored as REQUEST_DELETE so the delete can be requested again.
						if (isServerCopy) {
							// success deleting!
							mUcContext.getUCStore().deleteContactGroup(deleted.getGroupId());
						} else {
							// failed deleting, get it to try again!
							deleted.setSyncState(ContactGroup.GroupSyncState.REQUEST_DELETE);
							mUcContext.getUCStore().storeContactGroup(deleted, false);
						}
						mCurrentContactGroupSyncers.remove(groupId);
						if (onGroupSyncedListener != null) {
							onGroupSyncedListener.onDeleted(deleted, isServerCopy);
						}
					}
				});
			}
		}
	}

	/**
	 * Attempts to leave the given room
	 * @param room The room to leave.
	 */
	void sendLeavingRoom(Room room) {
		if (hasCredentials()) {
			RoomLeaver leaver = new RoomLeaver(
					(GlowConnection) mUcContext.getConnectionManager().getConnection(
							"GLOW_IM"),
					room, mUserId);
			leaver.leaveRoom(new RoomLeaver.OnRoomLeaverListener() {

				@Override
				public void onRoomLeft(Room room) {
					mUcContext.getGlowMessageStore().setLeavingRoom(room, true);
				}

				@Override
				public void onFailedRoomLeave(Room room) {
					Log.e(LOG_TAG, "Failed to leave room " + room);
				}
			});
		}
	}

	/**
	 * Attempts to leave the given room
	 * @param room The room to leave.
	 */
	public void leaveRoom(Room room) {
		if (hasCredentials()) {
			// The leave request is stored with false before anything is sent. Success stores it
			// again with true, and failure leaves the stored request as it is.
			room.setLeaveState(Room.LeaveState.REQUESTED_LEAVE);
			mUcContext.getGlowMessageStore().setLeavingRoom(room, false);
			sendLeavingRoom(room);
		}
	}

	/**
	 * This will either send out update for the current group or start a new one, depending on the
	 * state of the current chat.
	 * @param room The room to add the new members to.
	 * @return An intent to start a new chat window, or null
	 */
	public Intent addMembersToRoom(Room room, List<BasicNameValuePair> newMembers) {
		Intent i = null;
		// A one-to-one room is never changed. Instead this returns an intent for a new group chat
		// holding the other members and the new ones.
		if (room.isOneToOneChat()) {
			// then make a new group from current members.
			List<String> ucids = new ArrayList<String>();
			for (Room.RoomMember member : room.getAllOtherMembers()) {
				if (member.getUcid() != null) {
					ucids.add(member.getUcid());
				}
			}
			for (BasicNameValuePair ucidNamePair : newMembers) {
				ucids.add(ucidNamePair.getName());
			}
			i = UserActionUtilities.goToChatScreen(mContext, null,
					ucids.toArray(new String[ucids.size()]),
					mContext.getString(R.string.group_chat), null);
		} else {
			// add them all
			boolean madeNoMembersChange = true;
			for (BasicNameValuePair idFirstNamePair : newMembers) {
				if (idFirstNamePair.getName() != null) {
					Room.RoomMember memberObject = room.getMember(idFirstNamePair.getName());
					// Only people who are absent, LEFT or KICKED are invited again. Current
					// members and pending invites are left alone.
					if (memberObject == null
							|| memberObject.getMembership() == Room.RoomMember.Membership.LEFT
							|| memberObject.getMembership() == Room.RoomMember.Membership.KICKED) {
						// they aren't there already, or they have left -> re-invite them and add
						// them to the list
						room.addMember(idFirstNamePair.getName(), Room.RoomMember.Membership.PENDING_INVITE,
								idFirstNamePair.getValue(), false);
						madeNoMembersChange = false;
					} else {
						Log.d(LOG_TAG, "Not adding " + memberObject + " to room " + room.getRoomId());
					}
				}
			}
			if (!madeNoMembersChange) {
				// if we did make a change:
				//  - send out metadata 
				Log.i(LOG_TAG, "addMembersToRoom " + room + " Sending new room metadata...");
				// Metadata goes out only when at least one member changed. The group path always
				// returns null.
				sendNewRoomMetadata(room, false);
			} else {
				Log.d(LOG_TAG, "addMembersToRoom " + room + " No new members to add.");
			}
		}
		return i;
	}

	/**
	 * Sends a delivery receipt for the given message.
	 * @param sendApi If true, only sends it when no delivery receipt has been sent for the message yet.
	 */
	public void sendDeliveryReceipt(String messageId, String roomId, String senderId, boolean sendApi) {
		if (hasCredentials()) {
			// With sendApi true, the receipt is sent only if the store has none recorded. With
			// false it is always sent.
			if (sendApi
					&& !mUcContext.getGlowMessageStore().hasSentDeliveryReceiptFor(senderId,
							roomId, messageId, mUserId)) {
				// Determine if it has been sent already or not.
				mGlowSender.sendDeliveryReceiptFor(messageId, roomId, senderId);
			} else if (!sendApi) {
				mGlowSender.sendDeliveryReceiptFor(messageId, roomId, senderId);
			}
		}
	}

	/**
	 * Sends a read receipt for the given message.
	 * @param sendApi If true, only sends it when no read receipt has been sent for the message yet.
	 */
	public void sendReadReceipt(String messageId, String roomId, String senderId, boolean sendApi) {
		if (hasCredentials()) {
			if (sendApi
					&& !mUcContext.getGlowMessageStore().hasSentReadReceiptFor(senderId, roomId,
							messageId, mUserId)) {
				// The read state is stored before sending, so an unconfirmed receipt stays
				// READ_NOT_SENT until onSent sees it go out.
				mUcContext.getGlowMessageStore().setReadReceiptState(messageId, roomId,
						senderId, Message.ReadReceiptState.READ_NOT_SENT);
				mGlowSender.sendReadReceiptFor(messageId, roomId, senderId);
			} else if (!sendApi) {
				mGlowSender.sendReadReceiptFor(messageId, roomId, senderId);
			}
		}
	}

	/**
	 * Intercepts an outgoing 'message' sent via Glow socket - this will always be called before
	 * something else.
	 */
	@Override
	public void onSent(Message message) {
		// store to database, update UI
		mUcContext.getGlowMessageStore().updateMessageState(message);
	}

	/**
	 * Called when a request has been sent to the Glow server, and all attempts have been made to
	 * ensure the message has been received (including retries etc, so this should be
	 * hoghly-unlossy)
	 * @param request The request which was either sent or not sent.
	 * @param response If SENT is returned, and this is non-null, this is the response returned from
	 *            the glow server at the time.
	 * @param state SENT if this was sent, otherwise there was an issue.
	 */
	@Override
	public void onSent(GlowRequest request, Response response, GlowSender.SentState state) {
		if (state == GlowSender.SentState.SENT && response != null) {
			try {
				// Any failure while parsing the path or writing the store is only logged. The
				// request still counts as sent and nothing is retried here.
				GlowPathUtils.GlowPath gPath = GlowPathUtils.analyseGlowPath(response.getPath());
				if (gPath.mType == GlowPathUtils.GlowPath.GlowPathType.ROOM_METADATA_TOPIC) {
					// remove new room flag
					String roomId = gPath.mFields.get(0);
					mUcContext.getGlowMessageStore().storeRoomTopic(roomId,
							null, true);
				} else if (gPath.mType == GlowPathUtils.GlowPath.GlowPathType.DELIVERY_RECEIPT
						&& request.getCategory() == GlowRequest.RequestCategory.DELIVERY_RECIEPT) {
					// The path fields are read as room ID, sender ID, message ID in that order.
					// The store calls take them as message, room, sender, which is why the indexes
					// run 2, 0, 1.
					mUcContext.getGlowMessageStore().setSentDeliveryReceipt(gPath.mFields.get(2),
							gPath.mFields.get(0),
							gPath.mFields.get(1),
							true);
				} else if (gPath.mType == GlowPathUtils.GlowPath.GlowPathType.READ_RECEIPT
						&& request.getCategory() == GlowRequest.RequestCategory.READ_RECIEPT) {
					mUcContext.getGlowMessageStore().setReadReceiptState(gPath.mFields.get(2),
							gPath.mFields.get(0),
							gPath.mFields.get(1),
							Message.ReadReceiptState.READ_AND_SENT);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "onSent: " + e);
			}
		}
	}

	/**
	 * Called when the connection has been updated.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the connection-updated action is handled, and its three extras are passed on as the
		// new credentials.
		if (intent != null && "com.zalralix.telephony.uc.connections.GlowConnection.CONNECTION_UPDATED"
				.equals(intent.getAction())) {
			updateCredentials(
					intent.getStringExtra("com.zalralix.telephony.uc.connections.GlowConnection.EXTRAS_USER_ID"),
					intent.getStringExtra("com.zalralix.telephony.uc.connections.GlowConnection.EXTRAS_TOKEN"),
					intent.getStringExtra("com.zalralix.telephony.uc.connections.GlowConnection.EXTRAS_MSISDN"));
		}
	}

	private void updateCredentials(String userId, String token, String msisdn) {
		mUserId = userId;
		mAccessToken = token;
		mUserMsisdn = msisdn;
		// All three values must be present. If any is null, the flag drops to false and the
		// previous sender object is kept but never reached, because every use of it is behind
		// hasCredentials().
		if (mUserId == null || mUserMsisdn == null || mAccessToken == null) {
			Log.e(LOG_TAG, "No credentials exist.");
			mHasCredentials = false;
		} else {
			mHasCredentials = true;

			GlowServer server = ((GlowConnection) ConnectionManager.getInstance().getConnection(
					"GLOW_IM")).getGlowServer();
			if (server == null) {
				// This throws out of onReceive when a connection update carries full credentials
				// but the connection has no server yet. Credentials are already marked present at
				// that point, so later guarded calls can still reach the previous sender.
				throw new RuntimeException("Cannot create glow sender");
			} else {
				// A fresh sender is built on every update with credentials, so messages go out
				// under the latest user ID.
				mGlowSender = new GlowSender(
						server,
						mUserId,
						mContext,
						StringUtilities.getDeviceUniqueIdentifier(mContext));
				// Registering this object is what routes both onSent callbacks here, where receipt
				// and topic states are saved.
				mGlowSender.addMessageListener(this);
			}
		}
	}

	/**
	 * Check to see if the given room is currently being viewed by a UI element.
	 * @param roomId The room.
	 * @return True if so. Do not rely on this being accurate - it is possible that the window is
	 *         just coming out of/going into onPause.
	 */
	public boolean isViewingRoom(String roomId) {
		// The set is filled and cleared only by start and stop marking, so a room counts as viewed
		// between those two calls.
		return mViewingRoomIds.contains(roomId);
	}

	/**
	 * Adds a room to the viewing room IDs and automatically sends out any delivery acks necessary.
	 * @param roomId The room to continuously send delivery receipts for.
	 */
	public void startMarkingMessagesRead(String roomId) {
		// Unread messages are marked before the room is added to the viewed set.
		markMessagesRead(roomId);
		mViewingRoomIds.add(roomId);
	}

	/**
	 * Removes a room from the viewing room IDs.
	 * @param roomId The room to stop sending receipts to.
	 */
	public void stopMarkingMessagesRead(String roomId) {
		mViewingRoomIds.remove(roomId);
	}

	/**
	 * Method that sends user-profile request and also uploads associated pictures
	 * @param cover Uri of the cover picture
	 * @param profile Uri of the profile picture
	 * @param name The new name (optional)
	 */
	public void sendUserInfoProfile(Uri cover, Uri profile, String name, ProfileRequest.ProfileRequestListener listener) {
		GlowServer server = ((GlowConnection) ConnectionManager.getInstance().getConnection(
				"GLOW_IM")).getGlowServer();
		// There is no credentials or silent-mode check here. A missing server, user ID or token
		// fails with code -3 through the listener.
		if (server == null || mUserId == null || mAccessToken == null) {
			UCApiException e = new UCApiException(-3, mContext.getString(R.string.request_error));
			listener.onException(e);
		} else {
			ProfileRequest req = new ProfileRequest(mContext, server, mUserId, mAccessToken);
			// A null or empty name is left off the request.
			if (!TextUtils.isEmpty(name)) {
				req.setName(name);
			}
			req.uploadPicturesAndSendRequest(cover, profile, listener);
		}
	}
}
