/*
 * Fills a list with chat log summaries read from a cursor and draws each one as a chat log cell.
 * swapCursor empties the adapter, parses the cursor into ChatLogEntrySummary objects, sorts them
 * and adds them in that order. getView inflates a cell once per recycled view and keeps its child
 * views in a ChatLogCellViewHolder stored as the view's tag. It then colours the name and time by
 * read and leave state, shows the unread badge, and sets the picture from the in-memory cache, a
 * channel-name text image or a placeholder.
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

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.glow.im.ChatLogEntrySummary;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.uielements.TextDrawable;

import java.util.Collections;
import java.util.List;

public class ChatLogSummaryAdapter extends ArrayAdapter<ChatLogEntrySummary>
{	
	public static class ChatLogCellViewHolder
	{
		// The main UI element for the user's image
		ImageView mUserImage;
		// The main UI element for the user's name
		TextView mUsername;
		// The main UI element for the message sent
		TextView mContent;
		// Number of missed messages
		TextView mMissedNumber;
		// Timestamp of the message
		TextView mTimestamp;
		/**
		 * Public so code holding a cell's tag can reach the summary that the row currently shows.
		 */
		public ChatLogEntrySummary mChatLog;
	}

	private LayoutInflater mInflater;
	
	private int mDefaultColor = Color.BLACK;

	public ChatLogSummaryAdapter(Context context)
	{
		super(context, 0, 0);
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Replace the cursor with a new one
	 * @param newCursor New cursor
	 */
	public void swapCursor(Cursor newCursor, String ownUcid)
	{
		// Clearing comes first, so a null cursor or a null parse result leaves the list empty
		// rather than stale.
		clear();
		if (newCursor == null)
			return;
		
		List<ChatLogEntrySummary> summaries = ChatLogEntrySummary.fromCursor(newCursor);
		
		if (summaries == null)
			return;
		
		// Uses ChatLogEntrySummary's own Comparable order.
		Collections.sort(summaries);
		
		for (ChatLogEntrySummary cles : summaries)
			add(cles);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ChatLogCellViewHolder holder;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.chatlogcell, null);
			holder = new ChatLogCellViewHolder();
			
			holder.mUserImage = (ImageView) convertView.findViewById(R.id.user_chat_log_cell_image);
			holder.mUsername = (TextView) convertView.findViewById(R.id.chat_log_username);
			holder.mContent = (TextView) convertView.findViewById(R.id.chat_log_message);
			holder.mMissedNumber = (TextView) convertView.findViewById(R.id.chat_log_missed_number);
			holder.mTimestamp = (TextView) convertView.findViewById(R.id.chat_log_time);

			convertView.setTag(holder);
		}
		else
			holder = (ChatLogCellViewHolder) convertView.getTag();

		// Recycled cells keep their previous colours, so both labels are reset to the default
		// before the state checks below.
		holder.mUsername.setTextColor(mDefaultColor);
		holder.mTimestamp.setTextColor(mDefaultColor);

		ChatLogEntrySummary chatLog = null;
		try
		{
			// An out-of-range position makes getItem throw; the exception is swallowed and chatLog
			// stays null.
			chatLog = (ChatLogEntrySummary) getItem(position);
		}
		catch(Exception e) { /* Eat exception */ }

		if (chatLog != null)
		{
			holder.mChatLog = chatLog;
			if (!chatLog.isMessageRead())
			{
				holder.mUsername.setTextColor(Color.RED);
				holder.mTimestamp.setTextColor(Color.RED);
			}
			holder.mUsername.setText(chatLog.getName());
			holder.mContent.setText(chatLog.getMsg());
			holder.mTimestamp.setText(chatLog.getFormattedDate());
			
			// Runs after the unread check, so the grey (left or leaving) and blue (invited)
			// colours override red.
			switch(chatLog.getLeaveState())
			{
				case LEFT:
				case REQUESTED_LEAVE:
					holder.mUsername.setTextColor(Color.GRAY);
					holder.mTimestamp.setTextColor(Color.GRAY);
					break;
				case INVITED_TO_ROOM:
					holder.mUsername.setTextColor(Color.BLUE);
					holder.mTimestamp.setTextColor(Color.BLUE);
					break;
			}
			
			// Zero or a negative count hides the badge with GONE, so it takes no space. A count of
			// 3 shows "(3)".
			if(chatLog.getNumberUnread() > 0)
			{
				holder.mMissedNumber.setText("(" + chatLog
						.getNumberUnread() + ")");
				holder.mMissedNumber.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.mMissedNumber.setVisibility(View.GONE);
			}

			// Attempt to load the image from memory
			Bitmap cachedBitmap = ImageLoader
					.createThumbnailLoader(getContext())
					.requestBitmapSyncMemory(chatLog.getPictureURL());
			
			// Only the memory cache is checked, so a cache miss shows the fallback image on this
			// pass.
			if (cachedBitmap != null)
				holder.mUserImage.setImageBitmap(cachedBitmap);
			else
			{
				// Public rooms get a text image of the channel name
				if (chatLog.getRoomId().startsWith("pub/"))
				{
					// Drops the 4-character "pub/" prefix, so a room id "pub/lobby" is shown as
					// "#lobby".
					String channelName = "#" + chatLog.getRoomId().substring(4);
					TextDrawable textDrawable = new TextDrawable(channelName, Color.BLACK, -1.0f);
					holder.mUserImage.setImageDrawable(textDrawable);
				}
				else
					holder.mUserImage.setImageResource(R.drawable.placeholder_small);
			}
	
		}
		else
			convertView = null;

		return convertView;
	}

}
