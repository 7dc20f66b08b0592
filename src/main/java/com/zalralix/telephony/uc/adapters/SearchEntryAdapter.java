/*
 * Feeds a ListView with rows grouped by an int key, where each key's sorted entry list is preceded
 * by an optional header row (a string resource id) and empty lists add no rows. Loader ids are
 * registered with addLoader, and swapSearchableEntries buffers each delivery. Once mLoaderTracker
 * reports that all have arrived, the old and new flattened row lists are compared by position to
 * build per-row animations. Visible rows that leave the window animate out first, and when the
 * last of them ends the buffered entries and their insert or move animations replace the current
 * ones. getView attaches the animation stored for a position and binds header or entry rows,
 * marking entries found in the selection list.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.fragments.SearchFragment;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.uielements.CircledUserLayout;
import com.zalralix.telephony.uc.util.UserViewHolder;
import com.zalralix.telephony.uc.util.WaitTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchEntryAdapter extends BaseAdapter {

	private static final String LOG_TAG = "SearchEntryAdapter";	
	
	private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ENTRY = 1;
    
	/**
	 * Stagger between the start times of consecutive row animations; the third animation in key
	 * order starts 120 ms after the first.
	 */
	private static final int TIME_BETWEEN_ROWS_MS = 60;
	
	private List<SearchFragment.SearchableEntry> mSelectedObjects;
	private LayoutInflater mInflater;
	private Context mContext;
	private ListView mListView;
	
	/**
	 * Animations keyed by adapter position. During the removal phase this holds only removal
	 * animations, and it becoming empty is what triggers the data swap.
	 */
	private SparseArray<Animation> mRowAnimations = new SparseArray<Animation>();
	/**
	 * Insert and move animations meant for the new data; they become mRowAnimations at the swap.
	 */
	private SparseArray<Animation> mRowAnimationsBuffer;
	private int mAnimationCounter;
	private long mAnimationStartTs;
	
	/**
	 * Entries delivered since the last initAnimations, keyed by loader id. At the swap it is
	 * assigned to mEntries without copying, so both fields refer to the same map until
	 * initAnimations creates a new buffer.
	 */
	private SparseArray<List<SearchFragment.SearchableEntry>> mEntriesBuffer;
	private SparseArray<List<SearchFragment.SearchableEntry>> mEntries = new SparseArray<List<SearchFragment.SearchableEntry>>();
	/**
	 * Header string resource per key; a missing key reads as 0, which means no header row.
	 */
	private SparseIntArray mHeaders = new SparseIntArray();
	
	private boolean mIsSmallSize = false;
	
	private WaitTracker<Integer> mLoaderTracker = new WaitTracker<Integer>();

	/**
	 * initAnimations must run before the first swapSearchableEntries, because it creates the
	 * buffer map.
	 */
	public SearchEntryAdapter(Context context, ListView listView) {
		mInflater = LayoutInflater.from(context);
		mSelectedObjects = new ArrayList<SearchFragment.SearchableEntry>();
		mContext = context;
		mListView = listView;
		initAnimations();
	}
	
	/**
	 * Add loaders to the list of loaders that must supply data before the adapter is notified.
	 */
	public void addLoader(int loaderId) {
		mLoaderTracker.addElementToWaitFor(loaderId);
	}
	
	@Override
	public int getCount() {
		return getEntryMapCount(mEntries);
	}
	
	/**
	 * Counts one row per entry plus one per non-empty list that has a header. For example, key 1
	 * with a header and 3 entries plus key 2 with a header and 0 entries gives 4.
	 */
	private int getEntryMapCount(SparseArray<List<SearchFragment.SearchableEntry>> entryMap) {
		int count = 0;
		for (int i = 0; i < entryMap.size(); i++) {
			int nEntries = entryMap.valueAt(i).size();
			if (nEntries > 0) {
				count += nEntries;
				if (mHeaders.get(entryMap.keyAt(i)) != 0)
				{
					count++;
				}
			}
		}
		return count;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		// Yields -1 when getItem returns null, and getView then builds no view for that row.
		return (item instanceof Integer) ? VIEW_TYPE_HEADER : ((item instanceof SearchFragment.SearchableEntry) ? VIEW_TYPE_ENTRY : -1);
	}

	@Override
	public Object getItem(int position) {
		return getEntryMapItem(position, mEntries);
	}
	
	/**
	 * Walks the lists in ascending key order, as SparseArray keeps them, and consumes position as
	 * it goes. With a header and 2 entries under the first key, position 0 is the header, position
	 * 2 becomes 1 after the header and returns the second entry, and position 3 overflows into the
	 * next key.
	 */
	public Object getEntryMapItem(int position, SparseArray<List<SearchFragment.SearchableEntry>> entryMap) {
		for (int i = 0; i < entryMap.size(); i++) {
			List<SearchFragment.SearchableEntry> entries = entryMap.valueAt(i);
			if (!entries.isEmpty()) {
				int headerRes = mHeaders.get(entryMap.keyAt(i));
				if (headerRes != 0) {
					if (position == 0) {
						return headerRes;
					}
					position--;
				}
				if (position < entries.size()) {
					return entries.get(position);
				}
				position -= entries.size();
			}
		}
		// Reached only when position is at or beyond the row count.
		Log.e(LOG_TAG, "Couldn't find element at position " + position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * A header only shows while its key has a non-empty list, and it changes the row count and
	 * positions of everything after it.
	 */
	public void setHeader(int key, int headerResId) {
		mHeaders.put(key, headerResId);
	}
	
	public List<SearchFragment.SearchableEntry> getSelectedSearchableEntries() {
		return mSelectedObjects;
	}
	
	public void setSmallSizeCells(boolean isSmallSize)
	{
		mIsSmallSize = isSmallSize;
	}
	
	public boolean isSmallSize()
	{
		return mIsSmallSize;
	}
	
	/**
	 * Only the current data and headers are dropped; the buffer, the tracker and any row
	 * animations stay as they are.
	 */
	public void clearEntries() {
		mEntries.clear();
		mHeaders.clear();
		notifyDataSetChanged();
	}
	
	public void setSelectedSearchableEntries(List<SearchFragment.SearchableEntry> contacts) {
		// The list is held by reference, so toggles below change the caller's list as well.
		mSelectedObjects = contacts;
		notifyDataSetChanged();
	}
	
	public void toggleSelectedSearchableEntry(SearchFragment.SearchableEntry entry) {
		// Membership relies on the entries' equals, not on the id comparison used for animations.
		if (mSelectedObjects.contains(entry)) {
			mSelectedObjects.remove(entry);
		} else {
			mSelectedObjects.add(entry);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Resets the arrival tracking and starts an empty buffer, so the next round of deliveries
	 * gathers data from scratch.
	 */
	public void initAnimations() {
		mLoaderTracker.reset();
		mEntriesBuffer = new SparseArray<List<SearchFragment.SearchableEntry>>();	
	}
	
	// Buffers the entries of a loader; once all loaders have delivered, the row animations are built and the list is updated.
	public void swapSearchableEntries(int loaderId, List<SearchFragment.SearchableEntry> entries) {
		// Sorts the caller's list in place.
		Collections.sort(entries, sComparator);
		mEntriesBuffer.put(loaderId, entries);
		mLoaderTracker.markArrival(loaderId);
		
		if (mLoaderTracker.areAllArrived()) {
			// Flattened snapshots containing Integer headers and entries, so rows can be diffed by
			// position.
			List<Object> itemsBefore = getEntryMapItems(mEntries);
			List<Object> itemsAfter = getEntryMapItems(mEntriesBuffer);
			
			mRowAnimations.clear();
			mRowAnimationsBuffer = new SparseArray<Animation>();
			buildAnimations(itemsBefore, itemsAfter);
			// If buildAnimations found no removals, mRowAnimations already holds the insert and
			// move set, so this staggers those instead.
			processAnimationStartTimes();
			// While removals are pending, mEntries is still the old data, so the list redraws the
			// old rows with their exit animations.
			notifyDataSetChanged();
		}
	}

	private void buildAnimations(List<Object> itemsBefore, List<Object>itemsAfter) {
		// Removal animations are run first on the current rows. Insertion and translation animations are kept in a
		// buffer and applied together with the new data once all removal animations have finished.
		
		// For now, base our animation support on what we can see right now, not do animations on lists out of view.
		int firstVisiblePos = mListView.getFirstVisiblePosition();
		int lastVisiblePos = mListView.getLastVisiblePosition();
		// Allow some extra leeway to account for the fact we can have views above the first visible one that are now not visible.
		final int lastPosEstimate = firstVisiblePos + 5;
		
		// Removed items
		for (int pos = firstVisiblePos; pos <= lastVisiblePos; pos++) {			
			// A row whose item is unchanged at the same position needs no animation.
			if (itemsBefore.size() > pos && itemsAfter.size() > pos && itemEquals(itemsBefore.get(pos), itemsAfter.get(pos))) {
				continue;
			}
			
			if (itemsBefore.size() > pos) {
				final int fpos = pos;
				// Yields -1 if the item is gone. Since -1 is below any visible position, a removed
				// item takes the upward removal animation.
				int processedPosAfter = findItemInList(itemsBefore.get(pos), itemsAfter);
				
				// Only run an animation if the item ends up outside the current list window
				if (processedPosAfter < firstVisiblePos || processedPosAfter > lastPosEstimate) {
					Log.d("anim", "Associating deleted animation to pos " + pos);
					Animation animation = AnimationUtils.loadAnimation(mContext, (processedPosAfter < firstVisiblePos) ? R.anim.list_remove_bounce : R.anim.list_remove_bounce_to_below);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// Do nothing
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							// Do nothing
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							Log.d("anim", "Deleted animation finished on row " + fpos);
							// fpos is the position captured when the listener was created, so each
							// removal deletes its own key.
							mRowAnimations.remove(fpos);
							// Once all removal animations are done, swap in the new data and its animations.
							if (mRowAnimations.size() == 0) {
								Log.d("anim", "Finished all deleted animations => update data and notify");
								// Runs from the last removal's end callback, which performs the
								// deferred swap.
								mEntries = mEntriesBuffer;
								mRowAnimations = mRowAnimationsBuffer;
								processAnimationStartTimes();
								notifyDataSetChanged();
							}
						}
					});
					mRowAnimations.put(pos, animation);
				}
			}
		}
		
		// Added items
		for (int pos = firstVisiblePos; pos <= lastPosEstimate; pos++) {
			if (itemsBefore.size() > pos && itemsAfter.size() > pos && itemEquals(itemsBefore.get(pos), itemsAfter.get(pos))) {
				continue;
			}
			if (itemsAfter.size() > pos) {
				int processedPosBefore = findItemInList(itemsAfter.get(pos), itemsBefore);
				View view = null;
				if (processedPosBefore >= firstVisiblePos && processedPosBefore <= lastVisiblePos) {
					// Child indices count from the first visible row, so the previous position is
					// shifted by firstVisiblePos.
					view = mListView.getChildAt(processedPosBefore - firstVisiblePos);
					if (view != null) {
						// Starts the row (processedPosBefore - pos) of its own heights away and
						// slides it to 0. An item moving from 4 to 2 starts two rows lower.
						TranslateAnimation trAnim = new TranslateAnimation(0, 0, 0, 0, 
								TranslateAnimation.RELATIVE_TO_SELF, processedPosBefore - pos, 
								TranslateAnimation.ABSOLUTE, 0);
						trAnim.setDuration(100);
						// A no-op alpha with fill-after keeps the row fully opaque once the 100 ms
						// slide ends.
						AlphaAnimation alAnim = new AlphaAnimation(1, 1);
						alAnim.setFillAfter(true);
						AnimationSet set = new AnimationSet(false);
						set.addAnimation(trAnim);
						set.addAnimation(alAnim);
						
						Log.d("anim", "Associating translation animation from pos " + processedPosBefore + " to " + pos);
						mRowAnimationsBuffer.put(pos, set);
					}
				}
				if (view == null) {
					// We didn't use a translation animation, so use a specific insertion animation (which will either be 
					// an insertion from the top, or a bouncey insert)
					final int animRes = (processedPosBefore == -1 || processedPosBefore > pos) ? R.anim.list_insert_bounce : R.anim.list_insert_bounce_from_above;
					Animation animation = AnimationUtils.loadAnimation(mContext, animRes);
					Log.d("anim", "Associating inserted animation to pos " + pos);
					
					mRowAnimationsBuffer.put(pos, animation);
				}
			}
		}
		
		// No removal animation to wait for, so apply the new data right away.
		if (mRowAnimations.size() == 0) {
			mEntries = mEntriesBuffer;
			mRowAnimations = mRowAnimationsBuffer;
		}
	}
	
	private void processAnimationStartTimes() {
		mAnimationCounter = 0;
		mAnimationStartTs = AnimationUtils.currentAnimationTimeMillis();
		for (int i = 0; i < mRowAnimations.size(); i++) {
			Animation animation = mRowAnimations.valueAt(i);
			// Each start time is the shared base plus its index times 60 ms, in ascending position
			// order.
			animation.setStartTime(mAnimationStartTs + mAnimationCounter++ * TIME_BETWEEN_ROWS_MS);
		}
	}
	
	/**
	 * Entries match by id, while headers match by Integer equality; an entry never equals a
	 * header, and two nulls are equal.
	 */
	private boolean itemEquals(Object item1, Object item2) {
		boolean equal = false;
		if (item1 == null) {
			if (item2 == null) {
				equal = true;
			}
		}
		else if (item1 instanceof SearchFragment.SearchableEntry) {
			if (item2 instanceof SearchFragment.SearchableEntry) {
				equal = ((SearchFragment.SearchableEntry) item1).getId().equals(((SearchFragment.SearchableEntry) item2).getId());
			}
		} else
		{
			equal = item1.equals(item2);
		}
		return equal;
	}
	
	/**
	 * Returns the first matching index, or -1 if there is none.
	 */
	private int findItemInList(Object item, List<Object> itemList) {
		for (int i = 0; i < itemList.size(); i++) {
			if (itemEquals(itemList.get(i), item)) {
				return i;
			}
		}
		return -1;
	}
	
	private List<Object> getEntryMapItems(SparseArray<List<SearchFragment.SearchableEntry>> entryMap) {
		List<Object> items = new ArrayList<Object>();
		int nRows = getEntryMapCount(entryMap);
		for (int pos = 0; pos < nRows; pos++) {
			items.add(getEntryMapItem(pos, entryMap));
		}
		
		return items;
	}
	
	
	/**
	 * Orders entries by their compareTo and places any non-entry after all entries.
	 */
	private static final Comparator<Object> sComparator = new Comparator<Object>() {
		@Override
		public int compare(Object object1, Object object2) {
			return (object1 instanceof SearchFragment.SearchableEntry) ?
					((object2 instanceof SearchFragment.SearchableEntry) ?
							((SearchFragment.SearchableEntry) object1).compareTo((SearchFragment.SearchableEntry) object2)
								: -1
							) : ((object2 instanceof SearchFragment.SearchableEntry) ?
									1 : 0
									);
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		switch (getItemViewType(position)) {
    case VIEW_TYPE_HEADER:
      view = getHeaderView(position, convertView, parent);
      break;
    case VIEW_TYPE_ENTRY:
      view = getEntryView(position, convertView, parent);
      break;
		}

		if (view != null) {
			// Looked up by current position, so a recycled view takes the animation of the row it
			// now shows.
			Animation animation = mRowAnimations.get(position);
			if (animation != null) {
				view.setAnimation(animation);
				Log.d("anim", "Animating row " + position);
			} else {
				// Rows without an animation start a no-op alpha, which replaces any animation the
				// recycled view still carried.
				Animation animation1 = new AlphaAnimation(1, 1);
				animation1.setFillAfter(true);
				view.startAnimation(animation1);
			}
		}
		return view;
	}
	
	private View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Header rows only receive convertViews of the header type, so the cast holds.
		TextView tv = (convertView == null) ? (TextView) mInflater.inflate(R.layout.userdialog_header_row, parent, false) : (TextView) convertView;
		tv.setText((Integer) getItem(position));
		return tv;
	}
	
	private View getEntryView(int position, View convertView, ViewGroup parent) {
		UserViewHolder holder;
		if(convertView == null){
			// Cell size is fixed when the view is inflated, so changing setSmallSizeCells affects
			// only newly inflated rows.
			convertView = mInflater.inflate(mIsSmallSize ? R.layout.userdialogcell_small : R.layout.userdialogcell, null);
	
			holder = new UserViewHolder();
			holder.mCircledUser = (CircledUserLayout) convertView.findViewById(R.id.circled_user);
			holder.mImage = (ImageView) convertView.findViewById(R.id.user_cell_image);
			holder.mSelectedImage = (ImageView) convertView.findViewById(R.id.user_cell_selected_image);
			holder.mCircledImage = (ImageView) convertView.findViewById(R.id.user_image_overlay);
			holder.mName = (TextView) convertView.findViewById(R.id.user_cell_name);
			holder.mFbImage = (ImageView) convertView.findViewById(R.id.user_cell_fb_image);      		
			holder.mStatusImage = (ImageView) convertView.findViewById(R.id.user_cell_status_image);  
			holder.mDescription = (TextView) convertView.findViewById(R.id.user_cell_dialog_custom_text);

			convertView.setTag(holder);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}

		holder.mName.setTextColor(Color.parseColor(Branding.USER_LIST_TEXT_COLOUR));
		SearchFragment.SearchableEntry entry = (SearchFragment.SearchableEntry) getItem(position);
		if (entry != null)
		{
			// Reused holders may carry state from another entry, so the optional parts are hidden
			// first and re-shown below only when they apply.
			holder.mFbImage.setVisibility(View.GONE);
			holder.mDescription.setVisibility(View.GONE);

			if (mSelectedObjects.contains(entry)) {
				holder.mSelectedImage.setVisibility(View.VISIBLE);
			} else {
				holder.mSelectedImage.setVisibility(View.GONE);
			}

			String label = entry.getHeading();
			holder.mName.setText(label);
			if (entry.getSubHeading() != null) {
				holder.mDescription.setText(entry.getSubHeading());
				holder.mDescription.setVisibility(View.VISIBLE);
			}

			// Reset because the holder may carry GROUP from a previous group room row.
			holder.mCircledUser.setRingStyle(null);
			UnifiedContact unifiedContact;
			if (entry.getContact() != null)
			{
				unifiedContact = entry.getContact();
			} else
				{
				// Entries without a contact get one built from their id and image URL, and room
				// ids that are not one-to-one get the group ring.
				unifiedContact = new UnifiedContact(entry.getId());
				unifiedContact.setPictureURL(entry.getImageUrl());

				// Display groups differently
				if (!GlowPathUtils.isOneToOneRoom(entry.getId()))
				{
					holder.mCircledUser.setRingStyle(CircledUserLayout.RingStyle.GROUP);
				}
			}

			holder.mListable = unifiedContact;
			holder.mCircledUser.setUser(unifiedContact);

			if (unifiedContact.hasFacebook())
			{
				holder.mFbImage.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}
}
