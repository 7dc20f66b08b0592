/*
 * Shows the call-log entries for one party, newest first, read from the app's call-log content
 * provider. onCreate checks the lookup-key and display-name extras, then sets up the top bar, the
 * list adapter and the loader. onResume restarts the loader, so the list queries again each time
 * the screen comes to the front. onCreateLoader turns the key's prefix into a selection, and the
 * loader callbacks swap the resulting cursor in and out of the adapter. Tapping a row opens the
 * contact details page, but only for keys of the "id:" kind.
 */
package com.zalralix.telephony.uc.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.zalralix.telephony.tools.Device;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.adapters.CallLogEntryAdapter;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.fragments.TopBarFragment;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.OverflowMenuItem;
import com.zalralix.telephony.uc.uielements.OverscrollListView;
import com.zalralix.telephony.uc.uielements.SpinnerOverlay;

import java.util.Arrays;
import java.util.List;

/**
 * Shows the call log for a given user
 *
 */
@SuppressWarnings("deprecation")
public class RecentActivity extends FragmentActivity implements TopBarFragment.OnTopBarFragmentListener, LoaderManager.LoaderCallbacks<Cursor> {
	public static final String LOG_TAG       = "RecentActivity";
	
	/**
	 * Extra holding the lookup key ("id:", "msisdn:" or "ucid:" prefixed) of the user to show the call log for
	 */
	public static final String EXTRA_CALL_LOG_KEY = "call_log_key";
	/**
	 * Extra holding the name to show in the header
	 */
	public static final String EXTRA_CALL_LOG_DISPLAY_NAME = "call_log_display_name";
	
	/**
	 * ID of the loader for the call log entries
	 */
	private static final int LOADER_ID_CALL_LOGS = 7;

	private static final long MINIMUM_REFRESH_DELAY = 500L;

    //contact ID, MSISDN or UCID, depending on the prefix
    private String                  mLookupKey = null;
    private String                  mDisplayName = null;
    
    private TopBarFragment          mTopBarFragment;
    
    private CallLogEntryAdapter     mAdapter;
    
    private Handler 				mHandler;
    private OverscrollListView      mListView;
    private SpinnerOverlay          mSpinner;

    private boolean                 mIsRefreshing = false;
    private Object                  mIsRefreshingLock = new Object();
    private long                    mRefreshStarted = 0L;

   
    /**
     * Called before onResume(). Expects a lookup key and a display name in the extras
     * of the Intent; finishes the activity if either is missing or invalid.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recent);
        
        Intent intent = getIntent();
        mLookupKey = intent.getStringExtra(EXTRA_CALL_LOG_KEY);
        mDisplayName = intent.getStringExtra(EXTRA_CALL_LOG_DISPLAY_NAME);
        
        // The null check must come first because every later use of mLookupKey calls startsWith
        // without checking. This includes onCreateLoader and the click handler, so they rely on
        // this gate having passed.
        if((mLookupKey == null) || (!mLookupKey.startsWith("id:") && !mLookupKey.startsWith("msisdn:") && !mLookupKey.startsWith("ucid:"))) {
            Log.e(LOG_TAG, "Invalid lookup key: " + mLookupKey + ", terminating activity.");
            finish();
            return;
        }
        
        // There is no return after finish here. Instead, all remaining setup sits in the else
        // branch, so a missing name leaves the handler, adapter and loader uncreated.
        if(mDisplayName == null) {
        	Log.e(LOG_TAG, "No display name provided. Terminating activity.");
        	finish();
        }
        else {
	        mHandler = new Handler();
	        
	        // The top bar fragment must exist in R.layout.recent, because it is used at once
	        // without a null check and addOverflowItems also needs mTopBarFragment to be set.
	        mTopBarFragment = (TopBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_recent_topbar);
	        mTopBarFragment.setTopBarText(getString(R.string.main_listgroup_calllog));
	        addOverflowItems();
	
	        mListView = (OverscrollListView) findViewById(R.id.recent_list);
	        mAdapter  = new CallLogEntryAdapter(this);
	        mListView.setAdapter(mAdapter);
	        // initLoader builds the loader through onCreateLoader with this activity as the
	        // callback target, and onResume later restarts it.
	        getSupportLoaderManager().initLoader(LOADER_ID_CALL_LOGS, null, this);
	        
	        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
			    // The clicked position is ignored: every row belongs to the same party, so any row
			    // opens the same contact. Keys of the "msisdn:" or "ucid:" kind do nothing on
			    // click.
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			    {
			        if (mLookupKey.startsWith("id:")) {
			            // replace removes every occurrence of the prefix text, so "id:42" becomes
			            // "42".
			            String userId = mLookupKey.replace("id:", "");
			            Log.i(LOG_TAG, "Preparing to show user page for " + userId);
	
			            Bundle b = new Bundle();
			            // UserActivity reads this one-element array as its list of contact IDs to
			            // page through.
			            b.putStringArray(UserActivity.EXTRA_CONTACT_ID_LIST, new String[] { userId });
	
			            Intent intent = ActivityTransitionManager.getInstance().makeTransition(RecentActivity.this,
			                "SCREEN_CONTACT_DETAILS", null, b);
	
			            ApplicationManager.getInstance().triggerIntent(intent, true);
			        }
			    }
	        });
	        
	        TextView header = (TextView) findViewById(R.id.recent_header);
	        // The header is built from the resource text, a space, the display name and a colon.
	        header.setText(getString(R.string.call_log_for) + " " + mDisplayName + ":");
	        header.setTextSize(16);
	        header.setTextColor(Color.parseColor(Branding.USER_LIST_TEXT_COLOUR));
	        
	        
        } // mDisplayName != null
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, Branding.FACEBOOK_APP_ID);
        
        // A restart throws away the previous loader and runs the query again. This makes call-log
        // changes that happened while the screen was hidden show up on return.
        getSupportLoaderManager().restartLoader(LOADER_ID_CALL_LOGS, null, this);
    }

    // ---------------------------------------------------------------------  action bar
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_uc_no_keypad, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(ActivityCommonUtils.onOptionsItemSelected(this, item)) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Set up the menu items available in the overflow menu on the top bar, unless we have a hard menu
     * button in which case the action bar menu will have already been added by <pre>onCreateOptionsMenu</pre>
     */
    private void addOverflowItems() {
        // Devices with a hardware menu key get their menu from onCreateOptionsMenu instead, so the
        // top-bar overflow items are added only when that key is absent.
        if(!Device.doesDeviceHaveHardwareMenuKey(getApplicationContext())) {
            List<OverflowMenuItem> overflowItems = TopBarFragment.addCommonOverflowItems(this, true, true, false);
            mTopBarFragment.setOverflowItems(overflowItems);
        }
    }
    
    // ---------------------------------------------------------------------  loader
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "";
        String[] selectionArgs = null;

        // The three branches match the three prefixes accepted in onCreate, so one of them always
        // sets both the selection and its argument. For example, "msisdn:12345" becomes the
        // selection msisdn=? with the argument "12345".
        if (mLookupKey.startsWith("id:")) {
            selectionArgs = new String[]{ mLookupKey.replace("id:", "") };
            selection = "contact_id=?";
        }
        else if(mLookupKey.startsWith("msisdn:")) {
            selectionArgs = new String[]{ mLookupKey.replace("msisdn:", "") };
            selection = "msisdn=?";
        }
        else if(mLookupKey.startsWith("ucid:")) {
            selectionArgs = new String[]{ mLookupKey.replace("ucid:", "") };
            // A UCID lookup matches only entries with no linked contact, since entries that do
            // have a contact are found through the "id:" form.
            selection = "ucid=? AND contact_id IS NULL";
        }
        
        Log.d(LOG_TAG, "onCreateLoader " + selection + " with " + Arrays.toString(selectionArgs));
        
        return new CursorLoader(
            this,
            UCContentProvider.CONTENT_URI_CALL_LOGS,
            null,
            selection,
            selectionArgs,
            "start_ts DESC"
        ); 
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.i(LOG_TAG, "Loaded call log list: " + cursor.getCount() + " entries.");

        // mAdapter is still null if onCreate finished early, so the cursor is not handed on in
        // that case.
        if(mAdapter != null) {
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(mAdapter != null) {
            // Passing null detaches the old cursor before the loader releases it, so the adapter
            // never reads a cursor that is no longer valid.
            mAdapter.swapCursor(null);
        }
    }    
}
