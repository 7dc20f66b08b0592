/*
 * Shows contacts in a dialog list where several can be selected, with an optional trailing "add
 * user" row. Rows come from a plain contact list, from room members, or from a cursor of contact
 * columns. Selections live in a map keyed by contact, and each value carries the phone number that
 * was picked, if any. toggleSelectedUser either removes a selection or adds one. When number
 * resolution is on, it adds the selection only after a number-picking callback fires. getCount,
 * getItem and isAddUserRow together make the last position the add-user row, which getView draws
 * by finding a null item.
 */
package com.zalralix.telephony.uc.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.CircledUserLayout;
import com.zalralix.telephony.uc.util.UserViewHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *
 * Class to adapt Registered contacts to display in ListView.
 * 
 * Supports multi-selectable contacts.
 *
 */
public class ContactListDialogAdapter extends ArrayAdapter<UnifiedContact>
{
	private static final String LOG_TAG = "ContactListDialogAdapter";
	private LayoutInflater mInflater;
	/**
	 * When true, the list gets one extra row at its end: getCount adds one, getItem returns null
	 * there, and getView draws the add-user layout.
	 */
	private boolean mHasAddContactRow = false;
	/**
	 * Keyed by contact, so each contact is selected at most once. The value's number is null when
	 * no number was resolved.
	 */
	private Map<UnifiedContact, UnifiedContactAndNumber> mSelectedObjects;
	/**
	 * Read only when a cell is inflated, so a change affects newly inflated cells and not recycled
	 * ones.
	 */
	private boolean mIsSmallSize = false;
	/**
	 * When true, toggleSelectedUser asks for a single number before it marks a contact selected.
	 */
	private boolean mResolveToUcid = false;
	private boolean mUcidsOnly = true;
	/**
	 * Indexed by adapter position, not by contact.
	 */
	private List<CharSequence> mCustomTexts;
	
	public ContactListDialogAdapter(Context context)
	{
		super(context, 0, 0);
		mInflater = LayoutInflater.from(context);
		mSelectedObjects = new HashMap<UnifiedContact, UnifiedContactAndNumber>();

	}
	
	/**
	 * Set whether or not to show the 'Add User' row
	 * @param hasAddContactRow True to show the row at the end, false otherwise
	 */
	public void setHasAddContactRow(boolean hasAddContactRow)
	{
		mHasAddContactRow = hasAddContactRow;
		// Refreshes the list so that the changed getCount takes effect.
		notifyDataSetChanged();
	}
	
	/**
	 * Get the currently selected registered users in the contact list
	 * @return Currently selected registered users
	 */
	public Collection<UnifiedContactAndNumber> getSelectedUsers()
	{
		// Returns the map's live values view, so later toggles change what the caller sees.
		return mSelectedObjects.values();
	}
	
	/**
	 * Set whether the cells should be small size
	 * @param isSmallSizedCells True for small, false otherwise
	 */
	public void setSmallSizeCells(boolean isSmallSizedCells)
	{
		mIsSmallSize = isSmallSizedCells;
	}
	
	/**
	 * Return whether to show the small sized cells
	 * @return True to show small sized cells, false otherwise
	 */
	public boolean isSmallSize()
	{
		return mIsSmallSize;
	}
	
	/**
	 * Set whether a selected contact should be resolved to a single number
	 * @param resolveToUcid True to resolve, false otherwise
	 */
	public void setResolveToUcid(boolean resolveToUcid)
	{
		mResolveToUcid = resolveToUcid;
	}
	
	public void setUcidsOnly(boolean ucidsOnly)
	{
		mUcidsOnly = ucidsOnly;
	}
	
	/**
	 * Set which users should be selected in the group section
	 * @param selectedUsers List of users that should be selected
	 */
	public void setSelectedUsers(List<UnifiedContactAndNumber> selectedUsers)
	{
		// Adds to the current selection without clearing it. A later entry for the same contact
		// replaces the earlier one, and selectedUsers must not be null.
		for (UnifiedContactAndNumber uc : selectedUsers)
			mSelectedObjects.put(uc.getContact(), uc);
		
		notifyDataSetChanged();
	}
	
	public void toggleSelectedUser(final Activity activity, final UnifiedContact contact)
	{
		// remove returns the old value, and the map never holds null values, so a non-null result
		// means the contact was selected and this toggle deselects it.
		if (mSelectedObjects.remove(contact) != null)
			notifyDataSetChanged();
		else
		{
			if (mResolveToUcid)
			{
				// The contact is put in the map only inside onNumberPicked, so it stays unselected
				// until that callback runs; the refresh also happens there.
				ActivityCommonUtils.resolveContactToSingleNumber(activity, contact, mUcidsOnly, new ActivityCommonUtils.MultipleNumberResolution()
				{
					@Override
					public void onNumberPicked(UnifiedContact contact, PhoneNumber number)
					{
						mSelectedObjects.put(contact, new UnifiedContactAndNumber(contact, number));
						notifyDataSetChanged();
					}
				});
				
			}
			else
			{
				// No resolution is asked for, so the contact is stored with a null number.
				mSelectedObjects.put(contact, new UnifiedContactAndNumber(contact, null));
				notifyDataSetChanged();
			}
		}
	}
	
	public void setCustomText(List<CharSequence> customText)
	{
		mCustomTexts = customText;
	}
	
	public void swapContacts(List<UnifiedContact> contacts)
	{
		clear();
		for (UnifiedContact uc : contacts)
			add(uc);
		
		notifyDataSetChanged();
	}
	
	public void setRoomMembers(List<Room.RoomMember> members)
	{
		clear();
		for (Room.RoomMember member : members)
		{
			// Members with no unified contact are logged and skipped, so adapter positions can
			// differ from member-list positions.
			if (member.getUnifiedContact() != null)
				add(member.getUnifiedContact());
			else
				Log.w(LOG_TAG, "Cannot add member " + member + " as UC is null.");
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Replace the cursor with a new one
	 * 
	 * @param newCursor
	 *            The cursor to replace with. Can be null if just clearing the
	 *            cursor
	 */
	public void swapCursor(Cursor newCursor, String ownUcid, List<String> contactIdsToExclude)
	{
		// Clearing first means a null or empty cursor leaves an empty list.
		clear();
		if (newCursor == null || newCursor.getCount() == 0)
			return;
		
		Log.d(LOG_TAG, "swapCursor with " + newCursor.getCount() + " results");
		// Setup the table
		newCursor.moveToFirst();
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column, so
		// the query must supply all eight of them.
		int columnIndex = newCursor.getColumnIndexOrThrow("users_contact_id");
		int columnFullName = newCursor.getColumnIndexOrThrow("full_name");
		int columnPicURL = newCursor.getColumnIndexOrThrow("pic_url");
		int columnMostCalled = newCursor.getColumnIndexOrThrow("times_called");
		int columnFavourite = newCursor.getColumnIndexOrThrow("is_favourite");
		int columnUcUser = newCursor.getColumnIndexOrThrow("is_uc_user");
		int columnPresence = newCursor.getColumnIndexOrThrow("presence");
		int columnNetworkCode = newCursor.getColumnIndexOrThrow("network_code");

		LinkedList<UnifiedContact> contacts = new LinkedList<UnifiedContact>();
		// Load the contacts, skipping any excluded ids
		while (!newCursor.isAfterLast())
		{
			// Rows are excluded by comparing the contact id string with the list entries.
			if (contactIdsToExclude != null && contactIdsToExclude.contains(newCursor.getString(columnIndex)))
			{
				newCursor.moveToNext();
				continue;
			}
			
			UnifiedContact uc = new UnifiedContact(newCursor.getString(columnIndex), newCursor.getString(columnFullName));
			uc.setPictureURL(newCursor.getString(columnPicURL));
			// The flags are stored as integers, and only exactly 1 counts as true.
			uc.setUcUser(newCursor.getInt(columnUcUser) == 1);
			uc.setFavourite(newCursor.getInt(columnFavourite) == 1);
			// A presence of 1 maps to ONLINE; any other value maps to OFFLINE.
			uc.setPresence(newCursor.getInt(columnPresence) == 1 ? UnifiedContact.Presence.ONLINE : UnifiedContact.Presence.OFFLINE);
			uc.setTimesCalled(newCursor.getInt(columnMostCalled));
			uc.setNetworkCode(newCursor.getString(columnNetworkCode));
			contacts.add(uc);
			newCursor.moveToNext();
		}
		
		// The adapter is filled from the collection that addPhoneNumbers returns, not from the
		// local list directly.
		for (UnifiedContact uc : UCApplication.getUCStore().addPhoneNumbers(contacts))
			add(uc);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Pairs a selected contact with the number chosen for it. equals and hashCode use both fields,
	 * but compareTo uses only the contact, so the same contact with two different numbers is
	 * unequal yet compares as 0.
	 */
	public static class UnifiedContactAndNumber implements Comparable<UnifiedContactAndNumber>
	{
		private final UnifiedContact	contact;
		private final PhoneNumber		number;
		
		public UnifiedContactAndNumber(final UnifiedContact contact, final PhoneNumber number)
		{
			this.contact = contact;
			this.number = number;
		}
		
		/**
		 * @return the contact
		 */
		public UnifiedContact getContact()
		{
			return contact;
		}
		
		/**
		 * @return the number
		 */
		public PhoneNumber getNumber()
		{
			return number;
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode()
		{
			// Combines both fields with the usual multiplier of 31 and counts null as 0, which
			// keeps it consistent with equals.
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ (contact == null ? 0 : contact.hashCode());
			result = prime * result + (number == null ? 0 : number.hashCode());
			return result;
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UnifiedContactAndNumber other = (UnifiedContactAndNumber) obj;
			if (contact == null)
			{
				if (other.contact != null)
					return false;
			}
			else if (!contact.equals(other.contact))
				return false;
			if (number == null)
			{
				if (other.number != null)
					return false;
			}
			else if (!number.equals(other.number))
				return false;
			return true;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return "UnifiedContactAndNumber [contact=" + contact + ", number=" + number + "]";
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(UnifiedContactAndNumber another)
		{
			// Only the contacts are compared, not the numbers
			int res = this.contact.compareTo(another.contact);
			
			// contact must be non-null on both sides, since compareTo is called on it directly.
			return res;
		}
	}
	
	@Override
	public int getCount()
	{
		// With 5 contacts and the add row on, this returns 6, so positions 0 to 5 are shown and
		// position 5 is the add row.
		int count = super.getCount();
		return (mHasAddContactRow) ? count + 1 : count;
	}
	
	@Override
	public UnifiedContact getItem(int position)
	{
		// Returns null for the add row, so super.getItem is never asked for a position past the
		// stored contacts.
		return isAddUserRow(position) ? null : super.getItem(position);
	}
	
	public boolean isAddUserRow(int position)
	{
		// Depends on getCount already including the extra row, which makes the add row the last
		// position.
		return mHasAddContactRow && (position == getCount() - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		UserViewHolder holder;

		if (convertView == null)
		{
			// The small or normal layout is chosen only here, at inflation.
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
		}
		else
			holder = (UserViewHolder) convertView.getTag();

		// Color.parseColor throws IllegalArgumentException if the branding colour string cannot be
		// parsed.
		holder.mName.setTextColor(Color.parseColor(Branding.USER_LIST_TEXT_COLOUR));

		UnifiedContact uc = null;
		try
		{
			// getItem returns null for the add-user row, which leads to the else branch below; any
			// exception also leaves uc null.
			uc = (UnifiedContact) getItem(position);
		}
		catch(Exception e) { /* Eat exception */ }

		if (uc != null)
		{
			// Recycled cells may still show the badge or text from another row, so both are hidden
			// before they are conditionally shown again.
			holder.mFbImage.setVisibility(View.GONE);
			holder.mDescription.setVisibility(View.GONE);

			// Looks the contact up as a map key, so it depends on UnifiedContact's equals and
			// hashCode.
			if (mSelectedObjects.containsKey(uc))
				holder.mSelectedImage.setVisibility(View.VISIBLE);
			else
				holder.mSelectedImage.setVisibility(View.GONE);

			holder.mListable = uc;

			String name = uc.getLabel();

			holder.mCircledUser.setIsAddUserLayout(false);
			holder.mCircledUser.setUser(uc);

			// Set the heading
			holder.mName.setText(name);

			if (uc.hasFacebook())
				holder.mFbImage.setVisibility(View.VISIBLE);

			// If there is custom text, set it
			if (mCustomTexts != null && position < mCustomTexts.size())
			{
				CharSequence cseq = mCustomTexts.get(position);
				if (cseq != null)
				{
					holder.mDescription.setText(cseq);
					holder.mDescription.setVisibility(View.VISIBLE);
				}
			}
		}
		else
		{
			// Show add user layout
			holder.mFbImage.setVisibility(View.GONE);
			// Reached for the add-user row, or when the item lookup failed.
			holder.mDescription.setVisibility(View.GONE);
			holder.mSelectedImage.setVisibility(View.GONE);
			holder.mStatusImage.setVisibility(View.GONE);
			holder.mCircledUser.setIsAddUserLayout(true);
			holder.mCircledUser.setUser(null);
			holder.mName.setText(R.string.main_listgroup_add_user);
		}

		return convertView;
	}
}
