/*
 * Models one chat message in a room and converts it between three forms: a Glow server response
 * (read by the Response constructor), rows of a local database cursor (fromCursor), and an
 * outgoing send request (createRequests). Per-recipient delivered and read timestamps live in a
 * map of Feedback objects keyed by UCID. Attachments live in two structures: an array of
 * Attachment descriptors, and a map from local Uris to their uploaded remote Uris, where the value
 * stays null until upload. Outgoing attachments are built by sizing the array first
 * (allocateAttachmentSize or addLocalAttachments) and then filling its slots with setAttachment.
 * Equality and hashing rest on the global id made of message id, sender id and room id.
 */
package com.zalralix.telephony.uc.glow.im;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.calllogs.CallLogEntry;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils.SenderAddress;
import com.zalralix.telephony.uc.glow.im.Room.RoomMember.Membership;
import com.zalralix.telephony.uc.logging.Log;
import com.dorranor.glowclient.response.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a message within a room.
 */
public class Message {
	/**
	 * Top-level keys of the message JSON. getAttachmentJson writes the content/thumbnail pair and
	 * setAttachmentsFromJson reads the same layout back, so the two must stay in step.
	 */
	private static final String KEY_MESSAGE_BODY = "body";
	private static final String KEY_MESSAGE_ATTACHMENTS = "attachments";
	private static final String KEY_MESSAGE_ATTACHMENT_CONTENT = "content";
	private static final String KEY_MESSAGE_ATTACHMENT_THUMBNAIL = "thumbnail";

	/**
	 * Keys inside each content or thumbnail object. setAttachmentsFromJson stores these three in
	 * their own fields and puts every other key into the metadata map.
	 */
	private static final String KEY_ATTACHMENT_METADATA_URL = "url";
	private static final String KEY_ATTACHMENT_METADATA_MIMETYPE = "mimetype";
	private static final String KEY_ATTACHMENT_METADATA_TYPE = "type";

	/**
	 * Values of the bodytype field. shouldIgnore drops any message whose body type is non-empty
	 * and not one of these four.
	 */
	public static final String BODY_TYPE_CALL_LOG = "call";
	public static final String BODY_TYPE_NOTICE = "notice";
	public static final String BODY_TYPE_ROOM_METADATA = "membership";
	public static final String BODY_TYPE_METADATA_CHANGE = "metadatachange";

	/**
	 * Keys written by createRequests and read back by the Response constructor. The sender, target
	 * and membership keys are also read from inside the JSON bodies of membership and
	 * metadata-change messages.
	 */
	private static final String KEY_MESSAGE_BODY_TYPE = "bodytype";
	public static final String KEY_MESSAGE_MEMBERSHIP = "membership";
	public static final String KEY_MESSAGE_TARGET_ADDRESS = "targetAddress";
	public static final String KEY_MESSAGE_TARGET_UCID = "targetUcid";
	public static final String KEY_MESSAGE_SENDER_UCID = "senderUcid";
	private static final String KEY_MESSAGE_BODY_MIMETYPE = "bodymimetype";
	private static final String KEY_MESSAGE_SENDER_ADDRESS = "senderAddress";

	public static final String LOG_TAG = "Message";

	private String mId;
	private String mBody;
	/** This is the identifier given by glow */
	private String mSenderId;
	/**
	 * Holds the decoded display address. The Response constructor leaves it as an empty string
	 * when the response carries none.
	 */
	private String mSenderAddress;
	private String mRoomId;
	/** This is the userlistVersion for ordering read/delivered receipts. */
	private String mUserlistVersion;
	private Date mSentTimestamp;
	private MessageState mMessageState;
	/**
	 * Keyed by UCID. In each Feedback a timestamp of 0 means that receipt has not been reported.
	 */
	private HashMap<String, Feedback> mFeedback;
	/** X number of attachments to upload. Each contain thumbnail and content metadata. */
	private Attachment[] mMessageAttachments = new Attachment[0];
	private String mBodyMimetype;
	private String mBodyType;

	/**
	 * This maps from the incoming Uri to the outgoing Uri.
	 * Entries with no value just mean it hasn't been requested yet.
	 */
	private HashMap<Uri, Uri> mAttachmentLocalRemoteUris;

	/**
	 * Only changed through setUploadState. fromCursor restores it from the stored ordinal.
	 */
	private AttachmentUploadState mAttachmentUploadState = AttachmentUploadState.NOT_UPLOADED;

	/**
	 * Copies every field except two: message state is forced to CREATED, and upload state restarts
	 * at NOT_UPLOADED. The feedback map, the attachment array and the Uri map are shared by
	 * reference with previous, so a change made through either message shows in both.
	 * cloneForResend replaces only the feedback map.
	 */
	public Message(Message previous) {
		mId = previous.mId;
		mBody = previous.mBody;
		mFeedback = previous.mFeedback;
		mMessageAttachments = previous.mMessageAttachments;
		mSenderAddress = previous.mSenderAddress;
		mSenderId = previous.mSenderId;
		mBodyMimetype = previous.mBodyMimetype;
		mBodyType = previous.mBodyType;
		mMessageState = MessageState.CREATED;
		mSentTimestamp = previous.mSentTimestamp;
		mAttachmentLocalRemoteUris = previous.mAttachmentLocalRemoteUris;
		mRoomId = previous.mRoomId;
		mUserlistVersion = previous.mUserlistVersion;
	}

	/**
	 * Creates a message from a GET-message (list/last) response and userid
	 *
	 * @param r
	 * @param userId This is only needed so we can determine which room we belong to.
	 * @throws JSONException if arguments are improperly formed
	 * @throws IllegalArgumentException if the response passed is not a message
	 */
	public Message(Response r, String userId) throws JSONException, IllegalArgumentException {

		// The response data holds the message JSON. The room, sender and message ids come from the
		// response path, not from this data.
		JSONObject data = new JSONObject(r.getData());
		mMessageAttachments = new Attachment[0];
		mFeedback = new HashMap<>();
		mAttachmentLocalRemoteUris = new HashMap<>();

		// Only paths classified as MESSAGE_WITH_BODY are accepted. Any other kind throws before
		// any field is read from the JSON.
		GlowPathUtils.GlowPath path = GlowPathUtils.analyseGlowPath(r.getPath());
		if (path.mType != GlowPathUtils.GlowPath.GlowPathType.MESSAGE_WITH_BODY) {
			throw new IllegalArgumentException("Cannot create a message for a response which is not a message with body: " + r.getPath());
		}

		mBody = data.getString(KEY_MESSAGE_BODY);
		if (data.has(KEY_MESSAGE_BODY_MIMETYPE)) {
			mBodyMimetype = data.getString(KEY_MESSAGE_BODY_MIMETYPE);
		} else {
			// Without a mimetype the body is treated as "text/plain"
			mBodyMimetype = "text/plain";
		}
		if (data.has(KEY_MESSAGE_BODY_TYPE)) {
			mBodyType = data.getString(KEY_MESSAGE_BODY_TYPE);
		}
		mSenderAddress = "";
		if (data.has(KEY_MESSAGE_SENDER_ADDRESS)) {
			mSenderAddress = GlowPathUtils.decodeSenderAddress(data.getString(KEY_MESSAGE_SENDER_ADDRESS));
		}
		// Path fields are ordered room, sender, message id. For example, fields [r1, u7, m3] give
		// room r1, sender u7 and message id m3.
		mId = path.mFields.get(2);
		mSenderId = path.mFields.get(1);
		mRoomId = path.mFields.get(0);

		// This runs before the sent/incoming decision below, so for metadata changes that decision
		// uses the UCID from the body rather than the one from the path. The body must parse as a
		// JSON object here, or the constructor throws JSONException.
		if (isMetadataChange()) {
			// For metadata changes, senderId and senderAddress are overridden
			// from the *expanded* body.
			JSONObject messageBody = new JSONObject(mBody);
			if (messageBody.has(KEY_MESSAGE_SENDER_UCID)) {
				mSenderId = messageBody.getString(KEY_MESSAGE_SENDER_UCID);
			}
			if (messageBody.has(KEY_MESSAGE_SENDER_ADDRESS)) {
				mSenderAddress = GlowPathUtils.decodeSenderAddress(messageBody.getString(KEY_MESSAGE_SENDER_ADDRESS));
			}
		}

		// If ucid == senderid, it's sent; otherwise might be incoming
		if (mSenderId.equals(userId)) {
			mMessageState = MessageState.SENT;
		} else {
			mMessageState = MessageState.INCOMING;
		}

		// The timestamp comes from the response envelope, not from the message data. This
		// constructor never sets mUserlistVersion, so it stays null.
		mSentTimestamp = new Date(r.getTimestamp());
		// The attachments value is read as a string and parsed again by setAttachmentsFromJson.
		// Without this key the array stays empty.
		if (data.has(KEY_MESSAGE_ATTACHMENTS)) {
			setAttachmentsFromJson(data.getString(KEY_MESSAGE_ATTACHMENTS));
		}
	}

	/**
	 * Constructor for sending message events.
	 * To add attachments, call allocateAttachmentSize then individually "setAttachment".
	 * To add receipts, call addDeliveredFeedback/addReadFeedback
	 * @param senderAddress The address to display to the user, e.g., msisdn or "tel:+1234567890"
	 * @param senderId The UCID e.g. "123456"
	 * @param bodyMimetype A mimetype string describing the contents of body
	 * @param userlistVersion The userlist version which these messages are orderable by
	 * @param roomId the room the message should go to
	 * @see #allocateAttachmentSize
	 */
	public Message(String senderAddress, String senderId, String roomId, String body, String bodyMimetype, String userlistVersion) {
		// Starts in CREATED with a freshly generated id and the current time. fromCursor reuses
		// this constructor and then overwrites id, timestamp, state and receipts from the stored
		// row.
		mId = generateMessageId();
		mBody = body;
		mFeedback = new HashMap<>();
		mMessageAttachments = new Attachment[0];
		mSenderAddress = senderAddress;
		mSenderId = senderId;
		mBodyMimetype = bodyMimetype;
		mMessageState = MessageState.CREATED;
		mSentTimestamp = new Date();
		mAttachmentLocalRemoteUris = new HashMap<>();

		mRoomId = roomId;
		mUserlistVersion = userlistVersion;
	}

	/**
	 * Creates a copy of this message for resending which has not been sent.
	 * Keeps the content but resets mutable state: MessageId, state, feedback, timestamp.
	 * @return a new Message
	 */
	public Message cloneForResend() {
		// The copy constructor has already reset the state to CREATED. The id has to change
		// because equality and the global id rest on it, which makes the resend a distinct
		// message. The attachment array and the local/remote Uri map remain shared with this
		// message.
		Message m = new Message(this);
		m.mId = generateMessageId();
		m.mFeedback = new HashMap<>();
		m.mSentTimestamp = new Date();

		return m;
	}

	/**
	 * Allocates the attachment list to the given number. Use in conjunction with setAttachment()
	 * @param size the size of attachments
	 * @see #setAttachment
	 */
	public void allocateAttachmentSize(int size) {
		// Replaces the array with size empty (null) slots, dropping any attachments set before.
		// setAttachment fills the slots, and getAttachmentJson writes an empty object for any slot
		// left null.
		mMessageAttachments = new Attachment[size];
	}

	public void addDeliveredFeedback(String ucid, long deliveredTs) {
		addFeedbackData(ucid, deliveredTs, true);
	}

	public void addReadFeedback(String ucid, long readTs) {
		addFeedbackData(ucid, readTs, false);
	}

	/**
	 * Creates the UCID's Feedback on first use and otherwise updates it in place. As a result, a
	 * delivered timestamp followed later by a read timestamp for the same UCID end up in one entry
	 * holding both.
	 */
	private void addFeedbackData(String ucid, long sentTs, boolean isDeliveryTimestamps) {
		Feedback feedback = mFeedback.get(ucid);
		if (feedback == null) {
			feedback = new Feedback();
		}
		feedback.ucid = ucid;
		if (isDeliveryTimestamps) {
			feedback.deliveredTs = sentTs;
		} else {
			feedback.readTs = sentTs;
		}
		mFeedback.put(ucid, feedback);
	}

	/**
	 * Set an attachment at position pos.
	 * @param pos the position in the array
	 * @param url the location of the attachment
	 * @param mimetype the real mimetype of the attachment
	 * @param type the abstract representation of the attachment (e.g. image, video, audio, etc)
	 * @param metadata optional any optional metadata (e.g. width, height, etc)
	 * @param isThumbnail true if url is for a thumbnail
	 * @see #allocateAttachmentSize
	 */
	public void setAttachment(int pos, String url, String mimetype, String type, Map<String, Object> metadata, boolean isThumbnail) {
		// A position past the end is logged and ignored rather than thrown, so callers must size
		// the array before filling it.
		if (pos >= mMessageAttachments.length) {
			Log.e(LOG_TAG, "Provided position " + pos + " is greater than the size of the attachments " + mMessageAttachments.length);
		} else {
			Attachment att;
			// Reusing the slot's existing Attachment lets the thumbnail and the content be set by
			// two separate calls without one erasing the other.
			if (mMessageAttachments[pos] != null) {
				att = mMessageAttachments[pos];
			} else {
				att = new Attachment();
			}

			// A missing type is derived from the major part of the mimetype: 'image/jpeg' splits
			// into ['image', 'jpeg'] and gives type 'image'. A mimetype without a slash leaves
			// type null, and the call then throws.
			if (type == null && mimetype != null && mimetype.contains("/")) {
				type = mimetype.split("/")[0];
			}

			if (type == null) {
				throw new IllegalArgumentException("Missing type parameter with mimetype " + mimetype);
			}

			if (isThumbnail) {
				att.mThumbnailType = type;
				att.mThumbnailMimetype = mimetype;
				att.mThumbnailUrl = url;
				// Null metadata keeps whatever map the slot already has, which starts as an empty
				// map.
				if (metadata != null) {
					att.mThumbnailMetadata = metadata;
				}
			} else {
				att.mContentType = type;
				att.mContentMimetype = mimetype;
				att.mContentUrl = url;
				if (metadata != null) {
					att.mContentMetadata = metadata;
				}
			}

			mMessageAttachments[pos] = att;
		}
	}

	/**
	 * @return A global ID for this message, i.e., messageId + senderId + roomId
	 */
	public String getGlobalId() {
		// Plain concatenation with no separator: id 'm1', sender 'u2' and room 'r3' give 'm1u2r3'.
		return getGlobalMessageId(mId, mSenderId, getRoomId());
	}

	/**
	 * Adds the given uri to the list of attachments to upload
	 * @param l the uris to attach
	 */
	public void addLocalAttachments(List<Uri> l) {
		// Each Uri enters the map with a null remote value, which getLocalAttachmentsNeedingUpload
		// reads as not yet uploaded. Duplicate Uris collapse into one map key, while the array
		// below is still sized by the full list length.
		for (Uri u : l) {
			mAttachmentLocalRemoteUris.put(u, null);
		}
		// Not all of these will be set with remote uris, but we need to allocate enough space
		allocateAttachmentSize(l.size());
	}

	/**
	 * @param remote The remote Uri of which to set the local uri
	 * @param local The local Uri to set
	 */
	public void addLocalUriForRemoteUri(Uri remote, Uri local) {
		// A local Uri that is not a file Uri is logged and not stored. A null local is stored,
		// recording the remote key with no local copy.
		if (local == null || local.getScheme().equals("file")) {
			mAttachmentLocalRemoteUris.put(remote, local);
		} else {
			Log.w(LOG_TAG, "The provided local uri " + local + " is not a file scheme.");
		}
	}

	/**
	 * Sets the key and value to be used for this local uri.
	 * This method can be used when loading from the DB.
	 * @param keyUri The local uri
	 * @param valUri The remote uri
	 */
	public void setLocalRemoteUriMapping(Uri keyUri, Uri valUri) {
		// Stores unconditionally, with no scheme or presence check, so database loads restore
		// exactly the pairs that were saved.
		mAttachmentLocalRemoteUris.put(keyUri, valUri);
	}

	/**
	 * Pair an existing local uri with a remote uri.
	 * @param local The local Uri which has already been loaded
	 * @param remote The remote Uri which should be paired with the local uri
	 */
	public void pairLocalUriWithRemoteUri(Uri local, Uri remote) {
		// Only updates an entry that already exists, so an unknown local Uri is logged rather than
		// added as a new pending attachment.
		if (mAttachmentLocalRemoteUris.containsKey(local)) {
			mAttachmentLocalRemoteUris.put(local, remote);
		} else {
			Log.w(LOG_TAG, "Tried to pair local: " + local + " with remote: " + remote + " but this message doesn't contain this local uri.");
		}
	}

	/**
	 * Pair an existing remote uri with a local uri.
	 * @param remote The remote Uri which has already been loaded
	 * @param local The local Uri which should be paired with the remote uri
	 */
	public void pairRemoteUriWithLocalUri(Uri remote, Uri local) {
		mAttachmentLocalRemoteUris.put(remote, local);
	}

	/**
	 * Scans the shared Uri map and returns the keys whose value is still null, provided their
	 * scheme is one of the five listed. A key with any other scheme is never returned, even with a
	 * null value. The result follows HashMap iteration order, which is not stable.
	 */
	public List<Uri> getLocalAttachmentsNeedingUpload() {
		ArrayList<Uri> uris = new ArrayList<>();
		for (Uri key : mAttachmentLocalRemoteUris.keySet()) {
			// geo, contact and sticker Uri are typed but not file resources.
			if (("file".equals(key.getScheme()) || "content".equals(key.getScheme()) || "geo".equals(key.getScheme()) || "sticker".equals(key.getScheme()) || "contact".equals(key.getScheme()))
					&& mAttachmentLocalRemoteUris.get(key) == null) {
				// Value is null if not there, so if containsKey but value is null, then hasn't been uploaded
				uris.add(key);
			}
		}
		return uris;
	}

	/**
	 * @param localUri the uri to retrieve the uploaded remote uri
	 * @return the remote uri or null if not yet uploaded
	 */
	public Uri getLocalUriForRemoteUri(Uri localUri) {
		// Looks up the given Uri as a map key and returns its mapped value. The result is null
		// both when the key is absent and when it is still pending upload.
		return mAttachmentLocalRemoteUris.get(localUri);
	}

	/**
	 * Serialises the Uri map as an array of one-key objects, for example
	 * [{"<local1>":null},{"<local2>":"<remote2>"}], with JSON null for pending uploads. fromCursor
	 * parses this exact shape back. An empty map returns null rather than "[]".
	 */
	public String getLocalRemoteAttachmentsAsJson() throws JSONException {
		String json = null;
		JSONArray array = new JSONArray();
		for (Uri key : this.mAttachmentLocalRemoteUris.keySet()) {
			JSONObject o = new JSONObject();
			Uri val = this.mAttachmentLocalRemoteUris.get(key);
			o.put(key.toString(), (val == null ? JSONObject.NULL : val.toString()));
			array.put(o);
		}
		if (array.length() > 0) {
			json = array.toString();
		}

		return json;
	}

	/**
	 * @return the timestamp indicating when this message was sent.
	 */
	public Date getSentTimestamp() {
		return mSentTimestamp;
	}

	/**
	 * @param ts sets the senders timestamp
	 */
	public void setSentTimestamp(Long ts) {
		// Null becomes 0, the Unix epoch, rather than keeping the previous timestamp.
		if (ts == null) {
			ts = 0L;
		}
		mSentTimestamp = new Date(ts);
	}

	public String getUserListVersion() {
		return mUserlistVersion;
	}

	public String getBodyMimetype() {
		return mBodyMimetype;
	}

	public String getBodyType() {
		return mBodyType;
	}

	public void setBodyType(String bt) {
		mBodyType = bt;
	}


	/**
	 * @param jsonstr the JSON object containing key/value (ucid/timestamp) pairs
	 */
	public void setDeliveredTsList(String jsonstr) {
		// Delivered and read lists go through the same merge, so applying one column never clears
		// the timestamps set from the other.
		insertFeedback(jsonstr, true);
	}
	void setReadTsList(String jsonstr) {
		insertFeedback(jsonstr, false);
	}

	/**
	 * @param ucid a UCID (i.e., inviteId) of the user
	 * @return the timestamp at which the given ucid received the message (or null, if not)
	 */
	public Date getDeliveredTimestamp(String ucid) {
		Feedback feedback = mFeedback.get(ucid);
		// Zero counts as no receipt, so a stored 0 and an unknown UCID both give null.
		return (feedback != null && feedback.deliveredTs != 0 ? new Date(feedback.deliveredTs) : null);
	}

	/**
	 * Holds one recipient's receipts. Each timestamp is in milliseconds, and 0 means that receipt
	 * has not arrived.
	 */
	public class Feedback {
		public String ucid;
		public long deliveredTs;
		public long readTs;

		@Override
		public String toString() {
			return "[<" + ucid + "," + deliveredTs + "," + readTs + ">]";
		}
	}

	public List<Feedback> getFeedback() {
		// Returns a new list that callers may change freely, but the Feedback objects inside are
		// the live entries from the map.
		ArrayList<Feedback> list = new ArrayList<>();
		for (Feedback f : mFeedback.values()) {
			list.add(f);
		}
		return list;
	}

	public String getReceipts() {
		// Builds one line per UCID, for example 'u2 Delivered:YES Read:NO' followed by a newline.
		// An empty map gives an empty string.
		String rcpt = "";
		for (String ucid : mFeedback.keySet()) {
			if (ucid.equals(mSenderId) && mMessageState == MessageState.SENT) {
				// exclude self feedback on sent messages
				continue;
			}
			Feedback feedback = mFeedback.get(ucid);
			rcpt = rcpt + ucid + " Delivered:" + (feedback.deliveredTs == 0 ? "NO" : "YES") + " Read:" + (feedback.readTs == 0 ? "NO" : "YES") + "\n";
		}
		return rcpt;
	}

	/**
	 * @return the a Date of a ts for al person other than self
	 */
	public Date getAnyDeliveredTimestamp() {
		// Returns the first non-zero delivered time in HashMap iteration order, so with several
		// recipients which one comes back is not defined. Returns null when no one has a delivered
		// time. On a SENT message, the sender's own entry is not counted.
		for (String ucid : mFeedback.keySet()) {
			if (ucid.equals(mSenderId) && mMessageState == MessageState.SENT) {
				// exclude self feedback on sent messages
				continue;
			}
			Feedback feedback = mFeedback.get(ucid);
			if (feedback.deliveredTs != 0) {
				return new Date(feedback.deliveredTs);
			}
		}
		return null;
	}

	/**
	 * @return the read ts of any person other than self
	 */
	public Date getAnyReadTimestamp() {
		// Same search as getAnyDeliveredTimestamp, but over read timestamps.
		for (String ucid : mFeedback.keySet()) {
			if (ucid.equals(mSenderId) && mMessageState == MessageState.SENT) {
				// exclude self feedback on sent messages
				continue;
			}
			Feedback feedback = mFeedback.get(ucid);
			if (feedback.readTs != 0) {
				return new Date(feedback.readTs);
			}
		}
		return null;
	}

	/**
	 * @param ucid a UCID (inviteId) of the user
	 * @return the timestamp at which the given ucid has read the message (or null, if not)
	 */
	public Date getReadTimestamp(String ucid) {
		Feedback feedback = mFeedback.get(ucid);
		return (feedback != null && feedback.readTs != 0 ? new Date(feedback.readTs) : null);
	}

	/**
	 * Read-tracking states, ordered from a fresh message to one whose read receipt has gone out.
	 */
	public enum ReadReceiptState {
		/**
		 * Fresh, has not been marked as read.
		 */
		UNREAD,
		/**
		 * Marked as read, read receipt not sent.
		 */
		READ_NOT_SENT,
		/**
		 * Marked as read, read receipt sent.
		 */
		READ_AND_SENT
	}

	public String getMessageId() {
		return mId;
	}

	public void setMessageId(String mid) {
		mId = mid;
	}

	/**
	 * @return true if the mimetype represents a body of text
	 */
	public boolean isBodyText() {
		// The mimetype is compared exactly, so a value carrying parameters after 'text/plain' does
		// not count as text.
		return "text/plain".equals(getBodyMimetype());
	}

	public boolean isCallLog() {
		// Requires both the JSON mimetype and the call body type. A call body type with any other
		// mimetype is not a call log.
		return "application/json".equals(getBodyMimetype()) && BODY_TYPE_CALL_LOG.equals(getBodyType());
	}

	public boolean isRoomMetadata() {
		return BODY_TYPE_ROOM_METADATA.equals(getBodyType());
	}

	public boolean isMetadataChange() {
		return BODY_TYPE_METADATA_CHANGE.equals(getBodyType());
	}

	/**
	 * @return the membership type of this message or null if this is not a membership message
	 */
	public String getRoomMetadataMembership() {
		if (!isRoomMetadata()) {
			return null;
		}

		String membership = null;
		try {
			// optString returns an empty string when the key is missing, so a membership body
			// without it yields '' rather than null. Null comes back only for non-membership
			// messages or bodies that fail to parse. For example, 'INVITED' becomes 'invited'.
			membership = new JSONObject(getBody()).optString(KEY_MESSAGE_MEMBERSHIP);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot get room metadata membership: " + e);
		}
		if (membership != null) {
			membership = membership.toLowerCase(Locale.US);
		}

		return membership;
	}

	public String getBody() {
		return mBody;
	}

	/**
	 * @return True if this message has at least one attachment
	 */
	public boolean hasAttachments() {
		// True when either uploaded descriptors or pending local Uris exist, so a message counts
		// as having attachments both before and after upload.
		return mMessageAttachments.length != 0 || mAttachmentLocalRemoteUris.size() > 0;
	}

	public void setAttachmentsFromJson(String s) throws JSONException {
		// A null string leaves the existing attachments untouched. Otherwise the array is
		// reallocated to the JSON length, and for each index the thumbnail is applied first and
		// the content second, into the same slot. Each part that is present must carry a type, or
		// getString throws JSONException. An index with neither part stays null.
		if (s != null) {
			JSONArray array = new JSONArray(s);
			this.allocateAttachmentSize(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject attachment = array.getJSONObject(i);
				if (attachment.has(KEY_MESSAGE_ATTACHMENT_THUMBNAIL)) {
					JSONObject json = attachment.getJSONObject(KEY_MESSAGE_ATTACHMENT_THUMBNAIL);
					Map<String, Object> metadata = new HashMap<>();
					Iterator<?> keys = json.keys();

					while (keys.hasNext()) {
						String k = (String) keys.next();
						if (k.equals(KEY_ATTACHMENT_METADATA_TYPE)
								|| k.equals(KEY_ATTACHMENT_METADATA_MIMETYPE)
								|| k.equals(KEY_ATTACHMENT_METADATA_URL)) {
							// skip these as they're stored separately
							continue;
						}
						metadata.put(k, json.get(k));
					}

					String mimetype = null;
					if (json.has(KEY_ATTACHMENT_METADATA_MIMETYPE)) {
						mimetype = json.getString(KEY_ATTACHMENT_METADATA_MIMETYPE);
					}
					String url = null;
					if (json.has(KEY_ATTACHMENT_METADATA_URL)) {
						url = json.getString(KEY_ATTACHMENT_METADATA_URL);
					}

					// Passing the stored type explicitly means setAttachment never has to derive
					// it from the mimetype when reading.
					this.setAttachment(i, url, mimetype, json.getString(KEY_ATTACHMENT_METADATA_TYPE), metadata, true);
				}
				if (attachment.has(KEY_MESSAGE_ATTACHMENT_CONTENT)) {
					JSONObject json = attachment.getJSONObject(KEY_MESSAGE_ATTACHMENT_CONTENT);
					Map<String, Object> metadata = new HashMap<>();
					Iterator<?> keys = json.keys();

					while (keys.hasNext()) {
						String k = (String) keys.next();
						if (k.equals(KEY_ATTACHMENT_METADATA_TYPE)
								|| k.equals(KEY_ATTACHMENT_METADATA_MIMETYPE)
								|| k.equals(KEY_ATTACHMENT_METADATA_URL)) {
							// skip these as they're stored separately
							continue;
						}
						metadata.put(k, json.get(k));
					}

					String mimetype = null;
					if (json.has(KEY_ATTACHMENT_METADATA_MIMETYPE)) {
						mimetype = json.getString(KEY_ATTACHMENT_METADATA_MIMETYPE);
					}
					String url = null;
					if (json.has(KEY_ATTACHMENT_METADATA_URL)) {
						url = json.getString(KEY_ATTACHMENT_METADATA_URL);
					}
					this.setAttachment(i, url, mimetype, json.getString(KEY_ATTACHMENT_METADATA_TYPE), metadata, false);
				}
			}
		}
	}

	public Attachment[] getAttachments() {
		return mMessageAttachments;
	}

	public JSONArray getAttachmentJson() throws JSONException {
		JSONArray jsonAttachments = new JSONArray();

		// Writes one element per slot, so the positions line up with setAttachmentsFromJson when
		// the JSON is read back. For example, two slots with the second unset give [{...},{}].
		for (Attachment att : mMessageAttachments) {
			if (att == null) {
				// There is no thumbnail/content for this index; push an empty json object
				jsonAttachments.put(new JSONObject());
			} else {
				JSONObject jsonAttachment = new JSONObject();
				JSONObject jsonContent = new JSONObject();
				if (att.mContentUrl != null) {
					jsonContent.put(KEY_ATTACHMENT_METADATA_URL, att.mContentUrl);
				}
				if (att.mContentMimetype != null) {
					jsonContent.put(KEY_ATTACHMENT_METADATA_MIMETYPE, att.mContentMimetype);
				}
				jsonContent.put(KEY_ATTACHMENT_METADATA_TYPE, att.mContentType);
				if (att.mContentMetadata != null) {
					for (String k : att.mContentMetadata.keySet()) {
						// Metadata values are passed on without validation.
						jsonContent.put(k, att.mContentMetadata.get(k));
					}
				}
				JSONObject jsonThumbnail = new JSONObject();
				if (att.mThumbnailUrl != null) {
					jsonThumbnail.put(KEY_ATTACHMENT_METADATA_URL, att.mThumbnailUrl);
				}
				if (att.mThumbnailMimetype != null) {
					jsonThumbnail.put(KEY_ATTACHMENT_METADATA_MIMETYPE, att.mThumbnailMimetype);
				}
				jsonThumbnail.put(KEY_ATTACHMENT_METADATA_TYPE, att.mThumbnailType);
				if (att.mThumbnailMetadata != null) {
					for (String k : att.mThumbnailMetadata.keySet()) {
						// Metadata values are passed on without validation.
						jsonThumbnail.put(k, att.mThumbnailMetadata.get(k));
					}
				}
				// A part whose type is null is left out, so a slot holding only a thumbnail
				// produces an object with just the thumbnail key.
				if (att.mContentType != null) {
					jsonAttachment.put(KEY_MESSAGE_ATTACHMENT_CONTENT, jsonContent);
				}
				if (att.mThumbnailType != null) {
					jsonAttachment.put(KEY_MESSAGE_ATTACHMENT_THUMBNAIL, jsonThumbnail);
				}
				jsonAttachments.put(jsonAttachment);
			}
		}
		if (mMessageAttachments.length > 0) {
			Log.i(LOG_TAG, "getAttachmentJson = " + jsonAttachments.toString());
		}
		return jsonAttachments;
	}

	/**
	 * If the body/bodymimetype are sufficiently descriptive, this will return them as such.
	 * Otherwise it will fallback to total attachment size or first attachment type.
	 * Like calllogs.
	 */
	public String getHumanReadableBody(Context context) {
		// The text is chosen by mimetype. Plain text returns the body or, when the body is empty,
		// a bracketed attachment label. JSON bodies are shown as call logs, membership notices or
		// metadata changes. Any other mimetype, or a JSON parse failure, yields an empty string.
		String body = "";
		try {
			if ("text/plain".equals(getBodyMimetype())) {
				if (this.getBody() != null && this.getBody().length() > 0) {
					body = this.getBody();
				} else {
					if (this.hasAttachments()) {
						// More than one attachment in either structure gives the generic plural
						// label inside square brackets.
						if (mMessageAttachments.length > 1 || mAttachmentLocalRemoteUris.size() > 1) {
							//TODO support dynamic pluralisation for attachment*s*
							body = "[" + context.getString(R.string.attachment_attachments) + "]";
						} else if (mMessageAttachments.length == 1 && mMessageAttachments[0] != null) {
							Attachment att = mMessageAttachments[0];
							if (att != null) {
								body = "[" + getHumanReadableAttachmentType(att.getContentType(), context) + "]";
							} else {
								body = "[" + context.getString(R.string.attachment_attachments) + "]";
							}
						} else if (mAttachmentLocalRemoteUris.size() == 1) {
							// Hasn't been uploaded yet and not convereted to remote attachments, get the type from the local uri
							Uri u = (Uri) mAttachmentLocalRemoteUris.keySet().toArray()[0];
							// Takes the type from the single pending local key: a 'geo' Uri, for
							// example, maps to TYPE_LOCATION and shows the location label.
							if (u != null) {
								String type = getAttachmentTypeFromUri(context, u);
								body = "[" + getHumanReadableAttachmentType(type, context) + "]";
							} else {
								body = "[" + context.getString(R.string.attachment_attachments) + "]";
							}
						} else {
							body = "[" + context.getString(R.string.attachment_attachments) + "]";
						}
					}
				}
			} else if ("application/json".equals(getBodyMimetype())) {
				JSONObject json = new JSONObject(getBody());
				if (isCallLog()) {
					body = CallLogEntry.getHumanReadableForm(context, json);
				} else if (isRoomMetadata()) {
					// The membership string both selects the enum constant and names the string
					// resource: 'invited' gives Membership.INVITED and the resource
					// 'chat_invited'. An unknown value leaves m null, and the text falls back to
					// raw text.
					String membershipStr = json.getString(Message.KEY_MESSAGE_MEMBERSHIP).toLowerCase(Locale.US);
					Membership m = null;
					try {
						m = Membership.valueOf(membershipStr.toUpperCase(Locale.US));
					} catch (Exception e) {
					}
					String targetUcid = json.optString(Message.KEY_MESSAGE_TARGET_UCID, null);
					String targetAddress = GlowPathUtils.decodeSenderAddress(json.optString(Message.KEY_MESSAGE_TARGET_ADDRESS,"???"));
					String target = resolveUCName(targetUcid, targetAddress);
					if (m != null) {
						int msg = context.getResources().getIdentifier("chat_" + membershipStr, "string", context.getPackageName());
						// Invited and kicked texts take two format arguments, sender first and
						// then target. Every other membership text takes only the target.
						if (m == Membership.INVITED || m == Membership.KICKED) {
							String senderUcid = json.optString(Message.KEY_MESSAGE_SENDER_UCID, null);
							String senderAddress = GlowPathUtils.decodeSenderAddress(json.optString(Message.KEY_MESSAGE_SENDER_ADDRESS,"???"));
							String sender = resolveUCName(senderUcid, senderAddress);
							body = context.getString(msg, sender, target);
						} else {
							body = context.getString(msg, target);
						}
					} else {
						// The fallback joins the resolved target name and the lower-cased
						// membership with a space.
						body = target + " " + membershipStr;
						Log.e(LOG_TAG, "Unrecognized membership. Defaulted to " + body);
					}
				} else if (isMetadataChange()) {
					// A topic change is checked before an icon change, so a body with both keys is
					// shown as a topic change. A body with neither key leaves the text empty.
					String senderName = getRoomMetadataSenderName(json);
					if (json.has("topic")) {
						body = context.getString(R.string.chat_meta_topic_change, senderName, json.getString("topic"));
					} else if (json.has("group_icon")) {
						body = context.getString(R.string.chat_meta_image_change, senderName);
					} else {
						Log.e(LOG_TAG, "Unknown metadata change: " + getBody());
					}
				} else {
					Log.w(LOG_TAG, "Cannot parse application/json: " + getBody());
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "getHumanReadableBody - " + e);
		}
		return body;
	}

	/**
	 * Resolves a display name in this order: the user's own profile name when ucid equals the
	 * logged-in IM username; the contact label for the ucid; the own profile name when the address
	 * ends with the user's msisdn; and finally the address itself. Callers pass '???' as the
	 * default address, so the result is non-null there.
	 */
	private String resolveUCName(String ucid, String address) {
		String name = null;
		Context context = UCApplication.getContext().getApplicationContext();
		String oneselfName = LoginManager.getInstance().getProfileName(context);
		if (ucid != null) {
			// First, try to find it in our local uc store
			if (LoginManager.getInstance().getImUsername().equals(ucid)) {
				name = oneselfName;
			}
			if (name == null) {
				UnifiedContact contact = UCApplication.getUCStore().getUnifiedContactByUcid(ucid);
				if (contact != null) {
					name = contact.getLabel();
				}
			}
		}

		if (name == null) {
			// Does this identify the oneself? (Happens if ucid is missing from the message.)
			String myMinMsisdn = LoginManager.getInstance().getMsisdn(context);
			if (address.endsWith(myMinMsisdn)) {
				name = oneselfName;
			}
		}

		if (name == null) {
			name = address;
		}
		return name;
	}

	/**
	 * Prefers the contact label for the target UCID and falls back to the decoded target address.
	 * Returns null when neither gives a value. Unlike resolveUCName, it does not check for the
	 * user's own identity.
	 */
	public String getRoomMetadataTargetName(JSONObject json) throws JSONException {
		String target = null;
		if (json.has(Message.KEY_MESSAGE_TARGET_UCID)) {
			String targetUcid = json.getString(Message.KEY_MESSAGE_TARGET_UCID);
			UnifiedContact u = UCApplication.getUCStore().getUnifiedContactByUcid(targetUcid);
			if (u != null) {
				target = u.getLabel();
			}
		}
		if (target == null && json.has(Message.KEY_MESSAGE_TARGET_ADDRESS)) {
			target = GlowPathUtils.decodeSenderAddress(json.getString(Message.KEY_MESSAGE_TARGET_ADDRESS));
		}
		return target;
	}

	/**
	 * Uses the same fallback order as getRoomMetadataTargetName, but applied to the sender keys. A
	 * sender UCID equal to the logged-in IM username resolves to the user's own profile name.
	 */
	public String getRoomMetadataSenderName(JSONObject json) throws JSONException {
		String sender = null;
		if (json.has(Message.KEY_MESSAGE_SENDER_UCID)) {
			String senderUcid = json.getString(Message.KEY_MESSAGE_SENDER_UCID);
			Context context = UCApplication.getContext().getApplicationContext();
			if (senderUcid != null && LoginManager.getInstance().getImUsername().equals(senderUcid)) {
				sender = LoginManager.getInstance().getProfileName(context);
			} else {
				UnifiedContact u = UCApplication.getUCStore().getUnifiedContactByUcid(senderUcid);
				if (u != null) {
					sender = u.getLabel();
				}
			}
		}
		if (sender == null && json.has(Message.KEY_MESSAGE_SENDER_ADDRESS)) {
			sender = GlowPathUtils.decodeSenderAddress(json.getString(Message.KEY_MESSAGE_SENDER_ADDRESS));
		}
		return sender;
	}

	public String getSenderAddress() {
		return mSenderAddress;
	}

	public String getRoomId() {
		return mRoomId;
	}

	public String getSenderId() {
		return mSenderId;
	}

	public void setMessageState(MessageState state) {
		mMessageState = state;
	}

	public void setUploadState(AttachmentUploadState state) {
		mAttachmentUploadState = state;
	}

	public AttachmentUploadState getAttachmentUploadState() {
		return mAttachmentUploadState;
	}

	public MessageState getMessageState() {
		return mMessageState;
	}

	private void insertFeedback(String json, boolean isDeliveryTimestamps) {
		// Null input does nothing. Each key of the JSON object is a UCID and each value a
		// millisecond timestamp, as in {"u2":1500}. Each value is merged into any existing
		// Feedback, so the other timestamp is kept. On a parse error, the keys processed before
		// the failure stay applied.
		if (json == null) return;
		try {
			JSONObject ts = new JSONObject(json);
			String tsKey;
			for (@SuppressWarnings("unchecked")
			Iterator<String> keySet = ts.keys(); keySet.hasNext(); ) {
				tsKey = (String) keySet.next();
				Feedback feedback = mFeedback.containsKey(tsKey) ? mFeedback.get(tsKey) : new Feedback();
				if (isDeliveryTimestamps) {
					feedback.deliveredTs = ts.getLong(tsKey);
				} else {
					feedback.readTs = ts.getLong(tsKey);
				}
				feedback.ucid = tsKey;
				mFeedback.put(tsKey, feedback);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unable to parse " + json + " as json for TS list: " + e);
		}
	}

	/**
	 * Generates a message ID based on the UNIX milliseconds time stamp + the UC version
	 *
	 * @return the random ID
	 */
	public static String generateMessageId() {
		// The id takes the shape '<current millis>-<VERSION_BUILD>a<n>', with n between 0 and 999.
		// Two ids made in the same millisecond on one build differ only through that random part.
		return String.valueOf(new Date().getTime()) + "-" + UCApplication.VERSION_BUILD + "a" + (int) Math.floor(Math.random() * 1000);
	}

	/**
	 * Given a specific message, produces the correct request to send to Glow
	 *
	 * @return a sendable request
	 * @throws IllegalArgumentException if the message provided is missing critical parts
	 */
	ArrayList<GlowRequest> createRequests() throws IllegalArgumentException {

		final String room = this.getRoomId();
		final String mid = this.getMessageId();
		final String senderId = this.getSenderId();
		// These three fields form the request path and the global id, so they are required. Body
		// and mimetype are not checked here.
		if (room == null || mid == null || senderId == null) {
			throw new IllegalArgumentException("The message provided is missing critical fields. room:" + room + " mid:" + mid + " senderId:" + senderId);
		}

		ArrayList<GlowRequest> dataToSend = new ArrayList<>();
		JSONObject body = new JSONObject();
		JSONArray attachmentJson;
		try {
			// A JSON mimetype embeds the body as a nested object. The body string must then parse
			// as a JSON object, or the JSONException handler below turns the failure into
			// IllegalArgumentException.
			if ("application/json".equals(this.getBodyMimetype())) {
				body.put(KEY_MESSAGE_BODY, new JSONObject(this.getBody()));
			} else {
				body.put(KEY_MESSAGE_BODY, this.getBody());
			}
			attachmentJson = this.getAttachmentJson();
			// The attachments key is written only when there is at least one slot.
			if (attachmentJson != null && attachmentJson.length() > 0) {
				body.put(KEY_MESSAGE_ATTACHMENTS, attachmentJson);
			}
			// We embed this in message body
			String senderAddress = GlowPathUtils.encodeSenderAddress(this.getSenderAddress(), SenderAddress.UC_MSISDN);
			// The encoded form is sent here and decoded again by the Response constructor when the
			// message comes back.
			body.put(KEY_MESSAGE_SENDER_ADDRESS, senderAddress);
			body.put(KEY_MESSAGE_BODY_MIMETYPE, mBodyMimetype);
			if (mBodyType != null) {
				body.put(KEY_MESSAGE_BODY_TYPE, mBodyType);
			}
			// When this method returns, the list always holds exactly one request.
			dataToSend.add(GlowPathUtils.createRequestForMessageBody(room, senderId, mid, body));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot form json from message: " + this);
			throw new IllegalArgumentException("The message provided contained malformed data: " + e);
		}
		return dataToSend;
	}

	@Override
	public String toString() {
		return "State: " + this.getMessageState().name() + " SendID:" + this.getSenderId() + " Room: " + this.getRoomId() + " ID:" + this.getMessageId() + "  Body:" + this.getBody();
	}

	/* DB Related */

	public enum MessageState {
		/**
		 * fromCursor restores states from their stored ordinals, so the constants must keep their
		 * order. Inserting a constant shifts every saved value after it.
		 */
		CREATED,
		SHOULD_SEND,
		SENT,
		/** For incoming messages */
		INCOMING,
		FAILED,
		/** For incoming messages that we might be able to populate later */
		PARTIAL,
		SHOULD_SEND_INCOMING,
		/** User requested to send an SMS message */
		SHOULD_SEND_OUTGOING_SMS,
		/** An SMS notification was sent, but no status has been received */
		NOT_SENT_OUTGOING_SMS,
		/** Original message has been un-sent */
		NOT_SENT,
	}

	/**
	 * Also restored by ordinal in fromCursor, so the same rule holds: reordering or inserting
	 * constants changes the meaning of saved rows.
	 */
	public enum AttachmentUploadState {
		// If possible, keep this sorted from "do/did nothing" to "did everything"
		// This makes for simpler comparison logic :)
		NOT_UPLOADED,
		THUMBNAIL_UPLOADED,
		CONTENT_UPLOADED,
		CONTENT_AND_THUMBNAIL_UPLOADED;
	}

	/**
	 * Holds one attachment slot: a content part and an optional thumbnail part, each with its own
	 * url, mimetype, type and free-form metadata taken from the JSON.
	 */
	public class Attachment {
		public final static String TYPE_IMAGE = "image";
		public final static String TYPE_AUDIO = "audio";
		public final static String TYPE_VIDEO = "video";
		public final static String TYPE_LOCATION = "location";
		public final static String TYPE_CONTACT = "contact";
		public final static String TYPE_FILE = "file";
		/** Own type for sticker attachments. */
		public final static String TYPE_STICKER = "sticker";

		/** The Url of the content item for this attachment. */
		private String mContentUrl;
		/** The mimetype of the unscaled item. */
		private String mContentMimetype;
		/**
		 * One of the TYPE_ constants, or a mimetype's major part when setAttachment derived it.
		 */
		private String mContentType;
		/** The Url of the thumbnail for this attachment. */
		private String mThumbnailUrl;
		/** The mimetype of the thumbnail.*/
		private String mThumbnailMimetype;
		/** One of TYPE_** */
		private String mThumbnailType;

		/** The metadata for the content. The fields depend on the TYPE_.* */
		private Map<String, Object> mContentMetadata = new HashMap<>();
		/** The metadata for the thumbnail. The fields depend on the TYPE_.* */
		private Map<String, Object> mThumbnailMetadata = new HashMap<>();

		public Object getThumbnailMetaValue(String key) {
			return mThumbnailMetadata.get(key);
		}

		/**
		 * Thumbnail getters also throw NumberFormatException for a missing key or an unconvertible
		 * value, although unlike the content getters they do not declare it.
		 */
		public Integer getThumbnailMetaValueAsInt(String key) {
			return asInt(mThumbnailMetadata.get(key));
		}

		public Long getThumbnailMetaValueAsLong(String key) {
			return asLong(mThumbnailMetadata.get(key));
		}

		public String getThumbnailMetaValueAsString(String key) {
			return asString(mThumbnailMetadata.get(key));
		}

		public Object getContentMetaValue(String key) {
			return mContentMetadata.get(key);
		}

		public Long getContentMetaValueAsLong(String key) throws NumberFormatException {
			return asLong(mContentMetadata.get(key));
		}

		public String getContentMetaValueAsString(String key) throws NumberFormatException {
			return asString(mContentMetadata.get(key));
		}

		public Integer getContentMetaValueAsInt(String key) throws NumberFormatException {
			return asInt(mContentMetadata.get(key));
		}

		public Double getContentMetaValueAsDouble(String key) throws NumberFormatException {
			return asDouble(mContentMetadata.get(key));
		}

		public String getThumbnailUrl() {
			return mThumbnailUrl;
		}

		public String getContentUrl() {
			return mContentUrl;
		}

		/**
		 * @return the type of the thumbnail, i.e., TYPE_...
		 */
		public String getThumbnailType() {
			return mThumbnailType;
		}

		/**
		 * @return the type of the content, i.e., TYPE_...
		 */
		public String getContentType() {
			return mContentType;
		}

		public String getThumbnailMimetype() {
			return mThumbnailMimetype;
		}

		public String getContentMimetype() {
			return mContentMimetype;
		}

		/**
		 * Accepts Long, Integer or a numeric String. Null and any other type, such as a Double,
		 * throw NumberFormatException.
		 */
		private Long asLong(Object o) {
			if (o == null) {
				throw new NumberFormatException("Cannot convert null to long");
			} else if (o instanceof Long) {
				return (Long) o;
			} else if (o instanceof String) {
				return Long.valueOf((String) o);
			} else if (o instanceof Integer) {
				Integer i = (Integer) o;
				return Long.valueOf(i);
			} else {
				throw new NumberFormatException("Cannot convert to long: " + o);
			}
		}

		private String asString(Object o) {
			// String.valueOf turns a missing key into the text 'null' rather than returning null.
			return String.valueOf(o);
		}

		/**
		 * Widens Integer and Long to double and parses Strings, so '2.5' gives 2.5. Null and any
		 * other type throw.
		 */
		private Double asDouble(Object o) {
			if (o == null) {
				throw new NumberFormatException("Cannot convert null to double");
			} else if (o instanceof String) {
				return Double.valueOf((String) o);
			} else if (o instanceof Double) {
				return (Double) o;
			} else if (o instanceof Integer) {
				return Double.valueOf(((Integer) o).intValue());
			} else if (o instanceof Long) {
				return Double.valueOf(((long) o));
			} else {
				throw new NumberFormatException("Cannot convert to double: " + o);
			}
		}

		private Integer asInt(Object o) {
			if (o == null) {
				throw new NumberFormatException("Cannot convert null to int");
			} else if (o instanceof Long) {
				long l = (Long) o;
				// A Long outside int range throws instead of wrapping: 3000000000 exceeds
				// Integer.MAX_VALUE (2147483647) and is rejected.
				if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
					throw new NumberFormatException("Cannot cast down from long to int without overflowing: " + o);
				} else {
					return Integer.valueOf((int) l);
				}
			} else if (o instanceof String) {
				return Integer.valueOf((String) o);
			} else if (o instanceof Integer) {
				return (Integer) o;
			} else {
				throw new NumberFormatException("Cannot convert to int: " + o);
			}
		}

		@Override
		public String toString() {
			return "Thumb:" + this.mThumbnailUrl + " as " + this.mThumbnailMimetype + "  Content:" + this.mContentUrl + " as " + this.mContentMimetype;
		}
	}

	/* Cursor Related */
	public static List<Message> fromCursor(Cursor c, boolean showPartialMessages) {
		ArrayList<Message> msgs = new ArrayList<>();
		// An empty cursor returns before moveToFirst and before the column lookups, so a missing
		// column only throws when there are rows.
		if (c.getCount() == 0) {
			return msgs;
		}
		c.moveToFirst();

		// getColumnIndexOrThrow makes any missing column fail the whole call with
		// IllegalArgumentException.
		int idx_body = c.getColumnIndexOrThrow("msg_body");
		int idx_bodyMimetype = c.getColumnIndexOrThrow("msg_body_mimetype");
		int idx_bodyType = c.getColumnIndexOrThrow("msg_body_type");
		int idx_state = c.getColumnIndexOrThrow("msg_state");
		int idx_deliv = c.getColumnIndexOrThrow("delivered_ts_list");
		int idx_read = c.getColumnIndexOrThrow("read_ts_list");
		int idx_sentts = c.getColumnIndexOrThrow("sent_ts");
		int idx_senderAddr = c.getColumnIndexOrThrow("sender_addr");
		int idx_senderId = c.getColumnIndexOrThrow("sender_id");
		int idx_roomId = c.getColumnIndexOrThrow("room_id");
		int idx_messageId = c.getColumnIndexOrThrow("msg_id");
		int idx_uploadedAttachments = c.getColumnIndexOrThrow("uploaded_attachments_json");
		int idx_localRemoteAttachments = c.getColumnIndexOrThrow("local_remote_attachment_uris");
		int idx_userlistVer = c.getColumnIndexOrThrow("userlist_ver");
		int idx_uploadAttachmentState = c.getColumnIndexOrThrow("upload_attachment_state");
		int partialMessageCount = 0;
		AttachmentUploadState[] attachmentUploadStates = AttachmentUploadState.values();
		while (!c.isAfterLast()) {
			Message cur = new Message(c.getString(idx_senderAddr),
					c.getString(idx_senderId),
					c.getString(idx_roomId),
					c.getString(idx_body),
					c.getString(idx_bodyMimetype),
					c.getString(idx_userlistVer)
					);
			// State and upload state are stored as enum ordinals. A number outside the range of
			// ordinals throws ArrayIndexOutOfBoundsException.
			cur.setMessageState(MessageState.values()[c.getInt(idx_state)]);
			// The delivered and read columns hold JSON objects mapping UCID to timestamp, and both
			// are merged into the same Feedback entries.
			cur.setDeliveredTsList(c.getString(idx_deliv));
			cur.setReadTsList(c.getString(idx_read));
			cur.setBodyType(c.getString(idx_bodyType));
			cur.setSentTimestamp(c.getLong(idx_sentts));
			// Replaces the id generated by the constructor, so equality and the global id match
			// the stored message.
			cur.setMessageId(c.getString(idx_messageId));
			cur.setUploadState(attachmentUploadStates[c.getInt(idx_uploadAttachmentState)]);
			// Bad attachments JSON is logged and the row is still returned, possibly with a partly
			// filled attachment array.
			try {
				cur.setAttachmentsFromJson(c.getString(idx_uploadedAttachments));
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Cannot set attachments from JSON : " + e);
			}
			try {
				String localRemoteUris = c.getString(idx_localRemoteAttachments);
				if (localRemoteUris != null) {
					// Parses the shape written by getLocalRemoteAttachmentsAsJson. JSONObject.NULL
					// marks a Uri not yet uploaded and is restored as a null value. Any failure
					// stops reading the remaining pairs for this row but keeps the message.
					JSONArray array = new JSONArray(localRemoteUris);
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						Iterator<?> keys = o.keys();
						while (keys.hasNext()) {
							String k = (String) keys.next();
							Uri key = Uri.parse(k);
							Uri val;
							if (o.get(k) == null || o.get(k) == JSONObject.NULL) {
								val = null;
							} else {
								val = Uri.parse((String) o.get(k));
							}
							cur.setLocalRemoteUriMapping(key, val);
						}
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Cannot set local attachment uris: " + e);
			}

			// PARTIAL rows are dropped and counted for the log line, unless showPartialMessages is
			// set.
			if (showPartialMessages || cur.getMessageState() != MessageState.PARTIAL) {
				// In a self chat each SENT row yields two entries: an INCOMING copy is added
				// first, then the original. Both share the global id, so equals treats them as the
				// same message, and they share the feedback map and attachment structures.
				if (GlowPathUtils.isSelfChat(cur.getRoomId())) {
					if (cur.getMessageState() == MessageState.SENT) {
						// Self chat messages are implicitly incoming.
						Message rcvMsg = new Message(cur);
						rcvMsg.setMessageState(MessageState.INCOMING);
						msgs.add(rcvMsg);
					}
				}
				msgs.add(cur);
			} else {
				partialMessageCount += 1;
			}
			c.moveToNext();
		}
		Log.d(LOG_TAG, "Message.fromCursor produced " + msgs.size() + " entries - omitting "
				+ partialMessageCount + " partial messages.");

		return msgs;
	}

	/**
	 * @return A global ID for a message, i.e., messageId + senderId + roomId
	 */
	public static String getGlobalMessageId(String messageId, String senderId, String roomId) {
		return messageId + senderId + roomId;
	}

	/**
	 * Gets attachment type from the uri
	 * @param uri the uri to get the type of
	 * @return Attachment.TYPE_**, or null
	 */
	public static String getAttachmentTypeFromUri(Context context, Uri uri) {
		String type = null;
		// Custom schemes decide the type without a mimetype lookup. Otherwise the mimetype's major
		// part decides: 'video/mp4' gives TYPE_VIDEO and 'application/pdf' gives TYPE_FILE. A null
		// mimetype gives TYPE_FILE only for file Uris and null for any other scheme.
		if (uri.getScheme().equals("geo")) {
			type = Attachment.TYPE_LOCATION;
		} else if (uri.getScheme().equals("contact")) {
			type = Attachment.TYPE_CONTACT;
		} else if (uri.getScheme().equals("sticker")) {
			type = Attachment.TYPE_STICKER;
		} else {
			String mimetype = UriUtils.getMimetypeFromUri(context, uri);
			if (mimetype == null) {
				if (uri.getScheme().equals("file")) {
					type = Attachment.TYPE_FILE;
				}
			} else if (mimetype.startsWith("image/")) {
				type = Attachment.TYPE_IMAGE;
			} else if (mimetype.startsWith("audio/")) {
				type = Attachment.TYPE_AUDIO;
			} else if (mimetype.startsWith("video/")) {
				type = Attachment.TYPE_VIDEO;
			} else if (!TextUtils.isEmpty(mimetype)) {
				type = Attachment.TYPE_FILE;
			}
		}
		return type;
	}

	public static String getHumanReadableAttachmentType(String attType, Context c) {
		// Unknown or null types fall back to the literal '???'.
		String type = "???";
		if (Attachment.TYPE_IMAGE.equals(attType)) {
			type = c.getString(R.string.attachment_image);
		} else if (Attachment.TYPE_AUDIO.equals(attType)) {
			type = c.getString(R.string.attachment_audio);
		} else if (Attachment.TYPE_VIDEO.equals(attType)) {
			type = c.getString(R.string.attachment_video);
		} else if (Attachment.TYPE_LOCATION.equals(attType)) {
			type = c.getString(R.string.attachment_location);
		} else if (Attachment.TYPE_CONTACT.equals(attType)) {
			type = c.getString(R.string.attachment_contact);
		} else if (Attachment.TYPE_FILE.equals(attType)) {
			type = c.getString(R.string.attachment_file);
		} else if (Attachment.TYPE_STICKER.equals(attType)) {
			type = c.getString(R.string.attachment_sticker);
		}
		return type;
	}

	/**
	 * Do not render this Message; preferably don't store it at all.
	 */
	public static boolean shouldIgnore(Message msg) {
		if (msg == null) {
			Log.w(LOG_TAG, "shouldIgnore(Message) got a null object. Hrm.");
			return true;
		}

		String bodyType = msg.getBodyType();

		// A null or empty body type is accepted. A non-empty one outside the four known values
		// drops the message.
		if (!TextUtils.isEmpty(bodyType)) {
			String[] knownBodyTypes = {
					BODY_TYPE_CALL_LOG,
					BODY_TYPE_NOTICE,
					BODY_TYPE_ROOM_METADATA,
					BODY_TYPE_METADATA_CHANGE
			};
			boolean found = false;
			for (String know : knownBodyTypes) {
				if (know.equals(bodyType)) {
					found = true;
					break;
				}
			}

			if (!found) {
				Log.w(LOG_TAG, "Unknown body type " + bodyType + " - Dropping message.");
				return true;
			}
		}

		// Membership messages announcing a join are hidden; the comparison ignores case, so
		// 'joined' and 'JOINED' both match. A body that fails to parse is logged, and the message
		// is kept.
		if (msg.isRoomMetadata()) {
			try {
				JSONObject messageBodyJSON = new JSONObject(msg.getBody());
				String membership = messageBodyJSON.getString(Message.KEY_MESSAGE_MEMBERSHIP);
				if (membership.equalsIgnoreCase(Membership.JOINED.name())) {
					// Don't show me joined room metadata messages
					return true;
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Failed to parse room metadata: " + e);
			}

		}

		return false;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode both use the global id. Changing the message id through
		// setMessageId while the message sits in a hash-based collection therefore breaks lookups
		// of it.
		return o instanceof Message && ((Message) o).getGlobalId().equals(this.getGlobalId());
	}

	@Override
	public int hashCode() {
		return this.getGlobalId().hashCode();
	}
}
