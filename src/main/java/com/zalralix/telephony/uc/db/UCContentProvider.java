/*
 * Exposes the app's SQLite tables through an Android content provider. initAuthority builds the
 * content URIs and registers their paths in a shared UriMatcher. Each CRUD call then maps the
 * match code to a table with getTable, narrows row URIs with appendRowUriToSelection and runs SQL
 * through the UCSQLiteHelper database. Several read-only URIs return joined or aggregated views
 * (call log summary, chat summary entries, room members, unread counts per user, messages with
 * receipt lists) built as raw SQL. On API level 15 and below 11 each database call is serialized
 * on one lock; elsewhere write-ahead logging is enabled. initAuthority must run before any query
 * or write.
 */
package com.zalralix.telephony.uc.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.logging.Log;

/**
 * Content Provider responsible for reading / inserting / updating messages to
 * the database.
 */
public class UCContentProvider extends ContentProvider {

    public static final String LOG_TAG = "UCContentProvider";

    /**
     * Codes that sUriMatcher returns for each registered path. getTable, getType,
     * appendRowUriToSelection and query switch on them, so a new path needs its own distinct code,
     * added to whichever of those switches applies.
     */
    private static final int MESSAGES = 1;
    private static final int MESSAGES_ROW_ID = 2;
    private static final int ROOMS = 3;
    private static final int ROOMS_ROW_ID = 4;
    private static final int USERS = 5;
    private static final int USERS_ROW_ID = 6;
    private static final int PHONES = 7;
    private static final int PHONES_JOINED_USERS = 8;
    private static final int CHAT_SUMMARY = 11;
    private static final int CHAT_SUMMARY_ROW_ID = 12;
    private static final int EMAILS = 14;
    public static final int DATABASE_VERSION = 187;
    private static final int CALL_LOGS = 16;
    private static final int CALL_LOG_SUMMARY = 18;
    private static final int ROOM_METADATA = 19;
    private static final int ROOM_MEMBERS = 20;
    private static final int CONTACT_LISTS = 21;
    private static final int CONTACT_LISTS_ROW_ID = 22;
    private static final int CONTACT_LIST_MEMBERS = 23;
    private static final int CONTACT_LISTS_INFO = 24;
    private static final int USERS_NEW_MESSAGES = 25;
    private static final int IMAGE_UPLOADS = 26;
    private static final int HTTP_UPLOADS = 27;
    private static final int SOCIAL_NETWORKS = 28;
    private static final int CHAT_SUMMARY_ENTRIES_NUMBER = 29;
    private static final int CHAT_SUMMARY_ENTRIES_CONTACT = 30;
    private static final int FEEDBACK = 31;
    private static final int MESSAGE_ACKS = 32;

    /**
     * Pseudo-column a caller may put in the ContentValues given to insert to choose an
     * SQLiteDatabase CONFLICT_* strategy. insert reads it as an integer and removes it before the
     * row is written. Without it the insert uses CONFLICT_NONE.
     */
    public static final String CONTENT_VALUE_KEY_CONFLICT = "content-value-key-conflict-res";

    /**
     * ONLINE and SUBSCRIBED share the value 1, and OFFLINE and NOT_SUBSCRIBED share 0, so these
     * values are told apart only by the column that holds them.
     */
    public static final int VALUE_PRESENCE_OFFLINE = 0;
    public static final int VALUE_PRESENCE_ONLINE = 1;
    public static final int VALUE_PRESENCE_SUBSCRIBED = 1;
    public static final int VALUE_PRESENCE_NOT_SUBSCRIBED = 0;
    public static final int VALUE_PRESENCE_SUBSCRIBE_ERROR = 2;

    /**
     * SQLite has no boolean column type, so flag columns store these integers.
     */
    public static final int VALUE_TRUE = 1;
    public static final int VALUE_FALSE = 0;

    /**
     * Values of the feedback type column. The MESSAGES query filters feedback rows on them to
     * build the delivered list and the read list separately.
     */
    public static final String VALUE_FEEDBACK_DELIVERED = "d";
    public static final String VALUE_FEEDBACK_READ = "r";

    // PHONES:
    public static final String COLUMN_PHONE_URI = "uri";
    public static final String COLUMN_PHONE_NETWORK = "network";
    public static final String COLUMN_PHONE_TEXT = "text";
    /**
     * Join key from phones to rooms.one_to_one_room_ucid, room_metadata.ucid and call_logs.ucid.
     * The room member, unread count and call summary queries reach users through it.
     */
    public static final String COLUMN_PHONE_UCID = "tel_ucid";
    public static final String COLUMN_PHONE_CONTACT_ID = "contact_id";
    public static final String COLUMN_PHONE_TYPE = "type";
    /**
     * Both this column and the phone uri are compared with rooms.sms_id in getChatSummaryJoiner,
     * so a room matches a phone stored in either form.
     */
    public static final String COLUMN_PHONE_SANITISED_TEXT = "sanitised_text";
    public static final String COLUMN_PHONE_SUBSCRIBED_PRESENCE = "presence_subscribed";
    public static final String COLUMN_PHONE_USER_ACTIVE = "tel_user_active";
    // All tables have an ID
    public static final String COLUMN_ID = "_id";
    // Only USERS contacts have these fields:
    public static final String COLUMN_USERS_GIVEN_NAME = "given_name";
    public static final String COLUMN_USERS_FULL_NAME = "full_name";
    public static final String COLUMN_USERS_SURNAME = "surname";
    public static final String COLUMN_USERS_NICKNAME = "nickName";
    public static final String COLUMN_USERS_PICTURE_URL = "pic_url";
    public static final String COLUMN_USERS_COVER_PHOTO_URL = "cover_url";
    public static final String COLUMN_USERS_PRESENCE = "presence";
    public static final String COLUMN_USERS_IS_FAVOURITE = "is_favourite";
    public static final String COLUMN_USERS_TIMES_CALLED = "times_called";
    public static final String COLUMN_USERS_PRESENCE_LAST_SEEN_SERVER_TIME = "presence_last_seen";
    public static final String COLUMN_USERS_HAS_FACEBOOK = "has_fb";
    public static final String COLUMN_USERS_IS_UC_USER = "is_uc_user";
    /**
     * Alias given to the COUNT(*) that the USERS_NEW_MESSAGES query appends to the projection.
     */
    public static final String COLUMN_USERS_NUMBER_UNREAD_MESSAGES = "number_unread_messages";
    /**
     * Primary key for the users list: the id of the contact.
     */
    public static final String COLUMN_USERS_ID = "users_contact_id";
    /**
     * Selected together with the full name and picture URL in each branch of the call log summary
     * union.
     */
    public static final String COLUMN_USERS_COMPONENTS_JSON = "components";
    public static final String COLUMN_USERS_NETWORK_CODE = "network_code";
    
    // Users db
    public static final String COLUMN_USERS_UNRECOGNISED_CONTACT = "is_unrecognised_contact";
    
    // Chat summary - mostly referencing the column names in messages
    public static final String COLUMN_CHAT_SUMMARY_ROOM_ID = "room_id";
    /**
     * The chat summary entries query keeps the rows whose value here equals a group maximum, and
     * sorts its result on it with the newest first.
     */
    public static final String COLUMN_CHAT_SUMMARY_TIMESTAMP = "summary_ts";
    public static final String COLUMN_CHAT_SUMMARY_DISPLAY_TEXT = "summary_display_text";
    public static final String COLUMN_CHAT_SUMMARY_HAS_VIEWED = "viewed";
    public static final String COLUMN_CHAT_SUMMARY_UNIQUE_ID = "unique_id";
    public static final String COLUMN_CHAT_SUMMARY_NEW_COUNT = "new_count";
    /**
     * Aliases produced by getChatSummaryRecognisedColumnGrouped in the entries query. The query
     * spells them as literal strings, so renaming these constants alone would not rename the
     * result columns.
     */
    public static final String COLUMN_CHAT_SUMMARY_ENTRIES_CONTACT_ID = "summary_contact_id";
    public static final String COLUMN_CHAT_SUMMARY_ENTRIES_FULL_NAME = "summary_full_name";
    public static final String COLUMN_CHAT_SUMMARY_ENTRIES_PICTURE_URL = "summary_picture_url";
    
    // Call logs
    public static final String COLUMN_CALL_LOG_CALL_METHOD = "method";
    public static final String COLUMN_CALL_LOG_CALL_TYPE = "call_type";
    public static final String COLUMN_CALL_LOG_CONTACT_ID = "contact_id";
    public static final String COLUMN_CALL_LOG_DIRECTION = "direction";
    public static final String COLUMN_CALL_LOG_DISPLAY_NAME = "display_name";
    public static final String COLUMN_CALL_LOG_DURATION = "duration";
    public static final String COLUMN_CALL_LOG_MISSED = "missed";
    /**
     * The summary query takes MAX of this column per group. SQLite then fills the other bare
     * columns of the group from the row that holds the maximum, so each summary row describes the
     * latest call.
     */
    public static final String COLUMN_CALL_LOG_START_TS = "start_ts";
    public static final String COLUMN_CALL_LOG_MSISDN = "msisdn";
    public static final String COLUMN_CALL_LOG_UCID = "ucid";

    // EMAILS:
    public static final String COLUMN_EMAIL_CONTACT_ID = "contact_id";
    public static final String COLUMN_EMAIL_TYPE = "type";
    public static final String COLUMN_EMAIL_TEXT = "email";

    // MESSAGES:
    public static final String COLUMN_MESSAGE_MSG_ID = "msg_id";
    /**
     * Messages are tied to their feedback and acknowledgements by the triple of message id, room
     * id and sender id, not by _id.
     */
    public static final String COLUMN_MESSAGE_ROOM_ID = "room_id";
    public static final String COLUMN_MESSAGE_SENT_TS = "sent_ts";
    public static final String COLUMN_MESSAGE_SENDER_ID = "sender_id";
    public static final String COLUMN_MESSAGE_SENDER_ADDR = "sender_addr";
    public static final String COLUMN_MESSAGE_MSG_BODY = "msg_body";
    public static final String COLUMN_MESSAGE_MSG_BODY_TYPE = "msg_body_type";
    public static final String COLUMN_MESSAGE_MSG_BODY_MIMETYPE = "msg_body_mimetype";
    public static final String COLUMN_MESSAGE_MSG_STATE = "msg_state";
    public static final String COLUMN_MESSAGE_USERLIST_VERSION = "userlist_ver";
    public static final String COLUMN_MESSAGE_ATTACHMENT_UPLOAD_STATE = "upload_attachment_state";
    public static final String COLUMN_MESSAGE_LOCAL_REMOTE_ATTACHMENT_URIS = "local_remote_attachment_uris";
    public static final String COLUMN_MESSAGE_UPLOADED_ATTACHMENTS_JSON = "uploaded_attachments_json";

    /**
     * The MESSAGES query returns these names as aliases of lists aggregated from feedback rows,
     * rather than selecting them from the messages table.
     */
    public static final String COLUMN_MESSAGE_READ_TS_LIST = "read_ts_list";
    public static final String COLUMN_MESSAGE_DELIVERED_TS_LIST = "delivered_ts_list";

    // Feedback
    public static final String COLUMN_FEEDBACK_MSG_ID = "feedback_msg_id";
    /**
     * Each feedback row records one acker's receipt for one message, identified by message id,
     * room id and original sender id, together with a type and a timestamp.
     */
    public static final String COLUMN_FEEDBACK_ACKER_SENDER_ID = "feedback_acker_sender_id";
    public static final String COLUMN_FEEDBACK_ROOM_ID = "feedback_room_id";
    public static final String COLUMN_FEEDBACK_SENDER_ID = "feedback_sender_id";
    public static final String COLUMN_FEEDBACK_SENT_TS = "feedback_sent_ts";
    public static final String COLUMN_FEEDBACK_TYPE = "feedback_type";
    
    // MESSAGE ACKS
    public static final String COLUMN_MESSAGE_ACKS_MSG_ID = "msg_acks_msg_id";
    /**
     * USERS_NEW_MESSAGES joins msg_acknowledgements on these columns, written there as literal
     * names. It counts the rows whose read state equals the UNREAD ordinal and whose ack type is
     * r.
     */
    public static final String COLUMN_MESSAGE_ACKS_ACK_STATE = "msg_acks_read_state";
    public static final String COLUMN_MESSAGE_ACKS_SENDER_ID = "msg_acks_sender_id";
    public static final String COLUMN_MESSAGE_ACKS_ROOM_ID = "msg_acks_room_id";
    public static final String COLUMN_MESSAGE_ACKS_ACK_TYPE = "msg_acks_ack_type";

    // ROOMS:
    public static final String COLUMN_ROOMS_ID = "room_id";
    public static final String COLUMN_ROOMS_TOPIC = "topic";
    public static final String COLUMN_ROOMS_PRIVATE_TOPIC = "priv_topic";
    public static final String COLUMN_ROOMS_NOTIFICATIONS_BITMASK = "notifications";
    public static final String COLUMN_ROOMS_IS_IN_SYNC = "is_in_sync";
    /**
     * Matched against phones.uri or phones.sanitised_text when chat summary rows are joined to
     * contacts.
     */
    public static final String COLUMN_ROOMS_MSISDN_ID = "sms_id";
    public static final String COLUMN_ROOMS_TYPING_JSON = "typing";
    public static final String COLUMN_ROOMS_EARLIEST_MESSAGE_VERSION = "earliest_msg_ver";
    public static final String COLUMN_ROOMS_LEAVING = "leaving";
    /**
     * Joined to phones.tel_ucid to find the contact of a one-to-one room, both in the chat summary
     * joiner and in the unread count query.
     */
    public static final String COLUMN_ROOMS_UCID = "one_to_one_room_ucid";
    public static final String COLUMN_ROOMS_HAS_SUBSCRIBED_TO_ROOM = "has_subscribed";
    public static final String COLUMN_ROOMS_ICON_URL = "icon_url";
    public static final String COLUMN_ROOMS_INVITE_TEXT = "invite_text";
    public static final String COLUMN_ROOMS_TOPIC_UPDATED = "topic_updated";

    // ROOM METADATA:
    public static final String COLUMN_ROOM_METADATA_UCID = "ucid";
    /**
     * Room members are the room_metadata rows that share a room id. Inserts and updates whose
     * values carry this column also notify the per-room URI from getRoomMetadataNotifyUri.
     */
    public static final String COLUMN_ROOM_METADATA_ROOM_ID = "room_id";
    public static final String COLUMN_ROOM_METADATA_MEMBERSHIP = "membership";
    public static final String COLUMN_ROOM_METADATA_SENT_ROOM_NOTIFICATION = "notified";
    public static final String COLUMN_ROOM_METADATA_MEMBER_NAME = "member_name";

    // CONTACT LISTS:
    public static final String COLUMN_CONTACT_LIST_ID = "contact_list_id";
    /**
     * contact_list_members links lists to users. The contact lists query joins this column to
     * contact_lists.contact_list_id and joins the member contact id to users.users_contact_id.
     */
    public static final String COLUMN_CONTACT_LIST_MEMBERS_LIST_ID = "contact_list_members_list_id";
    public static final String COLUMN_CONTACT_LIST_MEMBERS_CONTACT_ID = "contact_list_members_contact_id";
    public static final String COLUMN_CONTACT_LIST_NAME = "contact_list_name";
    public static final String COLUMN_CONTACT_LIST_VERSION = "contact_list_version";
    public static final String COLUMN_CONTACT_LIST_SYNC_STATE = "contact_list_sync_state";

    // IMAGE UPLOADS:
    public static final String COLUMN_IMAGE_UPLOADS_LOCAL_URI = "image_upload_local_uri";
    public static final String COLUMN_IMAGE_UPLOADS_MAX_SIZE = "image_upload_max_size";
    public static final String COLUMN_IMAGE_UPLOADS_TARGET_REMOTE_URI = "image_upload_target_uri";
    public static final String COLUMN_IMAGE_UPLOADS_MIMETYPE = "image_upload_mimetype";
    public static final String COLUMN_IMAGE_UPLOADS_THUMB = "image_thumb";

    // HTTP UPLOADS
    public static final String COLUMN_HTTP_UPLOADS_CONFIGURATION_MASK = "config_mask";
    public static final String COLUMN_HTTP_UPLOADS_REMOTE_URL = "remote_url";
    public static final String COLUMN_HTTP_UPLOADS_HTTP_METHOD = "http_method";
    public static final String COLUMN_HTTP_UPLOADS_BROADCAST_ACTION = "broadcast_action";
    public static final String COLUMN_HTTP_UPLOADS_HEADERS = "http_headers";
    public static final String COLUMN_HTTP_UPLOADS_DATA_MIMETYPE = "data_mimetype";
    public static final String COLUMN_HTTP_UPLOADS_DATA_STRING = "data_str";

    // SOCIAL NETWORK Contact
    public static final String COLUMN_SOCIAL_NETWORK_CONTACT_ID = "sn_contact_id";
    public static final String COLUMN_SOCIAL_NETWORK_DATA = "sn_data";
    public static final String COLUMN_SOCIAL_NETWORK_TYPE = "sn_type";
    public static final String COLUMN_SOCIAL_NETWORK_DATA2 = "sn_data2";

    /**
     * Prefixes that getType joins with a table name: item for a single-row URI, dir for a
     * collection.
     */
    private static final String SINGLE_ITEM_CURSOR_MIMETYPE = "vnd.android.cursor.item";
    private static final String MULTIPLE_ITEMS_CURSOR_MIMETYPE = "vnd.android.cursor.dir";

    /**
     * Created in onCreate; every read and write below goes through it.
     */
    private UCSQLiteHelper mHelper;
    /**
     * Set once in onCreate. When true, each database call made by the CRUD methods runs inside
     * mThreadSafeLock and WAL is not enabled.
     */
    private boolean mUseThreadSafeLocks;

    /**
     * Null until initAuthority runs. insert also uses it to build the row URI it returns.
     */
    public static String AUTHORITY = null;
    /**
     * Assigned to the running instance at the end of onCreate, so the provider can be reached
     * statically.
     */
    public static UCContentProvider CONTENT_PROVIDER;

    /**
     * These all stay null until initAuthority. assertCrudUri calls equals on four of them, so a
     * write made before initAuthority fails with a NullPointerException.
     */
    public static Uri CONTENT_URI = null;
    public static Uri CONTENT_URI_MESSAGES = null;
    public static Uri CONTENT_URI_ROOMS = null;
    public static Uri CONTENT_URI_FEEDBACK = null;
    public static Uri CONTENT_URI_MESSAGE_ACKS = null;
    public static Uri CONTENT_URI_ROOM_METADATA = null;    
    public static Uri CONTENT_URI_USERS = null;
    public static Uri CONTENT_URI_PHONES = null;
    public static Uri CONTENT_URI_EMAILS = null;
    public static Uri CONTENT_URI_CHAT_SUMMARY = null;
    public static Uri CONTENT_URI_CALL_LOGS = null;
    public static Uri CONTENT_URI_ROOM_MEMBERS = null;
    public static Uri CONTENT_URI_CONTACT_LISTS = null;
    public static Uri CONTENT_URI_CONTACT_LIST_MEMBERS = null;
    public static Uri CONTENT_URI_CONTACT_LISTS_INFO = null;
    public static Uri CONTENT_URI_USERS_NEW_MESSAGES = null;
    public static Uri CONTENT_URI_IMAGE_UPLOADS = null;
    public static Uri CONTENT_URI_HTTP_UPLOADS = null;
    public static Uri CONTENT_URI_SOCIAL_NETWORKS = null;
    // Call Log Summary
    public static Uri CONTENT_URI_CALL_LOG_SUMMARY = null;
    // Chat Summary Entries Uris
    public static Uri CONTENT_URI_CHAT_SUMMARY_ENTRIES_BY_NUMBER = null;
    public static Uri CONTENT_URI_CHAT_SUMMARY_ENTRIES_BY_CONTACT = null;
    // Phones joined with users
    public static Uri CONTENT_URI_PHONES_JOINED_USERS = null;
    
    /**
     * UriMatcher, used to decode incoming URIs.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(-1);

    /**
     * Serializes database access when mUseThreadSafeLocks is set. It is held per instance, so it
     * orders only the calls that go through this provider.
     */
    private final Object mThreadSafeLock = new Object();

    /**
     * Opens the helper, chooses between WAL and the lock, and publishes the instance. It does not
     * build any URIs, so initAuthority remains a separate, required step.
     */
    @Override
    public boolean onCreate() {
        mHelper = new UCSQLiteHelper(getContext());
        // API Level 15, or below API Level 11, uses a synchronized lock
        // instead of write-ahead logging
        mUseThreadSafeLocks = Build.VERSION.SDK_INT == 15 || Build.VERSION.SDK_INT < 11;
        // With WAL, readers are not blocked by a writer, so queries on other threads proceed
        // during writes without this provider's lock.
        if (!mUseThreadSafeLocks) {
            try {
                // Calling getWritableDatabase here also opens the database, creating or upgrading
                // it if needed, during onCreate. enableWriteAheadLogging returns false where WAL
                // cannot be used, and that result is only logged.
                boolean ok = mHelper.getWritableDatabase().enableWriteAheadLogging();
                Log.d(LOG_TAG, "Database: WAL enabled = " + ok);
            } catch (IllegalStateException ise) {
                // Android refuses to change the journal mode while a transaction is open. The
                // provider then runs without WAL and also without the lock, because
                // mUseThreadSafeLocks stays false.
                Log.e(LOG_TAG, "Cannot enable WAL - Transactions in progress! " + ise);
            }
        } else {
            Log.d(LOG_TAG, "Database: Not using WAL.");
        }
        Log.d(LOG_TAG, "API Level " + Build.VERSION.SDK_INT + " : UseThreadSafeLocks:"
                + mUseThreadSafeLocks);
        CONTENT_PROVIDER = this;
        return true;
    }

    /**
     * Sets the authority and builds the content uris and the uri matcher from it.
     */
    public void initAuthority(String authority){
        // Must run once before any CRUD call. Until then sUriMatcher has no paths, so every match
        // returns -1, getTable yields null and query rejects every URI.
        AUTHORITY = authority;
        
        // Each table URI below uses the same path that is registered for it with sUriMatcher
        // further down; the two lists must stay in step.
        CONTENT_URI = Uri.parse("content://" + AUTHORITY);
        CONTENT_URI_MESSAGES = Uri.parse("content://" + AUTHORITY + "/messages");
        CONTENT_URI_ROOMS = Uri.parse("content://" + AUTHORITY + "/rooms");
        CONTENT_URI_ROOM_METADATA = Uri.parse("content://" + AUTHORITY + "/room_metadata");
        CONTENT_URI_USERS = Uri.parse("content://" + AUTHORITY + "/users");
        CONTENT_URI_PHONES =  Uri.parse("content://" + AUTHORITY + "/phones");
        CONTENT_URI_EMAILS =  Uri.parse("content://" + AUTHORITY + "/emails");
        CONTENT_URI_CHAT_SUMMARY = Uri.parse("content://" + AUTHORITY + "/chat_summary");
        CONTENT_URI_CHAT_SUMMARY_ENTRIES_BY_NUMBER = Uri.parse("content://" + AUTHORITY
                + "/chat_summary/entries_by_number");
        CONTENT_URI_CHAT_SUMMARY_ENTRIES_BY_CONTACT = Uri.parse("content://" + AUTHORITY
                + "/chat_summary/entries_by_contact");
        CONTENT_URI_CALL_LOGS = Uri.parse("content://" + AUTHORITY + "/call_logs");
        CONTENT_URI_CALL_LOG_SUMMARY = Uri.parse("content://" + AUTHORITY + "/call_logs/summary");
        CONTENT_URI_ROOM_MEMBERS = Uri.parse("content://" + AUTHORITY + "/room_metadata/users");
        CONTENT_URI_CONTACT_LISTS = Uri.parse("content://" + AUTHORITY + "/contact_lists");
        CONTENT_URI_CONTACT_LIST_MEMBERS = Uri.parse("content://" + AUTHORITY
                + "/contact_list_members");
        CONTENT_URI_CONTACT_LISTS_INFO = Uri
                .parse("content://" + AUTHORITY + "/contact_lists/info");
        CONTENT_URI_USERS_NEW_MESSAGES = Uri.parse("content://" + AUTHORITY + "/users/new_messages");
        CONTENT_URI_IMAGE_UPLOADS = Uri.parse("content://" + AUTHORITY + "/image_uploads");
        CONTENT_URI_HTTP_UPLOADS = Uri.parse("content://" + AUTHORITY + "/http_uploads");
        CONTENT_URI_SOCIAL_NETWORKS = Uri.parse("content://" + AUTHORITY + "/social_network");
        CONTENT_URI_PHONES_JOINED_USERS =  Uri.parse("content://" + AUTHORITY + "/phones/users");
        CONTENT_URI_FEEDBACK =  Uri.parse("content://" + AUTHORITY + "/feedback");
        CONTENT_URI_MESSAGE_ACKS =  Uri.parse("content://" + AUTHORITY + "/msg_acknowledgements");
        
        // '#' matches only a numeric segment, so messages/42 yields MESSAGES_ROW_ID, while named
        // sub-paths such as users/new_messages and contact_lists/info reach their own codes.
        sUriMatcher.addURI(AUTHORITY, "messages", MESSAGES);
        sUriMatcher.addURI(AUTHORITY, "messages/#", MESSAGES_ROW_ID);
        sUriMatcher.addURI(AUTHORITY, "rooms", ROOMS);
        sUriMatcher.addURI(AUTHORITY, "rooms/#", ROOMS_ROW_ID);
        sUriMatcher.addURI(AUTHORITY, "feedback", FEEDBACK);
        sUriMatcher.addURI(AUTHORITY, "msg_acknowledgements", MESSAGE_ACKS);
        sUriMatcher.addURI(AUTHORITY, "users", USERS);
        sUriMatcher.addURI(AUTHORITY, "phones/users", PHONES_JOINED_USERS);
        sUriMatcher.addURI(AUTHORITY, "users/#", USERS_ROW_ID);
        sUriMatcher.addURI(AUTHORITY, "phones", PHONES);
        sUriMatcher.addURI(AUTHORITY, "chat_summary", CHAT_SUMMARY);
        sUriMatcher.addURI(AUTHORITY, "chat_summary/#", CHAT_SUMMARY_ROW_ID);
        sUriMatcher.addURI(AUTHORITY, "chat_summary/entries_by_number", CHAT_SUMMARY_ENTRIES_NUMBER);
        sUriMatcher.addURI(AUTHORITY, "chat_summary/entries_by_contact", CHAT_SUMMARY_ENTRIES_CONTACT);
        sUriMatcher.addURI(AUTHORITY, "emails", EMAILS);
        sUriMatcher.addURI(AUTHORITY, "call_logs", CALL_LOGS);
        sUriMatcher.addURI(AUTHORITY, "call_logs/summary", CALL_LOG_SUMMARY);
        sUriMatcher.addURI(AUTHORITY, "room_metadata", ROOM_METADATA);
        sUriMatcher.addURI(AUTHORITY, "room_metadata/users", ROOM_MEMBERS);
        sUriMatcher.addURI(AUTHORITY, "contact_lists", CONTACT_LISTS);
        sUriMatcher.addURI(AUTHORITY, "contact_lists/#", CONTACT_LISTS_ROW_ID);
        sUriMatcher.addURI(AUTHORITY, "contact_list_members", CONTACT_LIST_MEMBERS);
        sUriMatcher.addURI(AUTHORITY, "contact_lists/info", CONTACT_LISTS_INFO);
        sUriMatcher.addURI(AUTHORITY, "users/new_messages", USERS_NEW_MESSAGES);
        sUriMatcher.addURI(AUTHORITY, "image_uploads", IMAGE_UPLOADS);
        sUriMatcher.addURI(AUTHORITY, "http_uploads", HTTP_UPLOADS);
        sUriMatcher.addURI(AUTHORITY, "social_network", SOCIAL_NETWORKS);
    }
    
    /**
     * Deletes rows of the matched table, restricted to the row id for row URIs, and returns the
     * number of rows SQLite removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Rejects the derived read-only views. Their codes still map to base tables in getTable,
        // so this check is what keeps a delete on the summary URI from deleting call_logs rows.
        assertCrudUri(uri);

        final int match = sUriMatcher.match(uri);
        String table = getTable(match);
        if (table == null) {
            throw new IllegalArgumentException("The URI " + uri + " cannot be mapped to a table.");
        }
        // For messages/42 with the selection room_id = ?, the selection becomes room_id = ? AND
        // _ID = 42.
        selection = appendRowUriToSelection(uri, match, selection);
        int rowsDeleted = 0;
        // On legacy API levels the shared lock is taken; elsewhere the call goes straight to
        // SQLite.
        if (mUseThreadSafeLocks) {
            synchronized (mThreadSafeLock) {
                rowsDeleted = mHelper.getWritableDatabase().delete(table, selection, selectionArgs);
            }
        } else {
            rowsDeleted = mHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        }
        // A delete that matches no rows fires no notification.
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            // Cursors from the summary query observe CONTENT_URI_CALL_LOG_SUMMARY, so any change
            // to call_logs is also pushed to that URI.
            if (table.equals("call_logs")) {
                getContext().getContentResolver().notifyChange(CONTENT_URI_CALL_LOG_SUMMARY, null);
            }
        }
        return rowsDeleted;
    }

    /**
     * Derives the MIME type from the match code. MESSAGES, ROOMS and USERS row URIs get item
     * types; the other listed codes get dir types, and derived views report the type of the table
     * they read.
     */
    @Override
    public String getType(Uri uri) {
        final int uriMatch = sUriMatcher.match(uri);
        String type = null;
        switch (uriMatch) {
            case PHONES:
                type = MULTIPLE_ITEMS_CURSOR_MIMETYPE + "/phones";
                break;
            case CALL_LOG_SUMMARY:
            case CALL_LOGS:
                type = MULTIPLE_ITEMS_CURSOR_MIMETYPE + "/call_logs";
                break;
            case CHAT_SUMMARY:
            case CHAT_SUMMARY_ENTRIES_CONTACT:
            case CHAT_SUMMARY_ENTRIES_NUMBER:
                type = MULTIPLE_ITEMS_CURSOR_MIMETYPE + "/chat_summary";
                break;
            case EMAILS:
                type = MULTIPLE_ITEMS_CURSOR_MIMETYPE + "/emails";
                break;
            case MESSAGES:
                type = MULTIPLE_ITEMS_CURSOR_MIMETYPE + "/messages";
                break;
            case MESSAGES_ROW_ID:
                type = SINGLE_ITEM_CURSOR_MIMETYPE + "/messages";
                break;
            case ROOMS:
                type = MULTIPLE_ITEMS_CURSOR_MIMETYPE + "/rooms";
                break;
            case ROOMS_ROW_ID:
                type = SINGLE_ITEM_CURSOR_MIMETYPE + "/rooms";
                break;
            case ROOM_MEMBERS:
            case USERS_NEW_MESSAGES:
            case USERS:
                type = MULTIPLE_ITEMS_CURSOR_MIMETYPE + "/users";
                break;
            case USERS_ROW_ID:
                type = SINGLE_ITEM_CURSOR_MIMETYPE + "/users";
                break;
            // Both contact list codes, including the row URI, report a dir type named after
            // contact_list_members.
            case CONTACT_LISTS:
            case CONTACT_LISTS_ROW_ID:
                type = MULTIPLE_ITEMS_CURSOR_MIMETYPE + "/contact_list_members";
                break;
            // Feedback reports the bare string feedback, without the vnd.android.cursor prefix
            // used by the other cases.
            case FEEDBACK:
                type = "feedback";
                break;
            // Codes without a case, such as the chat summary row, room metadata, message acks,
            // uploads and social network codes, return null after a warning.
            default:
                Log.w(LOG_TAG, "Cannot get mimetype from given uri: " + uri);
                break;
        }
        return type;
    }

    /**
     * Inserts the whole array in one transaction with replace-on-conflict. The table is resolved
     * once for all rows.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        assertCrudUri(uri);

        String table = getTable(sUriMatcher.match(uri));
        if (table == null) {
            throw new IllegalArgumentException("The URI " + uri + " cannot be mapped to a table.");
        }
        int ret = 0;
        // On legacy API levels the whole transaction runs inside the lock, so no other provider
        // call interleaves with it.
        if (mUseThreadSafeLocks) {
            synchronized (mThreadSafeLock) {
                ret = doBulkInsert(uri, table, values);
            }
        } else {
            ret = doBulkInsert(uri, table, values);
        }
        return ret;
    }

    /**
     * Returns values.length when every row was written and 0 when any insert failed. A failure
     * skips setTransactionSuccessful, so endTransaction rolls back every row. For example, with
     * three rows where the second fails, nothing is kept and 0 is returned.
     */
    private int doBulkInsert(final Uri uri, final String table, final ContentValues[] values) {
        int inserted = 0;
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // Mark start of transaction
        if (Build.VERSION.SDK_INT >= 11) {
            // beginTransactionNonExclusive starts an IMMEDIATE transaction, which under WAL lets
            // other connections keep reading. Below API 11 only the exclusive form exists.
            db.beginTransactionNonExclusive();
        } else {
            db.beginTransaction();
        }
        try {
            // CONFLICT_REPLACE deletes any existing row that collides on a unique or primary key
            // before inserting, so sending a row again replaces it instead of failing.
            for (ContentValues v : values) {
                long id = mHelper.getWritableDatabase().insertWithOnConflict(
                        table, null,
                        v, SQLiteDatabase.CONFLICT_REPLACE);
                // insertWithOnConflict reports failure as -1. Turning that into an exception
                // leaves the loop before setTransactionSuccessful is called.
                if (id == -1) {
                    throw new SQLiteException("Failed to insert row into " + table + " (" + id
                            + ")");
                }
            }

            // Mark Transaction successful
            db.setTransactionSuccessful();
            // Counts the array, not the rows actually changed, so a replaced row still counts as
            // one insert.
            inserted = values.length;
        } catch (SQLiteException e) {
            /*
             * When the block above fails, the controlling transaction will be rolled back.
             */
        } finally {
            // End of transaction
            db.endTransaction();
        }
        // Runs after endTransaction whether or not the batch was committed, and notifies the URI
        // that was passed in rather than per-row URIs.
        getContext().getContentResolver().notifyChange(uri, null);

        return inserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        assertCrudUri(uri);

        String table = getTable(sUriMatcher.match(uri));
        if (table == null) {
            throw new IllegalArgumentException("The URI " + uri + " cannot be mapped to a table.");
        }

        int conflict = SQLiteDatabase.CONFLICT_NONE;
        if (values.containsKey(CONTENT_VALUE_KEY_CONFLICT)) {
            conflict = values.getAsInteger(CONTENT_VALUE_KEY_CONFLICT);
            // Removing the key also changes the caller's ContentValues object. Left in place, it
            // would be written as a column with that name.
            values.remove(CONTENT_VALUE_KEY_CONFLICT);
        }

        long id = -1;
        // Any exception from the insert is logged and becomes a null result instead of reaching
        // the caller.
        try {
            if (mUseThreadSafeLocks) {
                synchronized (mThreadSafeLock) {
                    id = mHelper.getWritableDatabase().insertWithOnConflict(table, null, values,
                            conflict);
                }
            } else {
                id = mHelper.getWritableDatabase().insertWithOnConflict(table, null, values,
                        conflict);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Table "+table+" with uri "+uri+" cannot insertWithOnConflict: "+e);
            return null;
        }

        Uri newUri = null;
        // -1 means no row id came back. The values and the conflict mode are logged, and null is
        // returned.
        if (id == -1) {
            Log.e(LOG_TAG, "SQLITE_ERROR when inserting into table " + table + " with uri " + uri);
            Log.e(LOG_TAG, "Conflict:"+conflict+" Values:"+values.toString());
        } else {
            // The path segment is the table name, which equals the registered path of every table
            // here. For messages, rooms, users, chat_summary and contact_lists the new URI also
            // matches their row-id code.
            newUri = Uri.parse("content://" + AUTHORITY + "/" + table + "/" + id);
            // Only the new row URI is notified, not the URI the caller passed in.
            getContext().getContentResolver().notifyChange(newUri, null);
            if (table.equals("call_logs")) {
                getContext().getContentResolver().notifyChange(CONTENT_URI_CALL_LOG_SUMMARY, null);
            }
            // Room member cursors observe a per-room URI, so a metadata insert reaches them only
            // when its values name the room.
            if (table.equals("room_metadata")
                    && values.containsKey(COLUMN_ROOM_METADATA_ROOM_ID)) {
                Uri notify = getRoomMetadataNotifyUri(values
                        .getAsString(COLUMN_ROOM_METADATA_ROOM_ID));
                getContext().getContentResolver().notifyChange(notify, null);
            } else if (table.equals("feedback") &&
                    values.containsKey(COLUMN_FEEDBACK_ROOM_ID)) {
                // Message cursors embed aggregated feedback, so a new receipt that carries a room
                // id notifies the messages URI.
                getContext().getContentResolver().notifyChange(CONTENT_URI_MESSAGES, null);
            }
        }
        return newUri;
    }

    /**
     * Updates rows of the matched table, narrowed to the row id for row URIs, and returns the
     * count reported by SQLite.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        assertCrudUri(uri);

        final int match = sUriMatcher.match(uri);
        String table = getTable(match);
        if (table == null) {
            throw new IllegalArgumentException("The URI " + uri + " cannot be mapped to a table.");
        }
        // Same row-id narrowing as delete. For example, contact_lists/7 adds contact_lists._ID =
        // 7.
        selection = appendRowUriToSelection(uri, match, selection);
        int changed = 0;
        if (mUseThreadSafeLocks) {
            synchronized (mThreadSafeLock) {
                changed = mHelper.getWritableDatabase().update(table, values, selection,
                        selectionArgs);
            }
        } else {
            changed = mHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        }
        // Nothing is notified when no row changed.
        if (changed > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            // The per-room notification is sent only when the new values include the room id; a
            // room id given only in the selection does not trigger it.
            if (table.equals("room_metadata")
                    && values.containsKey(COLUMN_ROOM_METADATA_ROOM_ID)) {
                Uri notify = getRoomMetadataNotifyUri(values
                        .getAsString(COLUMN_ROOM_METADATA_ROOM_ID));
                getContext().getContentResolver().notifyChange(notify, null);
            }
        }
        return changed;
    }

    /**
     * Dispatches on the match code. Summary and join codes run hand-written SQL, and all other
     * codes query their table directly. Each cursor is registered for change notification on the
     * URI its data depends on.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final int match = sUriMatcher.match(uri);
        String table = getTable(match);
        if (table == null) {
            throw new IllegalArgumentException("The URI " + uri
                    + " cannot be mapped to a table.");
        }
        // Row URIs get their _ID condition here. The call log summary, room member and chat
        // summary entries branches build their own SQL and do not use this selection.
        selection = appendRowUriToSelection(uri, match, selection);

        // When the caller gives no sort order, unread counts are returned in ascending user id
        // order.
        if (TextUtils.isEmpty(sortOrder) && match == USERS_NEW_MESSAGES) {
            sortOrder = "users._ID ASC";
        }

        Cursor cursor = null;
        // The caller's projection, selection and sort order are not used here. Each of the three
        // SELECTs covers calls identified in one way, and their WHERE clauses make the sets
        // disjoint: calls with a contact id, calls with only a UCID, and calls with only an
        // MSISDN.
        if (match == CALL_LOG_SUMMARY) {
            // Latest calls grouped by contact id, UCID or MSISDN
            String select = "SELECT "
                    + "call_logs." + COLUMN_CALL_LOG_CALL_METHOD + " AS " + COLUMN_CALL_LOG_CALL_METHOD + ", "
                    + "call_logs." + COLUMN_CALL_LOG_CALL_TYPE + " AS " + COLUMN_CALL_LOG_CALL_TYPE + ", "
                    + "call_logs." + COLUMN_CALL_LOG_DIRECTION + " AS " + COLUMN_CALL_LOG_DIRECTION + ", "
                    + "call_logs." + COLUMN_CALL_LOG_DISPLAY_NAME + " AS " + COLUMN_CALL_LOG_DISPLAY_NAME + ", "
                    + "call_logs." + COLUMN_CALL_LOG_DURATION + " AS " + COLUMN_CALL_LOG_DURATION + ", "
                    + "call_logs." + COLUMN_CALL_LOG_MISSED + " AS " + COLUMN_CALL_LOG_MISSED + ", "
                    + "MAX(call_logs." + COLUMN_CALL_LOG_START_TS + ") AS " + COLUMN_CALL_LOG_START_TS + ", "
                    + "call_logs." + COLUMN_CALL_LOG_CONTACT_ID + " AS " + COLUMN_CALL_LOG_CONTACT_ID + ", "
                    + "call_logs." + COLUMN_CALL_LOG_UCID + " AS " + COLUMN_CALL_LOG_UCID + ", "
                    + "call_logs." + COLUMN_CALL_LOG_MSISDN + " AS " + COLUMN_CALL_LOG_MSISDN + ", "
                    + "users." + COLUMN_USERS_FULL_NAME
                    + " AS " + COLUMN_USERS_FULL_NAME + ", "
                    + "users." + COLUMN_USERS_PICTURE_URL
                    + " AS " + COLUMN_USERS_PICTURE_URL + ", "
                    + "users." + COLUMN_USERS_COMPONENTS_JSON
                    + " AS " + COLUMN_USERS_COMPONENTS_JSON + ","
                    + " COUNT(*) AS count "
                    + "FROM call_logs";

            // Contact calls join users directly, while UCID and MSISDN calls reach users through
            // phones by tel_ucid or uri. COUNT(*) gives the number of calls per group, and UNION
            // also drops exact duplicate rows across the parts. For example, two calls to contact
            // 5 at times 100 and 300 give one row with start_ts 300 and count 2.
            cursor = doRawQuery(select
                    + " LEFT JOIN users"
                    + " ON "
                    + "users." + COLUMN_USERS_ID + "="
                    + "call_logs." + COLUMN_CALL_LOG_CONTACT_ID
                    + " WHERE "
                    + "call_logs." + COLUMN_CALL_LOG_CONTACT_ID
                    + " IS NOT NULL "
                    + "GROUP BY call_logs."
                    + COLUMN_CALL_LOG_CONTACT_ID

                    + " UNION " // Union with call logs with only UCIDs

                    + select
                    + " LEFT JOIN phones"
                    + " ON "
                    + "phones." + COLUMN_PHONE_UCID + "="
                    + "call_logs." + COLUMN_CALL_LOG_UCID
                    + " LEFT JOIN users"
                    + " ON "
                    + "users." + COLUMN_USERS_ID + "="
                    + "phones." + COLUMN_PHONE_CONTACT_ID
                    + " WHERE "
                    + "call_logs." + COLUMN_CALL_LOG_UCID
                    + " IS NOT NULL AND "
                    + "call_logs." + COLUMN_CALL_LOG_CONTACT_ID
                    + " IS NULL "
                    + "GROUP BY call_logs."
                    + COLUMN_CALL_LOG_UCID

                    + " UNION " // Union with call logs with only MSISDNs

                    + select
                    + " LEFT JOIN phones"
                    + " ON "
                    + "phones." + COLUMN_PHONE_URI + "="
                    + "call_logs." + COLUMN_CALL_LOG_MSISDN
                    + " LEFT JOIN users"
                    + " ON "
                    + "users." + COLUMN_USERS_ID + "="
                    + "phones." + COLUMN_PHONE_CONTACT_ID
                    + " WHERE "
                    + "call_logs." + COLUMN_CALL_LOG_MSISDN
                    + " IS NOT NULL AND "
                    + "call_logs." + COLUMN_CALL_LOG_CONTACT_ID
                    + " IS NULL AND "
                    + "call_logs." + COLUMN_CALL_LOG_UCID
                    + " IS NULL "
                    + "GROUP BY call_logs."
                    + COLUMN_CALL_LOG_MSISDN

                    + " ORDER BY " + COLUMN_CALL_LOG_START_TS + " DESC", null);
            // insert and delete on call_logs both push this URI, which refreshes the summary.
            cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_CALL_LOG_SUMMARY);
        } else if (match == ROOM_MEMBERS) {

            // Lists the members of one room: each metadata row with its membership fields, joined
            // through phones by UCID to the user row. Members without a known contact still
            // appear, with null user columns.
            String sql = "SELECT "
                    + "users.*, "
                    + "phones." + COLUMN_PHONE_NETWORK + ", "
                    + "phones." + COLUMN_PHONE_TEXT + ", "
                    + "phones." + COLUMN_PHONE_TYPE + ", "
                    + "phones." + COLUMN_PHONE_URI + ", "
                    + "phones." + COLUMN_PHONE_USER_ACTIVE + ", "
                    + "room_metadata." + COLUMN_ROOM_METADATA_MEMBERSHIP
                    + ", "
                    + "room_metadata."
                    + COLUMN_ROOM_METADATA_SENT_ROOM_NOTIFICATION + ", "
                    + "room_metadata." + COLUMN_ROOM_METADATA_MEMBER_NAME
                    + ", "
                    + "room_metadata." + COLUMN_ROOM_METADATA_UCID
                    + " FROM room_metadata"
                    + " INNER JOIN rooms"
                    + " ON "
                    + "rooms." + COLUMN_ROOMS_ID + " = "
                    + "room_metadata." + COLUMN_ROOM_METADATA_ROOM_ID
                    + " LEFT JOIN phones"
                    + " ON "
                    + "phones." + COLUMN_PHONE_UCID + "="
                    + "room_metadata." + COLUMN_ROOM_METADATA_UCID
                    + " LEFT JOIN users"
                    + " ON "
                    + "users." + COLUMN_USERS_ID + " = "
                    + "phones." + COLUMN_PHONE_CONTACT_ID
                    + " WHERE "
                    + "rooms." + COLUMN_ROOMS_ID + "=?";

            // selectionArgs must hold the room id as its first element. It binds the single
            // placeholder and also names the notification URI below.
            cursor = doRawQuery(sql, selectionArgs);
            // This is the same URI that inserts and updates on room_metadata notify, so only the
            // member lists of that room refresh.
            cursor.setNotificationUri(getContext().getContentResolver(), getRoomMetadataNotifyUri(selectionArgs[0]));
        } else if (match == PHONES_JOINED_USERS) {

            // This is an inner JOIN, so phones without a matching user row are left out of the
            // result.
            String joinString = "JOIN users ON "
                    + "users." + COLUMN_USERS_ID + " = "
                    + "phones." + COLUMN_PHONE_CONTACT_ID;

            cursor = getJoinedResult(table, projection, selection, selectionArgs, sortOrder,
                    joinString);
            // Registered on the phones URI because writes go through phones. Changes made only to
            // user rows notify the users URIs instead.
            cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_PHONES);
        } else if (match == CHAT_SUMMARY_ENTRIES_CONTACT || match == CHAT_SUMMARY_ENTRIES_NUMBER) {

            // Builds one row per contact, or one per phone number, each carrying its latest
            // summary. The caller's projection, selection and sort order are not used.
            String tableChatSummary = "chat_summary";
            String tablePhones = "phones";
            String tableRooms = "rooms";
            String tableUsers = "users";
            String subSelectChatSummary = "s1";

            // Subquery s3 lists the maximum timestamp of each group, grouped the same way as the
            // outer query.
            String subQueryInnerJoin = " inner join (select max(s." + COLUMN_CHAT_SUMMARY_TIMESTAMP + ") maxts from "
                    + tableChatSummary + " s "
                    + getChatSummaryJoiner("s", tablePhones, tableRooms, tableUsers) + " "
                    + getChatSummaryGroupBy("s", match) + ") s3";

            // An s1 row is kept when its timestamp equals one of those maxima, so older summary
            // rows drop out before the outer grouping.
            String subQueryOuterJoin = " on " + subSelectChatSummary + "."
                    + COLUMN_CHAT_SUMMARY_TIMESTAMP + "=s3.maxts ";

            String groupByExtra = getChatSummaryGroupBy(subSelectChatSummary, match);

            // Besides all columns of the joined tables, the three aliased columns take their
            // values from the best-ranked row of each group through
            // getChatSummaryRecognisedColumnGrouped.
            String mainSelect = "select "
                    + subSelectChatSummary + ".*, " + tableRooms + ".*, " + tableUsers + ".*, "
                    + tablePhones + ".*, "
                    + getChatSummaryRecognisedColumnGrouped("full_name", "summary_full_name")
                    + ", "
                    + getChatSummaryRecognisedColumnGrouped("pic_url", "summary_picture_url")
                    + ", "
                    + getChatSummaryRecognisedColumnGrouped("users_contact_id", "summary_contact_id");

            // Summary rows without display text are excluded.
            String where = " WHERE " + subSelectChatSummary + "."
                    + COLUMN_CHAT_SUMMARY_DISPLAY_TEXT + " IS NOT NULL ";
            // Replaces any caller sort order, so the newest conversation comes first.
            sortOrder = " ORDER BY " + subSelectChatSummary + "." + COLUMN_CHAT_SUMMARY_TIMESTAMP
                    + " DESC";

            // Order of the assembled SQL: select list, chat_summary as s1, the joins, the s3 inner
            // join with its on clause, where, group by, and order by.
            String sql = mainSelect + " from " + tableChatSummary + " " + subSelectChatSummary
                    + " "
                    + getChatSummaryJoiner(subSelectChatSummary, tablePhones, tableRooms, tableUsers)
                    + subQueryInnerJoin + subQueryOuterJoin
                    + where + groupByExtra + sortOrder;

            cursor = doRawQuery(sql, null);
            cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_CHAT_SUMMARY);
        } else if(match == CONTACT_LISTS || match == CONTACT_LISTS_ROW_ID) {
            // Each list row is repeated once per member, carrying that member's user columns. LEFT
            // JOIN keeps an empty list as one row with null member columns.
            String join = "LEFT JOIN contact_list_members"
                    + " ON "
                    + "contact_list_members."
                    + COLUMN_CONTACT_LIST_MEMBERS_LIST_ID + " = "
                    + "contact_lists." + COLUMN_CONTACT_LIST_ID;
            join +=  " " + "LEFT JOIN users ON contact_list_members." + COLUMN_CONTACT_LIST_MEMBERS_CONTACT_ID + " = "
            + "users." + COLUMN_USERS_ID;
            
            cursor = getJoinedResult(table,projection,selection,selectionArgs,sortOrder, join);
            // Registered on the users URI, so changes written to users refresh contact list
            // cursors.
            cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_USERS);
        } else if (match == USERS_NEW_MESSAGES) {

            // Counts the unread incoming one-to-one messages of each user.
            String NEW_MSGS_COUNT = "COUNT(*)";
            // GROUP BY travels inside the selection string. This works because getJoinedResult
            // puts the selection last before ORDER BY, so a caller's selection must not add its
            // own GROUP BY. The state test uses the enum ordinal, which has to match how msg_state
            // values are stored.
            String newSelect = "messages."
                    + COLUMN_MESSAGE_MSG_STATE + " = " + Message.MessageState.INCOMING.ordinal()
                    + " AND msg_acknowledgements.msg_acks_read_state = ? AND " +
                    "messages." + COLUMN_MESSAGE_ROOM_ID + " LIKE ? "
                    + " GROUP BY users." + COLUMN_USERS_ID;
            // A caller's selection comes first, joined by AND, so its ? placeholders stay ahead of
            // the two added here.
            selection = selection == null ? newSelect : selection + " AND " + newSelect;

            // Update the projection to include the grouping count
            String[] newProjection = new String[projection == null ? 2 : projection.length + 1];
            // For example, the projection [users.full_name] becomes [users.full_name, COUNT(*) AS
            // number_unread_messages], and a null projection becomes [*, COUNT(*) AS
            // number_unread_messages].
            if (projection != null) {
                for (int i = 0; i < projection.length; i++) {
                    newProjection[i] = projection[i];
                }
                newProjection[newProjection.length - 1] = NEW_MSGS_COUNT + " AS "
                        + COLUMN_USERS_NUMBER_UNREAD_MESSAGES;
            } else {
                newProjection[0] = "*";
                newProjection[1] = NEW_MSGS_COUNT + " AS " + COLUMN_USERS_NUMBER_UNREAD_MESSAGES;
            }
            projection = newProjection;
            // Also add the conversion type is 1-to-1 onto the selection:
            String[] newSelectionArgs = new String[selectionArgs == null ? 2 : selectionArgs.length + 2];
            // The two added values bind, in order, the read-state ? and the room id LIKE ?. For
            // example, the args [x] become [x, the UNREAD ordinal, OneToOne%].
            if (selectionArgs != null) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    newSelectionArgs[i] = selectionArgs[i];
                }
                newSelectionArgs[newSelectionArgs.length - 2] = String
                        .valueOf(Message.ReadReceiptState.UNREAD.ordinal());
                newSelectionArgs[newSelectionArgs.length - 1] = "OneToOne%";
            } else {
                newSelectionArgs[0] = String.valueOf(Message.ReadReceiptState.UNREAD.ordinal());
                newSelectionArgs[1] = "OneToOne%";
            }
            selectionArgs = newSelectionArgs;

            // Joins each user to their phones, to the one-to-one rooms of those phones, to those
            // rooms' messages, and to each message's read acknowledgements. These are inner joins,
            // so users with no such rows drop out of the result.
            String join = "JOIN phones ON phones.contact_id = users." + COLUMN_USERS_ID
                    + " JOIN rooms ON rooms.one_to_one_room_ucid = phones.tel_ucid"
                    + " JOIN messages ON messages." + COLUMN_MESSAGE_ROOM_ID + " = rooms.room_id"
                    + " JOIN msg_acknowledgements ON msg_acks_msg_id = messages." + COLUMN_MESSAGE_MSG_ID
                    + " AND msg_acks_room_id = messages." + COLUMN_MESSAGE_ROOM_ID
                    + " AND msg_acks_sender_id = messages." + COLUMN_MESSAGE_SENDER_ID + " AND msg_acks_ack_type = 'r'";
            cursor = getJoinedResult(table, projection, selection, selectionArgs, sortOrder, join);
            // Registered on the acknowledgements URI, so writes to msg_acknowledgements refresh
            // the counts.
            cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_MESSAGE_ACKS);
        } else if (match == MESSAGES) {
            /*
             * Create the group concat lists for delivered (_d) messages and read (_r) messages
             */
            
            String messageColumns =  TextUtils.join(",", new String[] {
                    "messages." + COLUMN_ID, 
                    "messages." + COLUMN_MESSAGE_MSG_ID,
                    "messages." + COLUMN_MESSAGE_ROOM_ID,
                    "messages." + COLUMN_MESSAGE_SENDER_ID,
                    "messages." + COLUMN_MESSAGE_MSG_STATE,
                    "messages." + COLUMN_MESSAGE_MSG_BODY,
                    "messages." + COLUMN_MESSAGE_MSG_BODY_MIMETYPE,
                    "messages." + COLUMN_MESSAGE_MSG_BODY_TYPE,
                    "messages." + COLUMN_MESSAGE_SENDER_ADDR,
                    "messages." + COLUMN_MESSAGE_SENT_TS,
                    "messages." + COLUMN_MESSAGE_USERLIST_VERSION, 
                    "messages." + COLUMN_MESSAGE_LOCAL_REMOTE_ATTACHMENT_URIS,
                    "messages." + COLUMN_MESSAGE_UPLOADED_ATTACHMENTS_JSON,
                    "messages." + COLUMN_MESSAGE_ATTACHMENT_UPLOAD_STATE,
                    "tempd." + "delivered_list as delivered_ts_list",
                    "tempr." + "read_list as read_ts_list",
            });
            
            // Builds the read receipts of each message as a JSON-style object mapping acker id to
            // timestamp. For example, ackers A at 100 and B at 250 give {"A":100,"B":250}. The
            // order of group_concat is not fixed.
            String readReceiptSubTable = "select " +
                    "feedback." + COLUMN_FEEDBACK_ROOM_ID + "," +
                    "feedback." + COLUMN_FEEDBACK_MSG_ID + ", " + 
                    "feedback." + COLUMN_FEEDBACK_SENDER_ID + ", " +
                    "\"{\"||group_concat('\"'||" + 
                    "feedback." + COLUMN_FEEDBACK_ACKER_SENDER_ID + "||'\":'||" + 
                    "feedback." + COLUMN_FEEDBACK_SENT_TS + ",\",\")"
                    + "||\"}\" as read_list " +
                    "from feedback " +
                    "where " +
                    COLUMN_FEEDBACK_TYPE + " = " + "\"" + VALUE_FEEDBACK_READ + "\" " +
                    "group by " + COLUMN_FEEDBACK_MSG_ID + "," + 
                    COLUMN_FEEDBACK_ROOM_ID + "," + 
                    COLUMN_FEEDBACK_SENDER_ID; 
            
            // Same shape as the read list, built from delivered feedback rows.
            String deliveryReceiptSubTable = "select " +
                    "feedback." + COLUMN_FEEDBACK_ROOM_ID + "," +
                    "feedback." + COLUMN_FEEDBACK_MSG_ID + ", " + 
                    "feedback." + COLUMN_FEEDBACK_SENDER_ID + ", " +
                    "\"{\"||group_concat('\"'||" + 
                    "feedback." + COLUMN_FEEDBACK_ACKER_SENDER_ID + "||'\":'||" + 
                    "feedback." + COLUMN_FEEDBACK_SENT_TS + ",\",\")"
                    + "||\"}\" as delivered_list " +
                    "from feedback " +
                    "where " +
                    COLUMN_FEEDBACK_TYPE + " = " + "\"" + VALUE_FEEDBACK_DELIVERED + "\" " +
                    "group by " + COLUMN_FEEDBACK_MSG_ID + "," + 
                    COLUMN_FEEDBACK_ROOM_ID + "," + 
                    COLUMN_FEEDBACK_SENDER_ID;
            
            // The LEFT JOINs keep messages without any receipts and leave their list columns null.
            // Each join matches on message id, room id and sender id together.
            String joind = "LEFT JOIN (" + deliveryReceiptSubTable + ") as tempd " +
                    "ON " +  
                    "messages." + COLUMN_MESSAGE_MSG_ID + " = " + "tempd." + COLUMN_FEEDBACK_MSG_ID + " and " +
                    "messages." + COLUMN_MESSAGE_ROOM_ID + " = " + "tempd." + COLUMN_FEEDBACK_ROOM_ID + " and "  +
                    "messages." + COLUMN_MESSAGE_SENDER_ID + " = " + "tempd." + COLUMN_FEEDBACK_SENDER_ID; 
            
            String joinr = "LEFT JOIN (" + readReceiptSubTable + ") as tempr " +
                    "ON " +  
                    "messages." + COLUMN_MESSAGE_MSG_ID + " = " + "tempr." + COLUMN_FEEDBACK_MSG_ID + " and " +
                    "messages." + COLUMN_MESSAGE_ROOM_ID + " = " + "tempr." + COLUMN_FEEDBACK_ROOM_ID + " and "  +
                    "messages." + COLUMN_MESSAGE_SENDER_ID + " = " + "tempr." + COLUMN_FEEDBACK_SENDER_ID; 
                    
            // The caller's selection and sort order are inserted as given, so the caller must
            // supply both. Message row URIs never reach this branch, because MESSAGES_ROW_ID takes
            // the plain table path below.
            String query = "SELECT " + messageColumns + " FROM messages " +
                    joind + " " + joinr + " " + "WHERE "+ selection + " ORDER BY " + sortOrder;
            
            cursor = doRawQuery(query, selectionArgs); 
            
            // Notified by writes to messages and by feedback inserts that carry a room id.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            // Plain table query for all other codes, including row URIs, whose _ID condition is
            // already in the selection.
            if (match == CONTACT_LISTS_INFO) {
                // change URI from CONTENT_URI_CONTACT_LISTS_INFO to CONTENT_URI_CONTACT_LISTS
                // so the notify can have observers
                uri = CONTENT_URI_CONTACT_LISTS;
            }
            if (mUseThreadSafeLocks) {
                synchronized (mThreadSafeLock) {
                    cursor = mHelper.getReadableDatabase().query(table, projection, selection,
                            selectionArgs, null, null, sortOrder);
                }
            } else {
                cursor = mHelper
                        .getReadableDatabase()
                        .query(table, projection, selection, selectionArgs, null, null, sortOrder);
            }
            // For contact list info, the notification URI is the contact lists URI that was set
            // above.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Builds SELECT projection FROM table join, then an optional WHERE and ORDER BY, and runs it
     * raw. A null or empty projection selects *, and [a, b] becomes a, b. Column names must be
     * qualified wherever the joined tables share them.
     */
    private Cursor getJoinedResult(String mainTable, String[] projectionList, String whereClause,
            String[] selectionArgs,
            String sortOrder,
            String joinString) {
        StringBuilder proj = new StringBuilder();
        if (projectionList == null || projectionList.length == 0) {
            proj.append("*");
        } else {
            for (int i = 0; i < projectionList.length; i++) {
                String p = projectionList[i];
                proj.append(p);
                if (i < projectionList.length - 1) {
                    proj.append(", ");
                }
            }
        }

        String orderBy = sortOrder == null ? "" : "ORDER BY "
                + sortOrder;
        String query = "SELECT " + proj + " FROM " + mainTable + " " + joinString
                + (whereClause == null ? " " : " WHERE " + whereClause + " ")
                + orderBy;

        return doRawQuery(query, selectionArgs);
    }

    /**
     * Runs SQL with bound arguments on the readable database, taking the lock only in thread-safe
     * mode. Every custom query path goes through here.
     */
    private Cursor doRawQuery(String query, String[] selectionArgs) {
        Cursor cursor;
        if (mUseThreadSafeLocks) {
            synchronized (mThreadSafeLock) {
                cursor = mHelper.getReadableDatabase().rawQuery(query, selectionArgs);
            }
        } else {
            cursor = mHelper.getReadableDatabase().rawQuery(query, selectionArgs);
        }
        return cursor;
    }

    /**
     * Maps a match code to its base table. Derived views map to the table they read, so query
     * passes its null check. Returns null for -1 and for unlisted codes, and every caller turns
     * that null into an IllegalArgumentException.
     */
    private String getTable(int matchId) {
        String table = null;
        switch (matchId) {
            case CALL_LOG_SUMMARY:
            case CALL_LOGS:
                table = "call_logs";
                break;
            case CHAT_SUMMARY_ROW_ID:
            case CHAT_SUMMARY:
            case CHAT_SUMMARY_ENTRIES_CONTACT:
            case CHAT_SUMMARY_ENTRIES_NUMBER:
                table = "chat_summary";
                break;
            case EMAILS:
                table = "emails";
                break;
            case MESSAGES:
            case MESSAGES_ROW_ID:
                table = "messages";
                break;
            case ROOM_MEMBERS:
            case ROOM_METADATA:
                table = "room_metadata";
                break;
            case ROOMS:
            case ROOMS_ROW_ID:
                table = "rooms";
                break;
            case USERS:
            case USERS_ROW_ID:
            case USERS_NEW_MESSAGES:
                table = "users";
                break;
            case PHONES:
            case PHONES_JOINED_USERS:
                table = "phones";
                break;
            case CONTACT_LISTS:
            case CONTACT_LISTS_ROW_ID:
            case CONTACT_LISTS_INFO:
                table = "contact_lists";
                break;
            case CONTACT_LIST_MEMBERS:
                table = "contact_list_members";
                break;
            case IMAGE_UPLOADS:
                table = "image_uploads";
                break;
            case HTTP_UPLOADS:
                table = "http_uploads";
                break;
            case SOCIAL_NETWORKS:
                table = "social_network";
                break;
            case FEEDBACK:
                table = "feedback";
                break;
            case MESSAGE_ACKS:
                table = "msg_acknowledgements";
                break;
            default:
                Log.w(LOG_TAG, "Cannot match uri to a table or query: " + matchId);
                break;
        }
        return table;
    }

    /**
     * Adds an _ID condition from the last path segment for row URIs, placed with AND after any
     * existing selection. Other codes return the selection unchanged, null included. The segment
     * comes from a '#' pattern, so it is numeric. SQLite names are case-insensitive, so _ID
     * matches the _id column.
     */
    private String appendRowUriToSelection(Uri uri, int matchId, String selection) {
        String table = null;
        switch (matchId) {
            case CHAT_SUMMARY_ROW_ID:
            case MESSAGES_ROW_ID:
            case ROOMS_ROW_ID:
            case USERS_ROW_ID:
                // With an empty selection the result is just _ID = n.
                table = (TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "_ID = "
                        + uri.getLastPathSegment();
                selection = table;
                break;
            case CONTACT_LISTS_ROW_ID:
                // Qualified with the table name because the contact lists query joins other tables.
                selection = (TextUtils.isEmpty(selection) ? "" : selection + " AND ")
                        + "contact_lists._ID = " + uri.getLastPathSegment();
                break;
        }
        return selection;
    }

    /**
     * Per-room notification URI shared by room_metadata writes and room member cursors. The id is
     * URL-encoded so it always forms one path segment. The URI is not registered in sUriMatcher
     * and serves only for notifications.
     */
    private Uri getRoomMetadataNotifyUri(String roomId) {
        return Uri.parse("content://" + AUTHORITY + "/room_metadata/roomid/" + Uri.encode(roomId));
    }

    /**
     * Join fragment that links a summary alias to its room, the room to phones by UCID or by
     * sms_id against uri or sanitised_text, and phones to users. It is used for both s and s1. A
     * room that matches several phone rows appears once per match.
     */
    private String getChatSummaryJoiner(String tableChatSummary, String tablePhones,
            String tableRooms, String tableUsers) {
        return " join " + tableRooms + " on " + tableRooms + "." + COLUMN_ROOMS_ID + "=" +
                tableChatSummary + "." + COLUMN_CHAT_SUMMARY_ROOM_ID
                + " left join " + tablePhones + " on " + tablePhones + "." + COLUMN_PHONE_UCID
                + "=" + tableRooms + "." + COLUMN_ROOMS_UCID
                + " or " + tablePhones + "." + COLUMN_PHONE_URI + "=" + tableRooms + "."
                + COLUMN_ROOMS_MSISDN_ID
                + " or " + tablePhones + "." + COLUMN_PHONE_SANITISED_TEXT + "=" + tableRooms + "."
                + COLUMN_ROOMS_MSISDN_ID
                + " left join "
                + tableUsers + " on " + tableUsers + "." + COLUMN_USERS_ID + "=" + tablePhones
                + "." + COLUMN_PHONE_CONTACT_ID;
    }

    /**
     * Group key for the entries query: the user contact id, or the phone uri for the number view.
     * IFNULL falls back to the summary row's own _id, so rows with no contact or phone stay in
     * groups of their own instead of merging into one null group.
     */
    private String getChatSummaryGroupBy(String topTableChatSummary, int matchId) {
        String groupBy;
        if (CHAT_SUMMARY_ENTRIES_CONTACT == matchId) {
            groupBy = "group by " + "IFNULL(users."
                    + UCContentProvider.COLUMN_USERS_ID
                    + ", " + topTableChatSummary + "." + COLUMN_ID + ")";
        } else if (CHAT_SUMMARY_ENTRIES_NUMBER == matchId) {
            groupBy = "group by " + "IFNULL(phones."
                    + UCContentProvider.COLUMN_PHONE_URI
                    + ", " + topTableChatSummary + "." + COLUMN_ID + ")";
        } else {
            // Only the two entries codes are valid here.
            throw new RuntimeException("Unknown uri match id " + matchId);
        }
        return groupBy;
    }

    /**
     * Prefixes each value with is_unrecognised_contact, lets min pick the lowest combined string
     * and strips one character with substr. For example, 1Bob and 0Alice give 0Alice, returned as
     * Alice. This relies on the flag being a single character. Concatenation with NULL gives NULL,
     * which min skips.
     */
    private String getChatSummaryRecognisedColumnGrouped(String column, String alias) {
        String s = "substr(min(is_unrecognised_contact || " + column + "), 2) as " + alias;
        return s;
    }

    /**
     * Compares whole URIs with equals against the four read-only views. Room members, unread
     * counts and contact list info are not listed, so writes to them go to their base tables.
     */
    private void assertCrudUri(Uri uri) {
        if (CONTENT_URI_CHAT_SUMMARY_ENTRIES_BY_CONTACT.equals(uri)
                || CONTENT_URI_CHAT_SUMMARY_ENTRIES_BY_NUMBER.equals(uri)
                || CONTENT_URI_CALL_LOG_SUMMARY.equals(uri) 
                || CONTENT_URI_PHONES_JOINED_USERS.equals(uri)) {
            throw new IllegalArgumentException("You cannot use the uri " + uri
                    + " for create, update, delete operations.");
        }
    }
}
