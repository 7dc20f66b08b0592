/*
 * Merges call log and chat log summaries into one sorted recents list and draws each entry.
 * addCallEvents and addChatEvents each remove the batch of their own kind added before, store the
 * new list, add its entries and re-sort the whole adapter with a shared comparator. The two kinds
 * can therefore be refreshed separately without duplicating or dropping the other kind. getView
 * reads the EventSummary fields into a recycled cell, tints rows that should alert, formats the
 * time by how old it is, and gives non-one-to-one chat rooms a group ring.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.calllogs.CallLogEntrySummary;
import com.zalralix.telephony.uc.contacts.EventSummary;
import com.zalralix.telephony.uc.glow.im.ChatLogEntrySummary;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.CircledUserLayout;
import com.zalralix.telephony.uc.util.EmojiUtils;
import com.zalralix.telephony.uc.util.UserViewHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EventSummaryAdapter extends ArrayAdapter<Object> {
	public static final String LOG_TAG = "EventSummaryAdapter";

	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private int mDefaultColor = Color.BLACK;
	private ColorStateList mDefaultDescriptionColours;
	private Context mContext;
	private List<CallLogEntrySummary> mCallLogs;
	private List<ChatLogEntrySummary> mChatLogs;
	private Handler mHandler;
	
	/**
	 * Custom comparator for adding items properly
	 */
	private static final Comparator<Object> mComparator = new Comparator<Object>()
	{
		// EventSummary items are ordered by their own compareTo and placed before any other
		// object, and two non-EventSummary objects compare equal. For example, comparing an event
		// with a plain object returns -1, so the event comes first.
		@Override
		public int compare(Object object1, Object object2)
		{
			if (object1 instanceof EventSummary)
				return object2 instanceof EventSummary ? ((EventSummary)object1).compareTo((EventSummary) object2) : -1;
			else
				return object2 instanceof EventSummary ? 1 : 0;
		}
	};

	private final Object mInvalidView = new Object();

	public EventSummaryAdapter(Context context)
	{
		super(context, 0, 0);

		mContext = context;
		mInflater = LayoutInflater.from(context);
		mHandler = new Handler(context.getMainLooper());

		mImageLoader = ImageLoader.createThumbnailLoader(context).setMaxSize(120, true);
	}

	/**
	 * Formats the time element for a shown event based on how old it is.
	 * @param showTimeInMillis A timestamp from {@link System#currentTimeMillis()}
	 * @return The date in how it should be formatted based on how far in the
	 * past it is.
	 */
	private String formatTime(final long showTimeInMillis)
	{
		// One captured "now" serves both as the base for today's midnight and for the seven-day
		// check, so the two tests agree.
		Date date = new Date();

		// Get the midnight time for today
		// Midnight in the device's default time zone.
		Calendar midnight = Calendar.getInstance();
		midnight.setTime(date);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		Date dayDate = midnight.getTime();

		final String FORMAT_TODAY = "HH:mm";
		final String FORMAT_WEEK = "E HH:mm";
		final String FORMAT_OLDER = "dd/MM/yyyy";
		String dateFormat = FORMAT_TODAY;

		// A timestamp from today, or from the future, keeps "HH:mm".
		if (showTimeInMillis < dayDate.getTime())
		{
			// Older than seven days
			if (showTimeInMillis + 604800000L < date.getTime())
				dateFormat = FORMAT_OLDER;
			else
				dateFormat = FORMAT_WEEK;
		}

		// SimpleDateFormat uses the device's default locale and time zone, so day names and times
		// follow them.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		String dateString = formatter.format(new Date(showTimeInMillis));
		return dateString;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		UserViewHolder holder;

		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.eventsummarycell, null);
			holder = new UserViewHolder();

			holder.mCircledUser = (CircledUserLayout) convertView.findViewById(R.id.circled_user);
			holder.mImage = (ImageView) convertView.findViewById(R.id.user_cell_image);
			holder.mCircledImage = (ImageView) convertView.findViewById(R.id.user_image_overlay);
			holder.mStatusImage = (ImageView) convertView.findViewById(R.id.user_cell_status_image);
			holder.mName = (TextView) convertView.findViewById(R.id.event_summary_heading);
			holder.mDescription = (TextView) convertView.findViewById(R.id.event_summary_description);
			holder.mTimestamp = (TextView) convertView.findViewById(R.id.event_summary_date);
			mDefaultDescriptionColours = holder.mDescription.getTextColors();

			convertView.setTag(holder);
		}
		else
			holder = (UserViewHolder) convertView.getTag();

		EventSummary event = null;
		try
		{
			// getItem returns Object, so a non-EventSummary item fails the cast; the exception is
			// swallowed and event stays null.
			event = (EventSummary) getItem(position);
		}
		catch(Exception e) { /* Eat exception */ }

		if (event != null)
		{
			// The background is set in both branches because recycled cells keep the previous
			// row's colour.
			if (event.shouldAlert())
				convertView.setBackgroundColor(convertView.getResources().getColor(R.color.recents_unread_bg));
			else
				convertView.setBackgroundColor(convertView.getResources().getColor(R.color.recents_normal_bg));

			holder.mName.setText(event.getEventHeading());
			holder.mDescription.setText(event.getEventDescription());

			// Runs after setText so that it acts on this row's description.
			EmojiUtils.processText(holder.mDescription);

			holder.mTimestamp.setText(formatTime(event.getEventTimestamp()));
			
			// Clears any group ring left from a recycled cell before the chat check sets it again.
			holder.mCircledUser.setRingStyle(null);
			holder.mCircledUser.setUser(event.getUnifiedContact());
			
			if (event instanceof ChatLogEntrySummary)
			{
				ChatLogEntrySummary chatEntry = (ChatLogEntrySummary) event;
				// Applied after setUser, so the chat icon is the last image set on the layout.
				if (chatEntry.getIconUrl() != null)
					holder.mCircledUser.setImageUri(chatEntry.getIconUrl());
				
				if (!GlowPathUtils.isOneToOneRoom(chatEntry.getRoomId()))
				{
					holder.mCircledUser.setRingStyle(CircledUserLayout.RingStyle.GROUP);
					Log.d(LOG_TAG, "Room id: " + chatEntry.getRoomId());
				}
			}
		}
		else
			convertView = null;

		return convertView;
	}

	/**
	 * Add the call events to the event log
	 * @param callLogs Logs to add
	 */
	public void addCallEvents(List<CallLogEntrySummary> callLogs)
	{
		// Removes the previous call batch by equality, so repeated refreshes do not duplicate
		// entries. callLogs must not be null.
		if (mCallLogs != null)
		{
			for (CallLogEntrySummary callLog : mCallLogs)
				remove(callLog);
		}

		mCallLogs = callLogs;

		// The list is stored by reference, so the next call removes whatever that same list then
		// holds.
		for (EventSummary event : mCallLogs)
			add(event);

		// Call and chat batches are each sorted into the merged list once added.
		sort(mComparator);
		notifyDataSetChanged();
	}

	/**
	 * Add the chat events to the event log
	 * @param chatLogs Logs to add
	 */
	public void addChatEvents(List<ChatLogEntrySummary> chatLogs)
	{
		// Same batch replacement as addCallEvents, applied to the chat entries only, so call
		// entries are untouched.
		if (mChatLogs != null)
		{
			for (ChatLogEntrySummary chatLog : mChatLogs)
				remove(chatLog);
		}

		mChatLogs = chatLogs;

		for (EventSummary event : mChatLogs)
			add(event);

		sort(mComparator);
		notifyDataSetChanged();
	}
}
