package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.adapters.UserListAdapter;
import com.zalralix.telephony.uc.adapters.UserListBaseAdapter;
import com.zalralix.telephony.uc.adapters.UserListGridAdapter;
import com.zalralix.telephony.uc.adapters.UserlistExpandableAdapter;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.contacts.UCListable;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.contacts.UserFilter;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.services.amdocs.GalContact;
import com.zalralix.telephony.uc.uielements.PushAnimationTouchListener;
import com.zalralix.telephony.uc.uielements.UserListFilter;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, UserListFilter.OnFilterChangeListener, StickyGridHeadersGridView.OnHeaderClickListener {

    private final static String KEY_USER_FILTER = "user_filter";
    public final static String LOG_TAG = "ContactListFragment";
    public final static String FRAGMENT_PREFS = "ContactListFragmentPreferences";

    // Retain the last text in the search box across instances.
    private static String sCurrentSearchText = "";

    // Loaders
    private int LOADER_ID_CONTACTS = 2;
    private int LOADER_ID_UNREAD_MESSAGES = 3;

    // Filter params and keys
    public static final String SHOW_APP_USERS_TOGGLE = "show_app_users";
    public static final String SHOW_SEARCH_BAR = "show_search_bar";
    public static final String NUM_GRID_COLUMNS = "num_grid_columns";
    public static final String SHOW_ADD_USER_CELL = "show_add_user_cell";
    public static final String SHOW_GROUP_ID = "show_group_id";

    private static final int NFILTERS = 4;
    private boolean mSelectedAll = false;
    private boolean mShowAppUsersToggle = true;
    private boolean mShowAddUserCell = false;

    // State of collapsed/expanded adapter groups
    private static int FAVOURITE_INDEX = 0;
    private static int MOST_CALLED_INDEX = 1;
    private static int ALL_INDEX = 2;
    private static String FAVOURITE_GROUP_STATE_PREF = "favourite_group_state";
    private static String MOST_CALLED_GROUP_STATE_PREF = "mostcalled_group_state";
    private static String ALL_GROUP_STATE_PREF = "all_group_state";
    private static String GROUP_FILTER_STATE_PREF = "filter_state_";
    private static String TICKED_FILTERS = "ticked_filters";

    private View mRootView;

    private EditText mSearchBox;
    private ImageButton mSearchClear;

    private UserListBaseAdapter mListAdapter;
    private ListView mListView;
    private HashSet<UnifiedContact> mSelectedUsers;
    private View mBottomLayout;
    private StickyGridHeadersGridView mGridView;
    private boolean mShouldConsumeTextChangeEvent = false;

    // Filter for main user list display
    private UserFilter mUserFilter = new UserFilter(true);

    private OnContactListFragmentListener mListener;
    private OnBottomBarListener mOnBottomBarListener;
    private View mUserListFilterLayout;
    private UserListFilter mUserListFilterView;

    // Group open states
    private boolean[] mOpenGroups = new boolean[]{true, true, true};
    private Button mSelectAllButton;

    private LinearLayout mPopupLayout;

    private boolean[] mTickedFilters = new boolean[]{true, true, true, true};


    /**
     * Interface used by parent Activities to handle fragment interactions and events
     */
    public interface OnContactListFragmentListener {
        public void onSearchTextChanged(String name);

        public void onUnifiedContactClick(UnifiedContact user, UserlistExpandableAdapter.GroupType meta);

        public void onUnifiedContactLongClick(UnifiedContact users, UserlistExpandableAdapter.GroupType meta);

        public void onGalUserClick(GalContact user);

        public void onGalUserLongClick(GalContact users);

        public void onAddUserClick();
    }

    /**
     * Interface used to handle actions invoked from the bottom menu bar
     */
    public interface OnBottomBarListener {
        // Returns true if closing menu should be auto-dismissed.
        public boolean onStartGroupChatClick(int callType);

        public boolean onCancelGroupEdit();

        public boolean onDeleteContactsClick();

        public boolean onDeleteGroupClick();
    }

    /**
     * A null groupId shows all contacts. A non-null one limits the list to that group and gives it
     * its own loader IDs and saved filter state.
     */
    public static ContactListFragment newInstance(boolean showAppUsers, boolean showSearch, int numberCols, boolean showAddActions,
                                                  String groupId) {
        Bundle contactListInputArgs = new Bundle();
        contactListInputArgs.putBoolean(SHOW_APP_USERS_TOGGLE, showAppUsers);
        contactListInputArgs.putBoolean(SHOW_SEARCH_BAR, showSearch);
        contactListInputArgs.putInt(NUM_GRID_COLUMNS, numberCols);
        contactListInputArgs.putBoolean(SHOW_ADD_USER_CELL, showAddActions);
        contactListInputArgs.putString(SHOW_GROUP_ID, groupId);
        ContactListFragment f = new ContactListFragment();
        f.setArguments(contactListInputArgs);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Prepare adapter
        mUserListFilterLayout = inflater.inflate(R.layout.userlist_filter_buttons, null);
        // Created before either adapter so that the list or grid and the filter view share
        // mUserListFilterLayout.
        mUserListFilterView = new UserListFilter(getActivity(), mUserListFilterLayout, this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String listDisplayMode = prefs.getString(getString(R.string.settings_key_list_display_mode),
                getString(R.string.settings_key_list_display_mode_circular));

        // Circular mode shows a sticky-header grid: the filter buttons go to the adapter, and
        // header clicks are forwarded to them through onHeaderClick. Any other mode shows a plain
        // list with the filter buttons as its header row.
        if (listDisplayMode.equals(getString(R.string.settings_key_list_display_mode_circular))) {
            mRootView = inflater.inflate(R.layout.fragment_contactlist_grid, container, false);
            mListAdapter = new UserListGridAdapter(getActivity(), mUserListFilterLayout);
            mGridView = (StickyGridHeadersGridView) mRootView.findViewById(R.id.frag_contactlist_gridview);

            mGridView.setAdapter(mListAdapter);
            mGridView.setFastScrollEnabled(true);

            mGridView.setAreHeadersSticky(false);
            mGridView.setOnHeaderClickListener(this);

            UserlistClickListener clickListener = new UserlistClickListener(false);

            mGridView.setOnScrollListener(new UserlistScrollListener());
            mListAdapter.setUseTouchAnimations(true, mGridView, clickListener, clickListener);
        } else {
            mRootView = inflater.inflate(R.layout.fragment_contactlist, container, false);
            mListAdapter = new UserListAdapter(getActivity(), mUserListFilterLayout);
            mListView = (ListView) mRootView.findViewById(R.id.frag_contactlist_listview);
            mListView.setFastScrollEnabled(true);

            UserlistClickListener clickListener = new UserlistClickListener(true);

            mListView.setOnItemClickListener(clickListener);
            mListView.setOnItemLongClickListener(clickListener);

            mListView.addHeaderView(mUserListFilterLayout);

            mListView.setOnScrollListener(new UserlistScrollListener());
            mListView.setAdapter(mListAdapter);
        }

        // find bottom and popup layouts
        mBottomLayout = mRootView.findViewById(R.id.frag_contactlist_bottom_layout);

        mPopupLayout = (LinearLayout) mRootView.findViewById(R.id.bottom_bar_popup_layout);
        mPopupLayout.findViewById(R.id.bottom_button_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call type 0 is chat, 1 is voice and 2 is video, matching the three popup
                // buttons. The bar closes only when the listener returns true.
                if (mOnBottomBarListener != null && mOnBottomBarListener.onStartGroupChatClick(0)) {
                    showBottomLayout(false, false, false, false, null);
                }
            }
        });

        updateVoipButtons();

        mSelectAllButton = (Button) mBottomLayout.findViewById(R.id.bottom_buttons_select_all);
        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedAll) {
                    clearSelectedUsers();
                } else {
                    selectAllUsers();
                }
            }
        });

        mBottomLayout.findViewById(R.id.bottom_buttons_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the bar closes by default.
                boolean hideBottomLayout = true;
                if (mOnBottomBarListener != null) {
                    hideBottomLayout = mOnBottomBarListener.onDeleteContactsClick();
                }
                if (hideBottomLayout) {
                    showBottomLayout(false, false, false, false, null);
                }
            }
        });

        final ImageView popupButton = (ImageView) mRootView.findViewById(R.id.bottom_perform_action);
        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupLayout.getVisibility() == View.GONE) {
                    showPopupLayout(true);
                    popupButton.setColorFilter(getResources().getColor(R.color.chat_attachment_button_pressed_fg));
                    popupButton.setBackgroundColor(getResources().getColor(R.color.chat_attachment_button_pressed_bg));
                } else if (mPopupLayout.getVisibility() == View.VISIBLE) {
                    showPopupLayout(false);
                    popupButton.clearColorFilter();
                    popupButton.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
        popupButton.setOnTouchListener(new PushAnimationTouchListener(PushAnimationTouchListener.ButtonStyle.ICON));

        View searchview = mRootView.findViewById(R.id.searchbar_search_layout);
        mSearchBox = (EditText) searchview.findViewById(R.id.searchbar_edittext);
        mSearchClear = (ImageButton) searchview.findViewById(R.id.searchbar_button_clear);
        mSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mShouldConsumeTextChangeEvent) {
                    mShouldConsumeTextChangeEvent = false;
                    return;
                }
                sCurrentSearchText = s.toString();
                mUserFilter.setFilterName(sCurrentSearchText);
                refreshList();
                if (mListener != null) {
                    mListener.onSearchTextChanged(sCurrentSearchText);
                }
            }
        });
        mSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchBox.setText("");
            }
        });

        // Handle show_apps_users toggle config
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SHOW_APP_USERS_TOGGLE)) {
                mShowAppUsersToggle = savedInstanceState.getBoolean(SHOW_APP_USERS_TOGGLE);
            }
            if (savedInstanceState.containsKey(SHOW_ADD_USER_CELL)) {
                mShowAddUserCell = savedInstanceState.getBoolean(SHOW_ADD_USER_CELL);
            }
        }

        // Arguments are read after the saved state, so when a key is present in both, the argument
        // wins.
        if (getArguments() != null) {
            Bundle args = getArguments();
            if (args.containsKey(SHOW_APP_USERS_TOGGLE)) {
                mShowAppUsersToggle = args.getBoolean(SHOW_APP_USERS_TOGGLE);
            }
            if (args.containsKey(NUM_GRID_COLUMNS) && mGridView != null) {
                mGridView.setNumColumns(args.getInt(NUM_GRID_COLUMNS));
            }
            if (args.containsKey(SHOW_ADD_USER_CELL)) {
                mShowAddUserCell = args.getBoolean(SHOW_ADD_USER_CELL);
            }
            if (args.containsKey(SHOW_GROUP_ID)) {
                String groupId = args.getString(SHOW_GROUP_ID);
                mUserFilter.setGroupId(groupId);

                // Loaders live in the activity's LoaderManager, so adding the group ID's hash
                // gives each group's fragment its own IDs. The int sum wraps on overflow, and
                // groups with equal hash codes get equal IDs.
                if (groupId != null) {
                    // Use the group ID hash code to change the loader IDs
                    LOADER_ID_CONTACTS += groupId.hashCode();
                    LOADER_ID_UNREAD_MESSAGES += groupId.hashCode();
                }
            }
        }

        SharedPreferences fragmentPrefs = getActivity().getSharedPreferences(FRAGMENT_PREFS, Context.MODE_PRIVATE);
        // Reads the same per-group filter state that onPause writes. onResume reads it again
        // before restarting the loader.
        int filterState = fragmentPrefs.getInt(getFilterStatePrefKey(), 0);
        setFilterStateFromInt(filterState);
        mUserListFilterView.setFilterSettings(mTickedFilters);

        LoaderManager lm = getActivity().getSupportLoaderManager();
        lm.initLoader(LOADER_ID_CONTACTS, null, this);
        lm.initLoader(LOADER_ID_UNREAD_MESSAGES, null, this);

        return mRootView;
    }

    private void showPopupLayout(boolean show) {
        if (mPopupLayout != null) {
            mPopupLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore state of expand/collapse groups
        SharedPreferences prefs = getActivity().getSharedPreferences(FRAGMENT_PREFS, Context.MODE_PRIVATE);
        mOpenGroups[FAVOURITE_INDEX] = prefs.getBoolean(FAVOURITE_GROUP_STATE_PREF, true);
        mOpenGroups[MOST_CALLED_INDEX] = prefs.getBoolean(MOST_CALLED_GROUP_STATE_PREF, true);
        mOpenGroups[ALL_INDEX] = prefs.getBoolean(ALL_GROUP_STATE_PREF, true);

        // The filter state is reloaded from preferences on every resume, and the loader is
        // restarted below so the list reflects it.
        int filterState = prefs.getInt(getFilterStatePrefKey(), 0);
        setFilterStateFromInt(filterState);

        setSearchTextBoxTextSilently(sCurrentSearchText);
        LoaderManager lm = getActivity().getSupportLoaderManager();
        lm.restartLoader(LOADER_ID_CONTACTS, null, this);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mPrefListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Store state of expand/collapse groups
        SharedPreferences prefs = getActivity().getSharedPreferences(FRAGMENT_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FAVOURITE_GROUP_STATE_PREF, mOpenGroups[FAVOURITE_INDEX]);
        editor.putBoolean(MOST_CALLED_GROUP_STATE_PREF, mOpenGroups[MOST_CALLED_INDEX]);
        editor.putBoolean(ALL_GROUP_STATE_PREF, mOpenGroups[ALL_INDEX]);
        // The filter state is saved under the per-group key before mTickedFilters is refreshed
        // from the filter view.
        editor.putInt(getFilterStatePrefKey(), buildFilterStateInt());
        editor.commit();

        mTickedFilters[0] = mUserListFilterView.isNetworkAndAppUsersChecked();
        mTickedFilters[1] = mUserListFilterView.isNetworkUsersChecked();
        mTickedFilters[2] = mUserListFilterView.isAppUsersChecked();
        mTickedFilters[3] = mUserListFilterView.isOtherUsersChecked();

        // This is kept in a static field so the next instance of this fragment starts with the
        // same search text. resetSearchBox empties it.
        sCurrentSearchText = mSearchBox.getText() == null ? "" : mSearchBox.getText().toString();

        mListAdapter.onPause();

        // This matches the registration in onResume.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mPrefListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SHOW_ADD_USER_CELL, mShowAddUserCell);
        outState.putBoolean(SHOW_APP_USERS_TOGGLE, mShowAppUsersToggle);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // isAdded guards getString, which needs an attached activity.
            if (isAdded() && getString(R.string.settings_key_voip_disable).equals(key)) {
                updateVoipButtons();
            }
        }
    };

    private void updateVoipButtons() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean voipDisabled = prefs.getBoolean(getString(R.string.settings_key_voip_disable), false);
        Button voipCallButton = (Button) mPopupLayout.findViewById(R.id.bottom_button_voip_call);
        Button videoCallButton = (Button) mPopupLayout.findViewById(R.id.bottom_button_video_call);
        // Disabled buttons keep any click listener set earlier but receive no clicks.
        if (voipDisabled) {
            voipCallButton.setEnabled(false);
            UIUtilities.updateButtonDrawables(voipCallButton);
            videoCallButton.setEnabled(false);
            UIUtilities.updateButtonDrawables(videoCallButton);
        } else {
            voipCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnBottomBarListener != null && mOnBottomBarListener.onStartGroupChatClick(1)) {
                        showBottomLayout(false, false, false, false, null);
                    }
                }
            });

            voipCallButton.setEnabled(true);
            UIUtilities.updateButtonDrawables(voipCallButton);

            videoCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnBottomBarListener != null && mOnBottomBarListener.onStartGroupChatClick(2)) {
                        showBottomLayout(false, false, false, false, null);
                    }
                }
            });
            videoCallButton.setEnabled(true);
            UIUtilities.updateButtonDrawables(videoCallButton);
        }
    }

    /**
     * The flag is raised before setText so that the text change this causes can be told apart from
     * typing. The filter name is taken from sCurrentSearchText, whatever text is passed.
     */
    private void setSearchTextBoxTextSilently(String text) {
        mUserFilter.setFilterName(sCurrentSearchText);
        mShouldConsumeTextChangeEvent = true;
        mSearchBox.setText(text);
    }

    private List<GalContact> mGalUsers;
    /**
     * This may be called off the UI thread, so the refresh is posted to the UI thread. While the
     * fragment is detached, the list is kept and appears with the next load.
     */
    public void setGalUsers(List<GalContact> galUsers) {
        mGalUsers = galUsers;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Refresh once the GAL results have been returned.
                    refreshList();

                }
            });
        }
    }

    /**
     * Passing show=false also closes the popup. The listener is replaced on every call, so passing
     * null clears it.
     */
    public void showBottomLayout(boolean show, boolean showDeleteContacts, boolean showDeleteGroup, boolean showGroupChat, OnBottomBarListener listener) {
        if (mBottomLayout != null) {
            mBottomLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (!show) {
            showPopupLayout(false);
        }
        mOnBottomBarListener = listener;
    }

    public void refreshList() {
        FragmentActivity activity = getActivity();
        if (mUserFilter != null && mListAdapter != null && activity != null) {
            LoaderManager lm = getActivity().getSupportLoaderManager();
            lm.restartLoader(LOADER_ID_CONTACTS, null, this);
        }
    }


    private void fixupSelectAllLabel() {
        // Selection counts as complete when the adapter holds exactly one item more than the
        // selected set. For example, 5 selected with a count of 6 switches the button to the
        // deselect label. Any other count clears the flag if it was set.
        if (mSelectedUsers.size() + 1 == mListAdapter.getCount()) {
            mSelectedAll = true;
            mSelectAllButton.setText(getString(R.string.contact_list_deselect_all));
        } else if (mSelectedAll) {
            mSelectAllButton.setText(getString(R.string.contact_list_select_all));
            mSelectedAll = false;
        }
    }

    public void toggleSelectedUser(UnifiedContact user) {
        if (mSelectedUsers == null) {
            mSelectedUsers = new HashSet<UnifiedContact>();
        }
        if (!mSelectedUsers.contains(user)) {
            mSelectedUsers.add(user);
            mListAdapter.setObjectSelected(user, true);
        } else {
            mSelectedUsers.remove(user);
            mListAdapter.setObjectSelected(user, false);
        }

        fixupSelectAllLabel();
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the live set when one exists, so changes made by callers affect the selection.
     * Before any selection a new empty set is returned, and changes to it are not kept.
     */
    public HashSet<UnifiedContact> getSelectedUsers() {
        return mSelectedUsers == null ? new HashSet<UnifiedContact>() : mSelectedUsers;
    }

    public void clearSelectedUsers() {
        if (mSelectedUsers != null) {
            for (UnifiedContact uc : mSelectedUsers) {
                mListAdapter.setObjectSelected(uc, false);
            }
            mSelectedUsers.clear();
            fixupSelectAllLabel();
            mListAdapter.notifyDataSetChanged();
        }
    }

    public void selectAllUsers() {
        if (mSelectedUsers == null) {
            mSelectedUsers = new HashSet<UnifiedContact>();
        }
        // Only contacts returned by getUnifiedContacts are selected. GAL entries and the add-user
        // cell are not.
        for (UnifiedContact user : mListAdapter.getUnifiedContacts()) {
            if (!mSelectedUsers.contains(user)) {
                mSelectedUsers.add(user);
                mListAdapter.setObjectSelected(user, true);
            }
        }

        fixupSelectAllLabel();
        mListAdapter.notifyDataSetChanged();
    }

    public void setSearchFocus(boolean hasFocus) {
        if (mSearchBox != null) {
            Activity activity = getActivity();
            // The keyboard is shown only in list mode with an activity attached. Otherwise focus
            // is cleared.
            if (hasFocus && activity != null && mListView != null) {
                mSearchBox.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
            } else {
                mSearchBox.clearFocus();
            }
        }
    }

    public void dismissKeyboard() {
        Activity activity = getActivity();
        if (activity != null && mSearchBox != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnContactListFragmentListener. setListener can
            // replace the listener later.
            mListener = (OnContactListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("The activity " + activity.getLocalClassName() + " does not implement the fragment callbacks.");
        }
    }


    // Call after a change to the backing adapter
    private void adapterChanged() {
        // Turning fast scroll off and on rebuilds its index for the new adapter contents. This
        // only works in list mode, because mListView stays null in grid mode.
        mListView.setFastScrollEnabled(false);
        mListView.setFastScrollEnabled(true);
    }

    /**
     * Handles item clicks and long clicks. ignoreFirstRow is true in list mode, where the filter
     * header occupies position 0.
     */
    private class UserlistClickListener implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
        private boolean mIgnoreFirstRow;

        public UserlistClickListener(boolean ignoreFirstRow) {
            mIgnoreFirstRow = ignoreFirstRow;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {
            boolean result = false;
            // In list mode the filter layout is a header view at position 0, so adapter positions
            // are one less than list positions.
            if (mIgnoreFirstRow) {
                if (pos == 0) {
                    return false; // Ignore the header row at position 0
                } else {
                    pos--; // Adjust for the header row
                }
            }
            // Long clicks outside the adapter range are logged and not consumed.
            if (pos >= 0 && pos < mListAdapter.getCount()) {
                UCListable selectedListable = (UCListable) mListAdapter.getItem(pos);
                if (selectedListable != null) {
                    if (selectedListable instanceof UnifiedContact) {
                        UnifiedContact selectedUser = (UnifiedContact) selectedListable;
                        mListener.onUnifiedContactLongClick(selectedUser, UserlistExpandableAdapter.GroupType.CONTACTS);
                        result = true;
                    } else if (selectedListable instanceof GalContact) {
                        GalContact gal = (GalContact) selectedListable;
                        mListener.onGalUserLongClick(gal);
                        result = true;
                    }
                }
            } else {
                Log.w(LOG_TAG, "Attempted to long click on index " + pos + " out of " + mListAdapter.getCount() + ", ignoreFirstRow:" + mIgnoreFirstRow);
            }
            return result;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListener == null) {
                Log.e(LOG_TAG, "No listener for click event.");
            } else {
                if (mIgnoreFirstRow) {
                    if (position == 0) {
                        return; // Ignore the header row at position 0
                    } else {
                        position--; // Adjust for the header row
                    }
                }
                if (position < 0) {
                    Log.w(LOG_TAG, "Attempted to long click on index " + position + ", ignoreFirstRow:" + mIgnoreFirstRow);
                } else {
                    UCListable selectedListable = (UCListable) mListAdapter.getItem(position);
                    if (selectedListable != null) {
                        if (selectedListable instanceof UnifiedContact) {
                            UnifiedContact selectedUser = (UnifiedContact) selectedListable;
                            mListener.onUnifiedContactClick(selectedUser, UserlistExpandableAdapter.GroupType.CONTACTS);
                        } else if (selectedListable instanceof GalContact) {
                            GalContact gal = (GalContact) selectedListable;
                            mListener.onGalUserClick(gal);
                        } else if ("add_user_id".equals(selectedListable.getPictureURL())) {
                            // this is the add user list item.
                            mListener.onAddUserClick();
                        }
                    }
                }
            }
        }
    }

    private class UserlistScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                loadImagesForOnScreenRows();
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                View currentFocus = getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
            }
        }
    }

    public void setListener(OnContactListFragmentListener listener) {
        this.mListener = listener;
    }

    public String getGroupId() {
        return mUserFilter.getGroupId();
    }

    private void loadImagesForOnScreenRows() {
    }

    public List<UnifiedContact> getAllVisibleUnifiedContacts() {
        return mListAdapter == null ? new ArrayList<UnifiedContact>() : mListAdapter.getUnifiedContacts();
    }

    public static void resetSearchBox() {
        sCurrentSearchText = "";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        if (id == LOADER_ID_UNREAD_MESSAGES) {
            loader = new CursorLoader(getActivity(),
                    UCContentProvider.CONTENT_URI_USERS_NEW_MESSAGES,
                    new String[]{"users.users_contact_id"},
                    null, null, null);

        } else if (id == LOADER_ID_CONTACTS) {
            String filter = null;
            String[] filterValues = null;
            Uri uri = UCContentProvider.CONTENT_URI_USERS;
            String contactIdColumn = "users_contact_id";
            if (mUserFilter != null) {
                filter = "1"; // always-true base clause to allow appending
                // Bind values must be added in the same order as the ? placeholders are appended
                // to filter. For example, search text "an" with only app users ticked gives "1 AND
                // full_name LIKE ? AND ((is_uc_user=? AND network_code IS NULL)) AND
                // is_unrecognised_contact = ?" with values "%an%", "1", "0". The column order in
                // the projection below is positional, and the trailing numbers give each column's
                // index in the cursor.
                List<String> filterValuesTmp = new ArrayList<String>();

                // Show filtered list by name
                String filterName = mUserFilter.getFilterName();

                boolean filterByName = filterName == null || filterName.length() <= 0 ? false : true;
                if (filterByName) {
                    // The search text is wrapped in % so it matches anywhere in the name. Any % or
                    // _ the user types also acts as a LIKE wildcard.
                    filter += " AND full_name LIKE ?";
                    filterValuesTmp.add("%" + filterName + "%");
                }
                // Filter out by chosen user types
                boolean showAppUsers = mUserFilter.getCallable() == null ? false : mUserFilter.getCallable();
                boolean showNetworkUsers = mUserFilter.getSameNetwork() == null ? false : mUserFilter.getSameNetwork();
                boolean showNetworkAppUsers = mUserFilter.getSameNetworkAndCallable() == null ? false : mUserFilter.getSameNetworkAndCallable();
                boolean showOtherUsers = mUserFilter.getOtherUsers() == null ? false : mUserFilter.getOtherUsers();

                Log.d(LOG_TAG, "App:" + showAppUsers + " NWApp:" + showNetworkAppUsers + " NW:" + showNetworkUsers + " OTH:" + showOtherUsers);
                // A type clause is added only when some, but not all four, types are chosen. With
                // none or all of them chosen, the query has no type restriction and every type is
                // shown.
                if ((showAppUsers || showNetworkAppUsers || showNetworkUsers || showOtherUsers) && !(showAppUsers && showNetworkAppUsers && showNetworkUsers && showOtherUsers)) {
                    filter += " AND (";
                    boolean needOr = false;
                    // App users and other users differ only in is_uc_user, and both require a null
                    // network code. The two network types instead require network_code to equal
                    // Branding.NETWORK_CODE.
                    if (showAppUsers) {
                        filter += "(is_uc_user=? AND network_code IS NULL)";
                        filterValuesTmp.add(String.valueOf(1));
                        needOr = true;
                    }

                    if (showNetworkAppUsers) {
                        if (needOr) {
                            filter += " OR ";
                        }
                        filter += "(is_uc_user=? AND network_code=?)";
                        filterValuesTmp.add(String.valueOf(1));
                        filterValuesTmp.add(Branding.NETWORK_CODE);
                        needOr = true;
                    }

                    if (showNetworkUsers) {
                        if (needOr) {
                            filter += " OR ";
                        }
                        filter += "(is_uc_user=? AND network_code=?)";
                        filterValuesTmp.add(String.valueOf(0));
                        filterValuesTmp.add(Branding.NETWORK_CODE);
                        needOr = true;
                    }

                    if (showOtherUsers) {
                        if (needOr) {
                            filter += " OR ";
                        }
                        filter += "(is_uc_user=? AND network_code IS NULL)";
                        filterValuesTmp.add(String.valueOf(0));
                    }

                    if (!showAppUsers && !showNetworkAppUsers && !showNetworkUsers && !showOtherUsers) {
                        filter += "0";
                    }

                    filter += ")";
                }

                // Show filtered list by group
                String groupId = mUserFilter.getGroupId();
                boolean filterByGroup = groupId != null;
                // A group switches the query to the contact-lists URI and qualifies the contact id
                // column with the users table. That column stays at index 0 of the projection
                // either way.
                if (filterByGroup) {
                    uri = UCContentProvider.CONTENT_URI_CONTACT_LISTS;
                    filter += " AND contact_list_id = ?";
                    filterValuesTmp.add(groupId);
                    contactIdColumn = "users.users_contact_id";
                }

                // Do not show unrecognised numbers
                filter += " AND is_unrecognised_contact = ?";
                filterValuesTmp.add(String.valueOf(0));

                // Finally, set filtervalues if there were any filters added to the filtervalue list
                if (filterValuesTmp.size() > 0) {
                    filterValues = filterValuesTmp.toArray(new String[filterValuesTmp.size()]);
                }
            }

            // Create the loader with the given uri & params
            loader = new CursorLoader(getActivity(), uri,
                    new String[]{
                            contactIdColumn, // 0
                            "full_name", // 1
                            "is_favourite", // 2
                            "times_called", // 3
                            "network_code", // 4
                            "has_fb", // 5
                            "is_uc_user", // 6
                            "presence", // 7
                            "presence_last_seen", // 8
                            "pic_url", // 9
                    }, filter, filterValues, "full_name COLLATE LOCALIZED ASC");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(LOG_TAG, "finished load with " + cursor.getCount() + " for " + mUserFilter.getGroupId());

        if (loader.getId() == LOADER_ID_CONTACTS) {
            // Cursor rows are swapped in first, then GAL results are appended, then the add-user
            // cell, so the list shows them in that order.
            mListAdapter.swapCursor(cursor, UCApplication.getGlowStore().getServerTimeOffset());
            mListAdapter.appendGalContacts(mGalUsers);
            if (mShowAddUserCell) {
                mListAdapter.appendAddUserCell();
            }

            // The empty view is only ever hidden here, so it stays hidden after later loads that
            // return no rows.
            if (cursor.getCount() > 0 || mShowAddUserCell) {
                mRootView.findViewById(R.id.frag_contactlist_nousers).setVisibility(View.GONE);
            }

            for (int i = cursor.getCount(); i < 11; i++) {
            }

            if (getActivity() != null) {
                mHandler.post(mLoadImagesRunnable);
            }
        } else if (loader.getId() == LOADER_ID_UNREAD_MESSAGES) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int unreadMessagesCol = cursor.getColumnIndexOrThrow("number_unread_messages");
                int contactIds = cursor.getColumnIndexOrThrow("users_contact_id");
                // Keyed by contact ID, so a repeated ID keeps the count from its last row.
                Map<String, Integer> unreadMessages = new HashMap<String, Integer>();
                while (!cursor.isAfterLast()) {
                    unreadMessages.put(cursor.getString(contactIds), cursor.getInt(unreadMessagesCol));
                    cursor.moveToNext();
                }
                mListAdapter.setUnreadMessages(unreadMessages);
            } else {
                mListAdapter.setUnreadMessages(new HashMap<String, Integer>());
            }
        }
    }

    private Handler mHandler = new Handler();

    private Runnable mLoadImagesRunnable = new Runnable() {
        @Override
        public void run() {
            loadImagesForOnScreenRows();
        }
    };

    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {
        mListAdapter.swapCursor(null, 0L);
    }


    @Override
    public void onFilterChanged(UserListFilter filter) {
        Log.d(LOG_TAG, "onFilterChanged " + filter);
        if (mUserFilter != null) {
            mUserFilter.setCallable(filter.isAppUsersChecked());
            mUserFilter.setSameNetwork(filter.isNetworkUsersChecked());
            mUserFilter.setSameNetworkAndCallable(filter.isNetworkAndAppUsersChecked());
            mUserFilter.setOtherUsers(filter.isOtherUsersChecked());
        }
        refreshList();
    }

    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id, MotionEvent ev) {
        mUserListFilterView.sendMotionEvent(ev);
    }

    /**
     * Packs the four filter flags into the mask that setFilterStateFromInt reads back. The bit
     * weights here and there must stay in step, or a saved state will restore into the wrong
     * filters. A null flag counts as off.
     */
    private int buildFilterStateInt() {
        boolean showNetworkAppUsers = mUserFilter.getSameNetworkAndCallable() == null ? false : mUserFilter.getSameNetworkAndCallable();
        boolean showNetworkUsers = mUserFilter.getSameNetwork() == null ? false : mUserFilter.getSameNetwork();
        boolean showAppUsers = mUserFilter.getCallable() == null ? false : mUserFilter.getCallable();
        boolean showOtherUsers = mUserFilter.getOtherUsers() == null ? false : mUserFilter.getOtherUsers();

        return (showNetworkAppUsers ? 1 : 0) * 1 +
                (showNetworkUsers ? 1 : 0) * 2 +
                (showAppUsers ? 1 : 0) * 4 +
                (showOtherUsers ? 1 : 0) * 8;
    }

    /**
     * Turns the bit mask written by buildFilterStateInt into settings on mUserFilter and
     * mTickedFilters, one bit per filter: 1 is network app users, 2 is network users, 4 is app
     * users and 8 is other users. The mTickedFilters index equals the bit position, so index 0 is
     * network app users and index 3 is other users. For example, 13 (1+4+8) ticks network app, app
     * and other users and leaves network users off. The stored default of 0 unticks all four.
     */
    private void setFilterStateFromInt(int filterState) {
        Log.d(LOG_TAG, "setFilterState " + filterState);
        boolean showNetworkAppUsers, showNetworkUsers, showAppUsers, showOtherUsers;
        int filterCount = 0;
        int pwr = 1;
        pwr = (int) Math.pow(2, filterCount);
        showNetworkAppUsers = (pwr & filterState) > 0 ? true : false;
        mUserFilter.setSameNetworkAndCallable(showNetworkAppUsers);
        mTickedFilters[filterCount] = showNetworkAppUsers;
        filterCount++;
        pwr = (int) Math.pow(2, filterCount);
        showNetworkUsers = (pwr & filterState) > 0 ? true : false;
        mUserFilter.setSameNetwork(showNetworkUsers);
        mTickedFilters[filterCount] = showNetworkUsers;
        filterCount++;
        pwr = (int) Math.pow(2, filterCount);
        showAppUsers = (pwr & filterState) > 0 ? true : false;
        mUserFilter.setCallable(showAppUsers);
        mTickedFilters[filterCount] = showAppUsers;
        filterCount++;
        pwr = (int) Math.pow(2, filterCount);
        showOtherUsers = (pwr & filterState) > 0 ? true : false;
        mUserFilter.setOtherUsers(showOtherUsers);
        mTickedFilters[filterCount] = showOtherUsers;
    }

    /**
     * Gives each group its own saved filter state: group "42" uses "filter_state_42", and no group
     * uses "filter_state_".
     */
    private String getFilterStatePrefKey() {
        return GROUP_FILTER_STATE_PREF + (mUserFilter != null && mUserFilter.getGroupId() != null ? mUserFilter.getGroupId() : "");
    }

}
