/*
 * Runs the main swipeable screen: a pager whose first three pages are fixed (settings, recent
 * activity, all contacts), followed by one page per contact group read from the content provider
 * and a final page for creating a group. A cursor loader fills mGroups, and the inner pager
 * adapter works out page count, titles, stable ids and fragment positions from that list, so every
 * group change has to go through mGroups and then notifyDataSetChanged. Long clicks put one page
 * into a select mode tracked by mPageInSelectMode. The bottom bar callbacks then delete contacts,
 * edit group membership or start group chats and calls, and deselectPage leaves that mode. Sync
 * broadcasts toggle a full-screen wait view, and onUCResume registers the receiver and call
 * overlay that onUCPause removes.
 */
package com.zalralix.telephony.uc.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.User;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils.MultipleNumberResolution;
import com.zalralix.telephony.uc.activity.base.UCActionBarActivity;
import com.zalralix.telephony.uc.adapters.ContactListDialogAdapter.UnifiedContactAndNumber;
import com.zalralix.telephony.uc.adapters.NewFragmentStatePagerAdapter;
import com.zalralix.telephony.uc.adapters.UserlistExpandableAdapter.GroupType;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.calllogs.CallLogEntrySummary;
import com.zalralix.telephony.uc.calllogs.CallLogManager;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.contacts.ContactGroup;
import com.zalralix.telephony.uc.contacts.ContactGroup.GroupSyncState;
import com.zalralix.telephony.uc.contacts.DetailedUnifiedContact;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.contacts.UserFilter;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.fragments.ContactListCreateFragment;
import com.zalralix.telephony.uc.fragments.ContactListDialogFragment;
import com.zalralix.telephony.uc.fragments.ContactListFragment;
import com.zalralix.telephony.uc.fragments.CreateGroupChatFragment;
import com.zalralix.telephony.uc.fragments.RecentActivityFragment;
import com.zalralix.telephony.uc.fragments.SearchFragment;
import com.zalralix.telephony.uc.fragments.SearchFragment.SearchableEntry;
import com.zalralix.telephony.uc.fragments.SettingsFragment;
import com.zalralix.telephony.uc.glow.im.ChatLogEntrySummary;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.GlowRequest;
import com.zalralix.telephony.uc.glow.im.RetryingGlowListener;
import com.zalralix.telephony.uc.glow.im.Room;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.service.BackgroundVoipService;
import com.zalralix.telephony.uc.services.amdocs.GalContact;
import com.zalralix.telephony.uc.sync.SyncManager;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread.InterruptedReason;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread.SyncState;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread.SyncStateChangeListener;
import com.zalralix.telephony.uc.ucapi.contactsv2.EditContactV2;
import com.zalralix.telephony.uc.ucapi.contactsv2.EditContactV2.EditContactListener;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2Storage;
import com.zalralix.telephony.uc.uielements.CallStatusOverlay;
import com.zalralix.telephony.uc.uielements.EditDialogFragment;
import com.zalralix.telephony.uc.uielements.SpinnerOverlay;
import com.zalralix.telephony.uc.uielements.ToggleableViewPager;
import com.zalralix.telephony.uc.util.SoundsManager;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UIUtilities.OnAlertClickListener;
import com.zalralix.telephony.uc.util.UserActionUtilities;
import com.zalralix.telephony.uc.voip.Conference;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.Request;
import com.dorranor.glowclient.response.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Main screen: a pager with the settings page, the recent activity page, the full contact list
 * and one page per contact group, followed by a page for creating a new group.
 */
public class MainListsActivity extends UCActionBarActivity implements ContactListFragment.OnContactListFragmentListener, EditDialogFragment.OnEditListener,
                                                                        RecentActivityFragment.OnRecentActivityFragmentListener, ContactListCreateFragment.OnContactListCreateFragmentListener,
                                                                        ContactListDialogFragment.OnContactListDialogFragmentListener,  LoaderManager.LoaderCallbacks<Cursor>, 
                                                                        ContactListFragment.OnBottomBarListener, CreateGroupChatFragment.OnCreateGroupChatListener,
                                                                        SearchFragment.SearchFragmentListener {

    public static final String LOG_TAG = "UCActivity";

    private static final String KEY_SHOWN_TUTORIAL = "shown_tutorial";
    /**
     * Marker for mPageInSelectMode meaning no page is in select mode; it is negative, so it never
     * equals a real page index.
     */
    private static final int PAGE_UNDEFINED = -1;
    /**
     * Indices of the fixed pages; group pages start right after them, at TOTAL_STATIC_PAGES.
     */
    private static final int PAGE_SETTING_ACTIVITY = 0;
    private static final int PAGE_RECENT_ACTIVITY = 1;
    private static final int PAGE_CONTACT_LIST = 2;

    public static final String ADD_GROUP_TAG = "add_group_fragment";
    private static final String ADD_USER_GROUP_LIST_TAG = "add_user_group_list_fragment";
    private static final String EDIT_GROUP_NAME_TAG = "edit_group_name_fragment";

    /**
     * Count of fixed pages before the first group page: the group at mGroups index i is shown at
     * page i + 3. The value is also used as the pager's offscreen page limit.
     */
    private static final int TOTAL_STATIC_PAGES = 3;
    /**
     * Item id for the trailing create-group page, kept apart from the fixed pages' ids 0 to 2 so
     * the adapter can tell the pages apart when positions shift.
     */
    private static final long PAGE_ID_NEW_GROUP = 1000;
    private static final int LOADER_ID_GROUP_NAMES = 1100;

    /**
     * Built in onUCCreate for the two SyncManager actions and used only when the receiver is
     * registered in onUCResume.
     */
    private IntentFilter mSyncFilter;
    /**
     * Points at the wait view while it is shown and is null otherwise; hideWaitScreen uses this to
     * decide whether the action bar must be shown again.
     */
    private View mWaitScreen;
    /**
     * Follows sync progress: a syncing broadcast updates the wait screen with its percentage, and
     * a finished broadcast refreshes the lists and removes the wait screen.
     */
    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code extra is only logged here; -100 is what gets printed when the extra
            // is absent.
            Log.d(LOG_TAG, "Got " + intent.getAction() + " with " + intent.getIntExtra("com.zalralix.telephony.uc.sync.SyncManager.EXTRA_PERCENT", 0) + " / " + intent.getIntExtra("com.zalralix.telephony.uc.sync.SyncManager.EXTRA_RESULT_CODE", -100));

            if ("com.zalralix.telephony.uc.sync.SyncManager.ACTION_SYNCING".equals(intent.getAction())) {
                final int percent = intent.getIntExtra("com.zalralix.telephony.uc.sync.SyncManager.EXTRA_PERCENT", 0);

                // View changes are posted with runOnUiThread, so they run on the main thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        displayWaitScreen(percent);
                    }
                });
            } else if ("com.zalralix.telephony.uc.sync.SyncManager.ACTION_SYNC_FINISHED".equals(intent.getAction())) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        
                        // getCount is at least four once the adapter exists, so this check mainly
                        // guards a null adapter. Existing fragments are refreshed, but none are
                        // created here.
                        if (mAdapter != null && mAdapter.getCount() > PAGE_CONTACT_LIST) {
                            // The recent page is refreshed first and then the all-contacts page,
                            // each only if its fragment already exists.
                            Fragment recentFragment = mAdapter.getExistingItem(PAGE_RECENT_ACTIVITY);

                            if (recentFragment != null && recentFragment instanceof RecentActivityFragment) {
                                RecentActivityFragment f = (RecentActivityFragment) recentFragment;

                                f.refreshList();
                            }
                            
                            Fragment contactListFragment = mAdapter.getExistingItem(PAGE_CONTACT_LIST);
                            
                            if (contactListFragment != null && contactListFragment instanceof ContactListFragment) {
                                Log.d(LOG_TAG, "Refreshing " + contactListFragment);                                
                                ContactListFragment f = (ContactListFragment) contactListFragment;                                
                                f.refreshList();
                            }
                        }

                        // Runs whether or not any list was refreshed, so the main layout comes
                        // back even when the adapter is null.
                        hideWaitScreen();                                                                            
                    }
                });
            }

        }
    };
    /**
     * Reacts only to the list display mode key; changes to any other preference are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if (key.equals(getString(R.string.settings_key_list_display_mode))) {
                Log.d(LOG_TAG, "List mode preference changed");
                // Clearing the groups removes every group page until the loader delivers the list
                // again. Posted, as the settings page may write the setting while it is created.
                mPager.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.invalidateFragments();
                    }
                });
            }

        }
    };
    

    /**
     * Intent actions and extras read by handleIntent; a call-back intent needs both the user id
     * and the user name extras before a call is placed.
     */
    public static final String ACTION_CALL_BACK = "com.zalralix.telephony.uc.activity.UCActivity.CALL_BACK";
    public static final String EXTRA_CALL_BACK_USER_ID = "user_id";
    public static final String EXTRA_CALL_BACK_USER_NAME = "user_name";
    public static final String ACTION_SHOW_SETTINGS = "com.zalralix.telephony.uc.activity.UCActivity.SHOW_SETTINGS";
    public static final String ACTION_SHOW_TAB = "com.zalralix.telephony.uc.activity.UCActivity.SHOW_TAB";
    public static final String SET_NUMBER = "set_number";

    
    /**
     * Group action codes passed to doGroupAction and onStartGroupChatClick; the VOIP code falls
     * through to the video branch with a voice call type.
     */
    public static final int GROUP_CHAT_OPTION_CHAT = 0;
    public static final int GROUP_CHAT_OPTION_VOIP = 1;
    public static final int GROUP_CHAT_OPTION_VIDEO = 2;
    public static final int INDEX_CLEAR_RECENT_HISTORY = 0;
    public static final int INDEX_ADD_CONTACT = 1;
    public static final Handler sRefreshHandler = new Handler();

    /**
     * Column count handed to every ContactListFragment the adapter creates.
     */
    private static final int NUMBER_USERS_PER_GRID_ROW = 3;
        
    
    /**
     * Pager adapter whose page list is derived from mGroups on each call.
     */
    private MainListFragmentStatePagerAdapter mAdapter;
    /**
     * Index of the page currently in select mode, or PAGE_UNDEFINED. Only one page holds select
     * mode at a time, and changing page, pressing Back or cancelling clears it through
     * deselectPage.
     */
    private int mPageInSelectMode = PAGE_UNDEFINED;
    private ToggleableViewPager mPager;
    /**
     * Groups shown after the fixed pages, in display order. onLoadFinished replaces the whole
     * list, and invalidateFragments and onLoaderReset empty it.
     */
    private List<ContactGroup> mGroups = new ArrayList<ContactGroup>();
    
    
    // Overlays
    private SpinnerOverlay mConnectingMessage;
    private SpinnerOverlay mSpinner;
    private CallStatusOverlay mCallStatusOverlay;
    
    /**
     * Set once onNoRecentActivity has moved the pager, or the settings were asked for, so it is not forced again.
     */
    private boolean mHasPageBeenForced = false; // If the pager has already been forced to the contact list page.

    @Override
    public void onUCCreate(Bundle savedInstanceState) {

        // Before Honeycomb the plain window title is turned off; newer versions skip this call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The filter matches both sync actions the receiver handles.
        mSyncFilter = new IntentFilter("com.zalralix.telephony.uc.sync.SyncManager.ACTION_SYNCING");
        mSyncFilter.addAction("com.zalralix.telephony.uc.sync.SyncManager.ACTION_SYNC_FINISHED");

        setContentView(R.layout.main_lists);

        getSupportActionBar().setLogo(getResources().getDrawable((R.drawable.action_bar_logo)));        
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        mAdapter = new MainListFragmentStatePagerAdapter(getSupportFragmentManager());

        mPager = (ToggleableViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Keeps up to three pages on each side of the current one attached, so the fixed pages'
        // fragments stay alive while nearby pages are shown.
        mPager.setOffscreenPageLimit(TOTAL_STATIC_PAGES);

        CirclePageIndicator cpi = (CirclePageIndicator) findViewById(R.id.pager_circles);
        cpi.setBackgroundColor(Color.WHITE);
        cpi.setFillColor(Color.BLACK);
        cpi.setStrokeColor(getResources().getColor(R.color.circle_page_indicator_bg));
        cpi.setPageColor(getResources().getColor(R.color.circle_page_indicator_bg));
        cpi.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        // The circle indicator is attached without its own page listener; the title indicator's
        // listener below forwards selection and scroll events to it, so both indicators follow a
        // single source.
        cpi.setViewPagerWithoutCallbacks(mPager);
        
        TitlePageIndicator tpi = (TitlePageIndicator) findViewById(R.id.pager_titles);
        tpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Moving away from the page that is in select mode ends select mode on that page
                // before the new page is set up.
                if (mPageInSelectMode != PAGE_UNDEFINED && mPageInSelectMode != position) {
                    deselectPage(mPageInSelectMode);
                }

                Log.d(LOG_TAG, "onPageSelected " + position);
                setupPage(position);                
                CirclePageIndicator cpi = (CirclePageIndicator) findViewById(R.id.pager_circles);
                cpi.onPageSelected(position);                
                // Rebuilds the menu because the settings action is hidden only on the settings
                // page.
                supportInvalidateOptionsMenu();
            }


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                CirclePageIndicator cpi = (CirclePageIndicator) findViewById(R.id.pager_circles);
                cpi.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                CirclePageIndicator cpi = (CirclePageIndicator) findViewById(R.id.pager_circles);
                cpi.onPageScrollStateChanged(state);
            }
        });
        tpi.setOnCenterItemClickListener(new TitlePageIndicator.OnCenterItemClickListener() {
            
            @Override
            public void onCenterItemClick(int position) {
                
                // Logs an error for a position at or beyond the adapter's count; the click itself
                // changes nothing.
                if (position >= TOTAL_STATIC_PAGES && position != mAdapter.getCount() - 1 && position >= mAdapter.getCount()) {
                    Log.e(LOG_TAG, "onCenterItemClick: Position " + position + " out of range of adapter size " + mAdapter.getCount());
                }
                
            }
        });

        tpi.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.None);
        tpi.setFooterColor(Color.WHITE);
        tpi.setBackgroundColor(Color.WHITE);
        tpi.setTextColor(0xFF808080);
        tpi.setSelectedColor(Color.BLACK);
        tpi.setViewPager(mPager);
        tpi.setNeighbourTitleVisibility(false);

        
        // Opens on the recent activity page; onNoRecentActivity may move to the contact list once
        // if there is nothing recent.
        mPager.setCurrentItem(PAGE_RECENT_ACTIVITY);

        // Starts the group-name cursor loader; its results arrive in onLoadFinished, which fills
        // mGroups and so the group pages.
        getSupportLoaderManager().initLoader(LOADER_ID_GROUP_NAMES, null, this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(mSharedPrefChangeListener);

        mConnectingMessage = (SpinnerOverlay) findViewById(R.id.connecting_overlay);
        mSpinner = (SpinnerOverlay) findViewById(R.id.loading_overlay);
        mCallStatusOverlay = (CallStatusOverlay) findViewById(R.id.call_status_overlay);
    }


    @Override
    public void onUCPause() {
        // Undoes the listener and receiver registrations made in onUCResume, and drops search
        // focus on the current page if that page is a contact list.
        BackgroundVoipService.removeBackgroundCallStatusListener(mCallStatusOverlay);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncReceiver);
        ContactListFragment f = mAdapter.getContactListFragment(mPager.getCurrentItem());
        if (f != null) {
            f.setSearchFocus(false);
        }

    }


    @Override
    public void onUCResume() {
        // Nothing below runs without stored login credentials.
        if (LoginManager.getInstance().hasLoginCredentials()) {
            LoginV2Storage storage = LoginV2.getDefaultLoginStorage(MainListsActivity.this);
            // A new user is sent to the tutorial only once, because the flag is cleared right
            // after. The rest of the resume setup is skipped on that pass.
            if (storage.isNewUser()) {
                Intent intent = ActivityTransitionManager.getInstance().makeTransition(this, "SCREEN_TUTORIAL", null, null);
                ApplicationManager.getInstance().triggerIntent(intent, true);
                storage.setNewUser(false);
                
            } else {
                BackgroundVoipService.addBackgroundCallStatusListener(mCallStatusOverlay);
                
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSyncReceiver, mSyncFilter);
    
                // Shows or hides the wait screen from SyncManager's current state, since the
                // receiver is unregistered while the activity is paused.
                if (SyncManager.getInstance().isSyncing()) {
                    displayWaitScreen(SyncManager.getInstance().getProgress());
                } else {
                    hideWaitScreen();
                }
    
                // handleIntent clears the intent after acting on it, so a later resume does not
                // replay the same action.
                if (getIntent() != null) {
                    handleIntent(getIntent());
                }
    
                // Restarting the loader re-queries the group names on each resume.
                getSupportLoaderManager().restartLoader(LOADER_ID_GROUP_NAMES, null, this);
                                
                // Select mode survives a pause, so the bottom bar is shown again for the current
                // page. The second and third flags are true on group pages and false on the
                // all-contacts page.
                if (mPageInSelectMode != PAGE_UNDEFINED) {
                    Fragment f = mAdapter.getExistingItem(mPager.getCurrentItem());
                    if (f instanceof ContactListFragment) {
                        ContactListFragment contactFragment = (ContactListFragment) f;
                        contactFragment.showBottomLayout(true, mPageInSelectMode != PAGE_CONTACT_LIST,
                            (mPageInSelectMode != PAGE_CONTACT_LIST ? true : false), true, this);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Pairs with the registration in onUCCreate, so the preference listener lives as long as
        // the activity.
        prefs.unregisterOnSharedPreferenceChangeListener(mSharedPrefChangeListener);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Stores the new intent so the next onUCResume passes it to handleIntent.
        setIntent(intent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back while a page is in select mode only leaves select mode and consumes the key;
        // otherwise the default key handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                mPageInSelectMode != PAGE_UNDEFINED) {
            handled = true;
            deselectPage(mPageInSelectMode);
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        MenuInflater inflater = getMenuInflater();

        // Normal mode shows the logo and the main actions. Select mode swaps in a titled bar with
        // only a cancel action, which onOptionsItemSelected turns into onCancelGroupEdit.
        if (mPageInSelectMode == PAGE_UNDEFINED) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            inflater.inflate(R.menu.main_actions, menu);

            menu.findItem(R.id.action_settings).setVisible(mPager.getCurrentItem() == PAGE_SETTING_ACTIVITY ? false : true);

        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);            
            getSupportActionBar().setTitle(getString(R.string.contact_selection));
            inflater.inflate(R.menu.cancel_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Shared handling in ActivityCommonUtils is tried first, then cancel leaves select mode,
        // and anything else goes to the superclass.
        if (ActivityCommonUtils.onOptionsItemSelected(this, item)) {
            // No-op
        } else if (item.getItemId() == R.id.action_cancel) {
            onCancelGroupEdit();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Ends select mode: clears the selection and hides the bottom bar of the fragment at
     * mPageInSelectMode, then resets the marker and rebuilds the menu. The pos argument is only
     * logged. With PAGE_UNDEFINED the lookup gives null, so only the reset and the menu refresh
     * happen.
     */
    private void deselectPage(int pos) {
        Fragment f = mAdapter.getExistingItem(mPageInSelectMode);
        if (f instanceof ContactListFragment) {
            ContactListFragment contactFragment = (ContactListFragment) f;
            Log.i(LOG_TAG, "Deselecting page " + pos);
            contactFragment.clearSelectedUsers();
            contactFragment.showBottomLayout(false, true, true, true, null);
        }
        mPageInSelectMode = PAGE_UNDEFINED;
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Always makes the main layout visible, but shows the action bar again only if a wait view was
     * recorded, so a second call just re-shows the layout.
     */
    private void hideWaitScreen() {
        
        findViewById(R.id.main_lists_main_layout).setVisibility(View.VISIBLE);

        if (mWaitScreen != null) {
            Log.d(LOG_TAG, "Removing wait screen.");
            mWaitScreen.setVisibility(View.GONE);
            mWaitScreen = null;

            getSupportActionBar().show();            
            
        }
    }

    /**
     * A value of exactly 100 is ignored, so a finished sync never brings the wait view up. Any
     * other value hides the main layout and the action bar and sets the progress bar when the
     * layout has one.
     */
    private void displayWaitScreen(int percent) {

        if (percent != 100) {

            mWaitScreen = findViewById(R.id.wait_screen);
            mWaitScreen.setVisibility(View.VISIBLE);
            
            findViewById(R.id.main_lists_main_layout).setVisibility(View.GONE);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar_sync);
            if (progressBar != null) {
                progressBar.setProgress(percent);
            }

            getSupportActionBar().hide();
        }
    }
    
    /**
     * Returns 0 before the pager is created.
     */
    public int getCurrentPage() {        
        return mPager == null ? 0 : mPager.getCurrentItem();
    }

    /**
     * Acts on this activity's own actions and then clears the intent in every branch where an
     * action is present. CALL_BACK places a voice call only when both extras are set.
     * SHOW_SETTINGS jumps to the settings page and blocks the later forced move to the contact
     * list. Any other action, ACTION_SHOW_TAB included, is only cleared.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {

            if (action.equals(ACTION_CALL_BACK)) {
                Log.i(LOG_TAG, "Handle CALL_BACK intent");
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String userId = extras.getString(EXTRA_CALL_BACK_USER_ID);
                    String userName = extras.getString(EXTRA_CALL_BACK_USER_NAME);
                    if (userId != null && userName != null) {
                        UserActionUtilities.doVoipCall(this, null, userId, userName, true, PhoneCall.Type.VOICE);
                    }

                }
                setIntent(null);
            } else if (action.equals(ACTION_SHOW_SETTINGS)) {
                Log.i(LOG_TAG, "Handle ACTION_SHOW_SETTINGS intent");
                mPager.setCurrentItem(PAGE_SETTING_ACTIVITY);
                mHasPageBeenForced = true;
                setIntent(null);
            } else {
                setIntent(null);
            }
        }
    }
    
    /**
     * Logs an out-of-range position but still runs the switch. Only the recent page does any work:
     * it closes the keyboard of the current fragment when that fragment is a contact list.
     */
    private void setupPage(int position) {
        if (position < 0 || position >= mAdapter.getCount()) {
            Log.e(LOG_TAG, "setupPage on invalid pos: " + position);
        }        
        
        switch (position) {
        case PAGE_RECENT_ACTIVITY:            
            Fragment f = mAdapter.getExistingItem(mPager.getCurrentItem());
            if (f instanceof ContactListFragment) {
                ContactListFragment contactFragment = (ContactListFragment) f;
                contactFragment.dismissKeyboard();
            }
            break;
        case PAGE_CONTACT_LIST:
            break;
        default:
            break;            
        }
    }
    
    /**
     * Maps a pager position to a group without its members. With two groups, positions 3 and 4
     * give mGroups[0] and mGroups[1]. Position 5, the create page, gives a new untitled group with
     * a random id, marked SYNCED but not stored. Positions below 3 or above 5 give null.
     */
    private ContactGroup getLiteGroupForFragmentPosition(int fragmentPosition) {
        ContactGroup group = null;
        
        if (fragmentPosition >= TOTAL_STATIC_PAGES) {
            int groupIdIndex = fragmentPosition - TOTAL_STATIC_PAGES;
            // The bound is inclusive so that the index one past the last group yields the fresh
            // untitled group.
            if (groupIdIndex <= mGroups.size() && groupIdIndex >= 0) {
                if (groupIdIndex == mGroups.size()) {
                    Log.d(LOG_TAG, "Creating a new group for position " + fragmentPosition);
                    group = new ContactGroup(UUID.randomUUID().toString(), getString(R.string.untitled));
                    group.setSyncState(GroupSyncState.SYNCED);
                } else { 
                    group = mGroups.get(groupIdIndex);
                }
                            
            }
        }
        
        return group;
    }

    /**
     * Handles a click on a user -
     * toggles the selection if the page is in select mode, otherwise opens the user page
     */
    @Override
    public void onUnifiedContactClick(UnifiedContact unifiedContact, GroupType group) {
        
        // Acts only when the current page holds a contact list; in select mode on this page, a
        // click toggles the selection instead of opening anything.
        Fragment f = mAdapter.getExistingItem(mPager.getCurrentItem());
        if (f instanceof ContactListFragment) {
            ContactListFragment contactFragment = (ContactListFragment) f;
            if (mPageInSelectMode == mPager.getCurrentItem()) {
                contactFragment.toggleSelectedUser(unifiedContact);
            } else {
                // The user page receives every visible contact id plus the index to land on, so it
                // can page through the same list.
                List<UnifiedContact> ucs = contactFragment.getAllVisibleUnifiedContacts();
                String[] contactIds = new String[ucs.size()];                
                int selectedIndex = -1;
                
                // Is this list of the type where the first element of the uc should really be shown 
                // to the user (i.e. when user can't choose between elements of the list)
                boolean shouldTakeFirstEntry = group == GroupType.FAVOURITES || group == GroupType.MOST_CALLED;

                // Finds the clicked contact's index. On favourites and most-called lists the first
                // match wins; elsewhere each later match overwrites it, so the last one wins. If
                // the contact appears at 1 and 4, favourites give 1 and other lists give 4; with
                // no match the index falls back to 0.
                for (int i = 0; i < ucs.size(); i++) {
                    UnifiedContact uc = ucs.get(i);
                    contactIds[i] = uc.getContactId();
                    if (unifiedContact.equals(uc) && (!shouldTakeFirstEntry || (shouldTakeFirstEntry && selectedIndex == -1))) {
                        selectedIndex = i;
                    }
                }
                
                if (selectedIndex == -1) {                    
                    selectedIndex = 0;
                }

                Log.event(Log.EventTag.USER, "onClick,userPage," + unifiedContact.getContactId());
                Log.i(LOG_TAG, "Preparing to show user page for " + unifiedContact.getContactId() + " Index: " + selectedIndex + " arr size: " + contactIds.length);
                Bundle args = new Bundle();
                args.putInt("landing_contact_list_index", selectedIndex);
                args.putStringArray("unified_contact_id_list", contactIds);
                Intent intent = ActivityTransitionManager.getInstance().makeTransition(this, "SCREEN_CONTACT_DETAILS", null, args);                    
                ApplicationManager.getInstance().triggerIntent(intent, true);
            }
        }
    }

    @Override
    public void onUnifiedContactLongClick(final UnifiedContact unifiedContact, GroupType group) {
        // On the most-called list, a long click offers to reset that contact's call count to zero
        // instead of selecting the contact.
        if (group == GroupType.MOST_CALLED) {
            Log.i(LOG_TAG, "Showing option to clear call count for most called user.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = this.getString(R.string.mostcalled_reset);
            String message = this.getString(R.string.mostcalled_reset_description) + " " +
                    unifiedContact.getFullName() + "?";
            builder.setTitle(title);
            builder.setMessage(message);
            
            builder.setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ignore
                }
            });
            
            builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(LOG_TAG, "User cleared call count for : " + unifiedContact.getContactId());
                    UCApplication.getUCStore().setTimesCalled(unifiedContact.getContactId(), 0);
                }
            });
            
            AlertDialog alert = builder.create();

            // The dialog is shown only while isActive from the base class reports the activity as
            // active.
            if (isActive()) {
                alert.show();
            }
        } else {
            // On other lists, the first long click puts the current page into select mode with
            // this contact selected and shows the bottom bar. Further long clicks on that page
            // just toggle the selection.
            Fragment f = mAdapter.getExistingItem(mPager.getCurrentItem());
            if (f instanceof ContactListFragment) {
                ContactListFragment contactFragment = (ContactListFragment) f;
                if (mPageInSelectMode != mPager.getCurrentItem()) {
                    mPageInSelectMode = mPager.getCurrentItem();
                    Log.i(LOG_TAG, "Page " + mPageInSelectMode + " is now in select mode.");
                    contactFragment.toggleSelectedUser(unifiedContact);
                    contactFragment.showBottomLayout(true, mPageInSelectMode != PAGE_CONTACT_LIST,
                        (mPageInSelectMode != PAGE_CONTACT_LIST ? true : false), true, this);
                    supportInvalidateOptionsMenu();
                } else {
                    contactFragment.toggleSelectedUser(unifiedContact);
                }
            }
        }
    }

    @Override
    public void onGalUserClick(GalContact gal) {
        
    }

    @Override
    public void onGalUserLongClick(GalContact gal) {
        Log.i(LOG_TAG, "lClicked " + gal.getFullName());
    }

    @Override
    public void onRecentActivityCallLogSummaryItemClick(CallLogEntrySummary callLog) {
        Bundle args = new Bundle();
        // Opens the recent list screen for this call log, identified by its key and carrying its
        // name for display.
        args.putString(RecentActivity.EXTRA_CALL_LOG_KEY, callLog.getKey());
        args.putString(RecentActivity.EXTRA_CALL_LOG_DISPLAY_NAME, callLog.getName());
        Intent intent = ActivityTransitionManager.getInstance().makeTransition(this, "SCREEN_RECENT_LIST", null, args);
        ApplicationManager.getInstance().triggerIntent(intent, true);
    }

    /**
     * Handles a long click on the call log item -
     * asks whether to delete the call history
     */
    @Override
    public void onRecentActivityCallLogSummaryItemLongClick(final CallLogEntrySummary callLog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = this.getString(R.string.main_alert_deleterecentitle);
        String message = this.getString(R.string.main_alert_deleterecentext) + " " + callLog.getName() +
        " " + this.getString(R.string.main_alert_deleterecentext2);
        builder.setTitle(title);
        builder.setMessage(message);
        
        builder.setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignore
            }
        });
        
        builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(LOG_TAG, "User deleted call history : " + callLog.getKey());
                CallLogManager.getInstance().removeCallLogsFor(MainListsActivity.this, callLog);                
            }
        });
        
        AlertDialog alert = builder.create();

        if (isActive()) {
            alert.show();
        }
    }
    
    /**
     * Handles a click on the chat summary item -
     * triggers intent to open IM screen
     */
    @Override
    public void onRecentActivityChatSummaryItemClick(final ChatLogEntrySummary chatLog) {
        
        // Both branches open the same chat screen; only the second one, for rooms not in the
        // invited state, logs a user click event.
        if (chatLog.getLeaveState() == Room.LeaveState.INVITED_TO_ROOM) {
            Intent intent = UserActionUtilities.goToChatScreen(this, chatLog.getRoomId(), null, chatLog.getName(), null);
            ApplicationManager.getInstance().triggerIntent(intent, true);
        } else {
            Intent intent = UserActionUtilities.goToChatScreen(this, chatLog.getRoomId(), null, chatLog.getName(), null);
            Log.event(Log.EventTag.USER, "onClick,chatPage," + chatLog.getRoomId());
            ApplicationManager.getInstance().triggerIntent(intent, true);
        }
    }

    /**
     * Handles a long click on the chat summary item -
     * shows the options for the context menu
     */
    @Override
    public void onRecentActivityChatSummaryItemLongClick(final ChatLogEntrySummary chatLog) {
        String[] opts = getResources().getStringArray(R.array.recent_activity_contextual_options);
        
        // The two-option menu appears only for chats whose contact is missing or unrecognised and
        // whose room is absent or is a one-to-one room that is not a self chat. All other chats go
        // straight to the delete prompt.
        if ((chatLog.getUnifiedContact() == null || chatLog.getUnifiedContact().isUnrecognised()) &&
                (chatLog.getRoomId() == null || (GlowPathUtils.isOneToOneRoom(chatLog.getRoomId()) && !GlowPathUtils.isSelfChat(chatLog.getRoomId())))) {

            UIUtilities.showAlertSelection(this, getString(R.string.recent_activity_contextual_title), opts, true, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Option 0 deletes the chat summary and option 1 opens contact editing; these
                    // indices must match the order of recent_activity_contextual_options.
                    switch (which) {
                    case 0:
                        showDeleteChatSummary(chatLog);    
                        break;
                    case 1:
                        // Without a contact, the edit screen is started from the chat's name. With
                        // one, the stored contact is loaded and its send-contact JSON feeds the
                        // edit screen; an unknown contact id is logged and nothing opens.
                        if (chatLog.getUnifiedContact() == null) {
                            Log.d(LOG_TAG, "No associated UC for this chat log: " + chatLog.getName());
                            UserActionUtilities.goToEditContactActivity(getApplicationContext(), chatLog.getName());

                        } else {
                            UnifiedContact uc = UCApplication.getUCStore().getUnifiedContact(chatLog.getUnifiedContact().getContactId());
                            
                            if (uc == null) {
                                Log.e(LOG_TAG, "Cannot find uc in database: " + chatLog.getUnifiedContact());
                                break;
                            }
                            
                            JSONObject json = uc.getSendContactJSON();
                            
                            Log.d(LOG_TAG, "Associated UC for this chat log: " + chatLog.getName() + ". Injecting json " + json);
                            
                            if (json == null) {
                                Log.e(LOG_TAG, "Cannot create JSON for contact " + uc);
                            } else {
                                Bundle args = new Bundle();
                                Iterator<?> keys = json.keys();
                                // Only the value under the first key of that JSON is passed on, as
                                // a string extra; if the object has no keys, the edit screen opens
                                // without it.
                                if (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    Object obj = json.opt(key);
                                    
                                    if (obj != null) {
                                        args.putString("com.zalralix.telephony.uc.activity.EditContactActivity.contact_json", obj.toString());                                        
                                    }
                                }

                                Intent intent = ActivityTransitionManager.getInstance().makeTransition(MainListsActivity.this, "SCREEN_EDIT_CONTACT", null, args);
                                ApplicationManager.getInstance().triggerIntent(intent, true);
                            }
                        }
                        
                        break;
                    default:
                        break;
                    }
                }
            });
        } else {
            showDeleteChatSummary(chatLog);
        }
    }
    
    /**
     * Asks for confirmation, then removes the chat summary from the local store first and
     * afterwards asks the Glow server, with retries, to hide the room for the SIP user. Only a
     * failure is reported, as a toast posted to the UI thread.
     */
    private void showDeleteChatSummary(final ChatLogEntrySummary chatLog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = this.getString(R.string.main_alert_deleterecentitle);
        String message = this.getString(R.string.main_alert_deleterecentext) + " " + chatLog.getName() +
        " " + this.getString(R.string.main_alert_deleterecentext2);
        builder.setTitle(title);
        builder.setMessage(message);
        
        builder.setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignore
            }
        });
        
        builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(LOG_TAG, "User requesting to delete IM history : " + chatLog.getRoomId());
                UCApplication.getGlowStore().removeChatSummaryEntry(chatLog.getRoomId());
                
                GlowServer server = ((GlowConnection) ConnectionManager.getInstance().getConnection("GLOW_IM")).getGlowServer();                
                GlowRequest req = GlowPathUtils.createRequestForHidingRoom(LoginManager.getInstance().getSipUsername(), chatLog.getRoomId());
                RetryingGlowListener retryingListener = new RetryingGlowListener(server, req);
                retryingListener.send(new RetryingGlowListener.OnGlowRequestFinishListener() {

                    @Override
                    public void onComplete(GlowRequest glowRequest, Request request, Response response) {
                    
                    }

                    @Override
                    public void onFinish(GlowRequest glowRequest, Request request) {
                    
                    }

                    @Override
                    public void onFailed(GlowRequest glowRequest, Request request) {
                        Log.e(LOG_TAG, "Glow request failed: Couldn't sync hiding room");
                        
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {                                
                                UIUtilities.showToast(MainListsActivity.this, Toast.LENGTH_LONG, R.string.sync_across_devices_error);
                            }
                        });
                    }
                });                
            }
        });
        
        AlertDialog alert = builder.create();
        
        if (isActive()) {
            alert.show();
        }
    }

    
    @Override
    public void onSearchTextChanged(String text) {
        // Ignore
    }

    
    @Override
    public void onNoRecentActivity() {
        // Moves to the contact list at most once, and not at all after a settings intent has set
        // the flag.
        if (!mHasPageBeenForced) {
            mPager.setCurrentItem(PAGE_CONTACT_LIST, true);
            mHasPageBeenForced = true;
        }
    }

    @Override
    public void onSubmit(String tagName, String text) {
        // Handles only the group-name edit dialog: the current page's group is renamed, marked
        // NEEDS_SYNC, stored and synced. A missing group id or an unknown group is logged and the
        // edit is dropped.
        if (tagName.equals(EDIT_GROUP_NAME_TAG)) {
            Fragment f = mAdapter.getExistingItem(mPager.getCurrentItem());

            if (f instanceof ContactListFragment) {
                ContactListFragment contactFragment = (ContactListFragment) f;
                final String groupId = contactFragment.getGroupId();
                
                if (groupId == null) {
                    Log.e(LOG_TAG, "Null group ID when submitting group name change.");
                } else {
                    ContactGroup group = UCApplication.getUCStore().getContactGroup(groupId);
                    
                    if (group == null) {
                        Log.e(LOG_TAG, "Group ID " + groupId + " did not resolve to a known group.");
                        
                    } else {
                        group.setGroupName(text);
                        group.setSyncState(GroupSyncState.NEEDS_SYNC);

                        UCApplication.getUCStore().storeContactGroup(
                            group, false);
                        syncGroup(group);
                    }
                }
                
            }
        }
        
    }

    @Override
    public void onCancel(String tagName) {
        // Ignore
    }

    @Override
    public void onFinish(String tagName) {
        // Ignore
    }

    @Override
    public void onAddUserClick() {
        // On the all-contacts page this opens a blank contact editor. On a group page it opens a
        // picker dialog that excludes the group's visible members. Any existing picker with the
        // same tag is removed first, so only one stays attached.
        Fragment f = mAdapter.getExistingItem(mPager.getCurrentItem());
        if (!(f instanceof ContactListFragment)) {
            Log.e(LOG_TAG, "onAddUserClick - The fragment being viewed is not a contact list fragment.");

        } else if (mPager.getCurrentItem() == PAGE_CONTACT_LIST) {
            Intent intent = ActivityTransitionManager.getInstance().makeTransition(this, "SCREEN_EDIT_CONTACT", null, null);
            ApplicationManager.getInstance().triggerIntent(intent, true);
            
        } else {
            ContactListFragment contactFragment = (ContactListFragment) f;
            List<UnifiedContact> contacts = contactFragment.getAllVisibleUnifiedContacts();
            Log.d(LOG_TAG, "onAddUserClick " + contactFragment.getGroupId());
            
            String[] contactIdsToExclude = new String[contacts.size()];
            for (int i = 0; i < contacts.size(); i++) {
                UnifiedContact uc = contacts.get(i);
                contactIdsToExclude[i] = uc.getContactId();
            }
            
            Fragment addContactListFragment = getSupportFragmentManager().findFragmentByTag(ADD_USER_GROUP_LIST_TAG);
            if (addContactListFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(addContactListFragment).commit();
            }
            
            addContactListFragment = ContactListDialogFragment.newInstance(false, new UserFilter(null, null, null), null, contactIdsToExclude,
                null, true, true, true, false, null, null, false, false, false);
            getSupportFragmentManager().beginTransaction().add(addContactListFragment, ADD_USER_GROUP_LIST_TAG).commit();            
        }
    }

    @Override
    public boolean onContactListDialogUnifiedContactClick(String tagName, UnifiedContact unifiedContact) {
        return false;
    }

    @Override
    public void onContactListDialogSubmit(String tagName, Collection<UnifiedContactAndNumber> contacts) {
        // Adds the picked contacts to the current page's group, creating an untitled group with
        // that id when the store has none, then marks it NEEDS_SYNC, stores it, syncs it and
        // refreshes the page.
        if (tagName.equals(ADD_USER_GROUP_LIST_TAG)) {
            Fragment f = mAdapter.getExistingItem(mPager.getCurrentItem());

            if (!(f instanceof ContactListFragment)) {
                Log.e(LOG_TAG, "onSubmit - The fragment being viewed is not a contact list fragment.");
                return;
            }

            ContactListFragment contactFragment = (ContactListFragment) f;
            String groupId = contactFragment.getGroupId();
            Log.d(LOG_TAG, "onSubmit " + contacts.size() + " entries for group id " + groupId);
            
            if (groupId == null) {
                Log.e(LOG_TAG, "onSubmit - Cannot process added users because the fragment with the group ID is gone.");
                return;
            }
            
            ContactGroup group = UCApplication.getUCStore().getContactGroup(groupId);
            if (group == null) {
                // Creating a new group
                group = new ContactGroup(groupId, getString(R.string.untitled));
            }
    
            
            for (UnifiedContactAndNumber uc : contacts) {
                group.addContact(uc.getContact());
            }

            group.setSyncState(GroupSyncState.NEEDS_SYNC);
            UCApplication.getUCStore().storeContactGroup(group, true);
            syncGroup(group);
            contactFragment.refreshList();
        }
        
        // Picks from the create-group dialog start a group chat without a name, so doGroupAction
        // prompts for one.
        if (tagName.equals(ADD_GROUP_TAG)) {
            doGroupAction(GROUP_CHAT_OPTION_CHAT, contacts);
        }
        
    }


    /**
     * Deletes the selected contacts from the address book after confirmation. An empty set just
     * leaves select mode. Closing the dialog by either button also leaves select mode through
     * onDismiss.
     */
    private void showDeleteAlert(final HashSet<UnifiedContact> contacts) {
        if (contacts.size() == 0) {
            if (mPageInSelectMode != PAGE_UNDEFINED) {
                deselectPage(mPageInSelectMode);
            }
            return;
        }
        
        
        AlertDialog alert = UIUtilities.createAlert(
                this,
                getString(R.string.alert_warning),
            getString(R.string.alert_are_you_sure_delete_contacts),
            getString(R.string.yes),
            getString(R.string.no),
                null, new OnAlertClickListener() {
                    
                    @Override
                    public void onPositiveButtonClick(DialogInterface dialog) {
                        // The saving toast is posted to the UI thread before the delete request
                        // starts.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(MainListsActivity.this, getString(R.string.changes_saving), Toast.LENGTH_LONG).show();
                            }
                        });
                        
                        Log.i(LOG_TAG, "Deleting " + contacts.size() + " contacts from the address book...");
                        UnifiedContact[] contactsToDelete = contacts.toArray(new UnifiedContact[0]);
                        EditContactV2 editContact = 
                            new EditContactV2(getApplicationContext(), LoginManager.getInstance().getUcapiToken(),
                                LoginManager.getInstance().getCountryCode(getApplicationContext()), new EditContactListener() {

                                    @Override
                                    public void onFullContactDownloaded(DetailedUnifiedContact contact) {
                                    
                                    }

                                    @Override
                                    public void onError(int code, final String message) {
                                        
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast.makeText(MainListsActivity.this, message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        
                                        // Let's not keep them waiting any longer
                                        UCApplication.getContactSyncThread().notifyFor(InterruptedReason.SYNC);
                                    }

                                    @Override
                                    public void onContactEdited(UnifiedContact contact) {
                                        // After the edit succeeds, a listener waits for the
                                        // contact sync to end as SYNCED or FAILED_SYNC. It then
                                        // shows the deleted toast, plays the delete sound and
                                        // removes itself, so it fires only once.
                                        UCApplication.getContactSyncThread().addCallbackForSyncStateChange(new SyncStateChangeListener() {

                                            @Override
                                            public void onStateChange(SyncState state, InterruptedReason reason) {
                                                if (state == SyncState.SYNCED || state == SyncState.FAILED_SYNC) {
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(MainListsActivity.this, getString(R.string.contacts_deleted), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    
                                                    UCApplication.getContactSyncThread().removeCallbackForSyncStateChange(this);
                                                    UCApplication.getSoundsManager().play(SoundsManager.Sound.DELETE);
                                                }
                                            }
                                        }, false);
                                        // Let's not keep them waiting any longer
                                        UCApplication.getContactSyncThread().notifyFor(InterruptedReason.SYNC);
                                    }
                                });
                            // Sends the delete for every selected contact; the listener above
                            // reports the outcome.
                            editContact.deleteContacts(contactsToDelete);
                    }

                    @Override
                    public void onNegativeButtonClick(DialogInterface dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mPageInSelectMode != PAGE_UNDEFINED) {
                            deselectPage(mPageInSelectMode);
                        }
                    }
                });
        

        if (isActive()) {
            alert.show();
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        
        // Queries every row of the contact-lists info table; filtering and ordering happen in
        // onLoadFinished.
        return new CursorLoader(this, UCContentProvider.CONTENT_URI_CONTACT_LISTS_INFO, null, null, null, null);
                
    }

    /**
     * Rebuilds the group list from the cursor. Rows marked REQUEST_DELETE are skipped, the main
     * list with id "0" goes first, and the others keep cursor order. The new list replaces mGroups
     * before both the adapter and the title indicator are told, so page count and titles change
     * together.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(LOG_TAG, "onLoadFinished " + cursor.getCount());
        
        List<ContactGroup> newGroups = new ArrayList<ContactGroup>();
        
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            int idxName = cursor.getColumnIndexOrThrow("contact_list_name");
            int idxId = cursor.getColumnIndexOrThrow("contact_list_id");
            int idxSync = cursor.getColumnIndexOrThrow("contact_list_sync_state");
            
            GroupSyncState[] syncStates = GroupSyncState.values();
                    
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(idxName);
                String contactListId = cursor.getString(idxId);
                // The stored sync state is an enum ordinal, turned back into a GroupSyncState by
                // indexing values().
                GroupSyncState state = syncStates[cursor.getInt(idxSync)];

                if (state != GroupSyncState.REQUEST_DELETE) {
                    ContactGroup group = new ContactGroup(contactListId, name);
                    
                    // Each row advances the cursor in both branches, so skipped rows cannot stall
                    // the loop.
                    if (contactListId.equals("0")) {
                        // Main contact list
                        newGroups.add(0, group);
                    } else {
                        newGroups.add(group);
                    }
                    
                    cursor.moveToNext();
                } else {
                    cursor.moveToNext();
                }
            }
        }
        
        mGroups = newGroups;
        mAdapter.notifyDataSetChanged();
        
        TitlePageIndicator tpi = (TitlePageIndicator) findViewById(R.id.pager_titles);
        tpi.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the groups without notifying the adapter; the next onLoadFinished rebuilds them.
        mGroups.clear();
    }

    /**
     * Leaves select mode and marks the current page's group REQUEST_DELETE, then stores and syncs
     * it; onLoadFinished skips such rows, so the page goes away on the next load. Returns true
     * whenever the current page is a contact list, even if no group matched.
     */
    @Override
    public boolean onDeleteGroupClick() {
        boolean result = false;
        int pageIndex = mPager.getCurrentItem();

        ContactListFragment fragment = mAdapter.getContactListFragment(pageIndex);
        if (fragment != null) {
            deselectPage(pageIndex);
            ContactGroup liteGroup = getLiteGroupForFragmentPosition(pageIndex);
            if (liteGroup != null) {
    
                Log.d(LOG_TAG, "Deleting group " + liteGroup.getGroupId() + " Name: " + liteGroup.getGroupName() + " at page index " + pageIndex);
                ContactGroup group = UCApplication.getUCStore().getContactGroup(liteGroup.getGroupId());
                if (group == null) {
                    Log.e(LOG_TAG, "Group ID " + liteGroup.getGroupId() + " did not resolve to a known group.");
                } else {
                    group.setSyncState(GroupSyncState.REQUEST_DELETE);

                    // Store the request to delete and sync immediately
                    UCApplication.getUCStore().storeContactGroup(group, false);
                    syncGroup(group);
                }
    
            } else {
                Log.e(LOG_TAG, "onDeleteGroupClick for index " + pageIndex + " but no group found for this position.");
            }
            result = true;
        }
        
        
        
        return result;
    }

    /**
     * On the all-contacts page the selection goes to the address-book delete prompt. On a group
     * page the selected contacts are only removed from the group. Returns true only in the group
     * case.
     */
    @Override
    public boolean onDeleteContactsClick() {
        boolean result = false;
        int page = mPager.getCurrentItem();
        ContactListFragment fragment = mAdapter.getContactListFragment(page);
        if (fragment != null) {
            HashSet<UnifiedContact> contactsToDelete = fragment.getSelectedUsers();
            
            if (page == PAGE_CONTACT_LIST) {
                showDeleteAlert(contactsToDelete);
                
            } else {
                ContactGroup liteGroup = getLiteGroupForFragmentPosition(page);
    
                if (liteGroup != null) {
               
                    // Fetch the full group
                    ContactGroup group = UCApplication.getUCStore().getContactGroup(liteGroup.getGroupId());
                    
                    Log.d(LOG_TAG, "onDeleteContactsClick() Group sz: " + group.getContacts().size());
                    
                    // The index steps back after each removal so the member that slides into this
                    // slot is checked too. With members [A, B, C] and A and B selected: A goes at
                    // 0, i returns to 0, B goes, then C at 0 is kept.
                    for (int i = 0; i < group.getContacts().size(); i++) {
                        UnifiedContact groupMember = group.getContacts().get(i);
                        
                        if (contactsToDelete.contains(groupMember)) {
                           group.removeContact(groupMember);
                           i--;
                        }
                    }
                    
                    deselectPage(page);
                    
                   
                    group.setSyncState(GroupSyncState.NEEDS_SYNC);
                    UCApplication.getUCStore().storeContactGroup(group, true);
                    syncGroup(group);
                    
                    fragment.refreshList();
                    result = true;
                }
            }
        }
        
        return result;
    }

    @Override
    public boolean onCancelGroupEdit() {
        boolean handled = false;
        if (mPageInSelectMode != PAGE_UNDEFINED) {
            deselectPage(mPageInSelectMode);            
            handled = true;
        }
        
        return handled;
    }

    /**
     * Starts a group chat, voice call or video call with the current selection. An empty selection
     * just leaves select mode. Contacts that are not app users or have no ucids stop the action
     * with an alert listing them, and voice and video also stop above
     * Branding.MAX_VOIP_GROUP_USERS. Otherwise each contact is resolved to a single number before
     * doGroupAction runs.
     */
    @Override
    public boolean onStartGroupChatClick(final int type) {

        ContactListFragment fragment = mAdapter.getContactListFragment(mPager.getCurrentItem());
        boolean result = false;
        
        if (fragment != null) {

            // The selection is copied into a list and given its phone numbers by the store before
            // any checks.
            List<UnifiedContact> selectedUsers = UCApplication.getUCStore().addPhoneNumbers(new ArrayList<UnifiedContact>(fragment.getSelectedUsers()));
            
            if (selectedUsers.size() == 0) {
                if (mPageInSelectMode != PAGE_UNDEFINED) {
                    deselectPage(mPageInSelectMode);                
                }
                
            } else {
                ArrayList<UnifiedContact> nonUcUsers = new ArrayList<UnifiedContact>();
                // The index steps back after each removal, as in onDeleteContactsClick, so no
                // contact is skipped.
                for (int i = 0; i < selectedUsers.size(); i++) {                
                    if (!selectedUsers.get(i).isUcUser() || selectedUsers.get(i).getUcids().size() == 0) {
                        nonUcUsers.add(selectedUsers.get(i));
                        selectedUsers.remove(i);
                        i--;
                    } 
                }
                
                if (nonUcUsers.size() > 0) {
                    String msg = getString(R.string.contact_list_group_error_nonapp);
                    int max;
                    
                    // At most three names are listed: with five non-app users, three are named and
                    // the extra line reports the remaining two.
                    if (nonUcUsers.size() > 3) {
                        max = 3;
                    } else {
                        max = nonUcUsers.size();
                    }
                    
                    for (int i = 0; i < max; i++) {
                        msg += "\n" + " - " + nonUcUsers.get(i).getLabel();
                    }
                    
                    if (nonUcUsers.size() > 3) {
                        msg += "\n " + getString(R.string.contact_list_group_error_andmore, nonUcUsers.size() - 3);                    
                    }
                    
                    UIUtilities.showAlert(this, getString(R.string.contact_list_group_error), msg);
                    result = false;

                } else if ((type == GROUP_CHAT_OPTION_VIDEO || type == GROUP_CHAT_OPTION_VOIP) && selectedUsers.size() > Branding.MAX_VOIP_GROUP_USERS) {
                    String msg = getString(R.string.contact_list_group_error_toomany, Branding.MAX_VOIP_GROUP_USERS);                    
                    UIUtilities.showAlert(this, getString(R.string.contact_list_group_error), msg);
                    result = false;                    
                } else {
                    final LinkedList<UnifiedContactAndNumber> resolvedNumbers = new LinkedList<UnifiedContactAndNumber>();

                    // Loop until we have resolved all of the selected users
                    final LinkedList<UnifiedContact> toResolve = new LinkedList<UnifiedContact>(selectedUsers);
                    // Each run takes one contact from the queue and runs again from the
                    // number-picked callback, so contacts are resolved one after another even when
                    // a picker is shown. An empty queue ends the loop with doGroupAction.
                    Runnable resolutionLoop = new Runnable() {

                        @Override
                        public void run() {
                            UnifiedContact c =  toResolve.poll();
                            
                            if (c == null) {
                                // We're finished
                                doGroupAction(type, resolvedNumbers);
                            } else {
                                ActivityCommonUtils.resolveContactToSingleNumber(
                                    MainListsActivity.this, c, true, new MultipleNumberResolution() {                                        
                                    @Override
                                    public void onNumberPicked(UnifiedContact contact, PhoneNumber number) {
                                        resolvedNumbers.add(new UnifiedContactAndNumber(contact, number));
                                        run();
                                        
                                    }
                                });
                            }
                        }
                    };
                    resolutionLoop.run(); // Kick it off
                    // True means the action has started; doGroupAction may run later while a
                    // picker is still waiting.
                    result = true;
                }
                
            }
        }
        
        return result;
    }

    /**
     * Hands the group to GlowMessageSender with no listener, so sync results are not observed
     * here.
     */
    private void syncGroup(ContactGroup group) {
        GlowMessageSender.getInstance().syncGroup(group, null);        
    }

    /**
     * Asks for a group chat name and opens the new chat screen with it. An empty name reopens the
     * same prompt, and cancel does nothing.
     */
    private void promptForGroupChatName(final String[] recipients) {
        
        final EditText input = new EditText(this);
        
        new AlertDialog.Builder(this).setMessage(getString(R.string.group_please_enter_a_name)).setView(input).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = input.getText().toString();
                
                if (TextUtils.isEmpty(newName)) {
                    Log.w(LOG_TAG, "Empty group name text.");
                    promptForGroupChatName(recipients);
                } else {
                    Log.i(LOG_TAG, "Start group chat with new name: " + newName);
                    
                    final Intent intent = UserActionUtilities.goToNewChatScreen(MainListsActivity.this, null, recipients, newName, null);
                    ApplicationManager.getInstance().triggerIntent(intent, true);
                }
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Ignore
            }
        }).show();
        
        
    }
    private void doGroupAction(int groupChatOption, Collection<UnifiedContactAndNumber> users) {
        doGroupAction(groupChatOption, users, null);
    }
    
    /**
     * Chat builds the recipient list from each number's ucid and uses the given name or prompts
     * for one. Voice sets the call type and falls through to video, which builds User entries,
     * lets a Conference process them, attaches its user data if any and opens the call screen
     * without animation. Every path ends by leaving select mode.
     */
    private void doGroupAction(final int groupChatOption, Collection<UnifiedContactAndNumber> users, String name) {
        // Video is the default call type; only the voice option changes it before falling through.
        PhoneCall.Type type = PhoneCall.Type.VIDEO;
        switch (groupChatOption) {
        case GROUP_CHAT_OPTION_CHAT:
            String[] recipients = new String[users.size()];
            Iterator<UnifiedContactAndNumber> it = users.iterator();
            // The iterator is advanced in step with the index, and both run users.size() times, so
            // every element is read once.
            for (int i = 0; i < users.size(); i++) {
                recipients[i] = it.next().getNumber().getUcid(); 
            }
            
            if (TextUtils.isEmpty(name)) {
                promptForGroupChatName(recipients);
            } else {
                Log.i(LOG_TAG, "Start group chat with name: " + name);
                final Intent intent = UserActionUtilities.goToNewChatScreen(MainListsActivity.this, null, recipients, name, null);
                ApplicationManager.getInstance().triggerIntent(intent, true);            
            }
            break;
        case GROUP_CHAT_OPTION_VOIP:
            type = PhoneCall.Type.VOICE;
                 // Fall through intentional.
            case GROUP_CHAT_OPTION_VIDEO:                
                ArrayList<User> omUsers = new ArrayList<User>();
                for (UnifiedContactAndNumber uc : users) {
                    User thisOmUser = new User(uc.getNumber().getUcid(), uc.getContact().getFullName());
                    omUsers.add(thisOmUser);
                }
                
                Bundle args = new Bundle();
                args.putParcelableArrayList("users", omUsers);
                args.putSerializable("type", type);
        
                // The Conference processes the user list before its user data is read; a null
                // result adds no extra.
                Conference conf = new Conference(getApplicationContext(), omUsers);
                conf.process(null);
                
                String userData = conf.getUserData();
                if (userData != null) {
                    args.putString("com.zalralix.telephony.uc.CallActivity.extra_user_data", userData);
                }
                
                Intent callIntent = ActivityTransitionManager.getInstance().makeTransition(this, "SCREEN_VOIP", "com.zalralix.telephony.uc.CallActivity.CALL", args);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ApplicationManager.getInstance().triggerIntent(callIntent, true);        
                break;
            default:
                Log.w(LOG_TAG, "doGroupAction: Did not recognise groupChatOption");
                break;
        }
        
        // Called even when no page is in select mode; with PAGE_UNDEFINED it only resets the
        // marker and rebuilds the menu.
        deselectPage(mPageInSelectMode);
    }
        

    @Override
    public CharSequence onRequestUserText(UnifiedContact uc) {
        return null;
    }

    @Override
    public void onNewContactListClick() {
        
        // Replaces any existing create-group dialog, so a single instance is attached.
        Fragment addGroupFragment = getSupportFragmentManager().findFragmentByTag(ADD_GROUP_TAG);
        
        
        if (addGroupFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(addGroupFragment).commit();
        }
        
        addGroupFragment = CreateGroupChatFragment.newInstance(null, null);
        getSupportFragmentManager().beginTransaction().add(addGroupFragment, ADD_GROUP_TAG).commit();        
        
    }

    @Override
    public void onRecentActivityStartedRefresh() {
        // The spinner stays up from the recent page's refresh start until it reports the refresh
        // finished.
        mSpinner.show(R.string.refreshing_glow);
    }

    @Override
    public void onRecentActivityFinishedRefresh() {
        mSpinner.hide();        
    }
    
    /**
     * Builds every page from the fixed pages, mGroups and one trailing create page. Positions and
     * item ids are recomputed from mGroups on each call, so apart from the invalidation flag the
     * adapter keeps no page list of its own.
     */
    private class MainListFragmentStatePagerAdapter extends NewFragmentStatePagerAdapter {
        /**
         * Lets invalidateFragments force a new main contact list fragment on the next position
         * pass.
         */
        private boolean mIsMainContactListInvalidated = false;

        public MainListFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);

        }


        @Override
        public int getCount() {
            // Fixed pages, one page per group and the create page: with two groups that is 3 + 2 +
            // 1 = 6, pages 0 to 5.
            int count = TOTAL_STATIC_PAGES + mGroups.size() + 1;
            return count;
        }
        
        /**
         * Fixed pages and the last page get resource titles, and group pages use the group's name.
         * Any other position, or a group lookup that returns null, falls back to the generic page
         * title followed by the position number.
         */
        @Override
        public String getPageTitle(int pos) {
            String title;
            
            if (pos == PAGE_RECENT_ACTIVITY) {
                title = getString(R.string.main_listgroup_recents);
            } else if (pos == PAGE_CONTACT_LIST) {
                title = getString(R.string.main_listgroup_all);
            } else if (pos == PAGE_SETTING_ACTIVITY) {
                title = getString(R.string.main_settings);
                
            } else if (pos == getCount() - 1) {
                title = getString(R.string.main_listgroup_new_group);
                
            } else if (pos - TOTAL_STATIC_PAGES < mGroups.size()) {
                ContactGroup group = getLiteGroupForFragmentPosition(pos);                
                
                if (group != null) {
                    title = group.getGroupName();
                } else {
                    title = getString(R.string.page_title) + " " + pos;                    
                }                
                
            } else {
                title = getString(R.string.page_title) + " " + pos;
            }
            
            
            return title;
        }
        
        /**
         * Tells the pager where an existing fragment now belongs. Recent and settings stay put,
         * and the create fragment moves to the new last page. A group list follows its group id
         * through mGroups and is dropped with POSITION_NONE once the id is gone. Other objects
         * report POSITION_UNCHANGED.
         */
        @Override
        public int getItemPosition(Object object) {
            int pos = POSITION_UNCHANGED;
            
            if (object instanceof RecentActivityFragment) {
                pos = PAGE_RECENT_ACTIVITY;
                
            } else if (object instanceof SettingsFragment) {
                pos = PAGE_SETTING_ACTIVITY;
                
            } else if (object instanceof ContactListCreateFragment) {
                pos = mGroups.size() + TOTAL_STATIC_PAGES;

            } else if (object instanceof ContactListFragment) {
                String groupId = ((ContactListFragment) object).getGroupId();
                
                if (groupId != null) {
                    pos = POSITION_NONE;
                    
                    
                    for (int i = 0; i < mGroups.size(); i++) {
                        ContactGroup group = mGroups.get(i);
                        
                        if (groupId.equals(group.getGroupId())) {
                            // With groups [X, Y], the fragment for Y reports position 4.
                            pos = i + TOTAL_STATIC_PAGES;
                            break;
                        } 
                    }
                    
                    if (pos == POSITION_NONE) {
                        Log.d(LOG_TAG, "Returning POSITION_NONE for " + object + " as group list does not contain " + groupId);
                    }
                    
                } else {
                    // A ContactListFragment without a group id is the main contact list, so it
                    // stays at PAGE_CONTACT_LIST unless it was invalidated. The invalidation flag
                    // is cleared the first time this branch runs after invalidateFragments().
                    pos = PAGE_CONTACT_LIST;
                    if (mIsMainContactListInvalidated) {
                        mIsMainContactListInvalidated = false;
                        pos = POSITION_NONE;
                        Log.d(LOG_TAG, "Returning POSITION_NONE for " + object + " as it is the main contact list");
                    }
                }
                
            }
            
            return pos;
        }
        
        /**
         * Fixed pages use their index and the create page uses PAGE_ID_NEW_GROUP. A group page
         * uses the hashCode of its group id, so the id follows the group when its position
         * changes. Out-of-range positions are logged and fall back to the position.
         */
        @Override
        public long getItemId(int position) {
            long itemId;
            
            if (position == PAGE_SETTING_ACTIVITY || position == PAGE_RECENT_ACTIVITY || position == PAGE_CONTACT_LIST) {
                itemId = position;
            } else if (position == getCount() - 1) {
                 itemId = PAGE_ID_NEW_GROUP;
            } else {
                int groupPos = position - TOTAL_STATIC_PAGES;
                
                if (groupPos < 0 || groupPos >= mGroups.size()) {
                   Log.e(LOG_TAG, "getItemId for position " + position + " but groups are " + Arrays.toString(mGroups.toArray(new ContactGroup[0])));
                   itemId = position;
                } else {
                    
                    itemId = mGroups.get(groupPos).getGroupId().hashCode();
                }
            }
            
            return itemId;
        }

        
        /**
         * Emptying mGroups shrinks the adapter to the fixed pages plus the create page. Group
         * fragments then report POSITION_NONE and the main list is dropped once, until
         * onLoadFinished supplies groups again.
         */
        public void invalidateFragments() {
            mGroups.clear();
            mIsMainContactListInvalidated = true;
            notifyDataSetChanged();
        }

        /**
         * Returns the existing fragment at that position if it is a contact list, otherwise null;
         * no fragment is created.
         */
        public ContactListFragment getContactListFragment(int position) {
            Fragment f = getExistingItem(position);

            if (!(f instanceof ContactListFragment)) {
                Log.d(LOG_TAG, "getCurrentContactListFragment() - The fragment being viewed is not a contact list fragment.");
                f = null;

            } else {
                f = (ContactListFragment) f;
            }

            return (ContactListFragment) f;
        }
        

        /**
         * Out-of-range positions give null; otherwise the base adapter's getExistingFragment
         * result is returned.
         */
        public Fragment getExistingItem(int position) {
            if (position < 0 || position >= getCount()) {
                return null;
            }
            
            Fragment f = (Fragment) getExistingFragment(position);
            return f;
        }

        /**
         * Creates the fragment for a position: the fixed pages first, then the create page at the
         * slot after the last group, and otherwise a group list for that position's group id. The
         * main list is built with a null group id, which getItemPosition relies on to recognise
         * it.
         */
        @Override
        public Fragment getItem(int position) {
            
            Fragment f;
            
            if (position == PAGE_RECENT_ACTIVITY) {
                f = new RecentActivityFragment();
                
            } else if (position == PAGE_SETTING_ACTIVITY) {
                f = new SettingsFragment();
                
            } else if (position == PAGE_CONTACT_LIST) {
                f = ContactListFragment.newInstance(true, false, NUMBER_USERS_PER_GRID_ROW, true, null);
                
            } else if (position == mGroups.size() + TOTAL_STATIC_PAGES) {
                f = ContactListCreateFragment.newInstance();

            } else {
                ContactGroup group = getLiteGroupForFragmentPosition(position);
                
               f = ContactListFragment.newInstance(true, false, NUMBER_USERS_PER_GRID_ROW, true, (
                    group != null ? group.getGroupId() : null));
            }

            return f;
        }
    }


    @Override
    public boolean onSearchSubmit(SearchableEntry entry) {
        // Search picks are handled entirely by ActivityCommonUtils.
        return ActivityCommonUtils.handleSearchSelection(getApplicationContext(), entry);
    }


    @Override
    public void onDismissed() {
    
    }


    @Override
    public void onCreateGroupChatSubmit(String tagName, String groupName, Collection<UnifiedContactAndNumber> contacts) {
        // Only the create-group dialog's submit starts a chat, named with the entered group name;
        // an empty name makes doGroupAction prompt for one.
        if (tagName.equals(ADD_GROUP_TAG)) {
            doGroupAction(GROUP_CHAT_OPTION_CHAT, contacts, groupName);
        }
                
    }
}
