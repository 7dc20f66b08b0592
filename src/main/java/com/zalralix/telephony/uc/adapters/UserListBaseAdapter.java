/*
 * Flattens a UserlistExpandableAdapter into one list. rebuild copies the children of its CONTACTS
 * and AMDOCS groups into mItems in group order and adds ADD_USER_ITEM when asked, and every data
 * change ends in a rebuild. getView binds each cell through the subclass's UserViewHolder, setting
 * the name, selection mark, unread badge and picture from mSelectedObjects, mUnreadMessages and
 * the image memory cache. Clicks are handled either by the list's own listeners or, with touch
 * animations, by listeners on each cell that ask the list for the position.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.cache.CacheableContext;
import com.zalralix.telephony.uc.contacts.UCListable;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.services.amdocs.GalContact;
import com.zalralix.telephony.uc.uielements.PushAnimationTouchListener;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A flat list of the contact list's users: every contact of the loaded cursor in its order, then
 * any GAL contacts, then the optional add-user cell. Reading the cursor and the GAL lists is left
 * to a UserlistExpandableAdapter, whose "all" and GAL groups are shown. Subclasses give the cell
 * layout and its views.
 */
public abstract class UserListBaseAdapter extends BaseAdapter {

    /** The picture URL of the add-user cell, by which the contact list recognises it. */
    public static final String ADD_USER_ID = "add_user_id";

    protected final Context mContext;
    protected final View mHeader;
    private final LayoutInflater mInflater;
    private final UserlistExpandableAdapter mData;
    /**
     * The rows in display order; each change rebuilds them from mData, so a position is only valid
     * until the next rebuild.
     */
    private final List<UCListable> mItems = new ArrayList<UCListable>();
    /**
     * Matched by the items' equals and hashCode; the set survives rebuilds and only
     * setObjectSelected(null, false) clears it.
     */
    private final Set<UCListable> mSelectedObjects = new HashSet<UCListable>();
    /**
     * Keyed by contact id; setUnreadMessages stores the caller's map itself.
     */
    private Map<String, Integer> mUnreadMessages = new HashMap<String, Integer>();
    /**
     * swapCursor resets this, so the add-user cell must be added again after each new cursor.
     */
    private boolean mHasAddUserCell = false;

    private boolean mUseTouchAnimations = false;
    private AbsListView mList;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    /**
     * @param header The filter bar shown above the users.
     */
    public UserListBaseAdapter(Context context, View header) {
        mContext = context;
        mHeader = header;
        mInflater = LayoutInflater.from(context);
        mData = new UserlistExpandableAdapter(context);
    }

    /**
     * Layout inflated for each new cell; populateViewHolder then finds its views, and any of them
     * may be absent.
     */
    protected abstract int getItemLayoutResource();

    protected abstract UserViewHolder populateViewHolder(View rowRoot);

    protected abstract UIUtilities.ImageSize getUserImageSize();

    /**
     * With touch animations the cells themselves take clicks and long clicks, with push feedback,
     * and pass them to the listeners; without, the list does.
     */
    public void setUseTouchAnimations(boolean useTouchAnimations, AbsListView list,
                                      AdapterView.OnItemClickListener clickListener,
                                      AdapterView.OnItemLongClickListener longClickListener) {
        mUseTouchAnimations = useTouchAnimations;
        mList = list;
        mOnItemClickListener = clickListener;
        mOnItemLongClickListener = longClickListener;
        // With animations on, the list's own listeners are left unchanged and each newly inflated
        // cell gets listeners in listenToCell.
        if (!useTouchAnimations) {
            list.setOnItemClickListener(clickListener);
            list.setOnItemLongClickListener(longClickListener);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the users with the cursor's rows; a null cursor empties the list.
     */
    public void swapCursor(Cursor cursor, long serverTimeOffset) {
        mData.swapCursor(cursor, serverTimeOffset);
        // Clearing the flag drops the add-user cell from the new list until appendAddUserCell is
        // called again.
        mHasAddUserCell = false;
        rebuild();
    }

    public void appendGalContacts(List<GalContact> users) {
        // Every call rebuilds the whole flat list from mData.
        mData.appendGalContacts(users);
        rebuild();
    }

    public void appendAddUserCell() {
        mHasAddUserCell = true;
        rebuild();
    }

    private void rebuild() {
        mItems.clear();
        // Example: a favourites group, CONTACTS with 3 children and AMDOCS with 2 give 5 rows, and
        // the add-user row becomes the 6th when the flag is set.
        for (int group = 0; group < mData.getGroupCount(); group++) {
            UserlistExpandableAdapter.GroupType type = mData.getGroupName(group);
            // Favourites and most called are subsets of all contacts, so only these are shown.
            if (type == UserlistExpandableAdapter.GroupType.CONTACTS || type == UserlistExpandableAdapter.GroupType.AMDOCS) {
                for (int child = 0; child < mData.getChildrenCount(group); child++) {
                    mItems.add((UCListable) mData.getChild(group, child));
                }
            }
        }
        if (mHasAddUserCell) {
            mItems.add(ADD_USER_ITEM);
        }
        notifyDataSetChanged();
    }

    /**
     * @param unreadMessages Unread message counts by contact id.
     */
    public void setUnreadMessages(Map<String, Integer> unreadMessages) {
        mUnreadMessages = unreadMessages;
        notifyDataSetChanged();
    }

    /**
     * Passing null with false clears every selection.
     */
    public void setObjectSelected(UCListable object, boolean selected) {
        // Null with true changes nothing, and a non-null object with false removes only that
        // object.
        if (selected) {
            if (object != null) {
                mSelectedObjects.add(object);
            }
        } else if (object != null) {
            mSelectedObjects.remove(object);
        } else {
            mSelectedObjects.clear();
        }
    }

    public List<UnifiedContact> getUnifiedContacts() {
        List<UnifiedContact> contacts = new ArrayList<UnifiedContact>();
        // Only UnifiedContact items are returned, in list order; the add-user item is never one of
        // them.
        for (UCListable item : mItems) {
            if (item instanceof UnifiedContact) {
                contacts.add((UnifiedContact) item);
            }
        }
        return contacts;
    }

    /**
     * Stops the work done for the shown users until the next load.
     */
    public void onPause() {
        mData.onPause();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id changes when a row moves after a rebuild.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        UserViewHolder holder;
        // New cells get their holder, and with touch animations their listeners, once; recycled
        // cells reuse the holder stored in the tag.
        if (view == null) {
            view = mInflater.inflate(getItemLayoutResource(), parent, false);
            holder = populateViewHolder(view);
            view.setTag(holder);
            if (mUseTouchAnimations) {
                listenToCell(view);
            }
        } else {
            holder = (UserViewHolder) view.getTag();
        }

        UCListable item = mItems.get(position);
        // Set on every bind, since a recycled cell may have shown another row before.
        holder.mListable = item;
        // The add-user row is recognised by identity with the shared constant.
        boolean isAddUser = item == ADD_USER_ITEM;
        UnifiedContact contact = item instanceof UnifiedContact ? (UnifiedContact) item : null;

        // Every holder view is optional, because subclass layouts may leave it out; null views are
        // skipped.
        if (holder.mName != null) {
            if (isAddUser) {
                holder.mName.setText(R.string.main_listgroup_add_user);
            } else if (contact != null) {
                holder.mName.setText(contact.getLabel());
            } else {
                holder.mName.setText(item.getFullName());
            }
        }
        if (holder.mSelectedImage != null) {
            holder.mSelectedImage.setVisibility(mSelectedObjects.contains(item) ? View.VISIBLE : View.GONE);
        }
        if (holder.mUnreadBadge != null) {
            // Only contacts can show a badge; a missing or zero count hides it, and a count of 3
            // shows "3".
            Integer unread = contact != null ? mUnreadMessages.get(contact.getContactId()) : null;
            if (unread != null && unread > 0) {
                holder.mUnreadBadge.setText(String.valueOf(unread));
                holder.mUnreadBadge.setVisibility(View.VISIBLE);
            } else {
                holder.mUnreadBadge.setVisibility(View.GONE);
            }
        }
        if (holder.mCircledUser != null) {
            holder.mCircledUser.setIsAddUserLayout(isAddUser);
            // Non-contacts pass null here and get their picture from the URL instead, except the
            // add-user row.
            holder.mCircledUser.setUser(contact);
            if (contact == null && !isAddUser) {
                holder.mCircledUser.setImageUri(item.getPictureURL());
            }
        } else if (holder.mImage != null) {
            loadImage(holder, item, isAddUser);
        }
        return view;
    }

    /**
     * For cells without a CircledUserLayout: the picture from the memory cache at the subclass's
     * size, else a placeholder.
     */
    private void loadImage(UserViewHolder holder, UCListable item, boolean isAddUser) {
        if (isAddUser) {
            holder.mImage.setImageResource(R.drawable.add_user_small);
            return;
        }
        // The subclass's image size picks the loader: SMALL uses the thumbnail loader, any other
        // size a plain ImageLoader.
        ImageLoader loader = getUserImageSize() == UIUtilities.ImageSize.SMALL ? ImageLoader.createThumbnailLoader(mContext)
                : new ImageLoader(mContext);
        // Only the memory cache is asked, synchronously, so a picture that is not cached yet shows
        // the placeholder.
        Bitmap bitmap = item.getPictureURL() == null ? null : loader.requestBitmapSyncMemory(item.getPictureURL());
        if (bitmap != null) {
            holder.mImage.setImageBitmap(bitmap);
        } else {
            holder.mImage.setImageResource(R.drawable.placeholder_small);
        }
    }

    private void listenToCell(final View cell) {
        cell.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.SQUARE));
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time because the recycled cell may now show
                // another row.
                int position = mList.getPositionForView(v);
                if (mOnItemClickListener != null && position != AdapterView.INVALID_POSITION) {
                    mOnItemClickListener.onItemClick(mList, v, position, getItemId(position));
                }
            }
        });
        cell.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = mList.getPositionForView(v);
                // Returns false, leaving the long click unconsumed, when there is no listener or
                // the cell is no longer in the list.
                return mOnItemLongClickListener != null && position != AdapterView.INVALID_POSITION
                        && mOnItemLongClickListener.onItemLongClick(mList, v, position, getItemId(position));
            }
        });
    }

    /** The add-user cell's item: not a contact, known by its picture URL. */
    private static final UCListable ADD_USER_ITEM = new UCListable() {
        // This empty name never appears, because getView shows the add-user text for this item
        // instead.
        @Override
        public String getFullName() {
            return "";
        }

        @Override
        public String getPictureURL() {
            return ADD_USER_ID;
        }

        @Override
        public CacheableContext.Loadable.ResourceType getResourceType() {
            return CacheableContext.Loadable.ResourceType.DEVICE;
        }

        @Override
        public boolean isResourceEncrypted() {
            return false;
        }
    };
}
