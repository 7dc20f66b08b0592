/*
 * Shows a top-anchored contact picker dialog whose rows come either from a caller-supplied contact
 * list or from the users or room-members content provider tables. newInstance packs every option
 * into the argument bundle, and onCreateView unpacks it, builds the search bar, OK/Cancel row and
 * adapter, and starts the loader only when no custom list was given. refreshList re-runs the
 * query: search text changes, onResume and the two filter click listeners in this package set
 * state and call it, and it either filters the custom list in memory or restarts the loader, whose
 * onCreateLoader rebuilds the SQL from current state. Row clicks, OK submissions and per-row text
 * requests go to the host activity, which must implement OnContactListDialogFragmentListener.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.adapters.ContactListDialogAdapter;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.contacts.UserFilter;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.logging.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Allows easy display of a dialog with a list of contacts in it. List data is loaded automatically from the database.
 *
 * Create with ContactListDialogFragment.newInstance(...).
 *
 * Must be attached to an activity which implements OnContactListDialogFragmentListener
 */
public class ContactListDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String LOG_TAG = "ContactListDialogFragment";

    public static final String ARG_OWN_UCID              = "own_ucid";
    public static final String ARG_ONLY_APP_USERS        = "only_app_users";
    public static final String ARG_ONLY_FAV_USERS        = "only_fav_users";
    public static final String ARG_EXCLUDE_CONTACT_ID_LIST = "exclude_contact_ids";
    public static final String ARG_SHOW_SEARCH_BAR       = "show_search_bar";
    public static final String ARG_SEARCH_TEXT           = "search_text";
    public static final String ARG_QUERY_ROOM_ID         = "query_room_id";
    public static final String ARG_SHOULD_EMPTY_SEARCH_SHOW_NOTHING = "should_empty_search_show_nothing";
    public static final String ARG_SHOW_NETWORK_APP_TOGGLE = "show_network_app_toggle";
    public static final String ARG_SHOW_OK_CANCEL_BUTTONS = "show_ok_cancel";
    public static final String ARG_SHOW_ASSOCIATED_USER_TEXT = "show_user_text";
    public static final String ARG_ALLOW_SELECTIONS      = "allow_selections";
    public static final String ARG_RESOLVE_TO_NUMBER     = "resolve_to_numbers";
    public static final String ARG_RESOLVE_UCIDS_ONLY    = "resolve_ucids_only";
    /**
     * Optional list containing a custom list of contacts to display instead of the standard contacts list
     */
    public static final String ARG_SHOW_THESE_USERS      = "show_these_users";

    /**
     * Loader ID on the activity's loader manager, shared by initLoader and restartLoader; another
     * loader with this ID in the same activity would clash with it.
     */
    private static final int LOADER_ID_CONTACTS = 20;

    /**
     * If true, clicking a row toggles its selection.
     *
     * Listen for onContactListDialogUnifiedContactClick(String, UnifiedContact) to get notified of the user
     * clicking an item
     */
    private boolean mAllowSelections = false;

    /**
     * If true a search bar will show up at the top of the dialog
     */
    private boolean mShowSearchBox = false;
    private String mInitialSearchText = null;
    private boolean mShowOkCancel = false;

    /**
     * Own UCID (if any), passed to the list adapter
     */
    private String mUserId = null;
    /**
     * List of contact IDs which should be excluded (won't appear in the list)
     */
    private List<String> mExcludeContactIds = null;
    /**
     * List of users to display as-is.
     */
    private ArrayList<UnifiedContact> mShowTheseUsers = null;

    /**
     * Tri-state app-user filter: null applies no filter, while true or false keeps only rows whose
     * UC-user flag matches. Package-private so AppUsersFilterClickListener can set it before
     * calling refreshList.
     */
    Boolean mOnlyAppUsers = null;

    /**
     * Same tri-state rule for the favourite flag, but only the database query applies it; the
     * custom list is not filtered by it.
     */
    private Boolean mOnlyFavUsers = null;

    /**
     * When true, the database query keeps rows whose network code equals Branding.NETWORK_CODE and
     * the custom list drops contacts with no network code. Set by NetworkUsersFilterClickListener.
     */
    boolean mOnlyNetworkUsers = false;

    private boolean mShowNetworkAppUsersToggle = false;

    private String mQueryRoomId = null;
    /**
     * When true and the search bar is shown but empty, onLoadFinished gives the adapter no rows
     * instead of the loaded results.
     */
    private boolean mShouldEmptySearchShowNothing = false;

    private boolean mShowUserText = false;

    private boolean mResolveToNumbers = false;

    /**
     * Passed to the adapter's setUcidsOnly; it keeps this default of true when the argument is
     * absent.
     */
    private boolean mUcidsOnly = true;

    /**
     * Fragment tag captured in onCreateView and passed back in every listener callback so one host
     * can tell several of these dialogs apart.
     */
    private String mTagName = null;

    private View mRootView;

    private ListView mList;
    private ContactListDialogAdapter mListAdapter;
    private OnContactListDialogFragmentListener mListener;
    /**
     * Set by addAddUserEntry; whether it is non-null decides if the adapter gets an add-user row.
     */
    private AddUserClickListener mAddUserListener;
    private EditText mSearchBox;
    private ImageButton mSearchClear;
    private Button mOk;
    private Button mCancel;
    private ToggleButton mNetworkFilterButton;
    private ToggleButton mAppUsersFilterButton;

    /**
     * Creates the dialog and stores its options in the fragment arguments.
     */
    public static ContactListDialogFragment newInstance(boolean shouldEmptySearchShowNothing, UserFilter filter, String userUcid,
                                                        String[] excludeContactIds, String roomId, boolean showOkCancel, boolean showSearchBar,
                                                        boolean allowSelections, boolean showNetworkAppToggle, String searchText,
                                                        ArrayList<UnifiedContact> showTheseUsers, boolean showAssociatedUserText,
                                                        boolean resolveToNumber, boolean ucidsOnly) {
        // The eight flags are always stored, so each has a key; nullable options are stored only
        // when present, so a missing key leaves the matching field at its default.
        ContactListDialogFragment fragment = new ContactListDialogFragment();
        Bundle args = new Bundle();

        // Always add these boolean args
        args.putBoolean(ARG_SHOW_SEARCH_BAR, showSearchBar);
        args.putBoolean(ARG_SHOW_OK_CANCEL_BUTTONS, showOkCancel);
        args.putBoolean(ARG_ALLOW_SELECTIONS, allowSelections);
        args.putBoolean(ARG_SHOW_NETWORK_APP_TOGGLE, showNetworkAppToggle);
        args.putBoolean(ARG_SHOULD_EMPTY_SEARCH_SHOW_NOTHING, shouldEmptySearchShowNothing);
        args.putBoolean(ARG_SHOW_ASSOCIATED_USER_TEXT, showAssociatedUserText);
        args.putBoolean(ARG_RESOLVE_TO_NUMBER, resolveToNumber);
        args.putBoolean(ARG_RESOLVE_UCIDS_ONLY, ucidsOnly);

        if (searchText != null) {
            args.putString(ARG_SEARCH_TEXT, searchText);
        }

        if (userUcid != null) {
            args.putString(ARG_OWN_UCID, userUcid);
        }

        if (excludeContactIds != null) {
            args.putStringArray(ARG_EXCLUDE_CONTACT_ID_LIST, excludeContactIds);
        }

        // A null filter value leaves its key out, which keeps the field null and disables that
        // filter; for example getCallable() returning false stores false and later shows only
        // non-app users.
        if (filter != null) {
            if (filter.getFavourited() != null) {
                args.putBoolean(ARG_ONLY_FAV_USERS, filter.getFavourited());
            }

            if (filter.getCallable() != null) {
                args.putBoolean(ARG_ONLY_APP_USERS, filter.getCallable());
            }
        }

        if (roomId != null) {
            args.putString(ARG_QUERY_ROOM_ID, roomId);
        }

        // An empty list is not stored, so the dialog falls back to loading contacts from the
        // database rather than showing an empty list.
        if (showTheseUsers != null && showTheseUsers.size() > 0) {
            args.putSerializable(ARG_SHOW_THESE_USERS, showTheseUsers);
        }

        fragment.setArguments(args);

        Log.d(LOG_TAG, "newInstance " + "SELECTIONS:" + allowSelections + " " + "SEARCH:" + showSearchBar + " " + "OKCANCEL:" + showOkCancel + " " + "ROOM:" + roomId + " ownid:" + userUcid + " FILTER:" + filter);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_SearchDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        RageShake.getInstance().registerDialog(d);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is set on the dialog, which is why this
        // is the first step here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        // Makes the window full width, sized to its content, with the activity behind dimmed to
        // half strength.
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.horizontalMargin = 0;
        layoutParams.verticalMargin = 0;
        layoutParams.dimAmount = 0.5f;

        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Remove the decor view's padding
        getDialog().getWindow().getDecorView().setPadding(0, 0, 0, 0);

        getDialog().setCanceledOnTouchOutside(true);

        mTagName = getTag();

        // Each option is read only when its key exists, so fields keep their declared defaults
        // (mUcidsOnly stays true, mOnlyAppUsers stays null) for missing arguments.
        if (getArguments() != null) {
            Bundle args = getArguments();

            if (args.containsKey(ARG_ONLY_APP_USERS)) {
                mOnlyAppUsers = args.getBoolean(ARG_ONLY_APP_USERS);
            }

            if (args.containsKey(ARG_ONLY_FAV_USERS)) {
                mOnlyFavUsers = args.getBoolean(ARG_ONLY_FAV_USERS);
            }

            if (args.containsKey(ARG_SHOW_OK_CANCEL_BUTTONS)) {
                mShowOkCancel = args.getBoolean(ARG_SHOW_OK_CANCEL_BUTTONS);
            }

            if (args.containsKey(ARG_SHOW_NETWORK_APP_TOGGLE)) {
                mShowNetworkAppUsersToggle = args.getBoolean(ARG_SHOW_NETWORK_APP_TOGGLE);
            }

            if (args.containsKey(ARG_OWN_UCID)) {
                mUserId = args.getString(ARG_OWN_UCID);
            }

            if (args.containsKey(ARG_EXCLUDE_CONTACT_ID_LIST)) {
                // The bundle's array is copied into a list because that is the form handed to the
                // adapter's swapCursor.
                mExcludeContactIds = new ArrayList<String>();

                for (String excludeId : args.getStringArray(ARG_EXCLUDE_CONTACT_ID_LIST)) {
                    mExcludeContactIds.add(excludeId);
                }
            }

            if (args.containsKey(ARG_SHOW_SEARCH_BAR)) {
                mShowSearchBox = args.getBoolean(ARG_SHOW_SEARCH_BAR);
            }

            if (args.containsKey(ARG_ALLOW_SELECTIONS)) {
                mAllowSelections = args.getBoolean(ARG_ALLOW_SELECTIONS);
            }

            if (args.containsKey(ARG_QUERY_ROOM_ID)) {
                mQueryRoomId = args.getString(ARG_QUERY_ROOM_ID);
            }

            if (args.containsKey(ARG_SHOULD_EMPTY_SEARCH_SHOW_NOTHING)) {
                mShouldEmptySearchShowNothing = args.getBoolean(ARG_SHOULD_EMPTY_SEARCH_SHOW_NOTHING);
            }

            if (args.containsKey(ARG_SEARCH_TEXT)) {
                mInitialSearchText = args.getString(ARG_SEARCH_TEXT);
            }

            if (args.containsKey(ARG_SHOW_ASSOCIATED_USER_TEXT)) {
                mShowUserText = args.getBoolean(ARG_SHOW_ASSOCIATED_USER_TEXT);
            }

            if (args.containsKey(ARG_RESOLVE_TO_NUMBER)) {
                mResolveToNumbers = args.getBoolean(ARG_RESOLVE_TO_NUMBER);
            }

            if (args.containsKey(ARG_RESOLVE_UCIDS_ONLY)) {
                mUcidsOnly = args.getBoolean(ARG_RESOLVE_UCIDS_ONLY);
            }

            // Anything other than an ArrayList leaves mShowTheseUsers null, so the database list
            // is loaded instead.
            if (args.containsKey(ARG_SHOW_THESE_USERS)) {
                Serializable arg = args.getSerializable(ARG_SHOW_THESE_USERS);

                try {
                    if (arg instanceof ArrayList<?>) {
                        mShowTheseUsers = (ArrayList<UnifiedContact>) arg;
                    }
                } catch (ClassCastException cce) {
                    Log.e(LOG_TAG, "Invalid constructor arg type for key " + ARG_SHOW_THESE_USERS + " : " + cce);
                }
            }
        }

        mRootView = inflater.inflate(R.layout.fragment_contactlistdialog, container, false);
        mList = (ListView) mRootView.findViewById(R.id.frag_contactlistdialog_listview);

        // Search views are looked up only when the bar is enabled; otherwise mSearchBox stays
        // null, which the filter, loader and result code treat as having no search text.
        if (mShowSearchBox) {
            View searchview = mRootView.findViewById(R.id.frag_contactlistdialog_search_bar);
            searchview.setVisibility(View.VISIBLE);
            mSearchBox = (EditText) searchview.findViewById(R.id.searchbar_edittext);
            mSearchClear = (ImageButton) searchview.findViewById(R.id.searchbar_button_clear);

            // Tints the clear button while it is held down; returning false lets the click
            // listener below still receive the tap.
            mSearchClear.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mSearchClear.setColorFilter(v.getResources().getColor(R.color.actionbar_button_pressed));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mSearchClear.setColorFilter(null);
                    }

                    return false;
                }
            });

            // The clear button closes the whole dialog rather than emptying the search text.
            mSearchClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            mSearchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Every edit re-runs the query, so each keystroke either restarts the loader or
                // refilters the custom list.
                @Override
                public void afterTextChanged(Editable s) {
                    refreshList();
                }
            });

            // Setting the initial text fires the watcher before the adapter is created below;
            // searchCustomUserList checks for a null adapter for this case.
            if (mInitialSearchText != null) {
                mSearchBox.setText(mInitialSearchText);
            }
        }

        mNetworkFilterButton = (ToggleButton) mRootView.findViewById(R.id.searchbar_btn_network);
        mAppUsersFilterButton = (ToggleButton) mRootView.findViewById(R.id.searchbar_btn_appusers);

        if (mShowNetworkAppUsersToggle) {
        }
        View filterLayout = mRootView.findViewById(R.id.searchbar_filter_layout);
        filterLayout.setVisibility(View.GONE);

        // OK and Cancel are wired only when requested; otherwise their row is hidden and mOk and
        // mCancel stay null.
        if (mShowOkCancel) {
            mOk = (Button) mRootView.findViewById(R.id.frag_contactlistdialog_btn_ok);
            mCancel = (Button) mRootView.findViewById(R.id.frag_contactlistdialog_btn_cancel);

            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the adapter's current selection to the host under this dialog's tag,
                    // then closes the dialog.
                    mListener.onContactListDialogSubmit(mTagName, mListAdapter.getSelectedUsers());
                    dismiss();
                }
            });
        } else {
            mRootView.findViewById(R.id.frag_contactlistdialog_btn_okcancel_layout).setVisibility(View.GONE);
        }

        // Created after argument parsing so that the add-user row, number resolution and UCID
        // options are known when the adapter is configured.
        mListAdapter = new ContactListDialogAdapter(getActivity());

        if (mAddUserListener != null) {
            // Covers addAddUserEntry being called before the view existed; a later call sets the
            // row on the adapter itself.
            mListAdapter.setHasAddContactRow(true);
        }
        mListAdapter.setResolveToUcid(mResolveToNumbers);
        mListAdapter.setUcidsOnly(mUcidsOnly);
        mList.setAdapter(mListAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
                UnifiedContact uc = mListAdapter.getItem(pos);

                // Notify the add-user listener if the add-user row is clicked
                if (mListAdapter.isAddUserRow(pos)) {
                    if (mAddUserListener != null) {
                        mAddUserListener.onAddUserClick();
                        return;
                    } else {
                        Log.e(LOG_TAG, "Add user clicked with no defined listener");
                    }
                }

                if (uc == null) {
                    Log.e(LOG_TAG, "Got null UC at pos " + pos);
                    return;
                }

                // Add if in selection mode
                if (mAllowSelections) {
                    mListAdapter.toggleSelectedUser(getActivity(), uc);
                }

                // Dismiss dialog if calling function returns TRUE
                if (mListener.onContactListDialogUnifiedContactClick(mTagName, uc)) {
                    dismiss();
                }
            }
        });
        // Load from the database unless a custom list was given
        if (mShowTheseUsers == null) {
            getActivity().getSupportLoaderManager().initLoader(LOADER_ID_CONTACTS, null, this);
        }

        return mRootView;
    }

    /**
     * Filters mShowTheseUsers in memory, then swaps the matches into the adapter and refreshes the
     * per-row texts.
     */
    private void searchCustomUserList() {
        // An absent or empty list leaves the adapter's current rows untouched.
        if (mShowTheseUsers == null || mShowTheseUsers.size() == 0) {
            Log.w(LOG_TAG, "searchCustomUserList with no users!");
            return;
        }

        List<UnifiedContact> filteredContacts = new ArrayList<UnifiedContact>();
        String searchText;
        // Without a search bar the text is empty, and contains("") is true for every name, so no
        // row is dropped by the name test.
        if (mSearchBox == null) {
            searchText = "";
        } else {
            searchText = mSearchBox.getText().toString().toLowerCase(Locale.US);
        }

        // A contact is kept only if it passes all three tests: app-user flag equal to
        // mOnlyAppUsers when that is set, a non-null network code when the network filter is on,
        // and a lower-cased full name containing the lower-cased search text, so "ANN" becomes
        // "ann" and matches "Joanne".
        for (UnifiedContact uc : mShowTheseUsers) {
            // Exclude app filter y/n
            if ((mOnlyAppUsers == null || mOnlyAppUsers == uc.isUcUser())

                    // Exclude network filter y/n
                    && (!(mOnlyNetworkUsers && (uc.getNetworkCode() == null)))

                    // Only return matching search string
                    && (uc.getFullName().toLowerCase(Locale.US).contains(searchText))) {
                filteredContacts.add(uc);
            }
        }

        // The adapter is null during onCreateView's initial setText, so nothing is swapped or
        // annotated then.
        if (mListAdapter != null) {
            mListAdapter.swapContacts(filteredContacts);
            checkTextList();
        }
    }

    /**
     * Asks the host for one text per adapter position, in position order, and hands the whole list
     * to the adapter; it follows each content change so the texts stay aligned with the rows.
     */
    private void checkTextList() {
        if (mShowUserText) {
            List<CharSequence> textList = new ArrayList<CharSequence>();

            for (int i = 0; i < mListAdapter.getCount(); i++) {
                UnifiedContact uc = mListAdapter.getItem(i);
                textList.add(mListener.onRequestUserText(uc));
            }

            mListAdapter.setCustomText(textList);
        }
    }

    /**
     * Restart the search query and populate the dialog list.
     */
    final void refreshList() {

        // A custom list is refiltered at once; otherwise restarting the loader makes
        // onCreateLoader build a new query from the current search text and filters.
        if (mShowTheseUsers != null) {
            searchCustomUserList();
        } else {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_CONTACTS, null, this);
        }
    }

    /**
     * Refreshes on every resume, which is also the first time a custom list is filtered and shown.
     */
    public void onResume() {
        super.onResume();

        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any pause closes the dialog, so it does not stay open once the host activity is paused.
        dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Ensure that the activity has implemented the OnContactListDialogFragmentListener. Otherwise we won't be able to get callbacks!
        try {
            // A host that lacks the interface fails this cast, and the error is rethrown as a
            // RuntimeException naming the activity. Clicks, OK and checkTextList use mListener
            // without a null check.
            mListener = (OnContactListDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException("Unable to bind activity " + activity.getLocalClassName() + " as a listener for this fragment.");
        }

    }

    public interface OnContactListDialogFragmentListener {

        /**
         * A row has been clicked in the dialog.
         *
         * @param tag The tag of this dialog fragment or null if not used.
         * @param uc  The UnifiedContact of the row that was clicked.
         * @return True if the dialog should be dismissed.
         */
        public boolean onContactListDialogUnifiedContactClick(String tag, UnifiedContact uc);

        /**
         * Called when the user clicks OK, with the users selected in the dialog list.
         *
         * @param tag   The tag of this dialog fragment or null if not used.
         * @param users The selected users from the dialog list
         */
        public void onContactListDialogSubmit(String tag, Collection<ContactListDialogAdapter.UnifiedContactAndNumber> users);

        /**
         * Some information about this user ID e.g. friends in common / location
         *
         * @param uc the unifiedcontact which the text is for
         */
        CharSequence onRequestUserText(UnifiedContact uc);
    }

    public interface AddUserClickListener {
        /**
         * Called when the add-user row is clicked.
         */
        void onAddUserClick();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader loader;

        // A room ID switches to a room-members query by room_id, which ignores the search text and
        // every filter.
        if (mQueryRoomId != null) {
            Log.i(LOG_TAG, "onCreateLoader: Doing room ID query for " + mQueryRoomId);
            loader = new CursorLoader(getActivity(), UCContentProvider.CONTENT_URI_ROOM_MEMBERS, null, "room_id" + "=?", new String[]{mQueryRoomId}, null);
        } else {

            // "1" is an always-true SQL condition, so each filter can be appended with a leading
            // AND; a non-empty search replaces it with the LIKE clause.
            String filterStatement = "1";
            List<String> filterList = new ArrayList<String>();
            String[] filterParams = null;

            boolean filterBySearch;

            if (mSearchBox != null && mSearchBox.getText().toString().length() > 0) {
                filterBySearch = true;
            } else {
                filterBySearch = false;
            }

            if (filterBySearch) {
                filterStatement = "full_name" + " LIKE ? ";
                // The text is bound as a parameter wrapped in % wildcards, so "jo" becomes "%jo%"
                // and matches anywhere in the full name.
                filterList.add("%" + mSearchBox.getText().toString() + "%");
            }

            if (mOnlyAppUsers != null) {

                filterStatement += " AND " + "is_uc_user" + " = ?";
                filterList.add(mOnlyAppUsers ? "1" : "0");
            }

            if (mOnlyFavUsers != null) {

                // The favourite value is written into the SQL text instead of a placeholder, so no
                // parameter is added here; the parameter list must stay in the same order as the ?
                // markers.
                filterStatement += " AND " + "is_favourite" + " = " + (mOnlyFavUsers ? "1" : "0");

            }

            if (mOnlyNetworkUsers) {
                filterStatement += " AND " + "network_code" + " = ?";
                filterList.add(Branding.NETWORK_CODE);
            }

            // Exclude unrecognised contacts
            filterStatement += " AND " + "is_unrecognised_contact" + " = ?";
            filterList.add(String.valueOf(0));

            // Example: search "an" with mOnlyAppUsers true gives "full_name LIKE ?  AND is_uc_user
            // = ? AND is_unrecognised_contact = ?" bound to "%an%", "1" and "0".
            if (filterList.size() > 0) {
                filterParams = filterList.toArray(new String[filterList.size()]);
            }

            Log.i(LOG_TAG, "onCreateLoader " + filterStatement);

            // Projects the eight listed columns and orders rows by full name using localized
            // collation.
            loader = new CursorLoader(getActivity(), UCContentProvider.CONTENT_URI_USERS, new String[]{"users_contact_id",
                       "full_name",
                       "is_favourite",
                       "times_called",
                       "network_code",
                       "is_uc_user",
                       "presence",
                       "pic_url",
                    },
                    filterStatement,
                    filterParams,
                    "full_name" + " COLLATE LOCALIZED ASC");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The empty-search rule applies only when the search bar exists; with no bar mSearchBox is
        // null and results are always shown.
        if (mShouldEmptySearchShowNothing && mSearchBox != null && mSearchBox.getText().toString().length() == 0) {
            mListAdapter.swapCursor(null, null, null);
        } else {

            try {
                // Contact queries pass the cursor, own UCID and excluded IDs to the adapter; room
                // queries are converted into member objects instead.
                if (TextUtils.isEmpty(mQueryRoomId)) {
                    mListAdapter.swapCursor(cursor, mUserId, mExcludeContactIds);
                } else {
                    List<Room.RoomMember> members = Room.RoomMember.fromCursor(cursor);
                    List<Room.RoomMember> displayedMembers = new ArrayList<Room.RoomMember>();

                    // Members whose membership is LEFT or KICKED are dropped; members in any other
                    // state are shown.
                    for (Room.RoomMember member : members) {

                        // Don't show members who left or were kicked
                        if (member.getMembership() != Room.RoomMember.Membership.LEFT && member.getMembership() != Room.RoomMember.Membership.KICKED) {

                            displayedMembers.add(member);
                        }
                    }
                    mListAdapter.setRoomMembers(displayedMembers);
                }

            } catch (IllegalArgumentException e) {
                // A failed population is only logged, and checkTextList still runs against
                // whatever rows the adapter holds.
                Log.e(LOG_TAG, "Failed to populate list, roomId=" + mQueryRoomId + " loader ID=" + loader.getId());
            }
            checkTextList();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter's cursor when the loader releases its data, so the adapter does not
        // keep reading a cursor that is going away.
        mListAdapter.swapCursor(null, null, null);
    }

    /**
     * May be called before or after onCreateView: the listener is stored for onCreateView to use,
     * and an adapter that already exists gets the add-user row at once.
     */
    public void addAddUserEntry(AddUserClickListener listener) {
        mAddUserListener = listener;

        if (mListAdapter != null) {
            mListAdapter.setHasAddContactRow(true);
        }
    }
}
