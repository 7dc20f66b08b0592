/*
 * Shows a dialog where the user picks contacts and types a name for a group chat, then hands the
 * tag, the name and the selection to the host activity. Contact rows come from a CursorLoader on
 * the users content URI, and the loader is restarted whenever the search text changes. The results
 * are swapped into a ContactListDialogAdapter, which holds the selection. A second list mirrors
 * that selection in sorted order through a DataSetObserver, and its height is capped. Contacts can
 * be preselected by ucid through the arguments, and the dialog dismisses itself when paused.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.adapters.ContactListDialogAdapter;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.logging.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CreateGroupChatFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The host activity must implement this, because onAttach casts the activity to it. It is
     * called at most once per submit, from the OK handler, just before the dialog is dismissed.
     */
    public interface OnCreateGroupChatListener {
        public void onCreateGroupChatSubmit(String tagName, String name,
                Collection<ContactListDialogAdapter.UnifiedContactAndNumber> selectedUsers);
    }

    public static final String LOG_TAG = "CreateGroupChatFragment";

    /**
     * Both argument keys are read in onCreateView. A key that was never put leaves its field null.
     */
    public static final String ARG_UCIDS_TO_SELECT = "select_ucids";
    public static final String ARG_OWN_UCID = "own_ucid";
    /**
     * This is loader id 8 on the activity's support LoaderManager, not the fragment's own, so it
     * shares an id space with any other loaders that activity runs.
     */
    private static final int LOADER_ID_CONTACTS = 1 << 3;
    private OnCreateGroupChatListener mListener;

    private EditText mSearchBox;
    private View mRootView;
    private ListView mList;
    private ContactListDialogAdapter mListAdapter;
    private Button mOk;
    private ImageButton mSearchClear;
    private EditText mNameBox;

    private Button mCancel;

    private ListView mAddedList;

    private ArrayAdapter<UnifiedContact> mAddedListAdapter;

    private LayoutInflater mInflater;

    /**
     * Passed to swapCursor with every loaded cursor.
     */
    private String mUserId = null;
    /**
     * Used once in onCreateView to build the initial selection.
     */
    private String[] mUcidsToSelect = null;
    private String mTagName = null;

    /**
     * Null parameters are simply left out of the bundle, so onCreateView keeps its null defaults
     * for them.
     */
    public static CreateGroupChatFragment newInstance(String ownUserId, String[] selectUsers) {
        Bundle bundle = new Bundle();
        CreateGroupChatFragment f = new CreateGroupChatFragment();
        if (ownUserId != null) {
            bundle.putString(ARG_OWN_UCID, ownUserId);
        }
        if (selectUsers != null) {
            bundle.putStringArray(ARG_UCIDS_TO_SELECT, selectUsers);
        }
        f.setArguments(bundle);
        return f;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the host activity has implemented the callback
        // interface
        // If not, it throws an exception
        try {
            mListener = (OnCreateGroupChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("The activity "
                    + activity.getLocalClassName()
                    + " does not implement the fragment callbacks.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The dialog is registered with RageShake before it is returned to the framework.
        RageShake.getInstance().registerDialog(d);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Arguments are read here rather than in onCreate, so they are read again each time the
        // view is recreated.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_OWN_UCID)) {
                mUserId = args.getString(ARG_OWN_UCID);
            }
            if (args.containsKey(ARG_UCIDS_TO_SELECT)) {
                mUcidsToSelect = args.getStringArray(ARG_UCIDS_TO_SELECT);
            }
        }
        // getDialog() is used directly, so the fragment must be shown as a dialog; if it were
        // embedded there would be no dialog.
        getDialog().setTitle(R.string.start_group_chat);
        getDialog().setCanceledOnTouchOutside(true);
        mInflater = inflater;
        mRootView = inflater.inflate(R.layout.fragment_create_group_chat,
                container, false);

        // The tag given to show() is passed back unchanged in the callback, so the host can tell
        // which dialog submitted.
        mTagName = getTag();

        mNameBox = (EditText) mRootView
                .findViewById(R.id.frag_creategroupchat_name);

        // searchbar behaviour
        View searchview = mRootView
                .findViewById(R.id.frag_creategroupchat_search_bar);
        searchview.setVisibility(View.VISIBLE);
        mSearchBox = (EditText) searchview
                .findViewById(R.id.searchbar_edittext);
        View filterLayout = searchview
                .findViewById(R.id.searchbar_editbox_layout);
        filterLayout.setBackgroundColor(Color.TRANSPARENT);
        mSearchClear = (ImageButton) searchview
                .findViewById(R.id.searchbar_button_clear);
        // Tints the clear button while it is pressed and removes the tint on release. Returning
        // false lets the click listener below still receive the tap.
        mSearchClear.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mSearchClear
                            .setColorFilter(v.getResources()
                                    .getColor(
                                            R.color.actionbar_button_pressed));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mSearchClear.setColorFilter(null);
                }
                return false;
            }
        });
        mSearchClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSearchBox.setText("");
                refreshList();
            }
        });
        // Only afterTextChanged acts. Each edit restarts the loader, and onCreateLoader reads the
        // current box text at that moment.
        mSearchBox.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
                refreshList();
            }
        });

        // button behaviour
        mOk = (Button) mRootView.findViewById(R.id.frag_creategroupchat_btn_ok);

        mCancel = (Button) mRootView
                .findViewById(R.id.frag_creategroupchat_btn_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dismiss();

            }
        });

        // hide the filter bar
        mRootView.findViewById(R.id.searchbar_filter_layout).setVisibility(
                View.GONE);

        mOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Validation runs in order: an empty selection is reported first, then an empty
                // name. For example, with no users selected and the name "Team", only the no-users
                // toast appears.
                if (mListAdapter.getSelectedUsers().size() == 0) {
                    Toast.makeText(
                            getActivity(),
                            getActivity().getString(
                                    R.string.voip_message_no_users_selected),
                            Toast.LENGTH_SHORT).show();
                } else {
                    String name = mNameBox.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(
                                getActivity(),
                                getActivity()
                                        .getString(
                                                R.string.group_please_enter_a_name),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Log.i(LOG_TAG, "Start group chat with name: " + name);
                        // Receives the adapter's own selection collection, not a copy.
                        mListener.onCreateGroupChatSubmit(mTagName, name,
                                mListAdapter.getSelectedUsers());
                        dismiss();
                    }
                }

            }
        });

        // List
        mListAdapter = new ContactListDialogAdapter(getActivity());
        mListAdapter.setSmallSizeCells(true);
        mListAdapter.setResolveToUcid(true);
        mListAdapter.setUcidsOnly(true);
        mList = (ListView) mRootView
                .findViewById(R.id.frag_creategroupchat_listview);
        mList.setAdapter(mListAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View v, int pos,
                    long id) {
                UnifiedContact contact = mListAdapter.getItem(pos);
                if (contact == null) {
                    Log.e(LOG_TAG, "Got null UC at pos " + pos);
                } else {
                    // Selection lives in mListAdapter. The added list is rebuilt from it by the
                    // observer registered further down.
                    mListAdapter.toggleSelectedUser(getActivity(), contact);
                }
            }
        });

        // 'added' list
        mAddedListAdapter = new ArrayAdapter<UnifiedContact>(getActivity(), 0,
                new LinkedList<UnifiedContact>()) {
            // Rows are recycled through convertView. New rows are inflated with a null root, so
            // the parent's layout params are not applied. Only the name text is bound.
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView name;
                if (convertView != null) {
                    name = (TextView) convertView
                            .findViewById(R.id.user_cell_name);
                } else {
                    convertView = mInflater.inflate(
                            R.layout.userdialogcell_tiny_plus_cross, null);
                    name = (TextView) convertView
                            .findViewById(R.id.user_cell_name);
                }
                name.setText(getItem(position).getFullName());
                return convertView;
            }
        };

        mAddedList = (ListView) mRootView
                .findViewById(R.id.frag_creategroupchat_listview_added);
        mAddedList.setAdapter(mAddedListAdapter);
        // Tapping an entry in the added list toggles that same contact in the main adapter's
        // selection.
        mAddedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View v, int pos,
                    long id) {
                UnifiedContact contact = mAddedListAdapter.getItem(pos);
                if (contact == null) {
                    Log.e(LOG_TAG, "Got null UC at pos " + pos);
                } else {
                    mListAdapter.toggleSelectedUser(getActivity(), contact);
                }

            }
        });

        // Caps the height of the added list. With 3 or fewer entries it wraps its content. With
        // more, one template row is measured unconstrained and the height is set to three and a
        // half rows, so the half-visible row hints that the list scrolls.
        mAddedListAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                ViewGroup.LayoutParams params = mAddedList.getLayoutParams();

                final int maxSize = 3;
                if (mAddedListAdapter.getCount() > maxSize) {
                    RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    View item = mInflater.inflate(
                            R.layout.userdialogcell_tiny_plus_cross,
                            null);
                    item.setLayoutParams(rl_params);

                    int spec = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    item.measure(spec, spec);

                    // For example, a measured row height of 40 px gives (int)(40 * 3.5) = 140 px.
                    params.height = (int) (item.getMeasuredHeight() * (maxSize + 0.5));
                    mAddedList.setLayoutParams(params);
                } else {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                mAddedList.setLayoutParams(params);
            }
        });

        // Whenever the main adapter reports a change, the added list is rebuilt from its current
        // selection.
        mListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The selection is copied into a new LinkedList before sorting, so
                // Collections.sort does not reorder the collection the adapter returns. The sort
                // needs UnifiedContactAndNumber to be Comparable.
                List<ContactListDialogAdapter.UnifiedContactAndNumber> newList = new LinkedList<ContactListDialogAdapter.UnifiedContactAndNumber>(
                        mListAdapter.getSelectedUsers());
                mAddedListAdapter.clear();
                Collections.sort(newList);
                for (ContactListDialogAdapter.UnifiedContactAndNumber c : newList) {
                    mAddedListAdapter.add(c.getContact());
                }
                mAddedListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                mAddedListAdapter.notifyDataSetInvalidated();
            }
        });

        // Each ucid is looked up in the UC store, and the first phone number carrying that same
        // ucid is paired with the contact. A ucid with no contact or no matching number is logged
        // and skipped. This runs after both observers are registered, so any change notification
        // from setSelectedUsers reaches the added list.
        if (mUcidsToSelect != null && mUcidsToSelect.length > 0) {
            List<ContactListDialogAdapter.UnifiedContactAndNumber> ucans = new ArrayList<ContactListDialogAdapter.UnifiedContactAndNumber>();

            for (String ucid : mUcidsToSelect) {
                UnifiedContact uc = UCApplication.getUCStore()
                        .getUnifiedContactByUcid(ucid);
                PhoneNumber number = null;
                if (uc != null) {
                    for (PhoneNumber n : uc.getPhoneNumbersWithUcids()) {
                        if (ucid.equals(n.getUcid())) {
                            number = n;
                            break;
                        }
                    }
                }
                if (uc == null || number == null) {
                    Log.e(LOG_TAG, "Failed to auto-select ucid " + ucid);
                } else {
                    ucans.add(new ContactListDialogAdapter.UnifiedContactAndNumber(uc, number));
                }
            }

            mListAdapter.setSelectedUsers(ucans);
        }

        return mRootView;
    }

    /**
     * Restarting rather than initialising the loader discards the previous query, so the current
     * search text always takes effect.
     */
    private void refreshList() {
        getActivity().getSupportLoaderManager().restartLoader(
                LOADER_ID_CONTACTS, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming is what triggers the first contact load.
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed whenever the fragment pauses, so it never survives the user
        // leaving the screen.
        dismiss();
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        boolean doFiltering;
        // "1" is an always-true base, so the flag clauses can always be appended with AND. With
        // search text "an" the selection is "full_name LIKE ?  AND is_uc_user = ? AND
        // is_unrecognised_contact = ?" with arguments "%an%", "1", "0". With no search text it is
        // "1 AND is_uc_user = ? AND is_unrecognised_contact = ?" with arguments "1", "0".
        String filterStatement = "1";
        List<String> filterList = new ArrayList<String>();
        String[] filterParams = null;
        doFiltering = (mSearchBox != null && mSearchBox.getText().toString()
                .length() > 0);
        if (doFiltering) {
            filterStatement = "full_name LIKE ? ";
            filterList.add("%" + mSearchBox.getText().toString() + "%");
        }

        // flags
        {
            int argVal;
            argVal = 1;
            filterStatement += " AND is_uc_user = ?";
            filterList.add(String.valueOf(argVal));

            argVal = 0;
            filterStatement += " AND is_unrecognised_contact = ?";
            filterList.add(String.valueOf(argVal));

        }

        // The flag block always adds two arguments, so this branch always runs and filterParams is
        // never null.
        if (filterList.size() > 0) {
            filterParams = filterList.toArray(new String[filterList.size()]);
        }

        Log.i(LOG_TAG, "onCreateLoader " + filterStatement);
        // Rows are sorted by name with localized collation, and the projection lists the user
        // columns the adapter reads.
        return new CursorLoader(getActivity(),
                UCContentProvider.CONTENT_URI_USERS, new String[] { "users_contact_id",
                        "full_name",
                        "is_favourite",
                        "times_called",
                        "network_code",
                        "is_uc_user",
                        "presence",
                        "pic_url" },
                filterStatement,
                filterParams,
                "full_name COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor is handed to the adapter together with the user's own ucid, mUserId.
        mListAdapter.swapCursor(cursor, mUserId, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here means the adapter keeps no reference to a cursor the loader is
        // about to close.
        mListAdapter.swapCursor(null, null, null);
    }

}
