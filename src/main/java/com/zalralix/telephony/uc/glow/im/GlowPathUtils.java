package com.zalralix.telephony.uc.glow.im;

import android.net.Uri;
import android.text.TextUtils;

import com.zalralix.telephony.uc.contacts.ContactGroup;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowCredentials.HttpAccessMethod;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils.GlowPath.GlowPathType;
import com.zalralix.telephony.uc.glow.im.GlowRequest.RequestCategory;
import com.zalralix.telephony.uc.glow.im.GlowRequest.RequestType;
import com.zalralix.telephony.uc.glow.im.Room.RoomMember.Membership;
import com.zalralix.telephony.uc.logging.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  A class to contain intelligence about paths used in Glow. Also contains
 *  the related enumerations.
 */
public class GlowPathUtils {

    public static final String LOG_TAG = "GlowPathUtils";

    public static enum SenderAddress {
        /**
         * Each encoding is a prefix. All but UNKNOWN start with "uc+", which is how encode and
         * decode tell an encoded address from a raw one.
         */
        UC_MSISDN("uc+msisdn:"), UC_IRC("uc+irc:"), UC_SMS("uc+sms:"), UNKNOWN(".");

        private String mEncoding;

        SenderAddress(String encoding) {
            mEncoding = encoding;
        }

        public String getEncoding() {
            return mEncoding;
        }
    }

    public static enum SubscriptionFolder {
        NONE, ROOMS, STATE
    }

    /**
     * mType stays null and mFields empty until analyseGlowPath fills them. The order of mFields
     * follows the order of the segments in the path.
     */
    public static class GlowPath {
        public static enum GlowPathType {
            MESSAGE_WITH_BODY, DELIVERY_RECEIPT, READ_RECEIPT, NEW_ROOM, SUBSCRIPTION,
            TYPING_NOTIFICATION, PRESENCE, ROOM_METADATA_TOPIC, ROOM_METADATA_USERS,
            ROOM_METADATA_GROUP_ICON, ROOM_PAGINATION_VERSION, CONTACT_GROUP, INITIAL_SYNC,
            ROOM_NOTIFICATION_SETTINGS, CLEAR_MESSAGES, CLEAR_SINGLE_MESSAGE,
            PRESENCE_PRIVACY_MODE_SETTING, HIDE_ROOM
        }
        public GlowPathType mType;
        // A path will have some number of fields, such as a room id, message id, etc
        public ArrayList<String> mFields = new ArrayList<String>();
        @Override
        public String toString() {
            String description;
            // Example output: "TYPING_NOTIFICATION :  [OneToOne/a:b]  [a] ".
            if (mType == null) {
                description = "NO TYPE : ";
            } else {
                description = mType.name() + " : ";
            }
            for (String field : mFields) {
                description += " ["+field+"] ";
            }
            return description;
        }
    }

    public static boolean isGlowUrl(String url) {
        if (url == null) return false;
        Uri test = Uri.parse(url);
        return isGlowUrl(test);
    }

    public static boolean isGlowUrl(Uri check) {
        Uri glow = Uri.parse(baseUrl());
        // Only the hosts are compared, so scheme, port and path are ignored.
        if (glow.getHost().equals(check.getHost())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These values are offsets, not positions in mFields. analyseGlowPath adds each one to a fixed
     * base (4, 5, 6, 7 or 9) to index the split path, where element 0 is the empty string before
     * the first '/'. Changing a value changes which segment is read.
     */
    public final static int PATH_ROOM_ID = 0;  // /uc/rooms/v2/<ROOM_ID>/
    public final static int PATH_ROOM_SENDER_ID = 1;  // /uc/rooms/v2/<ROOM_ID>/feedback/<SENDER_ID>/...
    public final static int PATH_CONTACT_GROUP_UCID = 0; // /uc/userdata/<UCID>/groups...
    public final static int PATH_CONTACT_GROUP_GROUP_ID = 1; // /uc/userdata/<UC_id>/groups/<GROUP_ID>/...
    public final static int PATH_ROOM_MESSAGE_ID = 2;  // /uc/rooms/v2/<ROOM_ID>/feedback/<SENDER_ID>/<MESSAGE_ID>/...
    public final static int PATH_ROOM_MESSAGE_RESPONSE_SENDER_ID = 3;  // /uc/rooms/v2/<ROOM_ID>/feedback/<SENDER_ID>/<MESSAGE_ID>/<FEEDBACK_SENDER_ID>/
    public final static int PATH_ROOM_MESSAGE_RESPONSE_SENDER_ID_DEVICE_ID = 4;  // /uc/rooms/v2/<ROOM_ID>/feedback/<SENDER_ID>/<MESSAGE_ID>/<FEEDBACK_SENDER_ID>/<FEEDBACK_DEVICE_ID>/
    public final static int PATH_USERS_NEW_ROOM_ID = 0; // /uc/users/<GLOW_IDENTITY>/rooms/<ROOM_ID>
    public final static int PATH_ROOM_METADATA_MEMBERSHIP_STATE = 1; // /uc/rooms/v2/<ROOM_ID>/metadata/users/[invited|joined]/<MEMBERS_GLOW_IDENTITY>
    public final static int PATH_ROOM_METADATA_MEMBERSHIP_STATE_UCID = 2; // /uc/rooms/v2/<ROOM_ID>/metadata/users/[invited|joined]/<MEMBERS_GLOW_IDENTITY>
    public final static int PATH_USERS_NEW_SUBSCRIPTION = 0;
    // The bot id to receive presence updates
    public final static int PATH_BOTS_PRESENCE_UCID = 0; // /uc/bots/presence/output/<BOT_UCID>/state
    // The user whose presence privacy setting is addressed
    public final static int PATH_BOTS_PRESENCE_PRIVACY_UC_ID = 0; // uc/bots/presence/users/<USER_UCID>/settings
    // The fields for the folder to receive room notifications
    public final static int PATH_BOTS_PUSHBOT_ROOM_ID = 0; // /uc/bots/pushbot/users/<USER_UCID>/rooms/<ROOM_ID>

    // The path contents to hide rooms
    public final static int PATH_HIDE_ROOM_ROOM_ID = 0; // /uc/users/<USER_UCID>/hide/rooms/v2/<USER_UCID>/<ROOM_ID>

    // The the path for clearing messages, used to isolate messages using their glow uri.
    public final static int PATH_CLEARED_MESSAGE_ROOM_ID = 0; // /uc/cleared/<USER_UCID>/uc/rooms/v2/<ROOM_ID>/messages/<SENDER_ID>/<MESSAGE_ID>
    public final static int PATH_CLEARED_MESSAGE_SENDER_ID = 1;
    public final static int PATH_CLEARED_MESSAGE_MESSAGE_ID = 2;

    static public String baseUrl() {
        return LoginManager.getInstance().getGlowEndpoint();
    }

    /**
     * Create a full, absolute URL to access on the Glow SDS browser. The relativeUrl
     * *should* be something like "/uc/v2/..."
     * @param relativeUrl
     * @return
     */
    static public String absoluteUrl(String relativeUrl) {
        // The relative path is appended with no separator added, so it should start with '/'.
        return LoginManager.getInstance().getGlowEndpoint() + relativeUrl;
    }

    /**
     * Verify that an url is a Glow url, and request raw data if it is.
     * @param possibleGlowUrl The url of the item to request
     * @param wantRaw True if the caller wants raw data, false otherwise
     * @return The requested URL (with appended "?raw=true" if needed) or null if it's not a Glow URL
     */
    static public String verifyAndRequestRaw(String possibleGlowUrl, boolean wantRaw) {
        // "?raw=true" is appended as-is, so the URL is expected to carry no query yet. A null URL
        // gives null.
        if (isGlowUrl(possibleGlowUrl)) {
            return possibleGlowUrl + (wantRaw ? "?raw=true" : "");
        } else {
            return null;
        }
    }

    /**
     * Create a full, absolute URL to access on the Glow SDS browser. The relativeUrl
     * *should* be something like "/uc/v2/..."
     * @param relativeUrl
     * @param raw True to add "?raw=true" to the end of the URL
     * @return
     */
    static public String absoluteUrl(String relativeUrl, boolean raw) {
        return LoginManager.getInstance().getGlowEndpoint() + relativeUrl + (raw ? "?raw=true" : "");
    }

    /**
     * Create a password header, supplying a user's access token.
     * @param accessToken the user's access token.
     * @return pair of name and value variables.
     */
    static public NameValuePair getAccessTokenAsHeader(String accessToken) {
        // The token is sent as a Cookie header value named access_token.
        return new BasicNameValuePair("Cookie", "access_token="+accessToken);
    }

    /**
     * Return an instantiated GlowCredentials object based on the URL supplied. This
     * collects together the information we need to perform a HTTP or WebSockets connection.
     * @param url
     * @param token
     * @param glowObjectId
     * @param actingId
     * @param requestMethod
     * @return
     */
    static public GlowCredentials getCredentialsFor(String url,
            String token, String glowObjectId,
            String actingId, HttpAccessMethod requestMethod) {
        return new GlowCredentials(url, token, glowObjectId, actingId,
                requestMethod);
    }

    /**
     * Create the Glow Request to enable or disable presence notifications for the target user.
     *
     * @param ucIdentity The user's identity to use in the request.
     * @param contactUcid The ucid of the contact to add to the user's presence notification list.
     * @param start Should inform of presence changes or not.
     * @return the resulting Glow Request.
     */
    static public GlowRequest createRequestForPresenceSubscription(String ucIdentity,
                                                                   String contactUcid,
                                                                   boolean start) {
        String relative = "/uc/bots/presence/output/" + contactUcid + "/state";
        // The target path becomes a single dotted segment. Example: contact "c1" gives
        // ".uc.bots.presence.output.c1.state" under ".../subs/state/presence/", while the body
        // holds the undotted target.
        String specialPath = relative.replaceAll("/", ".");
        String path = "/uc/users/" + ucIdentity + "/subs/state/presence/" + specialPath;

        // Create the request; PUT starts the subscription, DELETE ends it.
        GlowRequest gr;
        gr = new GlowRequest(path, "text/plain", relative);
        if (start) {
            gr.setType(RequestType.PUT);
        } else {
            gr.setType(RequestType.DELETE);
        }
        gr.setCategory(RequestCategory.PRESENCE_SUBSCRIPTION);

        return gr;
    }

    /**
     * The Glow request to fetch the status of a contact immediately
     */
    static public GlowRequest createRequestForPresenceData(String destinationUcid) {
        String path = "/uc/bots/presence/output/" + destinationUcid + "/state";

        GlowRequest gr = new GlowRequest(path, null, null,
                                         GlowRequest.RequestType.GET,
                                         GlowRequest.RequestCategory.PRESENCE);
        return gr;
    }

    /**
     * The Glow request to inform other clients that we're typing or not typing.
     */
    public static GlowRequest createRequestForTypingNotification(String ourUcid, String roomId, boolean isTyping) {
        String path = "/uc/rooms/v2/" + roomId + "/typing/" + ourUcid;
        JSONObject typingJson = new JSONObject();
        // When not typing, the body is the empty object "{}". When typing, it holds the current
        // time in milliseconds under "typing".
        if (isTyping) {
            try {
                typingJson.put("typing", new Date().getTime());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot insert ts into typing json: " + e);
                // Returns null on JSON failure, so callers must check for it.
                return null;
            }
        }
        return new GlowRequest(path, "application/json", typingJson.toString(),
                RequestType.PUT, RequestCategory.TYPING_NOTIFICATION);
    }

    /**
     * The Glow request to send a delivery reciept to another device. Responding
     * with this means that we've received a message on our client.
     */
    public static GlowRequest createRequestForDeliveryReciept(String ourUcid,
            String senderUcid, String destCommRoomId,
            String messageId, String destDeviceId) {
        String deliverPath = "/uc/rooms/v2/" + destCommRoomId + "/feedback/"+senderUcid+"/"+messageId+"/"+ourUcid+"/"+destDeviceId+"/received";
        return new GlowRequest(deliverPath, "application/json", "{}",
                RequestType.PUT, RequestCategory.DELIVERY_RECIEPT);
    }

    /**
     * The Glow request to send a read reciept to another device. This means we've
     * actually opened the message to read it.
     */
    public static GlowRequest createRequestForReadReciept(String ourUcid,
            String senderUcid, String destCommRoomId,
            String messageId, String destDeviceId) {
        String deliverPath = "/uc/rooms/v2/" + destCommRoomId + "/feedback/"+senderUcid+"/"+messageId+"/"+ourUcid+"/"+destDeviceId+"/read";
        return new GlowRequest(deliverPath, "application/json", "{}",
                RequestType.PUT, RequestCategory.READ_RECIEPT);
    }

    /**
     * The Glow request to send a new communication room between two (or more) users
     *
     * @param destUcid The "to" destination user that is our other participant.
     * @param roomId The id of the room.
     * @param senderAddress The sender address to put in the request.
     */
    public static GlowRequest createRequestForNewRoom(String destUcid, String roomId, String senderAddress) {
        String path = "/uc/users/" + destUcid + "/rooms/v2/" + roomId;
        return new GlowRequest(path,
                "application/json", "{\"senderAddress\":" + JSONObject.quote(senderAddress) + "}",
                RequestType.PUT, RequestCategory.UNKNOWN);
    }

    /**
     * The Glow request to make a request for updating a room topic
     */
    public static GlowRequest createRequestForRoomTopic(Room room) {
        String path = "/uc/rooms/v2/" + room.getRoomId() + "/metadata/topic";
        return new GlowRequest(path, "text/plain", room.getTopic(),
                RequestType.PUT, RequestCategory.TOPIC_UPDATE);
    }

    /**
     * The Glow request to update a group icon
     */
    public static GlowRequest createRequestForRoomIcon(String roomId,
            String remoteIconUrl, int width, int height) {
        String path = "/uc/rooms/v2/" + roomId + "/metadata/group_icon";
        JSONObject body = new JSONObject();
        try {
            // Width and height are left out unless they are positive. On a JSONException the
            // request is still built with whatever was put before the failure.
            if (width > 0) {
                body.put("w", width);
            }
            if (height > 0) {
                body.put("h", height);
            }
            body.put("icon_url", remoteIconUrl);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot createRequestForRoomIcon: " + e);
        }
        return new GlowRequest(path, "application/json", body.toString(),
                RequestType.PUT, RequestCategory.UNKNOWN);
    }

    /**
     * The Glow request to delete a single message.
     */
    public static GlowRequest createRequestForMessageDeletion(String ucid, String roomId, String messageId, String senderId) {
        // The cleared tree mirrors the message's own room path under "/uc/cleared/<ucid>";
        // analyseGlowPath reads this back as CLEAR_SINGLE_MESSAGE.
        String path = "/uc/cleared/" + ucid + "/uc/rooms/v2/" + roomId + "/messages/" + senderId + "/" + messageId;
        return new GlowRequest(path, "application/json", "{}", RequestType.PUT, RequestCategory.UNKNOWN);
    }

    /**
     * The Glow request to remove all messages in a room.
     */
    public static GlowRequest createRequestForMessageDeletion(String ucid, String roomId) {
        String path = "/uc/cleared/" + ucid + "/uc/rooms/v2/" + roomId + "/messages";
        // Clearing a whole room records the current time in milliseconds as "ts" instead of naming
        // messages.
        return new GlowRequest(path, "application/json", "{\"ts\":" + System.currentTimeMillis() + "}", RequestType.PUT, RequestCategory.UNKNOWN);
    }

    /**
     * The Glow request to send a change to a contact group
     */
    public static GlowRequest createRequestForContactGroup(
            String glowObjectIdentity, String groupId, RequestType delete) {
        // The request type is passed through unchanged whatever the parameter name says, and no
        // body or content type is set.
        String path = "/uc/userdata/" + glowObjectIdentity + "/groups/" + groupId + "/list";
        GlowRequest greq = new GlowRequest(path, null, null, delete, RequestCategory.CONTACT_GROUP);
        return greq;
    }

    /**
     * The Glow request to send a contact group with members.
     */
    public static GlowRequest createRequestForContactGroup(
            String glowObjectIdentity, ContactGroup group) {
        String path = "/uc/userdata/" + glowObjectIdentity + "/groups/" + group.getGroupId() + "/list";
        GlowRequest req = new GlowRequest(path, "application/json", group.getJSONRepresentation(), RequestType.PUT, RequestCategory.CONTACT_GROUP);
        return req;
    }

    /**
     * The Glow request to send a change to a room's notification settings
     * @param glowObjectIdentity ourselves
     * @param roomId the room to set it for
     * @param isEnablePushNotifications are push notifications enabled
     * @param isDisplaybody can the body of a message be shown
     */
    public static GlowRequest createRequestForRoomNotification(
            String glowObjectIdentity, String roomId, String sound, boolean isEnablePushNotifications, boolean isDisplaybody) {
        // /uc/bots/pushbot/users/<USER_UCID>/rooms/<ROOM_ID>
        String path = "/uc/bots/pushbot/users/" + glowObjectIdentity + "/rooms/" + roomId;
        JSONObject body = new JSONObject();
        try {
            body.put("enable", isEnablePushNotifications);
            body.put("displayBody", isDisplaybody);
            // sound is left out of the body when it is null.
            if (sound != null) {
                body.put("sound", sound);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to create json for room notification: " + e);
        }
        GlowRequest greq = new GlowRequest(path, "application/json", body.toString(), RequestType.PUT, RequestCategory.UNKNOWN);
        return greq;
    }

    /**
     * The Glow request to retrieve the room notification settings for a room. This will either return a downloadable
     * GlowObject containing the relevant json, or a 404 error.
     * @param glowObjectIdentity ourselves
     * @param roomId the room to set it for
     */
    public static GlowRequest createRequestForRoomNotification(
            String glowObjectIdentity, String roomId) {
        String path = "/uc/bots/pushbot/users/" + glowObjectIdentity + "/rooms/" + roomId;
        GlowRequest greq = new GlowRequest(path, null, null, RequestType.GET, RequestCategory.UNKNOWN);
        return greq;
    }

    /**
     * The Glow request to change the user's presence privacy mode
     * @param glowObjectIdentity ourselves
     * @param isPresenceEnabled should we be seen
     */
    public static GlowRequest createRequestForPresencePrivacyMode(
            String glowObjectIdentity, boolean isPresenceEnabled) {
        String path = getPresenceSettingUrl(glowObjectIdentity);
        JSONObject body = new JSONObject();
        try {
            body.put("enabled", isPresenceEnabled);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to create json for presence privacy mode: " + e);
        }
        GlowRequest greq = new GlowRequest(path, "application/json", body.toString(), RequestType.PUT, RequestCategory.UNKNOWN);
        return greq;
    }

    /**
     * Get a Glow path relative to our profile
     * @param absUrl assumed to be a glow url
     * @return relative portion of the url, such that it has base Uri removed but retains the first '/'
     */
    public static String getRelativePath(String absUrl) {
        String encoded = absUrl;
        // Only a URL under the current endpoint is stripped, and only then is the query removed.
        // Example: endpoint + "/uc/x?raw=true" gives "/uc/x"; any other URL comes back unchanged,
        // query included.
        if (absUrl.startsWith(baseUrl())) {
            encoded = absUrl.substring(baseUrl().length());
            if (encoded.contains("?")) {
                encoded = encoded.substring(0, encoded.indexOf("?"));
            }
            return encoded;
        } else {
            return encoded;
        }
    }

    /**
     * The Glow request to remove yourself from a room
     *
     * @param ourUcid The ucid representing our self.
     * @param roomToLeave The room we want to leave.
     * @return The requests to do it.
     */
    public static List<GlowRequest> createRequestsForLeavingRoom(Room roomToLeave, String ourUcid) {
        ArrayList<GlowRequest> glowRequests = new ArrayList<GlowRequest>();

        // Delete ourselves from the room metadata
        String path = "/uc/rooms/v2/" + roomToLeave.getRoomId() + "/metadata/users/invited/" + ourUcid;
        // Both the invited and the joined entries are deleted, so no membership entry of ours is
        // left in either state.
        glowRequests.add(new GlowRequest(path, null, null,
                RequestType.DELETE, RequestCategory.ROOM_LEAVE));

        path = "/uc/rooms/v2/" + roomToLeave.getRoomId() + "/metadata/users/joined/" + ourUcid;
        glowRequests.add(new GlowRequest(path, null, null,
                RequestType.DELETE, RequestCategory.ROOM_LEAVE));

        // Delete our room notification of the room
        path = "/uc/users/" + ourUcid + "/rooms/v2/" + roomToLeave.getRoomId();
        glowRequests.add(new GlowRequest(path, null, null,
                RequestType.DELETE, RequestCategory.ROOM_LEAVE));

        // Delete the sub to the room
        path = "/uc/users/" + ourUcid + "/subs/rooms/.uc.rooms.v2."
                                        + roomToLeave.getRoomId().replace("/", ".") + ".";
        // The subscription key is the room folder "/uc/rooms/v2/<room>/" with every '/' written as
        // '.', the same form createNewSubscription builds. Example: room "OneToOne/a:b" gives
        // ".uc.rooms.v2.OneToOne.a:b.".
        glowRequests.add(new GlowRequest(path, null, null,
                RequestType.DELETE, RequestCategory.ROOM_LEAVE));

        return glowRequests;
    }

    public static GlowRequest createRequestForHidingRoom(String ucid, String roomId) {
        // Mark the room as hidden
        String path = "/uc/users/" + ucid + "/hide/rooms/v2/" + roomId;
        return new GlowRequest(path, "application/json", "{\"ts\":" + System.currentTimeMillis() + "}", RequestType.PUT, RequestCategory.UNKNOWN);
    }

    /**
     * Encode the sender address into a form we can send in the senderAddress field of a message
     * @param address The original sender address for the message
     * @param type The address type for the message
     * @return address encoded in to the senderAddress form
     */
    public static String encodeSenderAddress(String address, SenderAddress type) {
        // Null in gives null out. Anything already starting with "uc+" is returned unchanged, so
        // encoding twice never adds a second prefix.
        String ours = null;
        if (address != null) {
            ours = address;
            // For MSISDN a single leading '+' is dropped, but a lone "+" is kept. Example: "+4412"
            // gives "uc+msisdn:4412"; with UNKNOWN, "abc" gives ".abc".
            if (type == SenderAddress.UC_MSISDN) {
                // Check for a leading + if it's an msisdn.
                if (ours.startsWith("+") && ours.length() > 1) {
                    ours = ours.substring(1);
                }
            }
            if (!ours.startsWith("uc+")) {
                ours = type.getEncoding() + ours;
            }
        }
        return ours;
    }

    /**
     *
     * Return the address type for a given address
     *
     * @param senderAddress
     * @return The type of the senderAddress
     */
    public static SenderAddress getSenderAddressType(String senderAddress) {
        // UNKNOWN is skipped so its "." prefix is never tested. A "uc+" address with no known
        // prefix, or any other address, yields UNKNOWN.
        if (senderAddress != null && senderAddress.startsWith("uc+")) {
            for (SenderAddress dec : SenderAddress.values()) {
                if (dec != SenderAddress.UNKNOWN
                        && senderAddress.startsWith(dec.getEncoding())) {
                    return dec;
                }
            }
            return SenderAddress.UNKNOWN;
        }
        return SenderAddress.UNKNOWN;
    }

    /**
     * Decode the sender address into a form we can show in the app
     * @param encodedAddress The senderAddress form
     * @return address decoded in to it original form (best attempt)
     */
    public static String decodeSenderAddress(String encodedAddress) {
        if (encodedAddress != null && encodedAddress.startsWith("uc+")) {
            for (SenderAddress dec : SenderAddress.values()) {
                // UNKNOWN's "." can never match here because the address starts with "uc+". For
                // MSISDN the '+' removed by encodeSenderAddress is put back: "uc+msisdn:4412"
                // gives "+4412".
                if (encodedAddress.startsWith(dec.getEncoding())) {
                    String originalAddr = encodedAddress.substring(dec.getEncoding().length());
                    if (dec == SenderAddress.UC_MSISDN && !originalAddr.startsWith("+")) {
                        originalAddr = "+" + originalAddr;
                    }
                    return originalAddr;
                }
            }
            Log.w(LOG_TAG, "Unrecognised encoded sender address: " + encodedAddress);
            // If in doubt, just return a string we can show.
            int first = encodedAddress.indexOf(":");
            String decodedAddr = encodedAddress;
            // The fallback keeps what follows the first ':', so "uc+foo:bar" gives "bar". With no
            // ':', or nothing after it, the encoded string is returned whole.
            if (first != -1 && first + 1 < encodedAddress.length()) {
                decodedAddr = encodedAddress.substring(first + 1);
            }
            return decodedAddr;
        } else {
            return encodedAddress;
        }
    }

    public static String getCachedFileName(Uri glowUri, String suffix) {
        // All path segments are joined with '-', then the last segment is appended again. Example:
        // "/uc/content/a/b/f1" with ".jpg" gives "uc-content-a-b-f1-f1.jpg".
        String glowFileName = glowUri.getLastPathSegment();
        StringBuilder fileNameBuilder = new StringBuilder();
        for (String part : glowUri.getPathSegments()) {
            fileNameBuilder.append(part).append("-");
        }
        fileNameBuilder.append(glowFileName);
        if (!TextUtils.isEmpty(suffix)) {
            fileNameBuilder.append(suffix);
        }

        // Truncation keeps the end, so the last segment and the suffix survive and the name never
        // exceeds 127 characters.
        if (fileNameBuilder.length() > 127) {
            // Keep only the last 127 characters
            fileNameBuilder = new StringBuilder(fileNameBuilder.substring(fileNameBuilder.length() - 127));
        }

        return fileNameBuilder.toString();
    }

    /**
     * Take a relative path remove any extra fields and return a valid room id for it
     *
     * @param path Relative path that may or may not point to somewhere in a room
     * @return the room id or null depending on whether the path points to somewhere in a room
     */
    public static String getRoomIdFromPath(final String path) {
        // Only a path of exactly the room folder's depth yields an id.
        // "/uc/rooms/v2/OneToOne/a:b", with or without a trailing '/', gives "OneToOne/a:b"; any
        // deeper or shallower path gives null.
        String[] elements = path.split("/");
        if (elements.length == 6 && elements[1].equals("uc") && elements[2].equals("rooms")
                && elements[3].equals("v2")) {
            return elements[PATH_ROOM_ID + 4] + "/" + elements[PATH_ROOM_ID + 5];
        } else {
            return null;
        }
    }

    /**
     * Convert the string representations of membership state to our
     * internal version
     *
     * @return The correct membership state
     */
    public static Membership getMembershipState(final String state, final String error, boolean isSelf) {
        // A null error, or the literal string "null", counts as removal of the entry. Removal from
        // joined is LEFT for ourselves and KICKED for others; removal from invited is always
        // KICKED. Any other state returns null, and a null state throws NullPointerException.
        boolean deleted = error == null || error.equals("null");
        Membership whatHappened = null;
        if (state.equals("joined") ) {
            if (deleted) {
                if (isSelf) {
                    whatHappened = Membership.LEFT;
                } else {
                    whatHappened = Membership.KICKED;
                }
            } else {
                whatHappened = Membership.JOINED;
            }
        } else if (state.equals("invited")) {
            if (deleted) {
                whatHappened = Membership.KICKED;
            } else {
                whatHappened = Membership.INVITED;
            }
        }
        return whatHappened;
    }

    /**
     * The Glow request to add a user to a room
     * @return the request to perform this or null if it can't be done
     */
    public static GlowRequest createRequestForRoomMetadata(Room room, String usersToOperateOn, String addressEncodedSender, Membership membership) throws JSONException {
        // Only INVITED and JOINED map to a path segment; any other membership logs and returns
        // null. A null addressEncodedSender instead throws JSONException, so callers must handle
        // both outcomes.
        String membershipType = null;
        // There are different paths to say "membership".
        switch (membership) {
            case INVITED:
                membershipType = "invited";
                break;
            case JOINED:
                membershipType = "joined";
                break;
            default:
                Log.e(LOG_TAG, "Unrecognised mapping from membership " + membership.name() + " to path.");
                return null;
        }
        String path = "/uc/rooms/v2/" + room.getRoomId() + "/metadata/users/" + membershipType + "/" + usersToOperateOn;
        JSONObject body = new JSONObject();
        if (addressEncodedSender != null) {
            // The sender goes through MSISDN encoding, so "+4412" becomes "uc+msisdn:4412", while
            // an already "uc+"-prefixed address is sent unchanged.
            body.put("senderAddress", encodeSenderAddress(addressEncodedSender, SenderAddress.UC_MSISDN));
        } else {
            throw new JSONException("Null msisdn");
        }
        GlowRequest greq = new GlowRequest(path, "application/json", body.toString());
        return greq;
    }

    /**
     * The Glow request to subscribe to either the rooms or state arm of things
     * @param glowObjectIdentity the identity of the Glow profile
     * @param contentLocation the content vertical to subscribe to
     * @param folder The folder we should check, or the empty string
     * @param initialSync true if this is for an initial sync
     * @param symlink true if we should follow symlinks
     * @return
     */
    public static GlowRequest createNewSubscription(String glowObjectIdentity, String contentLocation,
            SubscriptionFolder folder, boolean initialSync, boolean symlink) {
        // A null folder throws NullPointerException at the switch.
        String folderRelative = "";
        switch (folder) {
            case NONE:
                folderRelative = "";
                break;
            case ROOMS:
                folderRelative = "rooms/";
                break;
            case STATE:
                folderRelative = "state/";
                break;
        }
        String specialPath = contentLocation.replaceAll("/", ".");
        // The target is flattened into one segment by replacing '/' with '.'. Example: ucid "u1",
        // contentLocation "/uc/rooms/v2/", ROOMS and not an initial sync give
        // "/uc/users/u1/subs/rooms/.uc.rooms.v2.".
        String path = "/uc/users/" + glowObjectIdentity
                + "/" + (initialSync ? "initialsync" : "subs")
                + "/" + folderRelative
                + specialPath;
        // The body names the target path itself, with "?follow" appended when symlinks should be
        // followed.
        GlowRequest greq = new GlowRequest(path, "text/plain", contentLocation + (symlink ? "?follow" : ""));
        return greq;
    }

    /**
     * The directory where room data is stored on Glow.
     *
     * @param roomid Room identifier we're interested in.
     * @return The path for the room.
     */
    public static String getFolderForRoom(final String roomid) {
        // The trailing '/' marks a folder; the messages, feedback and metadata folders are built
        // by appending to it.
        return "/uc/rooms/v2/" + roomid + "/";
    }

    /**
     * The Glow path for a room's messages
     *
     * @param roomid Room identifier we're interested in.
     * @return The path to the messages for the room
     */
    public static String getMessagesFolderForRoom(String roomid) {
        return getFolderForRoom(roomid) + "messages/";
    }

    /**
     * The Glow path for a room's feedback
     *
     * @param roomid Room identifier we're interested in.
     * @return The path to the feedback for the room
     */
    public static String getFeedbackFolderForRoom(String roomid) {
        return getFolderForRoom(roomid) + "feedback/";
    }

    /**
     * The Glow path for a room's metadata
     *
     * @param roomid Room identifier we're interested in.
     * @return The path to the metadata for the room
     */
    public static String getMetadataFolderForRoom(String roomid) {
        return getFolderForRoom(roomid) + "metadata/";
    }

    /**
     * The path for uploading contact photos.
     *
     * @param ucid our ucid
     * @param deviceId our deviceId
     * @param contactId a unique identifier of the contact in the phone's contacts database
     * @param hash the hash of the photo we're uploading
     * @param isThumb true if this is a thumbnail, false otherwise
     */
    public static String getContactPhotoUploadLocation(String ucid, String deviceId,
            String contactId, String hash, boolean isThumb) {
        return "/uc/contacts/" + ucid + "/pictures/device/" + deviceId + "/" + contactId + "/" + hash
                + (isThumb ? "/thumb" : "");
    }

    /**
     * The path for uploading contact photos.
     *
     * @param ucid our ucid
     * @param otherContactId the merged contact id for the contact in question
     * @param hash the hash of the photo we're uploading
     * @param isThumb true if this is a thumbnail, false otherwise
     */
    public static String getContactPhotoUploadLocation(String ucid, String otherContactId,
            String hash, boolean isThumb) {
        return "/uc/contacts/" + ucid + "/pictures/uc/" + otherContactId + "/" + hash
                + (isThumb ? "/thumb" : "");
    }

    /**
     * Returns null if either argument is null or the number is empty. Example: ucid "u1" and
     * number "+44" give "OneToOne/sms-%2B44:u1", because "sms-" sorts before "u".
     */
    public static String createSmsRoomId(String ucid, String number) {
        String smsRoomId = null;
        if (number != null && ucid != null) {
            String smsId = getSmsIdForNumber(number);
            if (smsId != null) {
                smsRoomId = getOneToOneRoomId(new String[]{ucid, smsId});
            }
        }
        return smsRoomId;
    }

    public static String getSmsIdForNumber(final String  number) {
        try {
            if (!TextUtils.isEmpty(number)) {
                // We don't know what the number represented encoding is, so let's make it safe.
                String encoded = URLEncoder.encode(number, "UTF-8");
                // URLEncoder escapes ':' and '/', and writes '+' as %2B. This lets the id sit
                // between the ':' separators of a one-to-one room id and stay within one path
                // segment. Example: "+441" gives "sms-%2B441"; a space would become '+'.
                return "sms-" + encoded;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Cannot getSmsIdForNumber " + number + " " + e);
        }

        return null;
    }

    /**
     * Create a user data string to pass to the call.
     *
     * @param ucidA our ucid
     * @param ucidB the ucid of the user we're calling
     * @param startersContactNumber the sender's ID that will be used to call
     * @return The string to pass to the call as user data
     */
    public static String getCallUserData(String ucidA, String ucidB, String startersContactNumber) {
        // Fields are ','-separated key=value pairs, and getRoomIdFromUserData reads roomId back up
        // to the next ','. A fresh random callId is made on every call.
        return "senderAddress=uc+msisdn:"+ startersContactNumber + ","
                + "roomId=" + getOneToOneRoomId(new String[]{ucidA, ucidB}) + ","
                + "callId=" + UUID.randomUUID().toString();

    }

    /**
     * Create a user data string to pass to the translator / call.
     *
     * @param groupRoomId our group room id
     * @param startersContactNumber the sender's ID that will be used to call
     * @return The string to pass to the call as user data
     */
    public static String getCallGroupUserData(String groupRoomId, String startersContactNumber) {
        return "senderAddress=uc+msisdn:"+ startersContactNumber + ","
                + "roomId=" + groupRoomId + ","
                + "callId=" + UUID.randomUUID().toString();

    }

    /**
     * Get the room id for appropriate user data, giving null if there isn't one
     *
     * @param userData
     * @return The room id, or null if there isn't one
     */
    public static String getRoomIdFromUserData(String userData) {
        // The match is non-greedy, so the id runs to the next ',' or to the end of the string.
        // Example: "senderAddress=uc+msisdn:1,roomId=OneToOne/a:b,callId=x" gives "OneToOne/a:b".
        // A room id containing ',' would be cut short.
        Pattern r = Pattern.compile("roomId=(.*?)(?:,|$)");
        // Now create matcher object.
        Matcher m = r.matcher(userData);
        if (m.find()) {
            return m.group(1);
        } else {
            return null;
        }
    }

    /**
     * Get the ucid of the other participant in a one-to-one room
     *
     * @param roomId The one-to-one room id
     * @param ourUcid Our ucid
     * @return The other participant's ucid, or null if there isn't one
     */
    public static String getOtherUcidForOneToOneRoom(String roomId, String ourUcid) {
        // Expects "OneToOne/<a>:<b>" with exactly two participants and returns the first one that
        // differs from ourUcid. A self chat "OneToOne/a" and an id like "OneToOne/a:a" both give
        // null.
        if (isOneToOneRoom(roomId) && ourUcid != null) {
            String[] parts = roomId.split("/");
            if (parts.length == 2) {
                String[] participants = parts[1].split(":");
                if (participants.length == 2) {
                    for (String ucid : participants) {
                        if (!ourUcid.equals(ucid)) {
                            return ucid;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the phone number of the SMS participant of a one-to-one room
     *
     * @param roomId The one-to-one room id
     * @return The number, or null if the room has no SMS participant
     */
    public static String getNumberFromSmsRoom(String roomId) {
        // Returns the first participant, in room id order, that decodes as an SMS-style ucid.
        if (roomId != null && roomId.startsWith("OneToOne/")) {
            String[] parts = roomId.split("/");
            if (parts.length == 2) {
                String[] participants = parts[1].split(":");
                if (participants.length == 2) {
                    for (String ucid : participants) {
                        String number = getNumberFromUcid(ucid);
                        if (number != null) {
                            return number;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the phone number encoded in an SMS-style ucid
     *
     * @param ucid In question
     * @return The decoded number, or null if it isn't an SMS-style ucid
     */
    public static String getNumberFromUcid(String ucid) {
        String number = null;
        // Requires at least one character after "sms-". URLDecoder turns a literal '+' into a
        // space, so this restores numbers as getSmsIdForNumber encoded them, where '+' was written
        // as %2B.
        if (ucid != null && ucid.startsWith("sms-") && ucid.length() > "sms-".length()) {
            String encoded = ucid.substring("sms-".length());
            try {
                number = URLDecoder.decode(encoded, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "getNumberFromUcid cannot decode ucid " + ucid + " because " + e);
            }
        }
        return number;
    }

    /**
     * Get the old style room ID: the sorted participant UCIDs joined by ':'.
     *
     * @param participantUcids The UCIDs of the participants of the room
     * @return The room ID
     */
    public static String getOldStyleRoomId(String[] participantUcids) {
        // Sorts the caller's array in place. Sorting makes the id independent of participant
        // order: {"u2","u1"} and {"u1","u2"} both give "u1:u2". The order is String's
        // lexicographic order, so "u10" sorts before "u9".
        Arrays.sort(participantUcids);
        String our = "";
        for (String ucid : participantUcids) {
            our = our + ucid + ":";
        }
        // Drops the final ':'. An empty array leaves "" here, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        return our.substring(0, our.length() -1);
    }

    /**
     * The room ID for a one-to-one room: "OneToOne/" followed by the old style room ID.
     *
     * @param participantUcids The UCIDs of the participants of the room
     *
     * @return The room ID.
     */
    public static String getOneToOneRoomId(String[] participantUcids) {
        return "OneToOne/" + getOldStyleRoomId(participantUcids);
    }

    /**
     * Create a Group room identifier of the right style with the small creator id in the
     * folder name.
     * @param myUcid The ucid of the creator, so that the new room is placed within their folder
     * @return The room identifier
     */
    public static String generateGroupRoomId(String myUcid) {
        // Add some crude version of a UUID (or at least some hope of being unique)
        Date date = new Date();
        long time = date.getTime();
        // uniq ranges from 0 to 999. The result holds exactly one '/' after myUcid, provided
        // myUcid has none; isValidRoomId and getGroupRoomCreator rely on this. Example: ucid "u1",
        // time 1000 and uniq 42 give "u1/1000-" + VERSION_BUILD + "a42".
        int uniq = (int) Math.floor(Math.random() * 1000);
        return myUcid + "/" + String.valueOf(time) + "-" + UCApplication.VERSION_BUILD + "a" + uniq;
    }

    /**
     * Do we believe this room id is valid?
     *
     * @param myUcid The ucid that should be in the room
     * @param roomId The roomId we're testing
     * @return true if it's valid, false otherwise.
     */
    public static boolean isValidRoomId(final String myUcid, final String roomId) {
        boolean valid = false;
        if (myUcid != null && roomId != null) {
            // replace removes every "OneToOne/" occurrence, and the rest is checked as an
            // old-style id. Any other id containing '/' is accepted as a group room with no
            // further checks.
            if (roomId.startsWith("OneToOne/")) {
                String old = roomId.replace("OneToOne/", "");
                valid = isValidDeprecatedRoomId(myUcid, old);
            } else {
                if (roomId.contains("/")) {
                    // New group room, can be anything as long as there's a slash in there.
                    valid = true;
                } else {
                    // Deprecated room. Let's verify it has sorted ids.
                    valid = isValidDeprecatedRoomId(myUcid, roomId);
                }
            }
        }
        return valid;
    }

    /**
     * Old-style ids are either our own ucid alone (a self room) or ':'-joined ucids that include
     * ours and are already sorted. Example with myUcid "a": "a" and "a:b" are valid, "b:a" fails
     * the sort check, and "b:c" fails the membership check.
     */
    private static boolean isValidDeprecatedRoomId(final String myUcid, final String roomId) {
        boolean valid = false;
        // Either several ucids, or just our own
        if (!roomId.contains(":")) {
            if (!myUcid.equals(roomId)) {
                Log.e(LOG_TAG, "Room ID does not contain ':' and it isn't just our user ID. " + roomId);
                return false;
            }
        }

        boolean found = false;
        String[] participants = roomId.split(":");
        for (String ucid : participants) {
            if (ucid.equals(myUcid)) {
                found = true;
                break;
            }
        }

        if (!found) {
            Log.e(LOG_TAG, "Invalid room id:" + roomId + " user id:" + myUcid);
            return false;
        }

        // The check compares against a sorted copy so the original order stays available.
        // Duplicates such as "a:a" pass because they sort to themselves.
        String[] sortedParticipants = Arrays.copyOf(participants, participants.length);
        Arrays.sort(sortedParticipants);

        // Verify sorted list
        found = true;
        for (int i = 0; i < sortedParticipants.length; ++i) {
            if (!(i < participants.length && sortedParticipants[i].equals(participants[i]))) {
                found = false;
                Log.e(LOG_TAG, "Wrong sort order for " + roomId);
                break;
            }
        }

        return found;
    }

    /**
     * Is the path supplied a self only room?
     *
     * @param roomId
     * @return true if it is a self only room, false if not
     */
    public static boolean isSelfChat(String roomId) {
        // A one-to-one id without ':' has a single participant, for example "OneToOne/a".
        if (roomId != null && roomId.startsWith("OneToOne/") && !roomId.contains(":")) {
            return true;
        }
        return false;
    }

    /**
     * Is the path supplied an old style one to one room?
     *
     * @param glowPath
     * @return true if it is a one to one room, false if not
     */
    public static boolean isOneToOneRoom(String glowPath) {
        if (glowPath == null) return false;
        return glowPath.startsWith("OneToOne/");
    }

    /**
     * Is the deprecated room supplied a SMS room for the given ucid
     *
     * @param roomId The deprecated room id
     * @param ourUcid Our ucid
     * @return true if it is a SMS room, false if not
     */
    public static boolean isSmsRoom(String roomId, String ourUcid) {
        // Needs two participants; the result is true when the one that is not ourUcid starts with
        // "sms-".
        if (roomId != null && roomId.startsWith("OneToOne/") && roomId.contains(":")) {
            String other = getOtherUcidForOneToOneRoom(roomId, ourUcid);
            if (other != null && isSmsUcid(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is the UCID given the SMS ucid style
     *
     * @param ucid In question
     * @return true if it is a sms-style ucid
     */
    public static boolean isSmsUcid(String ucid) {
        if (ucid == null) return false;
        return ucid.startsWith("sms-");
    }

    /**
     * This takes a full Glow path, and creates a uniform room ID, based upon
     * the UUIDs
     *
     * @return The room id based upon the participants UUIDs
     */
    public static String getRoomIdForPath(String path) {
        // Strip down the path to allowed characters
        String roomId = path.replaceAll("[^0-9:]", "");
        // Everything but digits and ':' has been removed; for example, "a12:b34" gives "12:34". An
        // empty result, a leading or trailing ':', or an empty participant ("::") gives null.
        if (roomId.length() > 0) {
            if (roomId.contains("::") || roomId.startsWith(":") || roomId.endsWith(":")) {
                roomId = null;
            }
        } else {
            roomId = null;
        }
        return roomId;
    }

    /**
     * The message body for a mesage can be accessed like this, when you already know the
     * Id of the message.
     *
     * @param roomId The room for the message body
     * @param sender The sender for the message body
     * @param messageId The message id for the message body
     */
    static public GlowRequest createRequestForMessageBody(String roomId, String sender, String messageId,
            JSONObject messageBody) {
        String path = "/uc/rooms/v2/" + roomId + "/messages/" + sender + "/" + messageId + "/body";
        // analyseGlowPath reads this path back as MESSAGE_WITH_BODY, with fields room, sender,
        // message id.
        return new GlowRequest(path, "application/json", messageBody.toString());
    }

    /**
     *  This simple method returns the UC ID that the request refers to.
     *  Note this will *only* work if the GlowRequest is from an item set up by
     *  the createRequestForPresenceData method above.
     */
    public static String getTargetIdForPresenceRequest(GlowRequest presenceRequest)
            throws IllegalArgumentException {
        // Get the parts and verify
        String[] parts = presenceRequest.getRelativePath().split("/");
        // Takes the segment before the trailing "state": for "/uc/bots/presence/output/c1/state"
        // that is "c1". A path not ending in "state" throws IllegalArgumentException.
        if (!parts[parts.length - 1].equals("state")
            || parts.length < 2) {
            throw new IllegalArgumentException("Glow request path isn't a presence request: "
                + presenceRequest.getRelativePath());
        }
        return parts[parts.length - 2];
    }

    /**
     * Extract the content md5 from a glow uri
     *
     * @param glowUrl has got to be a glow url
     * @return The last segment of the uri
     */
    public static String getContentMd5FromGlowUrl(String glowUrl) {
        // Only URLs under the current endpoint are parsed; anything else gives null. The last path
        // segment is returned as it stands.
        if (!glowUrl.startsWith(GlowPathUtils.baseUrl())) {
            return null;
        } else {
            Uri glowUri = Uri.parse(glowUrl);
            String lastPathSegment = glowUri.getLastPathSegment();
            return lastPathSegment;
        }
    }

    /**
     * Get the room creator for the supplied room
     *
     * @param roomId
     * @return The ucid, or null
     */
    public static String getGroupRoomCreator(String roomId) {
        if (roomId.contains("/")) {
            String[] segments = roomId.split("/");
            // Requires exactly one '/' in the id, and the creator is the part before it, as built
            // by generateGroupRoomId.
            if (segments.length == 2) {
                return segments[0];
            }
        }
        return null;
    }

    public static String getSubsStateDirectory(String ourUcid) {
        return "/uc/users/" + ourUcid + "/subs/state/";
    }

    public static String getClearedDirectory(String ourUcid) {
        return "/uc/cleared/" + ourUcid + "/";
    }

    public static String getHiddenDirectory(String ourUcid) {
        return "/uc/users/" + ourUcid + "/hide/";
    }

    public static String getBaseSubscriptionPath(String ourUcid) {
        return "/uc/users/" + ourUcid + "/subs/";
    }

    public static String getBaseUserdataDirectory(String ourUcid) {
        return "/uc/userdata/" + ourUcid + "/";
    }

    public static String getInitialSyncSubscriptionPath(String ourUcid) {
        return "/uc/users/" + ourUcid + "/initialsync/";
    }

    /**
     * Get the base folder for a user, to start an initial sync from
     *
     * @param ucid
     * @return The base folder
     */
    public static String getBaseUsersDirectory(String ucid) {
        return "/uc/users/" + ucid + "/";
    }

    /**
     * Get the room for the supplied new subscription path
     *
     * @param changedFolder
     * @return The room id, or null
     */
    public static String getRoomIdForSubscription(String changedFolder) {
        // Reverses the dot form used for subscription targets. Example:
        // ".uc.rooms.v2.OneToOne.a:b." becomes "/uc/rooms/v2/OneToOne/a:b/" and then
        // "OneToOne/a:b". Every '.' becomes a separator, so only room ids without '.' come back
        // intact.
        String dots = changedFolder.replaceAll("\\.", "/");
        return getRoomIdFromPath(dots);
    }

    /**
     * Get a file uri that is the location where attachments for a user in a room are stored
     * @param originatorUcid
     * @param roomId
     */
    public static String getAttachmentUrl(String originatorUcid, String roomId, String fileId) {
        return "/uc/content/" + originatorUcid + "/" + roomId + "/" + fileId;
    }

    /**
     * Get the userinfo image Glow url
     * @param ucid the ucid of the user whose image's location we want to get
     * @param lastChecked the moment the CT last checked this ucid's user image.
     *                    If a negative value is passed in, the current time is used instead
     * @param isCover true for the cover image, false for the profile image
     * @return the Glow url for the user's image
     */
    static public String getUserinfoImageUrl(String ucid, long lastChecked, boolean isCover) {
        // A negative last checked time means the current time is used
        long checked = lastChecked < 0 ? System.currentTimeMillis() : lastChecked;

        // Example: ucid "u1", lastChecked 5 and a profile image give
        // "/uc/profile/u1/image/profile/5".
        return "/uc/profile/" + ucid + "/image/" + (isCover ? "cover" : "profile") + "/" + checked;
    }

    /**
     * Get the glow presence settings url for the given user
     *
     * @param ucid the ucid of the user who's setting we want to retrieve
     * @return the relative Glow url for the user
     */
    public static String getPresenceSettingUrl(String ucid) {
        return "/uc/bots/presence/users/" + ucid + "/settings";
    }

    /**
     * Get the glow relative url for the config for the server.
     *
     * @return the config url
     */
    public static String getConfigUrl() {
        return "/uc/config/";
    }

    /**
     * Take a relative Glow path and analyse what fields are
     * encoded into it.
     *
     * @param relative
     * @return A glow path with the fields as data
     * @throws IllegalArgumentException The {@code relative} path supplied does not
     * appear to be a known path
     */
    public static GlowPath analyseGlowPath(String relative) throws IllegalArgumentException {
        // Parses a relative Glow path into a type plus its fields, in the order they appear in the
        // path. Anything that does not match one of the exact shapes below throws
        // IllegalArgumentException rather than returning a partial result, so callers must catch
        // it.
        GlowPath grp = new GlowPath();
        if (!relative.startsWith("/uc/")) {
            throw new IllegalArgumentException("This isn't a glow uc url. " + relative);
        }
        // String.split keeps the leading empty string before the first '/' but drops trailing
        // empty strings. So "/uc/rooms/v2/A/B/messages" gives seven parts with or without a final
        // '/', with "uc" at index 1 and the first room segment at index 4.
        String[] parts = relative.split("/");
        // A room id always spans two segments, such as "OneToOne/a:b" or a creator ucid and a
        // suffix. That is why at least seven parts are needed before parts[6] is read. Example:
        // "/uc/rooms/v2/OneToOne/a:b/typing/a" gives the fields "OneToOne/a:b" and "a".
        if (parts[2].equals("rooms") && parts.length >= 7) {
            if (!parts[3].equals("v2")) {
                throw new IllegalArgumentException("Old version path: " + relative);
            }
            // Room related data.
            grp.mFields.add(parts[PATH_ROOM_ID + 4] + "/" + parts[PATH_ROOM_ID + 5]);

            if (parts[6].equals("metadata")) {
                // Check for the user status or topic status
                if (parts.length == 8 && parts[7].equals("topic")) {
                    grp.mType = GlowPathType.ROOM_METADATA_TOPIC;
                } else if (parts.length == 8 && parts[7].equals("group_icon")) {
                    grp.mType = GlowPathType.ROOM_METADATA_GROUP_ICON;
                } else if (parts.length == 10 && parts[7].equals("users")) {
                    grp.mType = GlowPathType.ROOM_METADATA_USERS;
                    // The shape is ".../metadata/users/(invited|joined)/<ucid>". parts[8] is the
                    // membership state string and parts[9] the member's ucid.
                    grp.mFields.add(parts[PATH_ROOM_METADATA_MEMBERSHIP_STATE + 7]);
                    grp.mFields.add(parts[PATH_ROOM_METADATA_MEMBERSHIP_STATE_UCID + 7]);
                } else {
                    throw new IllegalArgumentException("Invalid rooms/metadata path: " + relative);
                }
            } else if (parts[6].equals("messages")) {
                // The shape is "/uc/rooms/v2/R1/R2/messages/<sender>/<message>/body". parts[7] is
                // the sender and parts[8] the message id, so mFields ends up as room, sender,
                // message id.
                if (parts.length == 10 && parts[9].equals("body")) {
                    grp.mFields.add(parts[PATH_ROOM_MESSAGE_ID + 5]);
                    grp.mFields.add(parts[PATH_ROOM_MESSAGE_RESPONSE_SENDER_ID + 5]);
                    grp.mType = GlowPathType.MESSAGE_WITH_BODY;
                } else if (parts.length == 7) {
                    // A bare "/uc/rooms/v2/R1/R2/messages" is the room's message folder itself and
                    // carries only the room id.
                    grp.mType = GlowPathType.ROOM_PAGINATION_VERSION;
                } else {
                    throw new IllegalArgumentException("Invalid rooms/messages path: " + relative);
                }
            } else if (parts[6].equals("feedback")) {
                // Only the exact twelve-part shape
                // ".../feedback/<sender>/<message>/<responder>/<device>/(received|read)" is
                // accepted. parts[7] to parts[10] become four fields after the room id, and
                // parts[11] picks the receipt type. This matches the paths built by
                // createRequestForDeliveryReciept and createRequestForReadReciept.
                if (parts.length == 12) {
                    if (!parts[11].equals("received") && !parts[11].equals("read")) {
                        throw new IllegalArgumentException("Invalid rooms/feedback path: " + relative);
                    }
                } else {
                    throw new IllegalArgumentException("Invalid rooms/feedback path: " + relative);
                }
                grp.mFields.add(parts[PATH_ROOM_MESSAGE_ID + 5]);
                grp.mFields.add(parts[PATH_ROOM_MESSAGE_RESPONSE_SENDER_ID + 5]);
                grp.mFields.add(parts[PATH_ROOM_MESSAGE_RESPONSE_SENDER_ID_DEVICE_ID + 5]);
                grp.mFields.add(parts[PATH_ROOM_MESSAGE_RESPONSE_SENDER_ID_DEVICE_ID + 6]);
                if (parts[11].equals("received")) {
                    grp.mType = GlowPathType.DELIVERY_RECEIPT;
                } else if (parts[11].equals("read")) {
                    grp.mType = GlowPathType.READ_RECEIPT;
                }
            } else if (parts[6].equals("typing")) {
                if (parts.length == 8) {
                    grp.mFields.add(parts[7]);
                    grp.mType = GlowPathType.TYPING_NOTIFICATION;
                } else {
                    throw new IllegalArgumentException("Invalid rooms/typing path: " + relative);
                }
            } else if (parts[6].equals("roomnotifications")) {
                // Intentionally leave room notification settings unhandled.
                throw new IllegalArgumentException("Room notifications paths unhandled: " + relative);
            } else {
                throw new IllegalArgumentException("Unknown rooms segment '" + parts[6] + "' : " + relative);
            }
        } else if (parts[2].equals("users") && parts.length >= 5) {
            if (parts[4].equals("rooms")) {
                if (!parts[5].equals("v2")) {
                    throw new IllegalArgumentException("Old version room path : " + relative);
                }
                if (parts.length != 8) {
                    throw new IllegalArgumentException("Invalid length for a new room notification : " + relative);
                }
                // For "/uc/users/<ucid>/rooms/v2/R1/R2", the two room segments are rejoined into
                // one room id, matching the path built by createRequestForNewRoom.
                String reformatted = parts[6] + "/" + parts[7];
                grp.mType = GlowPathType.NEW_ROOM;
                grp.mFields.add(reformatted);
            } else if (parts[4].equals("subs")) {
                // Any depth is accepted under subs and only the last segment is kept. For a dotted
                // target such as ".uc.rooms.v2.OneToOne.a:b." that segment is the whole target,
                // which getRoomIdForSubscription turns back into a room id.
                grp.mType = GlowPathType.SUBSCRIPTION;
                grp.mFields.add(parts[parts.length - 1]);
            } else if (parts[4].equals("initialsync") && parts.length == 6) {
                grp.mType = GlowPathType.INITIAL_SYNC;
                // Only the exact shape "/uc/users/<ucid>/initialsync/<segment>" is accepted;
                // deeper paths fall through to the final throw.
                grp.mFields.add(parts[5]);
            } else if (parts[4].equals("hide")) {
                // The shape is "/uc/users/<ucid>/hide/rooms/v2/R1/R2", as built by
                // createRequestForHidingRoom. The room id is taken from parts[7] and parts[8].
                if (parts.length == 9 && parts[5].equals("rooms") && parts[6].equals("v2")) {
                    grp.mType = GlowPathType.HIDE_ROOM;
                    grp.mFields.add(parts[PATH_HIDE_ROOM_ROOM_ID + 7] + "/" + parts[PATH_HIDE_ROOM_ROOM_ID + 8]);
                } else {
                    throw new IllegalArgumentException("Unrecognised hide glow path. " + relative);
                }
            } else {
                throw new IllegalArgumentException("Unrecognised glow path: " + relative);
            }
        } else if (parts[2].equals("bots")) {
            // "/uc/bots/presence/output/<ucid>/state" is the shape built by
            // createRequestForPresenceData; parts[5] is the contact's ucid.
            if (parts.length == 7 && parts[3].equals("presence") &&  parts[4].equals("output") && parts[6].equals("state")) {
                grp.mType = GlowPathType.PRESENCE;
                grp.mFields.add(parts[PATH_BOTS_PRESENCE_UCID + 5]);
            } else if (parts.length == 9 && parts[3].equals("pushbot") &&  parts[4].equals("users") && parts[6].equals("rooms")) {
                // For "/uc/bots/pushbot/users/<ucid>/rooms/R1/R2" only the room id is kept, not
                // the user ucid at parts[5].
                grp.mType = GlowPathType.ROOM_NOTIFICATION_SETTINGS;
                grp.mFields.add(parts[PATH_BOTS_PUSHBOT_ROOM_ID + 7] + "/" + parts[PATH_BOTS_PUSHBOT_ROOM_ID + 8]);
            } else if (parts.length == 7 && parts[3].equals("presence") &&  parts[4].equals("users") && parts[6].equals("settings")) {
                grp.mType = GlowPathType.PRESENCE_PRIVACY_MODE_SETTING;
                grp.mFields.add(parts[PATH_BOTS_PRESENCE_PRIVACY_UC_ID + 5]);
            } else {
                throw new IllegalArgumentException("Unrecognised bots glow path. " + relative);
            }
        } else if (parts[2].equals("userdata")) {
            // "/uc/userdata/<ucid>/groups/<groupId>/list" splits into seven parts. The fields are
            // the owner ucid (parts[3]) followed by the group id (parts[5]).
            if (parts.length == 7) {
                if (!parts[4].equals("groups") || !parts[6].equals("list")) {
                    throw new IllegalArgumentException("Unrecognised userdata path " + relative);
                } else {
                    grp.mType = GlowPathType.CONTACT_GROUP;
                    grp.mFields.add(parts[PATH_CONTACT_GROUP_UCID + 3]);
                    grp.mFields.add(parts[PATH_CONTACT_GROUP_GROUP_ID + 4]);
                }
            } else {
                throw new IllegalArgumentException("'userdata' glow path has a strange length: " + parts.length + ". Expected 7.");
            }
        } else if (parts[2].equals("cleared")) {
            // The cleared tree mirrors a room path under "/uc/cleared/<ucid>", so the room id sits
            // at parts[7] and parts[8]. Ten parts is a whole-room clear; twelve adds the sender
            // (parts[10]) and the message id (parts[11]). These match the two
            // createRequestForMessageDeletion overloads.
            if (parts.length == 10
                    && parts[4].equals("uc")
                    && parts[5].equals("rooms")
                    && parts[6].equals("v2")
                    && parts[9].equals("messages")) {
                // This is the format for clearing all messages in a room.
                grp.mType = GlowPathType.CLEAR_MESSAGES;
                grp.mFields.add(parts[PATH_CLEARED_MESSAGE_ROOM_ID + 7] + "/" + parts[PATH_CLEARED_MESSAGE_ROOM_ID + 8]);
            } else if (parts.length == 12
                    && parts[4].equals("uc")
                    && parts[5].equals("rooms")
                    && parts[6].equals("v2")
                    && parts[9].equals("messages")) {
                // This is the format for individual messages.
                grp.mType = GlowPathType.CLEAR_SINGLE_MESSAGE;
                grp.mFields.add(parts[PATH_CLEARED_MESSAGE_ROOM_ID + 7] + "/" + parts[PATH_CLEARED_MESSAGE_ROOM_ID + 8]);
                grp.mFields.add(parts[PATH_CLEARED_MESSAGE_SENDER_ID + 9]);
                grp.mFields.add(parts[PATH_CLEARED_MESSAGE_MESSAGE_ID + 9]);
            } else {
                throw new IllegalArgumentException("Unrecognised cleared path " + relative);
            }
        } else {
            throw new IllegalArgumentException("Unrecognised glow path: " + relative);
        }

        return grp;
    }
}
