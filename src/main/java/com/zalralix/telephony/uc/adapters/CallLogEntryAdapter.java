/*
 * List adapter for individual call log rows, filled either from a database cursor or from a ready
 * list of entries. swapCursor turns each cursor row into a CallLogEntry. setRecentContacts keeps
 * the full list plus a missed-only sublist, which showAll and showMissed later copy back into the
 * adapter to switch filters. getView binds an entry to a new or recycled row, colours missed calls
 * red and picks a direction icon.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCall.Type;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.calllogs.CallLogEntry;
import com.zalralix.telephony.uc.calllogs.CallLogEntry.CallDirection;
import com.zalralix.telephony.uc.calllogs.CallLogEntry.CallingMethod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallLogEntryAdapter extends ArrayAdapter<CallLogEntry> {

	private LayoutInflater mInflater;

	/**
	 * Restored on date and time before every bind, because a recycled row may still be red from a
	 * missed call.
	 */
	private int mDefaultColor = Color.BLACK;

	/**
	 * Set only by setRecentContacts. swapCursor leaves them alone, so showAll and showMissed
	 * restore the last list given there, not the cursor contents.
	 */
	private List<CallLogEntry> mList;
	private List<CallLogEntry> mMissedList;

	public CallLogEntryAdapter(Context context) {
		super(context, 0, 0);
		mInflater = LayoutInflater.from(context);
	}

	public void swapCursor(Cursor cursor) {
		// Clearing first means a null or empty cursor leaves the adapter empty instead of showing
		// the previous rows.
		clear();

		if (cursor == null || cursor.getCount() == 0) {
			// No results, do nothing
			return;
		}
		cursor.moveToFirst();
		// Each lookup throws IllegalArgumentException if the cursor lacks that column.
		int startTimeIndex = cursor.getColumnIndexOrThrow("start_ts");
		int durationIndex = cursor.getColumnIndexOrThrow("duration");
		int typeIndex = cursor.getColumnIndexOrThrow("call_type");
		int directionIndex = cursor.getColumnIndexOrThrow("direction");
		int missedIndex = cursor.getColumnIndexOrThrow("missed");
		int displayNameIndex = cursor.getColumnIndexOrThrow("display_name");
		int methodIndex = cursor.getColumnIndexOrThrow("method");

		// Integer columns hold enum ordinals and index these arrays: a direction of 0 maps to the
		// first CallDirection constant. A stored value outside an array's range throws
		// ArrayIndexOutOfBoundsException.
		CallingMethod[] methods = CallingMethod.values();
		Type[] callTypes = PhoneCall.Type.values();
		CallDirection[] directions = CallDirection.values();

		while (!cursor.isAfterLast()) {
			// Only a missed value of exactly 1 counts as missed. start_ts goes straight into Date,
			// which reads it as milliseconds since the epoch.
			CallLogEntry cle = new CallLogEntry(new Date(cursor.getLong(startTimeIndex)), cursor.getLong(durationIndex),
					callTypes[cursor.getInt(typeIndex)], directions[cursor.getInt(directionIndex)],
					cursor.getInt(missedIndex) == 1, cursor.getString(displayNameIndex), methods[cursor.getInt(methodIndex)], getContext());
			add(cle);
			cursor.moveToNext();
		}
	}

	public void setRecentContacts(List<CallLogEntry> pList) {
		// Notifications stay off during the rebuild, so observers get a single
		// notifyDataSetChanged at the end rather than one per clear and add.
		setNotifyOnChange(false);
		mList = pList;
		mMissedList = new ArrayList<CallLogEntry>();
		clear();
		// Both lists keep the given order, and a missed entry appears in both.
		for (int i = 0; i < pList.size(); i++) {
			add(pList.get(i));
			if (pList.get(i).wasMissed()) {
				mMissedList.add(pList.get(i));
			}
		}
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	public void showAll() {
		setNotifyOnChange(false);
		clear();
		// setRecentContacts must have run first; before that mList is null and this loop throws
		// NullPointerException.
		for (CallLogEntry rc : mList) {
			add(rc);
		}
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	public void showMissed() {
		setNotifyOnChange(false);
		clear();
		for (CallLogEntry rc : mMissedList) {
			add(rc);
		}
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		RecentCellViewHolder holder;

		// New rows are inflated and their child views cached in a holder stored as the view tag.
		// Recycled rows take the holder back from the tag instead of searching again.
		if (convertView == null) {

			view = mInflater.inflate(R.layout.call_log_entry_cell, null);

			holder = new RecentCellViewHolder();
			holder.mDirectionImage = (ImageView) view.findViewById(R.id.call_log_entry_cell_direction_image);
			holder.mDate = (TextView) view.findViewById(R.id.call_log_entry_cell_date);
			holder.mTime = (TextView) view.findViewById(R.id.call_log_entry_cell_time);
			holder.mDuration = (TextView) view.findViewById(R.id.call_log_entry_cell_duration);
			holder.mType = (TextView) view.findViewById(R.id.call_log_entry_cell_type);

			view.setTag(holder);

		} else {
			view = convertView;
			holder = (RecentCellViewHolder) view.getTag();
		}

		holder.mDate.setTextColor(mDefaultColor);
		holder.mTime.setTextColor(mDefaultColor);

		CallLogEntry r = getItem(position);

		if (r != null) {
			holder.mDate.setText(r.getFormattedDate());
			holder.mTime.setText(r.getFormattedTime());
			holder.mDuration.setText(r.getFormattedDuration());
			holder.mType.setText(r.getFormattedCallMethod());

			if (r.wasMissed()) {
				holder.mDate.setTextColor(Color.RED);
				holder.mTime.setTextColor(Color.RED);
			}
			CallDirection dir = r.getCallDirection();

			if (dir != null) {
				switch (dir) {
				case INCOMING:
					holder.mDirectionImage.setImageResource(R.drawable.incoming);
					break;
				case OUTGOING:
					holder.mDirectionImage.setImageResource(R.drawable.outgoing);
					break;
				case BUSY:
					holder.mDirectionImage.setImageResource(R.drawable.busy);
					break;
				}
			} else {
				// A null direction falls back to the outgoing icon.
				holder.mDirectionImage.setImageResource(R.drawable.outgoing);
			}
		} else {
			view = null;
		}
		return view;
	}

	static class RecentCellViewHolder {
		ImageView mDirectionImage;
		TextView mDate;
		TextView mTime;
		TextView mDuration;
		TextView mType;
	}
}
