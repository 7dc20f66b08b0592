/*
 * Holds one row of the chat list: a room's display name, latest message text, timestamp and unread
 * state, plus the matching contact and a dialable number for one-to-one rooms. fromCursor builds
 * these rows from a room query cursor. It picks each name from the topic, the profile name, the
 * invite text or the private topic, and drops invalid rooms and one-to-one rooms with no summary.
 * The EventSummary overrides expose the same fields as a generic event heading, description,
 * timestamp and picture, and shouldAlert is true while the message is unread.
 */
package com.zalralix.telephony.uc.glow.im;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.cache.CacheableContext;
import com.zalralix.telephony.uc.contacts.EventSummary;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatLogEntrySummary extends EventSummary 
{
	public static final String LOG_TAG = "ChatLogEntrySummary";
	

	public final static int MAX_BODY_LENGTH = 30;
	
	private String mName;
	private int mNumberUnread;
	private String mRoomId;
	private String mIconUrl;
	private String mMsg; 
	private String mPictureUrl;
	private UnifiedContact mUnifiedContact;
	private CacheableContext.Loadable.ResourceType mPictureType;
	private boolean mPictureEncrypted = false;
	private Date mTimestamp;
	private String mAssociatedNumber;
	private Room.LeaveState mLeftState;
	private boolean mChatMessageRead = false;
	
	
	public ChatLogEntrySummary(String name, Date mostRecent, String roomId, String msg)
	{
		mName = name;
		mNumberUnread = 0;
		mTimestamp = mostRecent;
		mRoomId = roomId;
		mPictureUrl = null;
		mPictureType = null;
		mUnifiedContact = null;
		mMsg = msg;
	}
	

	/**
	 * Copies only the three picture fields, not the loadable itself; loadable must be non-null.
	 */
	public void setLoadable(CacheableContext.Loadable loadable)
	{
		mPictureUrl = loadable.getPictureURL();
		mPictureEncrypted = loadable.isResourceEncrypted();
		mPictureType = loadable.getResourceType();
	}
	
	public void setLeaveState(Room.LeaveState state)
	{
		mLeftState = state;
	}
	
	public void setMsg(String msg)
	{
		mMsg = msg;
	}
	
	public void setIconUrl(String url)
	{
		mIconUrl = url;
	}
	
	public String getIconUrl()
	{
		return mIconUrl;
	}
	
	public void setTimestamp(long ts)
	{
		mTimestamp = new Date(ts);
	}
	
	public Room.LeaveState getLeaveState()
	{
		return mLeftState;
	}
	
	public void setMessageRead(boolean read)
	{
		mChatMessageRead = read;
	}
	
	public void setAssociatedNumber(String num)
	{
		mAssociatedNumber = num;
	}
	
	public String getAssociatedNumber()
	{
		return mAssociatedNumber;
	}
	
	public boolean isMessageRead()
	{
		return mChatMessageRead;
	}
	
	public String getMsg()
	{
		return mMsg;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public int getNumberUnread()
	{
		return mNumberUnread;
	}
	
	public void setNumberUnread(int val)
	{
		mNumberUnread = val; 
	}
	
	public String getRoomId()
	{
		return mRoomId;
	}
	
	/**
	 * mTimestamp must be non-null. Example at 10:00 today: a message at 09:15 gives "09:15", one
	 * from yesterday at 23:40 is before midnight and gives the weekday with "23:40", and one from
	 * eight days ago gives "dd/MM/yyyy". The week test counts back from now, not from midnight.
	 */
	public String getFormattedDate()
	{
		Date now = new Date();
		// Round down to midnight in the local time zone
		Calendar midnight = Calendar.getInstance();
		midnight.setTime(now);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		Date midnightToday = midnight.getTime();
		// Today shows "HH:mm". Earlier days add the weekday. Anything more than 604800000 ms (7
		// days) old shows the full date, e.g. 2 days ago gives "E HH:mm".
		String rules = "HH:mm";
		if(mTimestamp.getTime() < midnightToday.getTime())
		{
			rules = "E HH:mm";
			// Older than a week
			if(mTimestamp.getTime() + 604800000L < now.getTime())
			{
				rules = "dd/MM/yyyy";
			}
		}
		final SimpleDateFormat formatter;
		// Built with the default locale, so weekday names follow the device language.
		formatter = new SimpleDateFormat(rules);
		String dtStr = formatter.format(mTimestamp);
		
		return dtStr;
	}

	@Override
	public String getPictureURL()
	{
		return mPictureUrl;
	}

	@Override
	public CacheableContext.Loadable.ResourceType getResourceType()
	{
		return mPictureType;
	}

	@Override
	public boolean isResourceEncrypted()
	{
		return mPictureEncrypted;
	}

	@Override
	public String getEventHeading()
	{
		return getName();
	}


	@Override
	public String getEventDescription()
	{
		return getMsg();
	}

	@Override
	public long getEventTimestamp()
	{
		return mTimestamp.getTime();
	}


	@Override
	public boolean shouldAlert()
	{
		return !isMessageRead();
	}
	
	@Override
	public String toString()
	{
		return getEventHeading() 
			 + ": "
			 + getEventDescription() + " Num:" + getAssociatedNumber();
	}
	
	/**
	 * Reads every remaining row from the cursor's current position and does not close the cursor.
	 * The columns looked up with getColumnIndexOrThrow must exist or an IllegalArgumentException
	 * is thrown. The three summary_ columns are optional: getColumnIndex gives -1 when one is
	 * absent, and that is checked before each use.
	 */
	public static List<ChatLogEntrySummary> fromCursor(Cursor c)
	{
		// room_id,viewed,new_count,summary_display_text,summary_ts
		int idxRoomId = c.getColumnIndexOrThrow("room_id");
		int idxViewed = c.getColumnIndexOrThrow("viewed");
		int idxCount = c.getColumnIndexOrThrow("new_count");
		int idxBody = c.getColumnIndexOrThrow("summary_display_text");
		int idxTs = c.getColumnIndexOrThrow("summary_ts");
		int idxPrivTopic = c.getColumnIndexOrThrow("priv_topic");
		int idxTopic = c.getColumnIndexOrThrow("topic");
		int idxLeftRoom = c.getColumnIndexOrThrow("leaving");
		int idxIconUrl = c.getColumnIndexOrThrow("icon_url");
		int idxInviteText = c.getColumnIndexOrThrow("invite_text");
		int idxSmsId = c.getColumnIndexOrThrow("sms_id");
		
		ArrayList<ChatLogEntrySummary> summaries = new ArrayList<ChatLogEntrySummary>();
		final Room.LeaveState[] leaveVals = Room.LeaveState.values();
		final String userId = LoginManager.getInstance().getSipUsername();
		
		final int idxSummaryName;
		final int idxSummaryUrl;
		final int idxSummaryCid;

		idxSummaryName = c.getColumnIndex("summary_full_name");
		idxSummaryUrl = c.getColumnIndex("summary_picture_url");
		idxSummaryCid = c.getColumnIndex("summary_contact_id");
		
		while(c.moveToNext())
		{
			String roomId = c.getString(idxRoomId);
			String body = c.getString(idxBody);
			int viewed = c.getInt(idxViewed);
			String name = c.getString(idxTopic);
			String iconUrl = c.getString(idxIconUrl);
			String msisdn = c.getString(idxSmsId);
			
			if(!GlowPathUtils.isValidRoomId(userId, roomId))
			{
				Log.e(LOG_TAG, "Skipping " + roomId + " - Invalid room ID.");
				continue;
			}
			
			// The leaving column holds a LeaveState ordinal; a value outside the enum's range
			// throws ArrayIndexOutOfBoundsException.
			Room.LeaveState leaveState = leaveVals[c.getInt(idxLeftRoom)];
			
			// Name fallback: a self-chat gets the profile name, else the localized "myself"
			// string. An invited room prefers the invite text, then priv_topic. Other rooms use
			// priv_topic, which may itself be null.
			if(name == null)
			{
				if(GlowPathUtils.isSelfChat(roomId))
				{
					name = LoginManager.getInstance().getProfileName(UCApplication.getContext());
					if (name == null) name = UCApplication.getContext().getString(R.string.chat_myself);
				}
				else
				{
				  if (leaveState != Room.LeaveState.INVITED_TO_ROOM)
				  {
				    name = c.getString(idxPrivTopic);
				  }
				  else
				  {
				    // For an invited to room take the invite text as name
				    name = c.getString(idxInviteText);
				    // if invite text is null use priv_topic
				    if (name == null) name = c.getString(idxPrivTopic);
				  }
				}
			}
			if(body == null)
			{
				if (GlowPathUtils.isOneToOneRoom(roomId))
				{
					// One-to-one rooms without a summary are not listed
					Log.d(LOG_TAG,"Supress null summary " + msisdn + " room " + roomId);
					continue;
				}
				// Rooms that are not one-to-one still appear without a summary, with an empty
				// message.
				body = "";
			}
			
			UnifiedContact uc = null;
			String associatedNumber = null;
			
			if (GlowPathUtils.isOneToOneRoom(roomId))
			{
				// The contact is read from the same row, then overwritten by the summary_ columns
				// when the query supplies them.
				uc = UnifiedContact.fromCursor(c);
				
				
				if(uc != null)
				{
					if(idxSummaryName != -1)
					{
						uc.setFullName(c.getString(idxSummaryName));
					}
					if(idxSummaryUrl != -1)
					{
						uc.setPictureURL(c.getString(idxSummaryUrl));
					}
					if(idxSummaryCid != -1)
					{
						uc.setContactId(c.getString(idxSummaryCid));
					}
				}
				
				// Number choice: the URI of the contact's first phone number, else the number
				// taken from the room ID, else sms_id if it is non-empty.
				if(uc != null && uc.getPhoneNumbers() != null && uc.getPhoneNumbers().size() > 0)
				{
					PhoneNumber num = uc.getPhoneNumbers().get(0);
					String uri = num.getUri();
					associatedNumber = uri;
				}
				else
				{
					associatedNumber = GlowPathUtils.getNumberFromSmsRoom(roomId);
				}
				
				if(associatedNumber == null && !TextUtils.isEmpty(msisdn))
				{
					associatedNumber = msisdn;
				}
				
				if(associatedNumber != null)
				{
					// Example: "tel:+1-555-0100" becomes "15550100", while "+1" becomes "1" and is
					// then dropped by the length check.
					associatedNumber = associatedNumber.replaceAll("[^0-9]", "");
					if(associatedNumber.length() < 3)
					{
						// Too short to make a call
						associatedNumber = null;
					}
				}
				
				// Tests the raw topic column rather than name, so the contact label replaces any
				// fallback name chosen above.
				if(uc != null && c.getString(idxTopic) == null)
				{
					// If no topic, then display their name even if they have no profile name.
					name = uc.getLabel();
				}
			}

			
			ChatLogEntrySummary cles = 
				new ChatLogEntrySummary(name, 
										new Date(c.getLong(idxTs)), 
										roomId, 
										body
										);
			
			// Read rooms keep an unread count of 0; only unviewed rooms copy new_count.
			if(viewed == 1)
			{
				cles.setMessageRead(true);
			}
			else
			{
				cles.setNumberUnread(c.getInt(idxCount));
			}
			cles.setAssociatedNumber(associatedNumber);
			cles.setLeaveState(leaveState);
			
			if(uc != null)
			{
				cles.setUnifiedContact(uc);
			}
			
			// One-to-one rooms get no icon URL; their picture comes from the contact through
			// setUnifiedContact instead.
			if(!GlowPathUtils.isOneToOneRoom(roomId))
			{
				cles.setIconUrl(iconUrl);
			}
			
			summaries.add(cles);
		}
		
		return summaries;
	}

	/**
	 * Passes the contact to setLoadable, so its picture URL, resource type and encryption flag
	 * become this summary's picture.
	 */
	public void setUnifiedContact(UnifiedContact uc)
	{
		setLoadable(uc);
		mUnifiedContact = uc;
	}
	

	@Override
	public UnifiedContact getUnifiedContact()
	{
		return mUnifiedContact;
	}
}
