/*
 * Turns chat messages into a flat, scrollable list where each day gets a date header followed by
 * that day's messages. Messages are grouped in a sorted map keyed by local midnight of their sent
 * time. Data enters through swapCursor, appendCursor, addAndDisplay, insert, add and
 * removeMessage. After any change to the map, notifyDataSetChanged must run so the position cache
 * is cleared and the count rebuilt before the list asks for items. getView picks one of three row
 * types: date headers, message bubbles bound from the Room given to setRoom, or meta rows for call
 * logs and room events. Edit mode adds checkboxes that fill a selection set, and a message-to-view
 * map lets position-based touch-proxy clicks reach the bound row.
 */
package com.zalralix.telephony.uc.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.nineoldandroids.view.ViewHelper;
import com.zalralix.telephony.tools.activities.MXActivityState;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.calllogs.CallLogEntry;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.glow.im.Message.MessageState;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.glow.im.Room.RoomMember;
import com.zalralix.telephony.uc.glow.im.attachments.ui.GlowAttachmentsHolder;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.SpanParser;
import com.zalralix.telephony.uc.uielements.TouchProxy;
import com.zalralix.telephony.uc.util.EmojiUtils;
import com.zalralix.telephony.uc.util.UIUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This adapter displays messages between two users (DMs), and multiple users (Rooms).
 *
 */
public class ChatMessageListAdapter extends BaseAdapter {
	public static final String LOG_TAG = "ChatMessageListAdapter";

	/** Tag marking placeholder views created for missing items */
	protected final Object mInvalidView = new Object();

	/**
	 * Flattened row count. It is refreshed only by countItems inside notifyDataSetChanged, so it
	 * lags direct edits to the map until that call.
	 */
	private int mCount;
	private LayoutInflater mInflater;
	/**
	 * These values are the view types handed to ListView. They must stay within 0..2 because
	 * getViewTypeCount returns 3 and the framework indexes recycled views by type.
	 */
	public static final int ROW_TYPE_DATE = 1;
	public static final int ROW_TYPE_MESSAGE = 0;
	public static final int ROW_TYPE_META = 2;
	/**
	 * Used to defer notifyDataSetChanged out of getView, and passed to the attachment holder when
	 * attachments are shown.
	 */
	protected Handler mHandler;
	/**
	 * The empty margin on the side of a bubble away from its aligned edge, in pixels. It is also
	 * subtracted when working out the widest attachment image.
	 */
	private int mMarginPadding;
	private int mLinearLayoutPadding;
	private Context mContext;
	/**
	 * Time-only format for row stamps; the day is already shown by the date header above the row.
	 */
	private SimpleDateFormat mReceiptTsFormat;
	private DateFormat mDateTsFormat;
	private DateFormat mDateTimeFormat;
	/**
	 * Read by both row binders to show checkboxes. Toggling it only takes effect through the
	 * notifyDataSetChanged in setEditMode.
	 */
	private boolean mInEditMode = false;
	/**
	 * Filled and emptied by checkbox clicks in getMetaView and getMessageView. setEditMode leaves
	 * its contents as they are; getSelectedMessages only hides the set outside edit mode.
	 */
	private Set<Message> mSelectedMessages;
	private String mUserId;
	private Room mRoom;
	private ImageLoader mImageLoader;
	/**
	 * Body text size in pixels, read from preferences once in the constructor, so a later
	 * preference change shows only in a new adapter.
	 */
	private float mMessageTextSize;
	/**
	 * Upper bounds for attachment images, in pixels, taken as a fraction of the display size and
	 * passed to showAttachments.
	 */
	private int mMaxImageWidth;
	private int mMaxImageHeight;

	/** 
	 * A map from the date of 0AM on any given day to a list of 
	 * messages sent on that day. This is used as an indexing structure 
	 * for the list view. 
	 */
	private Map<Date, List<Message>> mDateMessageListMap;

	/** We cache the items of type Date or type Message for speed of access */
	private SparseArray<Object> mItemCache;

	/** A contact's color */
	private Map<String, Integer> mContactColorMap;

	/** A map of messages to views for the currently displayed set of messages */
	private final HashMap<Message, View> mMessageToView;

	/** Color pool for the contact colors */
	private static final int[] CONTACT_COLORS = new int[] {
		R.color.chat_group_1,
		R.color.chat_group_2,
		R.color.chat_group_3,
		R.color.chat_group_4,
		R.color.chat_group_5,
	};

	/**
	 * Resolves all pixel sizes, date formats and the text size once. For example, at a display
	 * density of 2.0, the 40dp margin becomes 80px and the 12dp layout padding becomes 24px. The
	 * static padding constants declared further down are already initialised when this runs,
	 * because static initialisers run before any constructor.
	 */
	public ChatMessageListAdapter(Context context, Handler handler, SetNewItemCallback itemCallback) {
		super();
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mHandler = handler;
		mMarginPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_PADDING_PX, mContext.getResources().getDisplayMetrics());
		mLinearLayoutPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LAYOUT_PADDING_PX, mContext.getResources().getDisplayMetrics());
		mReceiptTsFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		mDateTsFormat = new SimpleDateFormat(context.getString(R.string.chat_date_pattern), Locale.getDefault());
		mDateTimeFormat = DateFormat.getDateTimeInstance();
		mImageLoader = ImageLoader.createThumbnailLoader(context);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		mMessageTextSize = getTextSizeFromPrefs(sp);
		mDateMessageListMap = new TreeMap<Date, List<Message>>();
		mItemCache = new SparseArray<Object>();
		mContactColorMap = new HashMap<String, Integer>();
		mSelectedMessages = new HashSet<Message>();
		mMessageToView = new HashMap<>();

		// Worked example: a display 1080 pixels wide and 1920 high gives round(1080 × 0.45) = 486
		// and round(1920 × 0.45) = 864 as the image limits.
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Make the images be ~45% of the display
		mMaxImageWidth = Math.round(display.getWidth() * MAX_IMAGE_WIDTH_SCREEN_RATIO);
		// Cap the height the same way
		mMaxImageHeight = Math.round(display.getHeight() * MAX_IMAGE_HEIGHT_SCREEN_RATIO);
		Log.d(LOG_TAG, "Display is " + mMaxImageWidth + "x" + mMaxImageHeight);
	}

	/**
	 * Forwards a click on a list position to the TouchProxy of the row currently showing that
	 * message. Callers must pass a message row: header rows return a Date from getItem, which the
	 * cast below does not accept.
	 */
	public void onTouchProxyClick(int position) {
		Message message = (Message) getItem(position);
		if(null == message) {
			Log.e(LOG_TAG, "onTouchProxyClick: Null message.");
			return;
		}
		// Null when the message has no bound row, or when its row has since been rebound to
		// another message, since getMessageView drops stale entries. In that case the click is
		// silently ignored.
		View view = mMessageToView.get(message);
		if(view != null) {
			Object tag = view.getTag();
			// Only message rows carry a ChatMessageHolder tag. Meta rows and placeholder views
			// fail this check, so nothing fires for them.
			if(tag != null && tag instanceof ChatMessageHolder) {
				ChatMessageHolder holder = (ChatMessageHolder) tag;
				if(holder.mTouchProxy != null) {
					Log.d(LOG_TAG, "Firing click holder for " + message);
					holder.mTouchProxy.onClick();
				}
			}
		}
	}
	/**
	 * Long-click counterpart of onTouchProxyClick, with the same position precondition and the
	 * same silent no-op when the row is no longer bound.
	 */
	public void onTouchProxyLongClick(int position) {
		Message message = (Message) getItem(position);
		if(null == message) {
			Log.e(LOG_TAG, "onTouchProxyLongClick: Null message.");
			return;
		}
		View view = mMessageToView.get(message);
		if(view != null) {
			Object tag = view.getTag();
			if(tag != null && tag instanceof ChatMessageHolder) {
				ChatMessageHolder holder = (ChatMessageHolder) tag;
				if(holder.mTouchProxy != null) {
					Log.d(LOG_TAG, "Firing long click holder for " + message);
					holder.mTouchProxy.onLongClick();
				}
			}
		}
	}
	/**
	 * Put the chat view into edit mode with check boxes to delete multiple messages.
	 */
	public void setEditMode(boolean activateEditMode) {
		// The rebind triggered here makes every visible row show or hide its checkbox.
		mInEditMode = activateEditMode;
		notifyDataSetChanged();
	}

	/**
	 * Returns set of selected messages if in edit mode, otherwise return null.
	 */
	public Set<Message> getSelectedMessages() {
		// Returns the live set, not a copy, so callers see later checkbox changes.
		return mInEditMode ? mSelectedMessages : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever messages are inserted above a row.
		return position;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * The count is the "flattened" number of items displayed in
	 * the list view. The count is the number of dates (i.e. headers),
	 * plus the number of messages displayed for each date.
	 */
	private void countItems() { 
		// Each day adds one header row plus its messages. Example: days with 3 and 1 messages give
		// (1+3) + (1+1) = 6. A day whose list is empty, such as one created by findListForMessage
		// during removeMessage, still counts its header.
		int count = 0;
		Set<Date> dates = mDateMessageListMap.keySet();
		for (Date date : dates) {
			count += 1;
			count += mDateMessageListMap.get(date).size();
		}
		mCount = count;
	}

	@Override
	public Object getItem(int position) {
		return localGetItem(position);
	}

	/**
	 * Returns the item at a given position within a list view,
	 * which could be either a <tt>Date</tt> or <tt>Message</tt> 
	 * object.
	 * @param position the position of the item
	 * @return the object at the given position
	 */
	private Object localGetItem(int position) {
		/**
		 * First check the cache for the item as this method will be
		 * invoked often. If the item is not in the cache, search for
		 * it in the data and put it in the cache.
		 */
		Object item = mItemCache.get(position);
		// Cache miss: walk the days in date order, consuming one slot for each header and then the
		// day's messages. Example with day A holding 2 messages and day B holding 1: position 4
		// gives pos 4, then 3 after A's header; 3 is not below 2, so pos becomes 1; B's header
		// takes it to 0, which is below 1, giving B's first message. A miss costs time in
		// proportion to the number of days.
		if (null == item) {
			int pos = position;
			Set<Date> dates = mDateMessageListMap.keySet();
			for (Date date : dates) {
				List<Message> messages = mDateMessageListMap.get(date);
				if (pos == 0) {
					/** Found the date to which this item belongs */
					mItemCache.put(position, date);
					item = date;
					break;
				} else {
					pos -= 1;
					if (pos < messages.size()) {
						/** Found the message to which this item belongs */
						Message message = messages.get(pos);
						mItemCache.put(position, message);
						item = message;
						break;
					} else {
						pos -= messages.size();
					}
				}
			}
			// Positions at or past the end return null. Both getMetaView and getMessageView turn a
			// null into a blank placeholder view.
			if (null == item) {
				Log.e(LOG_TAG, "The item at position " + position + " was not found");
			}
		}
		return item;
	}

	/**
	 * Returns the number of view types, in this case it is
	 * 3: the date row, the message row and the meta row.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return localGetItemViewType(position);
	}

	/**
	 * Returns the view type for the given position. The view
	 * type may be a <tt>Date</tt>, a <tt>Message</tt> or a meta message.
	 * @param position the position of the view in the list view
	 * @return the view type (message, date or meta)
	 */
	private int localGetItemViewType(int position) {
		// Anything that is not a Message, including a null from a missing position, falls through
		// to the date type.
		int type = ROW_TYPE_DATE;
		if (localGetItem(position) instanceof Message) {
			// The second lookup is served from the cache filled by the first call.
			Message message = (Message) localGetItem(position);
			// Call logs, membership events and metadata changes use the meta layout instead of a
			// chat bubble.
			if(message.isCallLog() || message.isRoomMetadata() || message.isMetadataChange()){
				type = ROW_TYPE_META;
			}else{
				type = ROW_TYPE_MESSAGE;
			}
		}
		return type;
	}

	/**
	 * Returns the list (value) for the given message.
	 * @param message the message (key)
	 * @return the list (value)
	 */
	private List<Message> findListForMessage(Message message) {
		// Builds the map key by truncating the sent time to local midnight in the default time
		// zone. For example, 14:37:12.500 on a given day becomes 00:00:00.000 of that day, so all
		// messages from that day share one key, because Date equality compares milliseconds.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(message.getSentTimestamp());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date date = calendar.getTime();
		List<Message> list = mDateMessageListMap.get(date);
		// An unseen day gets an empty list as a side effect, even when called from removeMessage.
		// The map keeps days sorted by date, so header order follows date order, not insertion
		// order.
		if (null == list) {
			list = new ArrayList<Message>();
			mDateMessageListMap.put(date, list);
		}
		return list;
	}

	/**
	 * Inserts a message at a given index within the list
	 * corresponding to the key which is the time of 0AM 
	 * on the day the message was sent.
	 * @param message the message to insert in the list
	 * @param index the index within the list at which to insert
	 */
	protected void insert(Message message, int index) {
		// The index is a position within that day's list, not a flat list position. appendCursor
		// always passes 0 here.
		List<Message> list = findListForMessage(message);
		list.add(index, message);
	}

	/**
	 * Adds a mesage to the list.
	 * @param message the message to add
	 */
	protected void add(Message message) {
		List<Message> list = findListForMessage(message);
		// Appends to the end of the message's day, whatever its time within that day.
		list.add(message);
	}

	/**
	 * Removes a message from the list.
	 */
	public void removeMessage(Message deleteMsg) {
		if(deleteMsg == null) {
			return;
		}
		// Matching uses Message.equals. The list view is not refreshed here, so callers must
		// follow with notifyDataSetChanged.
		List<Message> list = findListForMessage(deleteMsg);
		list.remove(deleteMsg);
	}

	/**
	 * Adds a message to the list and updates the list view.
	 * @param message the message to add
	 */
	public void addAndDisplay(Message message) {
		add(message);
		notifyDataSetChanged();
	}


	/**
	 * Clears all messages from the list.
	 */
	public void clear(){
		// Only the day map is emptied. The cache and count stay stale until notifyDataSetChanged,
		// and contact colours, selections and the view map are kept.
		mDateMessageListMap.clear();
	}

	@Override
	public void notifyDataSetChanged() {
		// The cache is cleared before counting because positions may have shifted. The count is
		// rebuilt before super so getCount is already correct when ListView re-queries.
		mItemCache.clear();
		countItems();
		super.notifyDataSetChanged();
	}

	public Context getContext(){
		return mContext;
	}

	/**
	 * Must be called before any message or meta row is bound, because both binders dereference
	 * mRoom without a null check.
	 */
	public void setRoom(Room room, String myUserId) {
		this.mRoom = room;
		mUserId = myUserId;
	}

	/**
	 * Adds a page of messages to the existing ones. With top set, each message is inserted at the
	 * head of its day, so the order of the list from fromCursor is reversed within each day. For
	 * example, rows m1, m2, m3 from the same day end up as m3, m2, m1 ahead of that day's older
	 * entries.
	 */
	public void appendCursor(Cursor cursor, boolean top) {
		// Even an empty or null cursor refreshes the cache and count.
		if(null == cursor || cursor.getCount() == 0) {
			notifyDataSetChanged();
			return;
		}
		Log.d("ChatMessageListAdapterGlow", "Appending " + cursor.getCount() + " messages");
		List<Message> recentMessages = Message.fromCursor(cursor, false);

		if(top) {
			for(Message msg : recentMessages) {
				insert(msg, 0);
			}
		} else {
			for(Message msg : recentMessages) {
				add(msg);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Replaces all content: the map is cleared first and then rebuilt from the cursor.
	 */
	public void swapCursor(Cursor cursor) {
		clear();

		if(null == cursor || cursor.getCount() == 0) {
			notifyDataSetChanged();
			return;
		}
		Log.d("ChatMessageListAdapterGlow", "Displaying " + cursor.getCount() + " messages");
		List<Message> recentMessages = Message.fromCursor(cursor, false);

		// Reorder them
		for(int i = recentMessages.size()-1; i >= 0; --i) {
			add(recentMessages.get(i));
		}

		notifyDataSetChanged();
	}

	/**
	 * Screen fractions used in the constructor to cap attachment images.
	 */
	public static final float MAX_IMAGE_WIDTH_SCREEN_RATIO = 0.45f;
	public static final float MAX_IMAGE_HEIGHT_SCREEN_RATIO = 0.45f;
	/**
	 * These are dp values; the constructor converts them to pixels with the display density.
	 */
	private static int MARGIN_PADDING_PX = 40;
	private static int LAYOUT_PADDING_PX = 12;

	/**
	 * Set the chat direction style for a given chat message row view holder.
	 *
	 * @param holder the chat message view holder
	 * @param isRightDirection whether the message is incoming, i.e. shown on the left
	 * @param isSMS whether message was sent via an SMS gateway
	 */
	private void setDirectionStyle(ChatMessageHolder holder, boolean isRightDirection, boolean isSMS) {
		// Here true means incoming, which is drawn on the left. A fresh RelativeLayout params
		// object is built on every call, so a recycled row cannot keep an old ALIGN_PARENT rule
		// from the other side. The params of the area below the bubble are edited in place, and
		// setMargins overwrites all four of its margins each time.
		RelativeLayout.LayoutParams layoutRules = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams layoutRulesBottom = (RelativeLayout.LayoutParams) holder.mBelowBubbleArea.getLayoutParams();
		int smallMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.chat_below_bubble_offset);

		if(isRightDirection){
			holder.mBelowBubbleArea.setGravity(Gravity.LEFT);
			holder.mStatus.setGravity(Gravity.LEFT);
			layoutRulesBottom.setMargins(smallMargin, 0, 0, 0);
			holder.mBubbleArea.setBackgroundResource(isSMS ? R.drawable.chat_bubble_left_sms : R.drawable.chat_bubble_left);
			layoutRules.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutRules.rightMargin = mMarginPadding;
			holder.mBubbleArea.setTag(Boolean.valueOf(isRightDirection));
		}else{
			holder.mBelowBubbleArea.setGravity(Gravity.RIGHT);
			holder.mStatus.setGravity(Gravity.RIGHT);
			layoutRulesBottom.setMargins(0, 0, smallMargin, 0);
			holder.mBubbleArea.setBackgroundResource(isSMS ? R.drawable.chat_bubble_right_sms : R.drawable.chat_bubble_right);
			layoutRules.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutRules.leftMargin = mMarginPadding;
			holder.mBubbleArea.setTag(Boolean.valueOf(isRightDirection));
		}
		holder.mBubbleArea.setLayoutParams(layoutRules);
	}

	/**
	 * Names one or two members joined by ", ". Three or more collapse to a count followed by the
	 * chat_people string, for example "3 " plus that text. An empty list is logged and returns "".
	 */
	private String getFeedbackString(List<RoomMember> memberList){
		if(memberList.size() <= 0){
			Log.e(LOG_TAG, "No members!");
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if(memberList.size() <= 2){
			for(int i=0; i<memberList.size(); i++){
				Room.RoomMember member = memberList.get(i);
				sb.append(getMemberDisplayableName(member));
				if(i < (memberList.size() - 1)){
					sb.append(", ");
				}
			}
		}else{
			sb.append(memberList.size());
			sb.append(" " + mContext.getString(R.string.chat_people));
		}
		return sb.toString();
	}

	/**
	 * Prefers the contact's given name. If that is empty, it uses the first space-separated word
	 * of the full name, so "Ana Maria Lopez" gives "Ana", while a one-word full name is used
	 * whole. Without a contact, the decoded member name is used.
	 */
	private String getMemberDisplayableName(Room.RoomMember member) {
		UnifiedContact uc = member.getUnifiedContact();
		String displayName;
		if(uc == null) {
			displayName = GlowPathUtils.decodeSenderAddress(member.getName());
		} else {
			displayName = uc.getGivenName(); // may be empty if not set
			if (displayName == null || displayName.length() == 0) {
				String name = uc.getFullName();
				String[] parts = name.split(" ");
				if (parts.length > 1) {
					// This will still fail if the name is in the other order (surname, given name)
					displayName = parts[0];
				} else {
					displayName = uc.getFullName();
				}
			}
		}
		return displayName;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent){
		// Dispatches on the row type. ListView only hands back a recycled view of the same type,
		// so each binder can reuse convertView for its own layout.
		View vi;
		int type = localGetItemViewType(position);
		switch(type){
			case ROW_TYPE_MESSAGE:
				vi = getMessageView(position, convertView, parent);
				break;
			case ROW_TYPE_DATE:
				vi = getDateView(position, convertView, parent);
				break;
			case ROW_TYPE_META:
				vi = getMetaView(position, convertView, parent);
				break;
			default:
				vi = getMessageView(position, convertView, parent);
				break;
		}
		return vi;
	}

	private View getDateView(int position, View convertView, ViewGroup parent) {
		// Header rows hold no holder and no per-row state, so a recycled view only needs its text
		// replaced.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.chat_date_row, null);
		}
		Date date = (Date) localGetItem(position);
		TextView detail = (TextView) convertView.findViewById(R.id.textview_date);
		detail.setText(mDateTsFormat.format(date));
		return convertView;
	}

	/**
	 * Binds a call-log, membership or metadata row. A missing item yields an empty View tagged
	 * mInvalidView, so the next bind that receives it inflates a real row instead of casting its
	 * tag to a holder.
	 */
	private View getMetaView(final int position, View convertView, ViewGroup parent) {
		final Message message = (Message) localGetItem(position);
		if(message == null) {
			Log.e(LOG_TAG, "Null message " +
							"getItem "
							+ position 
							+ " " +
							"cv:" + convertView 
							+ " " +
							"invalidv:" + mInvalidView + " " +
							"tag:" + (convertView == null ? "N/A" : convertView.getTag())
				);
			convertView = new View(mContext);
			convertView.setTag(mInvalidView);
			return convertView;
		}
		final ChatMetaMessageHolder holder;
		// An mInvalidView tag or a null tag means the recycled view has no ChatMetaMessageHolder,
		// so a fresh layout is inflated.
		if (null == convertView || convertView.getTag() == mInvalidView || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.chat_meta_row, parent, false);
			holder = new ChatMetaMessageHolder();
			holder.mTimestamp = (TextView) convertView.findViewById(R.id.msg_timestamp);
			holder.mDetails = (TextView) convertView.findViewById(R.id.msg_details);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.msg_meta_icon);
			holder.mLayout = (LinearLayout) convertView.findViewById(R.id.msg_layout);
			holder.mSelectedCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox_selectmessage);
			convertView.setTag(holder);
		} else {
			holder = (ChatMetaMessageHolder) convertView.getTag();
		}
		String tstamp = mReceiptTsFormat.format(message.getSentTimestamp());
		holder.mTimestamp.setText(tstamp);

		// The listener is replaced on every bind so it captures the message now shown. The checked
		// state is read from the set so a recycled row never shows a stale check.
		if(mInEditMode) {
			holder.mSelectedCheckbox.setVisibility(View.VISIBLE);
			holder.mSelectedCheckbox.setChecked(mSelectedMessages.contains(message));
			holder.mSelectedCheckbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox)v).isChecked()) {
						mSelectedMessages.add(message);
					} else {
						mSelectedMessages.remove(message);
					}
				}
			});
		} else {
			holder.mSelectedCheckbox.setVisibility(View.GONE);
		}

		RelativeLayout.LayoutParams layoutRules = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Incoming states align the row left. Everything else aligns right and gets the same side
		// margin as outgoing bubbles.
		if(message.getMessageState().equals(MessageState.INCOMING) ||
				message.getMessageState().equals(MessageState.SHOULD_SEND_INCOMING)){
			layoutRules.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else {
			layoutRules.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutRules.leftMargin = mMarginPadding;
		}
		holder.mLayout.setLayoutParams(layoutRules);
		// sigh... fun logic here to get the right member.
		if(message.isCallLog()){
			// For a call log, the other member of the room is shown. In a self chat there is none,
			// so the user's own member entry is used.
			Room.RoomMember member = mRoom.getAnyOtherMember();
			if(member == null && mRoom.isSelfChat()) {
				member = mRoom.getMember(mUserId);
			}
			CallLogEntry.setMessageBody(mContext, member, message, holder.mDetails, holder.mIcon);

		} else if (message.isRoomMetadata()) {
			try {
				// Membership events read the "membership" field from the JSON body. The four
				// handled values map to a join or leave icon. Any other value leaves the recycled
				// row's previous text and icon in place, and a parse failure is only logged.
				String body = message.getHumanReadableBody(mContext);
				JSONObject json = new JSONObject(message.getBody());
				String membership = json.getString("membership").toLowerCase(Locale.US);
				// remove the quotes around the user name
				if(body.length() > 3) {
					body = body.substring(1, body.length() - 1);
				}
				if("joined".equals(membership)) {
					holder.mDetails.setText(body);
					holder.mIcon.setImageResource(R.drawable.group_join);
				} else if ("invited".equals(membership)) {
					holder.mDetails.setText(body);
					holder.mIcon.setImageResource(R.drawable.group_join);
				}
				else if ("left".equals(membership)) {
					holder.mDetails.setText(body);
					holder.mIcon.setImageResource(R.drawable.group_leave);
				}
				else if ("kicked".equals(membership)) {
					holder.mDetails.setText(body);
					holder.mIcon.setImageResource(R.drawable.group_leave);
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Failed to parse room metadata: " + e);
			}
		} else if(message.isMetadataChange()) {
			try {
				// A "topic" change gets the edit icon. A "group_icon" change shows the room photo
				// from the memory cache or, failing that, loads it asynchronously. Either way the
				// details text is the human-readable body.
				JSONObject json = new JSONObject(message.getBody());
				if(json.has("topic")) {
					holder.mIcon.setImageResource(R.drawable.ic_menu_edit);
				} else if(json.has("group_icon")) {
					JSONObject iconDesc = json.getJSONObject("group_icon");
					if(iconDesc != null && iconDesc.getString("icon_url") != null) {
						String url = iconDesc.getString("icon_url");
						Bitmap roomPhoto = mImageLoader.requestBitmapSyncMemory(url);
						if(roomPhoto != null) {
							holder.mIcon.setImageBitmap(roomPhoto);
						} else {
							// Async load it and update later
							final ChatMetaMessageHolder fHolder = holder;
							mImageLoader.requestAsync(Uri.parse(url), message, new ImageLoaderCallback.BitmapCallback() {
								@Override
								public void onLoaded(Uri imageUri, Bitmap photo, Object tag) {
									if(tag.equals(message)) {
										fHolder.mIcon.setImageBitmap(photo);
									}
								}
							});
						}
					}
				}
				String body = message.getHumanReadableBody(mContext);
				holder.mDetails.setText(body);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Failed to parse metadata change: " + e);
			}
		} else {
			Log.e(LOG_TAG, "Unknown meta message! " + message);
		}
		return convertView;
	}

	/**
	 * Binds a chat bubble. Direction, the SMS flag, status text, colours, body, avatar and
	 * attachments are all reset or recomputed here, because the row view may last have shown a
	 * different message. A missing item yields the same mInvalidView placeholder as in
	 * getMetaView.
	 */
	private View getMessageView(final int position, View convertView, final ViewGroup parent){
		final Message message = (Message) localGetItem(position);
		if (message == null){
			Log.e(LOG_TAG, "Null message " +
							"getItem "
							+ position 
							+ " " +
							"cv:" + convertView 
							+ " " +
							"invalidv:" + mInvalidView + " " +
							"tag:" + (convertView == null ? "N/A" : convertView.getTag())
					);
			convertView = new View(mContext);
			convertView.setTag(mInvalidView);
			return convertView;
		}
		final ChatMessageHolder holder;
		// Incoming messages, including those still in SHOULD_SEND_INCOMING, count as the left-hand
		// direction throughout this method.
		final boolean isRightDirection = (message.getMessageState().equals(MessageState.INCOMING) || message.getMessageState().equals(MessageState.SHOULD_SEND_INCOMING));
		// A non-null number means the room is an SMS room, which switches the bubble drawables and
		// text colours.
		String holderAddr = GlowPathUtils.getNumberFromSmsRoom(message.getRoomId());
		final boolean isSms = (holderAddr != null);

		if (null == convertView || convertView.getTag() == mInvalidView || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.chat_message, null);
			holder = new ChatMessageHolder();

			holder.mTouchProxy = new TouchProxy();
			holder.mTimestamp = (TextView) convertView.findViewById(R.id.msg_timestamp);
			holder.mStatus = (TextView) convertView.findViewById(R.id.msg_status);
			holder.mContent = (GlowAttachmentsHolder) convertView.findViewById(R.id.msg_content);
			holder.mBody = (TextView) convertView.findViewById(R.id.msg_body);
			holder.mBubbleArea = (LinearLayout) convertView.findViewById(R.id.msg_layout);
			holder.mBelowBubbleArea = (LinearLayout) convertView.findViewById(R.id.msg_layout_bottom_outside_bubble);
			holder.mContactPicture = (ImageView) convertView.findViewById(R.id.msg_contact_picture);
			holder.mContactName = (TextView) convertView.findViewById(R.id.msg_contact_name);
			holder.mSelectedCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox_selectmessage);

			// Optional
			int progResId = mContext.getResources().getIdentifier("msg_text_view_progress_percent", "id", mContext.getPackageName());
			if(progResId != 0) {
				holder.mProgressTextView = (TextView) convertView.findViewById(progResId);
				final ChatMessageHolder fHolder = holder;
				// The direction is captured when the row is inflated, and the watcher keeps using
				// that value.
				final boolean isIncoming = isRightDirection;
				holder.mProgressTextView.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						// Measuring with 0, 0 asks for the unspecified natural width. For outgoing
						// rows, the progress text is shifted left when progress, status and a 10px
						// buffer would reach the bubble width minus the small margin. Example: a
						// bubble of 300 with a margin of 8 gives 292; progress 150 + status 140 +
						// 10 = 300, which is at least 292, so the progress text moves to 8px left
						// of the bubble's x. For incoming rows, the area below the bubble stacks
						// vertically instead whenever the two widths exceed the bubble.
						fHolder.mProgressTextView.measure(0, 0);
						int progTextWidth = fHolder.mProgressTextView.getMeasuredWidth();
						fHolder.mStatus.measure(0, 0);
						int statusWidth = fHolder.mStatus.getMeasuredWidth();
						if (!isIncoming) {
							int smallMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.chat_below_bubble_offset);
							int bubbleWidth = fHolder.mBubbleArea.getWidth();
							float progressTextViewX = 0;
							float bubbleX = bubbleWidth - smallMargin;
							// check if progress text runs the risk of colliding with status text
							int buffer = 10;
							if (progTextWidth + statusWidth + buffer >= bubbleX) {
								progressTextViewX = bubbleX - (progTextWidth + statusWidth + buffer);
							}
							ViewHelper.setX(fHolder.mProgressTextView, ViewHelper.getX(fHolder.mBubbleArea) + progressTextViewX);
						} else {
							if(progTextWidth + statusWidth > fHolder.mBubbleArea.getMeasuredWidth()) {
								Log.w(LOG_TAG, "Wrapping detected on bottom text, switching layout.");
								fHolder.mBelowBubbleArea.setOrientation(LinearLayout.VERTICAL);
							} else {
								fHolder.mBelowBubbleArea.setOrientation(LinearLayout.HORIZONTAL);
							}
						}
					}
				});
			}

			// The direction style is applied on both paths because a recycled row may have shown a
			// message of the other direction.
			setDirectionStyle(holder, isRightDirection, isSms);
			convertView.setTag(holder);
		} else {
			holder = (ChatMessageHolder) convertView.getTag();
			setDirectionStyle(holder, isRightDirection, isSms);
		}

		// Rows are fetched in any order (bottom-up too), so only this row's old entry is dropped.
		mMessageToView.values().remove(convertView);
		// Removing before putting keeps at most one message per row view, so the touch-proxy
		// methods find a view only while it still shows their message.
		mMessageToView.put(message, convertView);

		String tstamp = mReceiptTsFormat.format(message.getSentTimestamp());
		String status = null;
		boolean showTextWithFeedback = false;
		// These lists are filled only for sent group messages. The deferred ellipsis check below
		// reuses them.
		ArrayList<RoomMember> readList = new ArrayList<Room.RoomMember>();
		ArrayList<RoomMember> deliveredList = new ArrayList<Room.RoomMember>();

		// Reset fields to null states
		holder.mContactName.setVisibility(View.GONE);
		if(holder.mProgressTextView != null) {
			holder.mProgressTextView.setVisibility(View.GONE);
		}
		holder.mSelectedCheckbox.setVisibility(View.GONE);

		// One-to-one chats: a sent message reports read if any read timestamp exists, otherwise
		// delivered, otherwise sent. An SMS still waiting in SHOULD_SEND already reports sent.
		if (mRoom.isOneToOneChat()) {
			if(message.getMessageState().equals(MessageState.SENT)){
				Date delivered = message.getAnyDeliveredTimestamp();
				if(message.getAnyReadTimestamp() != null){
					status = (String) UCApplication.getContext().getString(R.string.read);
				}else if(delivered != null){
					status = (String) UCApplication.getContext().getString(R.string.delivered);
				}else{
					status = (String) UCApplication.getContext().getString(R.string.sent);
				}
			} else if (isSms && message.getMessageState() == Message.MessageState.SHOULD_SEND) {
				status = (String) UCApplication.getContext().getString(R.string.sent);
			}
		} else {
			if(message.getMessageState() == Message.MessageState.INCOMING){
				// Sender name precedence: the decoded sender address, replaced by the room
				// member's full contact name or, if the member has no contact, the decoded member
				// name. A nickname is only shown for unrecognised contacts.
				String senderName = GlowPathUtils.decodeSenderAddress(message.getSenderAddress());
				String contactNickName = null;
				RoomMember member = mRoom.getMember(message.getSenderId());
				if(member != null) {
					UnifiedContact uc = member.getUnifiedContact();
					if(uc != null) {
						senderName = uc.getFullName();
						if (uc.isUnrecognised()) {
							contactNickName = uc.getNickName();
						}
					} else {
						senderName = GlowPathUtils.decodeSenderAddress(member.getName());
					}
				}
				boolean showNickName = !TextUtils.isEmpty(contactNickName);
				StringBuilder sb = new StringBuilder();
				sb.append(senderName);
				sb.append(": ");
				if(showNickName) {
					sb.append(contactNickName);
				} else {
					sb.append("");
				}
				Spannable outputName = new SpannableString(sb.toString());
				if(showNickName) {
					// nameEnd covers the name and its colon. For sender "Bo" with nickname
					// "bobby", the text "Bo: bobby" has nameEnd 3, so "Bo:" gets the contact
					// colour and " bobby" is grey. Without a nickname, the text "Bo: " is coloured
					// as a whole.
					int nameEnd = senderName.length() + 1;
					outputName.setSpan(
							new ForegroundColorSpan(getContactColor(message.getSenderId())),
							0,
							nameEnd,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					int fadeColor = Color.GRAY;
					outputName.setSpan(
							new ForegroundColorSpan(fadeColor),
							nameEnd,
							outputName.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.mContactName.setText(outputName);
				} else {
					holder.mContactName.setText(outputName);
					holder.mContactName.setTextColor(getContactColor(message.getSenderId()));
				}
				holder.mContactName.setVisibility(View.VISIBLE);
			} else if(message.getMessageState() == Message.MessageState.SENT){ 
				// Group sent messages: each other member's feedback counts once, as read if readTs
				// is set and otherwise as delivered. The user's own entry, entries with a null
				// ucid and ids that are not room members are skipped.
				showTextWithFeedback = true;
				String self = mUserId;
				for (Message.Feedback f: message.getFeedback()) {
					if (f.ucid == null || f.ucid.equals(self)) {
						continue;
					}
					RoomMember member = mRoom.getMember(f.ucid);
					if(member != null){
						if(f.readTs != 0){
							readList.add(member);
						}else if(f.deliveredTs != 0){
							deliveredList.add(member);
						}
					}
				}
				status = buildFeedbackStatus(readList, deliveredList, true);
			}
		}

		// Reset to the normal colour and typeface because a recycled row may still carry the bold
		// not-sent styling.
		holder.mStatus.setTextColor(getContext().getResources().getColor(R.color.chat_meta_data_text));
		holder.mStatus.setTypeface(null, Typeface.NORMAL);

		// These states override any status computed above. Pending and not-sent SMS states win
		// outright. NOT_SENT, or SHOULD_SEND outside an SMS room, becomes "sent" in an SMS room
		// and bold not-sent text elsewhere.
		if(message.getMessageState() == Message.MessageState.CREATED 
				|| message.getMessageState() == Message.MessageState.SHOULD_SEND_OUTGOING_SMS){
			status = (String) UCApplication.getContext().getString(R.string.chat_pending);
		} else if(message.getMessageState() == Message.MessageState.NOT_SENT_OUTGOING_SMS) {
			status = (String) UCApplication.getContext().getString(R.string.not_sent);
			holder.mStatus.setTextColor(getContext().getResources().getColor(R.color.chat_not_sent));
			holder.mStatus.setTypeface(null, Typeface.BOLD);
		} else if(message.getMessageState() == Message.MessageState.NOT_SENT 
				|| (!isSms && (message.getMessageState() == Message.MessageState.SHOULD_SEND)) ){ 
			// Non-SMS, or SMS waiting to go out
			// Is this an SMS room?
			if(GlowPathUtils.isSmsRoom(message.getRoomId(), mUserId)) {
				// May also be awaiting SMS round trip from the SMS gateway. This doesn't
				// mean the message didn't go out, just that the gateway may not have sent
				// a delivery report back yet.
				status = (String) UCApplication.getContext().getString(R.string.sent);
			} else {
				status = (String) UCApplication.getContext().getString(R.string.not_sent);
				holder.mStatus.setTextColor(getContext().getResources().getColor(R.color.chat_not_sent));
				holder.mStatus.setTypeface(null, Typeface.BOLD);
			}
		}

		if(mInEditMode) {
			holder.mSelectedCheckbox.setVisibility(View.VISIBLE);
			holder.mSelectedCheckbox.setChecked(mSelectedMessages.contains(message));
			holder.mSelectedCheckbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox)v).isChecked()) {
						mSelectedMessages.add(message);
					} else {
						mSelectedMessages.remove(message);
					}
				}
			});
		}

		holder.mBubbleArea.setVisibility(View.VISIBLE);
		holder.mStatus.setVisibility(View.VISIBLE);
		holder.mTimestamp.setVisibility(View.VISIBLE);

		// With attachments, the time moves into the status line, followed by a space when a status
		// follows, for example "14:05 " plus the read text. Without attachments, the timestamp
		// view shows the time and tstamp is emptied so the status is not prefixed twice.
		if(message.hasAttachments()) {
			if(status != null) {
				tstamp += " ";
			}
			holder.mTimestamp.setVisibility(View.GONE);
		} 
		else {
			holder.mTimestamp.setText(tstamp);
			tstamp = "";
			holder.mTimestamp.setVisibility(View.VISIBLE);
		}

		if(status != null) {
			holder.mStatus.setText(tstamp + status); 
		} else {
			holder.mStatus.setText(tstamp);
		}

		// For group chats, if the full feedback list gets ellipsized we fall back
		// to the shorter form that only counts people.
		if(showTextWithFeedback){
			final TextView fviewBelow = holder.mStatus;
			final String fStatusTs = tstamp;
			final ChatMessageHolder holder1 = holder;
			// Posting defers the check until after layout, when getLayout has lines to inspect. If
			// the last line is ellipsised, the text is rebuilt in the short form.
			holder.mStatus.post(new Runnable() {
				@Override
				public void run() {
					if(isTextEllipsized(holder1.mStatus)){
						fviewBelow.setText(fStatusTs + buildFeedbackStatus(readList, deliveredList, false));
					}
				}
			});
		}

		// Only sent messages open the per-recipient status dialog.
		if(message.getMessageState() == MessageState.SENT){
			holder.mStatus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessageFeedbackDialog(message);
				}
			});
		}
		// A long press on the status is consumed only while the attachment content is shown as
		// downloadable; otherwise it passes on.
		holder.mStatus.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(holder.mContent.isDisplayingAsDownloadable()) {
					return true;
				}
				return false;
			}
		});

		{
			int newTextColor;
			// Notices get grey text with no bubble background, and use the incoming timestamp
			// colour whatever their direction.
			if ("notice".equals(message.getBodyType())){
				newTextColor = Color.GRAY;
				// Set the same text size for each notice
				holder.mBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				holder.mBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMessageTextSize);
				holder.mBubbleArea.setBackgroundResource(0);
				holder.mTimestamp.setTextColor(convertView.getResources().getColor(R.color.chat_incoming_timestamp));
			}
			else {
				// Colours for the differing msgtypes
				if (isRightDirection) { //incoming
					if(isSms) {
						newTextColor = convertView.getResources().getColor(R.color.chat_incoming_sms_text);
					}
					else {
						newTextColor = convertView.getResources().getColor(R.color.chat_incoming_text);
					}
				} else { // outgoing
					if(isSms) {
						newTextColor = convertView.getResources().getColor(R.color.chat_outgoing_sms_text);
					}
					else {
						newTextColor = convertView.getResources().getColor(R.color.chat_outgoing_text);
					}
				}

				int timestampColor;
				if (isRightDirection) {
					timestampColor = convertView.getResources().getColor(R.color.chat_incoming_timestamp);
				} else {
					timestampColor = convertView.getResources().getColor(R.color.chat_outgoing_timestamp);
				}
				holder.mTimestamp.setTextColor(timestampColor);

				// Update the preferred text size
				holder.mBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMessageTextSize);
				holder.mContactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMessageTextSize);
			}
			holder.mBody.setTextColor(newTextColor);
		}

		if (message.getBody() != null && message.getBody().length() != 0) {
			// HTML bodies become spans with clickable links, and plain bodies get emoji
			// processing. Any other mime type is removed from its day list and the row's body is
			// hidden.
			if ("text/html".equals(message.getBodyMimetype())) {
				holder.mBody.setText(SpanParser.fromHtml(message.getBody()), BufferType.SPANNABLE);
				holder.mBody.setMovementMethod(LinkMovementMethod.getInstance());
				holder.mBody.setVisibility(View.VISIBLE);
			} else if ("text/plain".equals(message.getBodyMimetype())) {
				holder.mBody.setText(message.getHumanReadableBody(mContext));
				EmojiUtils.processText(holder.mBody);
				holder.mBody.setVisibility(View.VISIBLE);
			} else {
				Log.w(LOG_TAG, "I don't know how to display: " + message.getBody());
				List<Message> list = findListForMessage(message);
				Log.w(LOG_TAG, "Got " + list.size() + " msgs. Removed:" + list.remove(message));
				// The refresh is posted, not called directly, so the count and cache are not
				// rebuilt while the list is still asking for this row's view.
				mHandler.post(new Runnable() { @Override public void run() {
					notifyDataSetChanged(); }});
				holder.mBody.setVisibility(View.GONE);
			}
		} else {
			holder.mBody.setVisibility(View.GONE);
		}

		// Photo
		if(isRightDirection){ //incoming
			UnifiedContact uc = null;
			List<RoomMember> others = mRoom.getAllOtherMembers();
			for(RoomMember member : others) {
				if(message.getSenderId().equals(member.getUcid())) {
					uc = member.getUnifiedContact();
					break;
				} else {
					if(message.getSenderAddress() != null && GlowPathUtils.decodeSenderAddress(message.getSenderAddress()).equals(GlowPathUtils.decodeSenderAddress(member.getName()))) {
						uc = member.getUnifiedContact();
						break;
					}
				}
			}
			if(uc == null) {
				if(mRoom.isSelfChat()) {
					RoomMember mem = mRoom.getMember(mUserId);
					if(mem != null){
						uc = mem.getUnifiedContact();
					}
				}
			}
			updateContactImage(holder.mContactPicture, uc);
			setOnClickToUserPage(holder.mContactPicture, uc);
			holder.mContactPicture.setVisibility(View.VISIBLE);
		}else{
			holder.mContactPicture.setVisibility(View.GONE);
		}
		holder.mMessage = message;

		// Room left for attachment content inside the bubble. Example: parent 1080, margin 80,
		// layout padding 24, and bubble paddings of 20 each give 1080 − 104 − 40 = 936.
		int maxWidthOfImageView = (parent.getMeasuredWidth()) - (mMarginPadding + mLinearLayoutPadding) - holder.mBubbleArea.getPaddingLeft() - holder.mBubbleArea.getPaddingRight();

		// Attachments are rebuilt only when the holder shows a different global id. Rebinding the
		// same message keeps its loaded content, and a resize re-selects this position so the row
		// stays in view.
		if(holder.mContent.getMessage() == null || !message.getGlobalId().equals(holder.mContent.getMessage().getGlobalId())) {
			holder.mContent.recycle();
			holder.mTouchProxy.setOnClickListener(null);
			holder.mContent.setTouchProxy(holder.mTouchProxy);
			holder.mContent.showAttachments(message, mImageLoader, holder.mProgressTextView, mHandler, maxWidthOfImageView, mMaxImageWidth, mMaxImageHeight, isRightDirection);
			holder.mContent.setCallback(new GlowAttachmentsHolder.Callback() {
				@Override
				public void onLayoutResized() {
					((ListView)parent).setSelection(position);
				}
			});
		}

		return convertView;
	}

	/**
	 * Builds the read and delivered parts, joined by ", ", and falls back to the sent string when
	 * both lists are empty. Because getFeedbackString already collapses three or more names to a
	 * count, the two forms differ only for exactly two members: "A, B" in the full form versus the
	 * "2 people" count in the short one.
	 */
	private String buildFeedbackStatus(List<Room.RoomMember> readList, List<Room.RoomMember> deliveredList, boolean wantFullListIfNumeric) {
		// Add read/delivered/pending to status
		StringBuilder sb = new StringBuilder();
		if(readList.size() > 0){
			sb.append(mContext.getString(R.string.chat_read_by) + " (");
			if (wantFullListIfNumeric || readList.size() == 1) {
				sb.append(getFeedbackString(readList));
			} else {
				sb.append(readList.size() + " " + mContext.getString(R.string.chat_people));
			}
			sb.append(")");
		}
		if(deliveredList.size() > 0){
			if(readList.size() > 0){
				sb.append(", ");
			}
			sb.append(mContext.getString(R.string.chat_delivered_to) + " (");
			if (wantFullListIfNumeric || deliveredList.size() == 1) {
				sb.append(getFeedbackString(deliveredList));
			} else {
				sb.append(deliveredList.size() + " " + mContext.getString(R.string.chat_people));
			}
			sb.append(")");
		}
		return (sb.length() > 0 ? (String) sb.toString() : mContext.getString(R.string.sent));
	}

	/**
	 * Lists the sent time, then either the delivered and read times (one-to-one and self chats) or
	 * one line per joined other member with that member's best status. Nothing is shown when the
	 * sent timestamp is null.
	 */
	private void showMessageFeedbackDialog(Message message) {
		String separator = " : ";
		String newLine = "\n";
		StringBuilder msg = new StringBuilder();
		if(message.getSentTimestamp() != null){
			msg.append(UIUtilities.capFirst(mContext.getString(R.string.sent))).append(separator);
			msg.append(mDateTimeFormat.format(message.getSentTimestamp())).append(newLine);
			if(mRoom.isOneToOneChat() || mRoom.isSelfChat()) {
				if(message.getAnyDeliveredTimestamp() != null){
					msg.append(UIUtilities.capFirst(mContext.getString(R.string.delivered))).append(separator);
					msg.append(mDateTimeFormat.format(message.getAnyDeliveredTimestamp())).append(newLine);
				}
				if(message.getAnyReadTimestamp() != null){
					msg.append(UIUtilities.capFirst(mContext.getString(R.string.read))).append(separator);
					msg.append(mDateTimeFormat.format(message.getAnyReadTimestamp())).append(newLine);
				}
			} else {
				// Group chat: status per joined member
				msg.append(newLine);
				List<RoomMember> roomMembers = mRoom.getAllOtherMembers();
				for(RoomMember member : roomMembers){
					if(member.getMembership() == RoomMember.Membership.JOINED) {
						msg.append(getMemberDisplayableName(member)).append(separator);
						if(message.getReadTimestamp(member.getUcid()) != null){
							msg.append(mContext.getString(R.string.read)).append(newLine);
						} else if(message.getDeliveredTimestamp(member.getUcid()) != null){
							msg.append(mContext.getString(R.string.delivered)).append(newLine);
						} else {
							msg.append(mContext.getString(R.string.sent)).append(newLine);
						}
					}
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
					.setTitle(R.string.chat_message_status)
					.setMessage(msg.toString())
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			// The context must implement MXActivityState, or this cast throws. The dialog is only
			// shown while that state reports active.
			MXActivityState state = ((MXActivityState)mContext);
			if(state.isActive()) {
				builder.show();
			}
		}
	}

	/**
	 * Only the last line is checked, since truncation shows its ellipsis there. A view not yet
	 * laid out has no layout and counts as not ellipsised.
	 */
	private boolean isTextEllipsized(TextView textView) {
		Layout layout = textView.getLayout();
		if (layout != null) {
		    int lines = layout.getLineCount();
		    if (lines > 0) {
		        int ellipsisCount = layout.getEllipsisCount(lines - 1);
		        if (ellipsisCount > 0) {
		            return true;
		        }
		    }
		}
		return false;
	}

	/**
	 * Opens the contact details screen for this single contact id. A null picture view or contact
	 * leaves the listener untouched.
	 */
	private void setOnClickToUserPage(ImageView contactPicture, final UnifiedContact uc) {
		if(contactPicture == null) return;
		if(uc == null) return;
		contactPicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putStringArray("unified_contact_id_list", new String[]{uc.getContactId()});
				Intent intent = ActivityTransitionManager.getInstance().makeTransition(ChatMessageListAdapter.this.getContext(), "SCREEN_CONTACT_DETAILS", null, args);
				ChatMessageListAdapter.this.getContext().startActivity(intent);
			}
		});
	}

	/**
	 * The image view's tag acts as a request token. It is cleared first, then set to the URL only
	 * while an async load is pending, and the callback draws only if the tag still equals that
	 * URL. This way, a view recycled for another contact ignores a late bitmap.
	 */
	protected void updateContactImage(final ImageView contactPicture, UnifiedContact unifiedContact) {
		// In case old async request is still pending, invalidate
		contactPicture.setTag(null);

		if(unifiedContact != null) {
			if(unifiedContact.getPictureURL() != null && unifiedContact.getPictureURL().length() > 0){
				// A rounded thumbnail loader is created on every call; memory hits are drawn
				// immediately, avoiding the placeholder flash.
				ImageLoader imageLoader = ImageLoader.createThumbnailLoader(getContext()).setRounded(true);
				Bitmap avatar = imageLoader.requestBitmapSyncMemory(unifiedContact.getPictureURL());
				if (avatar != null) {
					contactPicture.setImageBitmap(avatar);
				} else {
					contactPicture.setImageResource(R.drawable.placeholder_small);
					contactPicture.setTag(unifiedContact.getPictureURL());
					imageLoader.requestAsync(Uri.parse(unifiedContact.getPictureURL()), contactPicture, new ImageLoaderCallback.BitmapCallback() {
						@Override
						public void onLoaded(Uri uri, Bitmap bitmap, Object tag) {
							// Do we still want this piece of info?
							if(bitmap != null && tag != null && tag instanceof ImageView){
								Object other = ((ImageView)tag).getTag();
								if(other != null && other.equals(uri.toString())) {
									((ImageView)tag).setImageBitmap(bitmap);
								} else {
									Log.w(LOG_TAG, "Not displaying image for " + uri + " - recycled.");
								}
							}
						}
					});
				}
			}else{
				contactPicture.setImageResource(R.drawable.placeholder_small);
			}
		} else {
			contactPicture.setImageResource(R.drawable.placeholder_small);
		}
	}

	private float getTextSizeFromPrefs(SharedPreferences sharedPrefs) {
		int textSizeResId = 0;
		// Maps each setting one step down in the dimension names: small to micro, normal to small,
		// large to medium, and huge to large. A missing setting defaults to normal.
		String textSizePref = sharedPrefs.getString(mContext.getString(R.string.settings_key_chat_text_size), mContext.getString(R.string.settings_key_text_size_normal));
		if (textSizePref.equals(mContext.getString(R.string.settings_key_text_size_small)))
			textSizeResId = R.dimen.text_size_micro;
		else if (textSizePref.equals(mContext.getString(R.string.settings_key_text_size_normal)))
			textSizeResId = R.dimen.text_size_small;
		else if (textSizePref.equals(mContext.getString(R.string.settings_key_text_size_large)))
			textSizeResId = R.dimen.text_size_medium;
		else if (textSizePref.equals(mContext.getString(R.string.settings_key_text_size_huge)))
			textSizeResId = R.dimen.text_size_large;

		return mContext.getResources().getDimension(textSizeResId);
	}

	/**
	 * Colours are handed out in order of first appearance, cycling through the five-colour pool.
	 * The 6th sender reuses the 1st colour; for example, index 7 gives 7 % 5 = 2, the third pool
	 * entry. The map stores resolved colour ints, not resource ids.
	 */
	private int getContactColor(String ucid) {
		Integer colorId = mContactColorMap.get(ucid);
		if (colorId != null)
			return colorId;

		int newIndex = mContactColorMap.size();
		int newColorId = CONTACT_COLORS[newIndex % CONTACT_COLORS.length];
		int newColor = mContext.getResources().getColor(newColorId);
		mContactColorMap.put(ucid, newColor);
		return newColor;
	}

	/**
	 * Stored as the message row's tag, so recycled rows skip the findViewById lookups and the
	 * TouchProxy survives across rebinds.
	 */
	public class ChatMessageHolder {
		public TextView mTimestamp;
		public TextView mStatus;
		public TextView mBody;
		public TextView mContactName;
		public LinearLayout mBubbleArea;
		public LinearLayout mBelowBubbleArea;
		public ViewGroup mContactPictureLayout;
		public ImageView mContactPicture;
		public CheckBox mSelectedCheckbox;
		/**
		 * Null when the layout has no progress view; every use checks for null first.
		 */
		public TextView mProgressTextView; // Optional
		public GlowAttachmentsHolder mContent;
		public TouchProxy mTouchProxy;
		public Message mMessage;
	}

	/**
	 * Stored as the meta row's tag for the same reuse.
	 */
	public class ChatMetaMessageHolder {
		public TextView mTimestamp;
		public LinearLayout mLayout;
		public ImageView mIcon;
		public TextView mDetails;
		public CheckBox mSelectedCheckbox;
		public Message mMessage;
	}

	public abstract static class SetNewItemCallback {
		public abstract void onNewAttachmentSet(Message message);
	}
}
