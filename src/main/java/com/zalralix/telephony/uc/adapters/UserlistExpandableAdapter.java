/*
 * Backs an expandable contact list whose groups are favourites, most called, all contacts and,
 * when appended, directory (GAL) results. Group titles live in mSelectedGroups with a parallel
 * list of rows at the same index in mUsers, and each loader rebuilds both, snapshots the titles
 * into mGroups and calls notifyDataSetChanged. swapCursor also starts a LastSeenUpdater whose
 * callback walks the visible rows of the list given to setList, so setList must come first for
 * last-seen text to appear. mSelectedObjects drives the tick image on each child row.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.contacts.LastSeenUpdater;
import com.zalralix.telephony.uc.contacts.LastSeenUpdater.LastSeenCallback;
import com.zalralix.telephony.uc.contacts.UCListable;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.contacts.UnifiedContact.Presence;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.services.amdocs.GalContact;
import com.zalralix.telephony.uc.util.UserViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserlistExpandableAdapter extends BaseExpandableListAdapter implements SectionIndexer 
{
	public static final String LOG_TAG = "UserlistExpandableAdapter";
	/**
	 * Used to build the thumbnail loader in getChildView.
	 */
	private Context mContext;
	public enum GroupType{CONTACTS, MOST_CALLED, FAVOURITES, AMDOCS};
	/**
	 * Replaced on each swapCursor that has a list; stopped by onPause or by the next initLastSeen.
	 */
	private LastSeenUpdater mLastSeenUpdater;
	
	private LayoutInflater mInflater;
	private String mGroupFav;
	private String mGroupMostCalled;
	private String mGroupAll;
	private String mGroupAmdocs;
	/**
	 * Snapshot of mSelectedGroups; getGroup, getGroupCount, getSections and getGroupName read only
	 * this array, so it must be rebuilt after every change to mSelectedGroups.
	 */
	private String[] mGroups;
	/**
	 * Group titles in display order; index i here matches list i in mUsers.
	 */
	private ArrayList<String> mSelectedGroups;
	private List<List<UCListable>> mUsers = new ArrayList<List<UCListable>>();
	/**
	 * Matched with the objects' own equals/hashCode, so a contact shown in two groups is selected
	 * in both.
	 */
	private Set<UCListable> mSelectedObjects = new HashSet<UCListable>();
	private ExpandableListView mList;
	
	/**
	 * Starts with three empty groups, Favourites, Most called, All, so the list shows its headers
	 * before any data arrives.
	 */
	public UserlistExpandableAdapter(Context context)
	{
		mContext = context;
		mGroupFav = context.getString(R.string.main_listgroup_favourites);
		mGroupMostCalled = context.getString(R.string.main_listgroup_mostcalled);
		mGroupAll = context.getString(R.string.main_listgroup_all);
		mGroupAmdocs = context.getString(R.string.main_listgroup_amdocs);
		mSelectedGroups = new ArrayList<String>();
		mSelectedGroups.add(mGroupFav);
		mUsers.add(new ArrayList<UCListable>());
		mSelectedGroups.add(mGroupMostCalled);
		mUsers.add(new ArrayList<UCListable>());
		mSelectedGroups.add(mGroupAll);
		mUsers.add(new ArrayList<UCListable>());
		mGroups = mSelectedGroups.toArray(new String[mSelectedGroups.size()]);
		
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Maps a position back to a group by comparing its title with the loaded strings, checked in
	 * the order All, Favourites, Most called, Directory. It returns null when the index is past
	 * the end or the title matches none of them. A negative index is not caught and throws.
	 */
	public GroupType getGroupName(int groupindex)
	{
		GroupType group = null;
		
		if(groupindex >= mGroups.length)
		{
			Log.e(LOG_TAG, "Tried to obtain group type but index out of range "+groupindex);
		}
		else
		{
			String grouptitle = mGroups[groupindex];
			if(grouptitle.equals(mGroupAll))
				group = GroupType.CONTACTS;
			else if(grouptitle.equals(mGroupFav))
				group = GroupType.FAVOURITES;
			else if(grouptitle.equals(mGroupMostCalled))
				group = GroupType.MOST_CALLED;
			else if(grouptitle.equals(mGroupAmdocs))
				group = GroupType.AMDOCS;
		}
		
		return group;
	}
	
	
	public void setList(ExpandableListView v)
	{
		mList = v;
	}
	
	/**
	 * Stops the last-seen updater; it is only restarted by the next swapCursor.
	 */
	public void onPause()
	{
		if(mLastSeenUpdater != null)
			mLastSeenUpdater.stopMonitoring();
	}
	
	/**
	 * A contact listed in both Favourites and All is returned twice, once per group it appears in.
	 */
	public List<UnifiedContact> getUnifiedContacts()
	{
		ArrayList<UnifiedContact> ucs = new ArrayList<UnifiedContact>();
		
		for(List<UCListable> contactsInGroup:mUsers)
		{
			for(UCListable c:contactsInGroup)
			{
				if(c instanceof UnifiedContact)
					ucs.add((UnifiedContact)c);
			}
		}
		
		return ucs;
	}
	
	/*
	 * Load a list of contacts searched from the gal
	 */
	public void appendGalContacts(List<GalContact> users)
	{
		// Null leaves the groups untouched, but an empty non-null list still adds an empty
		// directory group.
		if(users == null)
		{
			Log.d(LOG_TAG, "No supplied gal contacts");
		}
		else
		{
			List<UCListable> list = new ArrayList<UCListable>();
			for(GalContact gc:users)
			{
				list.add(gc);
			}
			
			// Appended after the existing groups without clearing, so each call adds one more
			// directory group with the same title.
			mSelectedGroups.add(mGroupAmdocs);
			mUsers.add(list);
			mGroups = mSelectedGroups.toArray(new String[mSelectedGroups.size()]);
			notifyDataSetChanged();
		}
	}
	
	/*
	 * Set UnifiedContact objects
	 */
	public void setUnifiedContacts(List<UnifiedContact> contacts)
	{
		// Both lists are cleared before the null check, so null input leaves mUsers empty while
		// mGroups keeps its old titles.
		mSelectedGroups.clear();
		mUsers.clear();
		
		if(contacts != null)
		{
			List<UCListable> ucs = new ArrayList<UCListable>();
			List<UCListable> favs = new ArrayList<UCListable>();
			List<UCListable> mostCalled = new ArrayList<UCListable>();
			
			for(UnifiedContact uc:contacts)
			{
				ucs.add(uc);
				if(uc.isFavourite())
					favs.add(uc);
			}

			// Gives Favourites at index 0 and All at index 1; the Most called group would follow
			// All here, unlike the order swapCursor builds.
			mSelectedGroups.add(mGroupFav);
			mUsers.add(favs);
			mSelectedGroups.add(mGroupAll);
			mUsers.add(ucs);
			if(mostCalled.size() > 0)
			{
				mSelectedGroups.add(mGroupMostCalled);
				mUsers.add(mostCalled);
			}
			mGroups = mSelectedGroups.toArray(new String[mSelectedGroups.size()]);
			notifyDataSetChanged();
		}
	}
	
	/*
	 * Update the cursor with new data
	 * @param c - contact info
	 * @param serverOffsetTs - the server offset for last seen
	 */
	public void swapCursor(Cursor c, long serverOffsetTs)
	{
		mSelectedGroups.clear();
		mUsers.clear();
		
		if(c != null)
		{
			// Started before the rows are read so the new updater is in place when the view
			// redraws after notifyDataSetChanged.
			initLastSeen(serverOffsetTs);

			List<UCListable> ucs = new ArrayList<UCListable>();
			List<UCListable> favs = new ArrayList<UCListable>();
			List<UCListable> mostCalled = new ArrayList<UCListable>();
			
			// On an empty cursor isAfterLast is already true, so the loop is skipped and only
			// empty Favourites and All groups are built.
			c.moveToFirst();
			
			// Each lookup throws IllegalArgumentException if the query lacks that column, before
			// any group is added.
			final int indexId = c.getColumnIndexOrThrow("users_contact_id");
			final int indexFullName = c.getColumnIndexOrThrow("full_name");
			final int indexPicUrl = c.getColumnIndexOrThrow("pic_url");
			final int indexIsUcUser = c.getColumnIndexOrThrow("is_uc_user");
			final int indexTimesCalled = c.getColumnIndexOrThrow("times_called");
			final int indexIsFav = c.getColumnIndexOrThrow("is_favourite");
			final int indexPresence = c.getColumnIndexOrThrow("presence");
			final int indexHasFb = c.getColumnIndexOrThrow("has_fb");
			final int indexNetworkCode = c.getColumnIndexOrThrow("network_code");
			final int indexLastSeen = c.getColumnIndexOrThrow("presence_last_seen");
			
			int maxTimesCalled = 0;
			ArrayList<UnifiedContact> contactsCalled = new ArrayList<UnifiedContact>();
			
			while(c.isAfterLast() == false)
			{
				final UnifiedContact uc = new UnifiedContact(c.getString(indexId), c.getString(indexFullName));
				uc.setPictureURL(c.getString(indexPicUrl));
				uc.setUcUser(c.getInt(indexIsUcUser) == 1);
				// Only the value 1 counts as online; any other value is treated as offline.
				uc.setPresence(c.getInt(indexPresence) == 1 ? Presence.ONLINE : Presence.OFFLINE);
				uc.setTimesCalled(c.getInt(indexTimesCalled));
				uc.setHasFacebook(c.getInt(indexHasFb) == 1);
				uc.setNetworkCode(c.getString(indexNetworkCode));
				uc.setLastSeenServerTime(c.getLong(indexLastSeen));
				
				ucs.add(uc);
				
				// Favourites are kept out of the most-called candidates, but every contact still
				// goes into the All list.
				if(c.getInt(indexIsFav) == 1)
				{
					favs.add(uc);
				}
				else if(c.getInt(indexTimesCalled) > 0)
				{
					contactsCalled.add(uc);
					
					// The highest call count among non-favourites becomes the reference for the
					// 20% threshold below.
					if(c.getInt(indexTimesCalled) > maxTimesCalled)
						maxTimesCalled = c.getInt(indexTimesCalled);
				}
				
				c.moveToNext();
			}

			//Configure the Favourites group
			mSelectedGroups.add(mGroupFav);
			mUsers.add(favs);
			
			//Determine most called group
			if(contactsCalled.size() > 0)
			{
				for(UnifiedContact uc:contactsCalled)
				{
					// Strict comparison against a fifth of the maximum: with a maximum of 10 the
					// threshold is 2.0, so a contact called 2 times is left out and one called 3
					// times is kept.
					if(uc.getTimesCalled() > 0.2 * maxTimesCalled)
						mostCalled.add(uc);
				}
				// The group appears whenever any non-favourite was called, and always holds at
				// least the contact with the maximum count, since it is above 20% of itself.
				mSelectedGroups.add(mGroupMostCalled);
				mUsers.add(mostCalled);
			}
			
			//Configure the all group
			mSelectedGroups.add(mGroupAll);
			mUsers.add(ucs);
			
			Log.i(LOG_TAG, "Populated list with "+ucs.size()+" ALL / "+favs.size()+" FAV / "+mostCalled.size()+" CALLED");
			mGroups = mSelectedGroups.toArray(new String[mSelectedGroups.size()]);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Passing null with false clears the whole selection; null with true does nothing. Only the
	 * set changes, so callers must refresh the list to update the tick images.
	 */
	public void setObjectSelected(UCListable objectToSelect, boolean value)
	{
		if(value == true)
		{
			if(objectToSelect != null)
				mSelectedObjects.add(objectToSelect);
		}
		else
		{
			if(objectToSelect != null)
				mSelectedObjects.remove(objectToSelect);
			else
				mSelectedObjects.clear();
		}
	}
	
	private void initLastSeen(long serverOffsetTs)
	{
		// Without a list (UserListBaseAdapter keeps its data here) there are no rows to update.
		if(mList == null)
			return;
		if(mLastSeenUpdater != null)
		{
			// The old updater is stopped before it is replaced so two updaters never both write
			// into the rows.
			mLastSeenUpdater.stopMonitoring();
		}
		mLastSeenUpdater = new LastSeenUpdater(mList.getContext(), mList.getHandler(), new LastSeenCallback()  {
			
			// Cursor over the list's visible child views, shared by the three callback methods
			// below.
			private int mIndex = 0;
			
			@Override
			public UnifiedContact getNextUser() {
				
				UnifiedContact c = null;
				// Scans visible rows from mIndex, skipping group headers and rows whose holder has
				// no UnifiedContact, and leaves mIndex on the row it returns; null means no
				// visible contact rows remain.
				while(mIndex+1 <= mList.getChildCount())
				{
					View view = mList.getChildAt(mIndex);
					Object tag = view.getTag();
					if(tag != null)
					{
						if(tag instanceof UserViewHolder)
						{
							UserViewHolder holder = (UserViewHolder)tag;
							if(holder.mListable != null && holder.mListable instanceof UnifiedContact)
							{
								c = (UnifiedContact)holder.mListable;
								break;
							}
						}
					}
					mIndex++;
				}
				return c;
			}
			
			@Override
			public void onRefresh() {
				mIndex = 0;
			}

			@Override
			public void setLastSeenTime(UnifiedContact uc, String lastSeen) {
				
				// Writes into the row at the index getNextUser stopped on, not a row looked up
				// from uc, so each call must follow a getNextUser call; the uc parameter itself is
				// not read.
				View view = mList.getChildAt(mIndex);
				
				Object tag = view.getTag();
				if(tag != null)
				{
					if(tag instanceof UserViewHolder)
					{
						UserViewHolder holder = (UserViewHolder)tag;
						if(lastSeen != null)
						{
							holder.mLastSeen.setText(lastSeen);
							holder.mLastSeen.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.mLastSeen.setVisibility(View.GONE);
						}
					}
				}
				// Moves past the row just updated so the next getNextUser resumes after it.
				mIndex++;
			}
		});
		
		mLastSeenUpdater.startMonitoring(serverOffsetTs);
	}

	/*
	 * Adapter Methods
	 */
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mUsers.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View view = null;
    	UserViewHolder holder = null;
    	
        // A new row stores its view lookups in a UserViewHolder tag; a recycled row reuses that
        // holder.
        if (convertView == null)
        {
        	view = mInflater.inflate(R.layout.usercell, null);
        	holder = new UserViewHolder();
        	holder.mImage = (ImageView)view.findViewById(R.id.user_cell_image);
        	holder.mSelectedImage = (ImageView)view.findViewById(R.id.user_cell_selected_image);
        	holder.mName = (TextView)view.findViewById(R.id.user_cell_name);
        	holder.mFbImage = (ImageView)view.findViewById(R.id.user_cell_fb_image);
        	holder.mStatusImage = (ImageView)view.findViewById(R.id.imageview_status_image);
        	holder.mLastSeen = (TextView)view.findViewById(R.id.user_cell_last_seen);
        	view.setTag(holder);
        
        }
        else
        {
            view = convertView;
            holder = (UserViewHolder)view.getTag();
        }
        
        holder.mName.setTextColor(Color.parseColor(Branding.USER_LIST_TEXT_COLOUR));
        holder.mLastSeen.setTextColor(Color.parseColor(Branding.USER_LIST_TEXT_COLOUR));
        
        UCListable thisListable = null;
        // Any exception from the lookup, such as an index beyond a group's size after the data
        // changed, leaves thisListable null and is logged below.
        try
        {
        	thisListable = (UCListable) getChild(groupPosition, childPosition);
        }
        catch(Exception e){}
        
        if(thisListable != null)
        {
        	// Reset first because a recycled view keeps the icons of the contact it showed before.
        	holder.mFbImage.setVisibility(View.GONE);
        	holder.mStatusImage.setVisibility(View.GONE);
        	
        	if(mSelectedObjects.contains(thisListable))
        		holder.mSelectedImage.setVisibility(View.VISIBLE);
        	else
        		holder.mSelectedImage.setVisibility(View.GONE);
        	
        	if(thisListable instanceof UnifiedContact)
        	{
	            UnifiedContact thisUser = (UnifiedContact)thisListable;
	            
	        	// Stored so the last-seen callback can recognise which contact this visible row
	        	// shows.
	        	holder.mListable = thisListable;
	        	holder.mName.setText(thisUser.getLabel());
	        	
	        	if(thisUser.isUcUser())
	        	{
		        	holder.mStatusImage.setVisibility(View.VISIBLE);
		        	// Online users hide the last-seen line; offline users show the updater's text
		        	// if it has one for them.
		        	if(thisUser.getPresence().equals(Presence.ONLINE))
		        	{
		        		holder.mStatusImage.setImageResource(Presence.ONLINE.getDrawableId());
		        		holder.mLastSeen.setVisibility(View.GONE);
		        	}
		        	else //We switch last seen time 
		        	{
		        		holder.mStatusImage.setImageResource(Presence.OFFLINE.getDrawableId());
		        		if(mLastSeenUpdater != null)//Show last seen time or accept default
		        		{
		        			String lastseen = mLastSeenUpdater.getLastSeenTime(thisUser);
		        			if(lastseen != null)
		        			{
		        				holder.mLastSeen.setText(lastseen);
		        				holder.mLastSeen.setVisibility(View.VISIBLE);
		        			}
		        			else
		        			{
		        				holder.mLastSeen.setVisibility(View.GONE);
		        			}
		        		}
		        	}
	        	}
	        	else
	        	{
	        		holder.mLastSeen.setVisibility(View.GONE);
	        	}
	        	
	        	if(thisUser.hasFacebook())
	        	{
	        		holder.mFbImage.setVisibility(View.VISIBLE);
	        	}

	        	// Reads only the in-memory thumbnail cache; on a miss the placeholder is shown
	        	// instead of waiting for a download.
	        	Bitmap cachedImage = ImageLoader.createThumbnailLoader(mContext).requestBitmapSyncMemory(thisUser.getPictureURL());
	        	if(cachedImage != null)
	        	{
	        		holder.mImage.setImageBitmap(cachedImage);
	        	}
	        	else
	            {
	            	holder.mImage.setImageResource(R.drawable.placeholder_small);
	            }
        	}
        	else if(thisListable instanceof GalContact)
        	{
        		GalContact galContact = (GalContact)thisListable;
        		holder.mListable = thisListable;
        		holder.mName.setText(galContact.getFullName());
	            
        		Bitmap cachedImage = ImageLoader.createThumbnailLoader(mContext).requestBitmapSyncMemory(galContact.getPictureURL());
	        	if(cachedImage != null)
	        	{
	        		holder.mImage.setImageBitmap(cachedImage);
	        	}
	        	else
	            {
	            	holder.mImage.setImageResource(R.drawable.placeholder_small);
	            }
        	}
        }
        else
        {
        	Log.e(LOG_TAG, "Unable to find backing data at pos "+childPosition);
        }
        return view;  
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Positions past the end of mUsers report no children, which covers mGroups being longer
		// than mUsers after a null input cleared the data.
		return mUsers.size() <= groupPosition ? 0:mUsers.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The title string also serves as the header text and as the section label.
		return mGroups[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return mGroups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {

		View view = null;
	    
		if(convertView == null)
        {
            view = mInflater.inflate(R.layout.usergroupcell, null);
        }
        else
        {
            view = convertView;
        }
        
        TextView txt = (TextView)view.findViewById(R.id.group_title);
        txt.setText(getGroup(groupPosition).toString());
        txt.setTextColor(Color.parseColor(Branding.USER_LIST_TEXT_COLOUR));
        return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/*
	 * SectionIndexer Methods
	 */
	
	@Override
	public int getPositionForSection(int section) {
		// Sections are group indexes; the group is packed and converted to its flat row position,
		// which needs setList to have been called first.
		return mList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(section));
	}

	@Override
	public int getSectionForPosition(int position) {
		// Converts a flat row to a packed position and takes its group, so child rows and headers
		// both map to their group's section.
		long packedPos = mList.getExpandableListPosition(position);
		return ExpandableListView.getPackedPositionGroup(packedPos);
	}

	@Override
	public Object[] getSections() {
		return mGroups;
	}
}
