/*
 * Lets the user edit the saved list of callback numbers and choose which one is active. onCreate
 * fills a single-choice list from LoginManager's stored list and checks the entry equal to the
 * current callback number. The Add button appends typed numbers, a long press asks before deleting
 * one, and Apply saves the checked entry as the callback number. onPause writes the adapter's
 * contents back as the callback list, so additions and deletions persist whether the user applies,
 * cancels or simply leaves.
 */
package com.zalralix.telephony.uc.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.zalralix.telephony.tools.activities.MXActivityState;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.UIUtilities;

import java.util.ArrayList;

public class CallbackSelectActivity extends ListActivity implements MXActivityState {
    public final static String LOG_TAG = "CallbackSelectActivity";
    
    /**
     * Wraps mList directly, so mList.add in the Add listener and mAdapter.add or remove all change
     * the same list; the view refreshes after notifyDataSetChanged.
     */
    ArrayAdapter<String> mAdapter;
    ArrayList<String> mList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callback_select);

        Button btn = (Button) findViewById(R.id.callback_add);
        Button btnApply= (Button) findViewById(R.id.callback_apply);
        Button btnCancel= (Button) findViewById(R.id.callback_cancel);

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mList);

        // The account's own number with a leading '+', compared against list entries so that
        // long-press deletion can refuse to remove it.
        final String msisdn = '+'+LoginManager.getInstance().getMsisdn(this);
        String[] callbacknumbers = LoginManager.getInstance().getCallbackList(CallbackSelectActivity.this);
        String selectedNumber = LoginManager.getInstance().getCallbackNumber(this);

        for (int i=0;i<callbacknumbers.length;i++) {
            String num = callbacknumbers[i];
            mAdapter.add(num);
        }
        EditText edit = (EditText) findViewById(R.id.txtItem);
        // The field starts with "+" as the expected prefix; the Add listener ignores text of one
        // character, so this lone "+" adds nothing.
        edit.setText("+");

        // Create listener for Add Button
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edit = (EditText) findViewById(R.id.txtItem);
                String newNum = edit.getText().toString();
                // Length over 1 means at least one character beyond a lone prefix, e.g. "+4" is
                // added but "+" or "" is ignored.
                if (newNum.length()>1)
                {
                    // A number without '+' only triggers a notice naming the country code; it is
                    // still added below.
                    if (!newNum.startsWith("+")) {
                        UIUtilities.showAlert(CallbackSelectActivity.this, getString(R.string.notice),
                                getString(R.string.no_plus_cb_number)+" ("+LoginManager.getInstance().getCountryCode(CallbackSelectActivity.this)+")");
                    }
                    mList.add(newNum);
                    edit.setText("");
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        AdapterView.OnItemLongClickListener listenerDel = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                // Returning true consumes the long press; a null item leaves it unhandled.
                boolean handled = true;
                final String item = mAdapter.getItem(pos);
                if (item == null) {
                    handled =  false;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CallbackSelectActivity.this);
                    builder.setMessage(getString(R.string.delete)+" "+item+"?")
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // An entry equal to the account number shows an error toast
                                    // and stays in the list; any other entry is removed.
                                    if (item.equals(msisdn)) {
                                        UIUtilities.showToast(CallbackSelectActivity.this, Toast.LENGTH_LONG,
                                                R.string.error_delete_primary_number);
                                        dialog.cancel();
                                    } else {
                                        mAdapter.remove(item);
                                        mAdapter.notifyDataSetChanged();
                                        dialog.cancel();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return handled;
            }
        };

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Workaround for when checked position remains on empty list item
                if (getListView().getCheckedItemPosition() >= getListView().getAdapter().getCount()) {
                    getListView().setItemChecked(0, true);
                }

                // A valid row is required: -1 means nothing is checked, and a position at or past
                // the count has no item; either case shows the must-have-number toast and keeps
                // the screen open.
                if (getListView().getCheckedItemPosition() < mAdapter.getCount()
                        && getListView().getCheckedItemPosition() != -1) {
                    String newCallbackNumber = mAdapter.getItem(getListView().getCheckedItemPosition());
                    LoginManager.getInstance().setCallbackNumber(CallbackSelectActivity.this, newCallbackNumber);
                    // Only the chosen number is saved here; the list itself is saved by onPause as
                    // the activity leaves.
                    finish();
                } else {
                    Log.e(LOG_TAG, "Array index out of bounds, total items:"+mAdapter.getCount());
                    UIUtilities.showToast(CallbackSelectActivity.this, Toast.LENGTH_LONG,
                            getString(R.string.must_have_cb_number));
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves the stored callback number unchanged, but list additions and
                // deletions are still saved by onPause.
                finish();
            }
        });

        btn.setOnClickListener(listener);
        getListView().setOnItemLongClickListener(listenerDel);
        setListAdapter(mAdapter);

        // Checks the first entry equal to the stored callback number; if none matches, no row
        // starts checked and Apply relies on the workaround above.
        for (int i=0;i<mAdapter.getCount();i++) {
            if (mAdapter.getItem(i).equals(selectedNumber)) {
                getListView().setItemChecked(i, true);
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Copies the adapter's items in display order into an array for LoginManager; this runs on
        // every pause, including when the user switches away without finishing.
        String[] cbList = new String[mAdapter.getCount()];
        for (int i=0;i<mAdapter.getCount();i++) {
            cbList[i] = mAdapter.getItem(i);
        }
        LoginManager.getInstance().setCallbackList(this, cbList);
    }

    /** Lets UIUtilities.showAlert show this screen's notices while it is open. */
    @Override
    public boolean isActive() {
        // Reports the screen as inactive as soon as finish has been called.
        return !isFinishing();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports app activation to the Facebook SDK with the branded app ID on each resume.
        AppEventsLogger.activateApp(this, Branding.FACEBOOK_APP_ID);
    }
}
