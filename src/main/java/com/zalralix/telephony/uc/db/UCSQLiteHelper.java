/*
 * Creates and versions the app's local SQLite schema through SQLiteOpenHelper. The constructor
 * fixes the file name and schema version. The framework calls onCreate on a new database, which
 * runs every statement in DATABASE_CREATE in order, and onUpgrade when the stored version is
 * lower, which drops every table and index and rebuilds them through onCreate. Most tables carry a
 * UNIQUE clause with ON CONFLICT REPLACE or IGNORE, which decides what happens when an insert
 * repeats an existing key; other classes use the public name constants to address the tables.
 */
package com.zalralix.telephony.uc.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalralix.telephony.uc.logging.Log;

public class UCSQLiteHelper extends SQLiteOpenHelper {

	private static final String LOG_TAG = "GlowSQLiteOpenHelper";
	/**
	 * File name under the app's database directory; changing it starts a separate, empty database
	 * rather than upgrading the old one.
	 */
	public static final String DATABASE_NAME = "glowstore.db";

	// Table names
	public static final String TABLE_ROOMS = "rooms";
	/**
	 * Unique on room_id plus ucid with REPLACE, so each member has one row per room and a repeat
	 * insert overwrites it.
	 */
	public static final String TABLE_ROOM_METADATA = "room_metadata";
	/**
	 * Unique on users_contact_id with REPLACE, so re-inserting a contact deletes the old row and
	 * writes a new one with a fresh _id; the phones and emails tables refer to users_contact_id,
	 * not _id.
	 */
	public static final String TABLE_USERS = "users";
	/**
	 * Unique on msg_id, room_id and sender_id with REPLACE, and indexed on room_id for per-room
	 * queries.
	 */
	public static final String TABLE_MESSAGES = "messages";
	/**
	 * Unique on room_id with IGNORE, so a second insert for the same room is dropped and the first
	 * summary row stays.
	 */
	public static final String TABLE_CHAT_SUMMARY = "chat_summary";

	/**
	 * Unique on local URI, thumbnail flag and target URI with REPLACE, so the same image queued
	 * twice for one target keeps a single row.
	 */
	public static final String TABLE_IMAGE_UPLOADS = "image_uploads";

	public static final String TABLE_HTTP_UPLOADS = "http_uploads";

	/**
	 * No unique clause, so every insert adds a row, even one that repeats an earlier call.
	 */
	public static final String TABLE_CALL_LOGS = "call_logs";

	public static final String TABLE_PHONES = "phones";
	public static final String TABLE_EMAILS = "emails";
	/**
	 * Appears only in onUpgrade's drop list, whose IF EXISTS keeps the drop from failing when no
	 * such index is found.
	 */
	private static final String INDEX_ROOM_ROOM_ID = "rooms_room_id_index";
	private static final String INDEX_MESSAGES_ROOM_ID = "messages_room_id_index";

	/**
	 * contact_list_members refers to contact_list_id here through its foreign key.
	 */
	public static final String TABLE_CONTACT_LISTS = "contact_lists";
	public static final String TABLE_CONTACT_LIST_MEMBERS = "contact_list_members";

	public static final String TABLE_SOCIAL_NETWORK = "social_network";

	/**
	 * Unique on message, room, sender, type and acker with IGNORE, so a repeated feedback entry
	 * keeps the first row; indexed on message id and on room id.
	 */
	public static final String TABLE_FEEDBACK = "feedback";
	private static final String INDEX_FEEDBACK_MSG_ID = "feedback_msg_id_index";
	private static final String INDEX_FEEDBACK_ROOM_ID = "feedback_room_id_index";

	/**
	 * Matches the -1 row id that SQLiteDatabase.insert returns when a row can't be written.
	 */
	static final int SQLITE_ERROR = -1;

	/**
	 * Unique on message, room, sender and ack type with REPLACE, so a newer ack of the same type
	 * overwrites the read state of the older one.
	 */
	public static final String TABLE_MESSAGE_ACKS = "msg_acknowledgements";

	// Database creation sql statements
	private static final String[] DATABASE_CREATE = {
			"create table " + TABLE_ROOMS + "(_id integer primary key autoincrement, room_id text not null, has_subscribed"
					+ " integer not null, is_in_sync integer not null, typing text not null, topic"
					+ " text, topic_updated integer not null, priv_topic text not null, leaving"
					+ " integer not null, earliest_msg_ver text, icon_url text, invite_text"
					+ " text, one_to_one_room_ucid text, sms_id text, notifications integer"
					+ ", UNIQUE(room_id) ON CONFLICT REPLACE);",

			"create table " + TABLE_ROOM_METADATA + "(_id integer primary key autoincrement, room_id text not null, ucid text not null, "
					+ "member_name text not null, membership integer not null, notified"
					+ " integer not null, " + "UNIQUE(room_id,ucid) ON CONFLICT REPLACE);",

			"create table " + TABLE_MESSAGES + "(_id integer primary key autoincrement, msg_id text not null, room_id text not null, "
					+ "sender_id text not null, msg_state integer not null, msg_body text, "
					+ "msg_body_mimetype text, msg_body_type text, sender_addr text, "
					+ "sent_ts integer, local_remote_attachment_uris text, "
					+ "uploaded_attachments_json text, upload_attachment_state integer, "
					+ "userlist_ver text, UNIQUE(msg_id,room_id,"
					+ "sender_id) ON CONFLICT REPLACE);",

			"create table " + TABLE_USERS + "(_id integer primary key autoincrement, users_contact_id text, full_name text, "
					+ "given_name text, surname text, components text, pic_url"
					+ " text, cover_url text, presence integer, presence_last_seen integer, "
					+ "is_favourite integer, network_code text, has_fb integer, " + "is_uc_user"
					+ " integer, is_unrecognised_contact integer, times_called integer, " + "nickName" + " text,"
					+ " UNIQUE(users_contact_id) ON CONFLICT REPLACE); ",

			"create table " + TABLE_CHAT_SUMMARY + "(" + "_id" + " integer primary key autoincrement, summary_display_text text, room_id"
					+ " text not null, unique_id text, new_count integer, viewed"
					+ " integer, summary_ts integer not null, UNIQUE(room_id) ON CONFLICT IGNORE);",

			"create table " + TABLE_CALL_LOGS + "(_id integer primary key autoincrement, method integer not null, call_type"
					+ " integer not null, contact_id integer, direction integer not null, "
					+ "display_name text not null, missed integer not null, msisdn text, "
					+ "start_ts integer not null, duration integer not null, ucid text); ",

			"create table " + TABLE_PHONES + "(_id integer primary key autoincrement, contact_id integer not null, network text, "
					+ "text text not null, sanitised_text text, type text, "
					+ "uri text, tel_ucid text, tel_user_active integer, "
					+ "presence_subscribed integer, " + "FOREIGN KEY(contact_id) REFERENCES " + TABLE_USERS + "("
					+ "users_contact_id));",

			"create table " + TABLE_EMAILS + "(_id integer primary key autoincrement, contact_id integer not null, email"
					+ " text not null, type type, " + "FOREIGN KEY(contact_id) REFERENCES " + TABLE_USERS + "("
					+ "users_contact_id), UNIQUE(contact_id,email) ON CONFLICT REPLACE);",

			"create table " + TABLE_IMAGE_UPLOADS + "(_id integer primary key autoincrement, image_upload_local_uri text not null, "
					+ "image_upload_target_uri text not null, image_thumb integer not null, "
					+ "image_upload_mimetype text, image_upload_max_size integer, UNIQUE(image_upload_local_uri,"
					+ "image_thumb,image_upload_target_uri) ON CONFLICT REPLACE);",

			"create table " + TABLE_HTTP_UPLOADS + "(_id integer primary key autoincrement, broadcast_action text, remote_url"
					+ " text not null, http_method integer not null, config_mask integer, data_str"
					+ " text not null, http_headers text, data_mimetype text);",

			"create table " + TABLE_CONTACT_LISTS + "(_id integer primary key autoincrement, contact_list_id text not null, "
					+ "contact_list_sync_state integer not null, contact_list_version text, "
					+ "contact_list_name text);",

			"create table " + TABLE_SOCIAL_NETWORK + "(_id integer primary key autoincrement, sn_contact_id text not null, "
					+ "sn_type integer not null, sn_data2 text, "
					+ "sn_data text);",

			"create table " + TABLE_FEEDBACK + "(_id integer primary key autoincrement, feedback_msg_id text not null, "
					+ "feedback_room_id text not null, feedback_type text not null, "
					+ "feedback_sender_id text not null, feedback_sent_ts integer, "
					+ "feedback_acker_sender_id text not null, UNIQUE(feedback_msg_id,"
					+ "feedback_room_id,feedback_sender_id,feedback_type"
					+ ", feedback_acker_sender_id) ON CONFLICT IGNORE);",

			"create table " + TABLE_MESSAGE_ACKS + "(_id integer primary key autoincrement, msg_acks_msg_id text not null, "
					+ "msg_acks_room_id text not null, msg_acks_sender_id text not null, "
					+ "msg_acks_ack_type text not null, msg_acks_read_state integer, UNIQUE("
					+ "msg_acks_msg_id,msg_acks_room_id,"
					+ "msg_acks_sender_id,msg_acks_ack_type) ON CONFLICT REPLACE);",

			"create table " + TABLE_CONTACT_LIST_MEMBERS + "(_id integer primary key autoincrement, contact_list_members_list_id text, "
					+ "contact_list_members_contact_id integer, " + "FOREIGN KEY(contact_list_members_list_id"
					+ ") REFERENCES " + TABLE_CONTACT_LISTS + "(contact_list_id));",

			"create index " + INDEX_MESSAGES_ROOM_ID + " on " + TABLE_MESSAGES + " (room_id ASC);",

			"create index " + INDEX_FEEDBACK_MSG_ID + " on " + TABLE_FEEDBACK + " (feedback_msg_id ASC);",

			"create index " + INDEX_FEEDBACK_ROOM_ID + " on " + TABLE_FEEDBACK + " (feedback_room_id ASC);" };

	/**
	 * Package-private, so only classes in this package build it. Version 187 is checked against
	 * the version stored in the file when the database is first opened; a lower stored version
	 * runs onUpgrade. Raising it is how a schema change reaches existing installs.
	 */
	UCSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, 187);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs in array order, tables first and then the three indexes that need them; onCreate
		// runs only when the file has no schema yet.
		for (String sql : DATABASE_CREATE) {
			database.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ignores both version numbers: every upgrade, from any older version, loses all stored
		// rows.
		Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

		// IF EXISTS lets the upgrade succeed whichever of these tables an older schema lacked.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROOM_METADATA);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROOMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMAILS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_SUMMARY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL_LOGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT_LIST_MEMBERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT_LISTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE_UPLOADS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HTTP_UPLOADS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SOCIAL_NETWORK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDBACK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE_ACKS);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_ROOM_ROOM_ID);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_FEEDBACK_MSG_ID);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_FEEDBACK_ROOM_ID);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_MESSAGES_ROOM_ID);

		// Rebuilds with the same statements as a new install, leaving every table empty.
		onCreate(db);
	}

}
