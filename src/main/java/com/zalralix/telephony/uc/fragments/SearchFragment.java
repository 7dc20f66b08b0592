package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.adapters.SearchEntryAdapter;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.logging.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a Dialog which acts as a fast access 'pop up search' in order to pick a contact.
 *
 */
public class SearchFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String LOG_TAG = "SearchFragment";

    /**
     * Searchable describes something that can be searched for - it creates the loader which gets
     * the search results from the database and it also transforms that into a List of
     * SearchableEntry objects representing the search results.
     */
    public interface Searchable {
        /**
         * Return a cursor loader which takes the search query as a parameter and fetches the
         * cursor using this.
         *
         * @param context
         *            Holds object context used for database access
         * @param searchQuery
         *            A string to match rows in the database to return
         * @return a CursorLoader to fetch the results
         */
        public Loader<Cursor> createCursorLoader(Context context, String searchQuery);

        /**
         * Gets a List of SearchableEntry objects corresponding to the data contained in the
         * Cursor. This method must return an empty list should no results exist, NEVER null.
         *
         * @param cursor
         *            Holds the search results from the database.
         * @return a list of entries to display in the search list
         */
        public List<SearchableEntry> getSearchableEntries(Cursor cursor);

        /**
         * Gets the ID which will form the section header in the list of search results.
         *
         * @return the ID of the string from R.string
         */
        int getNameForGroup();
    }

    /**
     * SearchableEntry represents a row in the search results - it holds a heading string,
     * sub-heading string and an optional {@link UnifiedContact} which can be used to represent
     * whatever comes after the user has selected them.
     */
    public static abstract class SearchableEntry implements Comparable<SearchableEntry> {

        /**
         * Gets the ID of this item, this must be unique to this entry.
         * @return ID String
         */
        public abstract String getId();

        /**
         * Gets the heading of this SearchableEntry.
         *
         * @return heading string or null if there is no heading.
         */
        public abstract String getHeading();

        /**
         * Gets the sub-heading of this SearchableEntry.
         *
         * @return sub-heading string or null if there is no heading.
         */
        public abstract String getSubHeading();

        /**
         * Gets the URL to the image held within this entry
         *
         * @return image URL string or null if there is no image.
         */
        public abstract String getImageUrl();

        /**
         * Gets associated {@link UnifiedContact} object.
         *
         * @return an associated {@link UnifiedContact} object, or null if none exists.
         */
        public abstract UnifiedContact getContact();

    }

    /**
     * SearchFragmentListener provides a way to notify the launching class that a search result has
     * been selected or the fragment dismissed.
     */
    public interface SearchFragmentListener {

        /**
         * Fired when a search result has been selected.
         *
         * @param pickedEntry
         *            The SearchableEntry entry which was picked out of the list
         * @return
         *         true if the selection is valid and the fragment is to be dismissed, false if the
         *         user should pick a different item.
         */
        public boolean onSearchSubmit(SearchableEntry pickedEntry);

        /**
         * Fired when the dialog is dismissed.
         */
        public void onDismissed();

    }

    /**
     * Each searchable's loader ID is its list index plus this base, so index 0 uses ID 8 and index
     * 2 uses ID 10. The loaders live on the activity's LoaderManager, which other fragments of the
     * activity can also use, so IDs from this base upward must not clash with their loader IDs.
     */
    private static final int LOADER_ID_SEARCHABLE_BASE = 8; // first loader ID used for the
                                                             // searchables

    private EditText mSearchBox;
    private ImageButton mSearchClear;
    private ListView mList;
    private List<Searchable> mSearchables;
    private SearchEntryAdapter mListAdapter;
    private View mRootView;
    private SearchFragmentListener mListener;
    private boolean mListenerNotified = false;

    /**
     * With the default true, the one-argument newInstance shows an empty list until something is
     * typed.
     */
    private boolean mShouldEmptySearchShowNothing = true;

    /**
     * A default searchable for a one-to-one chat
     */
    public static class ContactSearchable implements Searchable {

        private boolean mAppUsers = false;

        public ContactSearchable() {
        };

        public ContactSearchable(boolean onlyAppUsers) {
            mAppUsers = onlyAppUsers;
        }

        @Override
        public Loader<Cursor> createCursorLoader(Context context, String searchQuery) {
            List<String> filterList = new ArrayList<String>();
            // Starting from "1" (always true) lets every later clause be appended with " AND "
            // whether or not a name filter was added.
            String filterStatement = "1";

            // searchQuery must not be null. An empty query adds no name filter, so every
            // recognised contact matches.
            if (searchQuery.length() > 0) {
                // This replaces the "1" rather than appending to it. For query "ann" with app
                // users only, the result is "full_name LIKE ?  AND is_unrecognised_contact = ? AND
                // is_uc_user = ?" with arguments ["%ann%", "0", "1"]. Placeholders and filterList
                // entries must stay in the same order.
                filterStatement = "full_name LIKE ? ";
                filterList.add("%" + searchQuery + "%");
            }

            filterStatement += " AND is_unrecognised_contact = ?";
            filterList.add(String.valueOf(0));

            if (mAppUsers) {
                filterStatement += " AND is_uc_user = ?";
                filterList.add(String.valueOf(1));
            }

            // filterParams stays null only when no placeholder was added, which this method never
            // does because the unrecognised-contact clause is always present.
            String[] filterParams = null;
            if (filterList.size() > 0) {
                filterParams = filterList.toArray(new String[filterList.size()]);
            }

            return new CursorLoader(context, UCContentProvider.CONTENT_URI_USERS,
                    new String[] { "users_contact_id", "full_name", "is_favourite", "times_called",
                            "network_code", "is_uc_user", "presence", "pic_url" },
                    filterStatement, filterParams,
                    "full_name COLLATE LOCALIZED ASC"); // sort by name A to Z
        }

        @Override
        public List<SearchableEntry> getSearchableEntries(Cursor cursor) {
            ArrayList<SearchableEntry> entries = new ArrayList<SearchFragment.SearchableEntry>();

            if (cursor != null && cursor.getCount() != 0) {

                int thumbUrlColIdx = cursor
                        .getColumnIndexOrThrow("pic_url");
                int idColIdx = cursor
                        .getColumnIndexOrThrow("users_contact_id");
                int headingColIdx = cursor
                        .getColumnIndexOrThrow("full_name");
                int numCallsIdx = cursor
                        .getColumnIndexOrThrow("times_called");
                int favouriteColIdx = cursor
                        .getColumnIndexOrThrow("is_favourite");
                int isUserColIdx = cursor
                        .getColumnIndexOrThrow("is_uc_user");
                int presenceIdx = cursor
                        .getColumnIndexOrThrow("presence");
                int netcodeIdx = cursor
                        .getColumnIndexOrThrow("network_code");

                // Iteration starts from the cursor's current position, so all rows are returned
                // only when the cursor is still before its first row.
                while (cursor.moveToNext()) {
                    UnifiedContact contact = new UnifiedContact(cursor.getString(idColIdx),
                            cursor.getString(headingColIdx));
                    contact.setPictureURL(cursor.getString(thumbUrlColIdx));
                    contact.setUcUser((cursor.getInt(isUserColIdx) == 1));
                    contact.setFavourite((cursor.getInt(favouriteColIdx) == 1));
                    contact.setPresence((cursor.getInt(presenceIdx) == 1) ? UnifiedContact.Presence.ONLINE
                            : UnifiedContact.Presence.OFFLINE);
                    contact.setTimesCalled(cursor.getInt(numCallsIdx));
                    contact.setNetworkCode(cursor.getString(netcodeIdx));

                    // The contact's label becomes the heading. There is no sub-heading, and the
                    // contact itself is attached so the listener gets the full record on
                    // selection.
                    entries.add(new BasicSearchableEntry(contact.getContactId(), contact
                            .getPictureURL(), contact.getLabel(), null, contact));
                }

                Log.d(LOG_TAG, "Returning " + entries.size() + " contacts from search.");

            }

            return entries;
        }

        @Override
        public int getNameForGroup() {
            // 0 is never a valid Android resource ID, so contacts get no string resource for their
            // group header.
            return 0;
        }
    }

    /**
     * A default searchable for group chats, matching on the topic
     */
    public static class GroupChatTopicSearchable implements Searchable {

        @Override
        public Loader<Cursor> createCursorLoader(Context context, String searchQuery) {
            List<String> filterList = new ArrayList<String>();
            String filterStatement = "1";

            if (searchQuery.length() > 0) {
                filterStatement += " AND topic LIKE ?";
                filterList.add("%" + searchQuery + "%");
            }

            // (room_id NOT LIKE OneToOne/%)
            filterStatement += " AND room_id NOT LIKE ?";
            filterList.add("OneToOne/%");

            String[] filterParams = null;
            if (filterList.size() > 0) {
                filterParams = filterList.toArray(new String[filterList.size()]);
            }

            return new CursorLoader(context, UCContentProvider.CONTENT_URI_ROOMS,
                    new String[] { "room_id", "icon_url", "topic" }, filterStatement, filterParams,
                    "topic COLLATE LOCALIZED ASC"); // sort by name
                                                    // A to Z
        }

        @Override
        public List<SearchableEntry> getSearchableEntries(Cursor cursor) {
            ArrayList<SearchableEntry> entries = new ArrayList<SearchFragment.SearchableEntry>();

            if (cursor != null && cursor.getCount() != 0) {
                // [room_id, icon_url, topic]
                int idColIdx = cursor.getColumnIndexOrThrow("room_id");
                int thumbUrlColIdx = cursor
                        .getColumnIndexOrThrow("icon_url");
                int topicColIdx = cursor.getColumnIndexOrThrow("topic");

                // Group rooms carry no UnifiedContact, so getContact() returns null for these
                // entries.
                while (cursor.moveToNext()) {
                    entries.add(new BasicSearchableEntry(cursor.getString(idColIdx), cursor
                            .getString(thumbUrlColIdx),
                            cursor.getString(topicColIdx), null, null));
                }

                Log.d(LOG_TAG, "Returning " + entries.size() + " group chats from search.");

            }

            return entries;
        }

        @Override
        public int getNameForGroup() {
            return R.string.group_chats;
        }

    }

    /**
     * Creates a new instance of the search fragment.
     *
     * @param searchables
     *            a list of Searchable items to use for creating the CursorLoader objects which
     *            actually do the search, the order of elements in the list is the order of their
     *            display in the dialog.
     * @return the created SearchFragment instance
     */
    public static SearchFragment newInstance(List<Searchable> searchables) {
        SearchFragment f = new SearchFragment();
        f.setSearchables(searchables);
        // mSearchables is only ever set here and is not saved to a Bundle. Retaining the instance
        // keeps the list across configuration changes; a fragment recreated by the system would
        // have a null list.
        f.setRetainInstance(true);

        return f;
    }

    /**
     * Creates a new instance of the search fragment.
     *
     * @param searchables
     *     a list of Searchable items to use for creating the CursorLoader objects which
     *     actually do the search, the order of elements in the list is the order of their
     *     display in the dialog.
     * @param shouldEmptySearchShowNothing
     *     empty search should return zero entries into view.
     * @return the created SearchFragment instance
     */
    public static SearchFragment newInstance(List<Searchable> searchables,
            boolean shouldEmptySearchShowNothing) {
        SearchFragment f = newInstance(searchables);
        f.setShouldEmptySearchShowNothing(shouldEmptySearchShowNothing);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        RageShake.getInstance().registerDialog(dialog);

        // remove the title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // BEGIN ---- positions the dialog box
        dialog.getWindow().setGravity((Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.horizontalMargin = 0f;
        params.verticalMargin = 0f;
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        // Opens the soft keyboard together with the dialog, so the search box can take input at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // This runs after the attribute changes, so its size wins: the window fills the screen in
        // both directions despite the WRAP_CONTENT height set above.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT);
        // END ---- positions the dialog box
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_contactlistdialog, container, false);
        mList = (ListView) mRootView.findViewById(R.id.frag_contactlistdialog_listview);

        View invisibleView = mRootView.findViewById(R.id.frag_contactlistdialog_search_bar);
        // The search bar is forced visible here whatever the layout file sets.
        invisibleView.setVisibility(View.VISIBLE);

        mSearchBox = (EditText) invisibleView.findViewById(R.id.searchbar_edittext);

        mSearchClear = (ImageButton) invisibleView.findViewById(R.id.searchbar_button_clear);
        mSearchClear.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mSearchClear.setColorFilter(v.getResources().getColor(
                            R.color.actionbar_button_pressed));

                } else if (action == MotionEvent.ACTION_UP) {
                    mSearchClear.setColorFilter(null);
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires. This listener only changes the tint while the button is held.
                return false;
            }
        });
        mSearchClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // just dismiss if close button pressed.
                SearchFragment.this.dismiss();
            }
        });

        // register input listener
        mSearchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            };

            @Override
            public void afterTextChanged(Editable s) {
                // they typed something in the box, let's update search.
                refreshList();
            }
        });

        // hide filter button
        View filtersLayout = mRootView.findViewById(R.id.searchbar_filter_layout);
        filtersLayout.setVisibility(View.GONE);

        // hide OK/Cancel
        ((LinearLayout) mRootView.findViewById(R.id.frag_contactlistdialog_btn_okcancel_layout))
              .setVisibility(View.GONE);

        mListAdapter = new SearchEntryAdapter(getActivity(), mList);
        mList.setAdapter(mListAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {

                Object entry = mListAdapter.getItem(pos);
                if (entry == null) {
                    Log.e(LOG_TAG, "Got null entry at pos " + pos);
                } else {
                    // Items that are not SearchableEntry instances are ignored. Nothing is
                    // submitted for them.
                    if (entry instanceof SearchableEntry) {

                        // submit the    selection.
                        if (mListener.onSearchSubmit((SearchableEntry) entry)) {
                            // The dialog stays open when the listener rejects the pick, so the
                            // user can choose again.
                            SearchFragment.this.dismiss();
                        }
                    }
                }
            }
        });

        // create loaders
        for (int idx = 0; idx < mSearchables.size(); idx++) {
            // initLoader reuses a loader that already exists for the ID and only reconnects the
            // callbacks. Fresh queries come from the restartLoader calls in refreshList.
            getActivity().getSupportLoaderManager().initLoader(idx + LOADER_ID_SEARCHABLE_BASE, null, this);
            // The adapter is told each loader ID so it can keep each searchable's results in its
            // own group.
            mListAdapter.addLoader(idx + LOADER_ID_SEARCHABLE_BASE);
        }

        // set focus on widget.
        mSearchBox.requestFocus();

        return mRootView;
    }

    /**
     * Calling this causes the fragment to re-read the contents of the database.
     */
    private void refreshList() {
        mListAdapter.initAnimations(); // animate any exit stuff.
        for (int idx = 0; idx < mSearchables.size(); idx++) {
            // restartLoader drops the running query for the ID and creates a new one from the
            // current search text.
            getActivity().getSupportLoaderManager().restartLoader(idx + LOADER_ID_SEARCHABLE_BASE, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mListenerNotified = false;
        // Reloads on every resume so the results reflect the current database and text.
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog never survives the host being paused. Leaving the screen always closes it and
        // notifies the listener.
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The first call to dismiss after each resume notifies the listener, whether it comes from
        // the clear button, a selection or onPause.
        if (!mListenerNotified) {
            mListenerNotified = true;
            mListener.onDismissed();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement SearchFragmentListener. Any other activity fails
            // here, at attach time, instead of later on a pick.
            mListener = (SearchFragmentListener) activity;
        } catch (ClassCastException ex) {
            throw new RuntimeException("Unable to bind activity " + activity.getLocalClassName()
                    + " as a listener for this fragment.");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // mSearchBox must already exist, so loaders can only be created after onCreateView has
        // run.
        String searchQuery = mSearchBox.getText().toString();
        Searchable searchable = getSearchableFromLoaderId(id);
        Log.d(LOG_TAG, "onCreateLoader " + searchQuery + " id=" + id);

        return searchable.createCursorLoader(getActivity(), searchQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Searchable searchable = getSearchableFromLoaderId(loader.getId());
        // cursor must not be null, since getCount is called on it before any check.
        Log.d(LOG_TAG, "onLoadFinished " + loader.getId() + " with " + cursor.getCount()
                + " entries");

        // With an empty query and the flag set, the whole list is cleared rather than only this
        // loader's group, so results from loaders that finish later are also dropped.
        if (mSearchBox != null && mSearchBox.getText().toString().length() == 0
                && mShouldEmptySearchShowNothing) {
            // Nothing to do, set list empty
            mListAdapter.clearEntries();
        } else {
            List<SearchableEntry> entries = searchable.getSearchableEntries(cursor);
            if (entries != null) {
                // The header and entries are keyed by loader ID, so each searchable replaces only
                // its own section.
                mListAdapter.setHeader(loader.getId(), searchable.getNameForGroup());
                mListAdapter.swapSearchableEntries(loader.getId(), entries);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears all entries, not just those of the loader being reset.
        mListAdapter.clearEntries();
    }

    /**
     * Maps a loader ID back to its searchable by undoing the offset, e.g. ID 9 gives index 1. The
     * result must match the order used in onCreateView.
     */
    private Searchable getSearchableFromLoaderId(int id) {
        int idx = id - LOADER_ID_SEARCHABLE_BASE;

        if (idx >= mSearchables.size()) {
            throw new IndexOutOfBoundsException("loader ID supplied=" + id + " but list is only "
                        + mSearchables.size() + " elements.");
        }

        // Called for IDs below the base, idx is negative and List.get throws instead.
        return mSearchables.get(idx);
    }

    private void setSearchables(List<Searchable> searchables) {
        mSearchables = searchables;
    }

    private void setShouldEmptySearchShowNothing(boolean shouldEmptySearchShowNothing) {
        mShouldEmptySearchShowNothing = shouldEmptySearchShowNothing;
    }

    public static class BasicSearchableEntry extends SearchableEntry {
        /**
         * Fields are public and mutable, so callers can change an entry after it has been handed
         * to the adapter.
         */
        public String heading, subHeading, imageUrl, id;
        public UnifiedContact contact;

        public BasicSearchableEntry(String id, String imageUrl, String heading, String subHeading,
                UnifiedContact contact) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.heading = heading;
            this.subHeading = subHeading;
            this.contact = contact;
        }

        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getHeading() {
            return heading;
        }

        @Override
        public String getSubHeading() {
            return subHeading;
        }

        @Override
        public UnifiedContact getContact() {
            return contact;
        }

        @Override
        public int compareTo(SearchableEntry another) {
            if (another == null) {
                return 1;
            } else if (getHeading() == null) {
                return -1;
            } else if (another.getHeading() == null) {
                return 1;
            }
            return getHeading().compareTo(another.getHeading());
        }
    }

}
