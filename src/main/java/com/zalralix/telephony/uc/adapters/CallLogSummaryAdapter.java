/*
 * List adapter for the grouped call log, where each row summarises the calls with one party: name,
 * number of calls, last call time, method, direction and missed state. swapCursor converts cursor
 * rows into CallLogEntrySummary objects. It prefers the full name, builds an identity key from the
 * first available id column, and attaches a picture loadable when a URL exists. getView binds a
 * summary to a new or recycled row, colouring missed calls red, showing a cached thumbnail or a
 * placeholder, and setting the direction icon.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.cache.CacheableContext;
import com.zalralix.telephony.uc.calllogs.CallLogEntry.CallDirection;
import com.zalralix.telephony.uc.calllogs.CallLogEntry.CallingMethod;
import com.zalralix.telephony.uc.calllogs.CallLogEntrySummary;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.logging.Log;

import java.util.Date;

public class CallLogSummaryAdapter extends ArrayAdapter<CallLogEntrySummary> {

	public static final String LOG_TAG = "CallLogSummaryAdapter";
	private LayoutInflater mInflater;

	/**
	 * Replaced in the constructor by the branded list text colour. parseColor throws
	 * IllegalArgumentException if that string is not in a format it accepts.
	 */
	private int mDefaultColor = Color.BLACK;

	private Context mContext;

	public CallLogSummaryAdapter(Context context) {
		super(context, 0, 0);
		mContext = context;
		mInflater = LayoutInflater.from(context);

		mDefaultColor = Color.parseColor(Branding.USER_LIST_TEXT_COLOUR);
	}

	public void swapCursor(Cursor cursor) {
		// Clearing before the null or empty check means such a cursor empties the list rather than
		// keeping old summaries.
		clear();

		if (cursor == null || cursor.getCount() == 0) {
			// No results, do nothing
			return;
		}
		// Every lookup throws IllegalArgumentException when the cursor lacks the column, so the
		// query must supply all of them.
		int methodIndex = cursor.getColumnIndexOrThrow("method");
		cursor.getColumnIndexOrThrow("call_type");
		int contactIdIndex = cursor.getColumnIndexOrThrow("contact_id");
		int directionIndex = cursor.getColumnIndexOrThrow("direction");
		int displayNameIndex = cursor.getColumnIndexOrThrow("display_name");
		cursor.getColumnIndexOrThrow("duration");
		int missedIndex = cursor.getColumnIndexOrThrow("missed");
		int msisdnIndex = cursor.getColumnIndexOrThrow("msisdn");
		int startTsIndex = cursor.getColumnIndexOrThrow("start_ts");
		int ucidIndex = cursor.getColumnIndexOrThrow("ucid");
		int fullNameIndex = cursor.getColumnIndexOrThrow("full_name");
		int picUrlIndex = cursor.getColumnIndexOrThrow("pic_url");
		int componentsIndex = cursor.getColumnIndexOrThrow("components");
		int countIndex = cursor.getColumnIndexOrThrow("count");

		CallingMethod[] methods = CallingMethod.values();
		PhoneCall.Type.values();
		CallDirection[] directions = CallDirection.values();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			// full_name, when present, overrides display_name; display_name may itself be null.
			String displayName = cursor.getString(displayNameIndex);
			if (cursor.getString(fullNameIndex) != null) {
				displayName = cursor.getString(fullNameIndex);
			}

			// Key priority is contact_id as "id:…", then ucid as "ucid:…", then the raw msisdn.
			// For example, with contact_id null and ucid "42" the key is "ucid:42". The prefixes
			// record which column supplied the value.
			String key = cursor.getString(contactIdIndex);
			if (key != null) {
				key = "id:" + key;
			} else {
				key = cursor.getString(ucidIndex);
				if (key != null) {
					key = "ucid:" + key;
				} else {
					key = cursor.getString(msisdnIndex);
					if (key == null) {
						Log.e(LOG_TAG,
								"CANNOT OBTAIN KEY FOR CALL LOG ENTRY SUMMARY. NO VALID KEY EXISTS. Name:"
										+ displayName);
						// With no usable column the error is logged and the key is the empty
						// string, which every such row then shares.
						key = "";
					}
				}
			}

			// count is the number of calls in the group, and start_ts is read as epoch
			// milliseconds.
			CallLogEntrySummary cles = new CallLogEntrySummary(displayName, cursor.getInt(countIndex), new Date(
					cursor.getLong(startTsIndex)), key);

			// Method and direction are enum ordinals indexed into the values arrays; an
			// out-of-range value throws ArrayIndexOutOfBoundsException.
			cles.setCallingMethod(methods[cursor.getInt(methodIndex)]);
			cles.setDirection(directions[cursor.getInt(directionIndex)]);
			cles.setMissed(cursor.getInt(missedIndex) == 1);

			final String picUrl = cursor.getString(picUrlIndex);
			// Only rows with a picture URL get a loadable; rows without one carry none.
			if (picUrl != null) {

				final String components = cursor.getString(componentsIndex);
				// components must be non-null whenever pic_url is set, since contains is called on
				// it. Any "fb-" substring marks the picture as a Facebook resource; otherwise it
				// is treated as a device resource.
				final boolean hasFb = components.contains("fb-");

				CacheableContext.Loadable loadable = new CacheableContext.Loadable() {
					@Override
					public String getPictureURL() {
						return picUrl;
					}

					@Override
					public boolean isResourceEncrypted() {
						return false;
					}

					@Override
					public ResourceType getResourceType() {
						return hasFb ? ResourceType.FACEBOOK : ResourceType.DEVICE;
					}
				};
				cles.setLoadable(loadable);
			}

			add(cles);
			cursor.moveToNext();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		CallLogCellViewHolder holder;

		if (convertView == null) {

			view = mInflater.inflate(R.layout.call_log_summary_cell, null);

			holder = new CallLogCellViewHolder();
			holder.mUserImage = (ImageView) view.findViewById(R.id.user_call_log_cell_image);
			holder.mName = (TextView) view.findViewById(R.id.call_log_username);
			holder.mNumberOfCalls = (TextView) view.findViewById(R.id.call_log_number);
			holder.mTypeOfCall = (TextView) view.findViewById(R.id.call_log_type);
			holder.mDateOfCall = (TextView) view.findViewById(R.id.call_log_time);
			holder.mDirection = (ImageView) view.findViewById(R.id.call_log_direction_image);
			view.setTag(holder);

		} else {
			view = convertView;
			holder = (CallLogCellViewHolder) view.getTag();
		}

		holder.mName.setTextColor(mDefaultColor);
		holder.mDateOfCall.setTextColor(mDefaultColor);

		CallLogEntrySummary r = null;

		// Any exception from getItem is swallowed and leaves r null, which makes this method
		// return null.
		try {
			r = getItem(position);
		} catch (Exception e) {

		}

		if (r != null) {

			holder.mCallLog = r;
			holder.mName.setText(r.getName());

			if (r.getMissed()) {
				holder.mName.setTextColor(Color.RED);
				holder.mDateOfCall.setTextColor(Color.RED);
			}

			// CALL USER IMAGE

			Bitmap thumb = ImageLoader.createThumbnailLoader(mContext).requestBitmapSyncMemory(r.getPictureURL());

			if (thumb != null) {
				holder.mUserImage.setImageBitmap(thumb);
			} else {
				holder.mUserImage.setImageResource(R.drawable.placeholder_small);
			}

			// Only the three listed directions set an icon and make it visible. Otherwise the view
			// keeps whatever image and visibility it already had.
			if (r.getDirection() != null) {
				if (r.getDirection() == CallDirection.INCOMING) {
					holder.mDirection.setImageResource(R.drawable.incoming);
					holder.mDirection.setVisibility(View.VISIBLE);
				} else if (r.getDirection() == CallDirection.OUTGOING) {
					holder.mDirection.setImageResource(R.drawable.outgoing);
					holder.mDirection.setVisibility(View.VISIBLE);
				} else if (r.getDirection() == CallDirection.BUSY) {
					holder.mDirection.setImageResource(R.drawable.busy);
					holder.mDirection.setVisibility(View.VISIBLE);
				}
			}
			holder.mDateOfCall.setText(r.getFormattedDate());
			// The call count is shown in parentheses, so 3 calls displays as "(3)".
			holder.mNumberOfCalls.setText("(" + r.getTimesCalled() + ")");
			holder.mTypeOfCall.setText(r.getCallingMethod());

		} else {
			view = null;
		}
		return view;
	}

	public static class CallLogCellViewHolder {
		ImageView mUserImage;
		TextView mName;
		TextView mNumberOfCalls;
		TextView mTypeOfCall;
		TextView mDateOfCall;
		ImageView mDirection;

		/**
		 * Public so code holding a row's tag can reach the summary last bound to that row.
		 */
		public CallLogEntrySummary mCallLog;
	}
}
