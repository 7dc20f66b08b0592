/*
 * Shows contact details as pages in a ViewPager. There is one ContactDetailsFragment per contact
 * ID from the intent, or a single page for a GAL contact. The action bar follows the selected
 * page: page changes and fragment onResumed callbacks look up that page's contact and set its name
 * and last-seen text. LastSeenUpdater feeds the subtitle, and runs between onUCResume and
 * onUCPause. Posting to a Facebook timeline takes two steps: onPostOnTimeline stores the chosen
 * network and starts the headless login, then onLoginStateChange opens the feed dialog or reports
 * failure. Group-chat submissions turn the chosen contacts into UCID arrays and open a chat
 * screen.
 */
package com.zalralix.telephony.uc.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.activity.base.UCActionBarActivity;
import com.zalralix.telephony.uc.adapters.ContactListDialogAdapter;
import com.zalralix.telephony.uc.contacts.ContactGroup;
import com.zalralix.telephony.uc.contacts.LastSeenUpdater;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.ContactDetailsFragment;
import com.zalralix.telephony.uc.fragments.ContactListDialogFragment;
import com.zalralix.telephony.uc.fragments.CreateGroupChatFragment;
import com.zalralix.telephony.uc.fragments.SearchFragment;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.services.amdocs.GalContact;
import com.zalralix.telephony.uc.services.facebook.ViewlessLoginFragment;
import com.zalralix.telephony.uc.socialnetwork.FacebookNetwork;
import com.zalralix.telephony.uc.uielements.SpinnerOverlay;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.util.Collection;
import java.util.Iterator;

/**
 * Shows multiple contacts' details by sliding left and right between them
 * Expects:
 * <ul>
 * <li>An array of contact IDs under a String[] keyed on EXTRA_CONTACT_ID_LIST, or a GAL contact keyed on EXTRA_GAL_CONTACT</li>
 * <li>An optional integer representing the initial index to show - if this is not set or out of range, it defaults to 0</li>
 * </ul>
 */
public class UserActivity extends UCActionBarActivity implements ContactDetailsFragment.OnContactDetailsFragmentListener,
        ContactListDialogFragment.OnContactListDialogFragmentListener, CreateGroupChatFragment.OnCreateGroupChatListener,
        ViewlessLoginFragment.FacebookLoginListener, SearchFragment.SearchFragmentListener {
    public static final String LOG_TAG                           = "UserActivity";

    /**
     * Pointed to in the intent that starts the activity, contains an array of unified
     * contact IDs to display
     */
    public static final String EXTRA_CONTACT_ID_LIST             = "unified_contact_id_list";
    /**
     * Pointed to in an extra on the intent that starts the activity, which contains an
     * index to show first 
     */
    public static final String EXTRA_LANDING_CONTACT_LIST_INDEX  = "landing_contact_list_index";
    
    /**
     * Extra to be passed when we need to show GAL contacts detail screen. 
     */
    public static final String EXTRA_GAL_CONTACT                 = "user_activity_gal_contact_extra";
    
    public static final String TAG_FRAGMENT_FB_SESSION           = "fb_sesion_tag";
    
    private ContactFragmentStatePagerAdapter mPagerAdapter;
    private ViewPager               mPager;
    private String[]                mContactIds = null;
    private int                     mInitialIndex = 0;
    
    private GalContact mGalContact = null;
    
    private SpinnerOverlay          mConnectingMessage;
    private LastSeenUpdater         mLastSeenUpdater;
    
    /**
     *  Store the properties of the FB network that has been selected to post on
     */
    private FacebookNetwork         mSelectedFBNetwork = null;
    
    /**
     * Headless facebook session fragment, used to post on the contact's FB timeline
     */
    private ViewlessLoginFragment mFacebookLoginFragment;


    /**
     * Called before onResume(). Pointed to by extra passed to Intent. Extra must be 
     * a String array of unified contact IDs or a GAL contact. Each contact is shown
     * in its own page of the pager.
     */
    @Override
    public void onUCCreate(Bundle savedInstanceState) {
        //for OS < Honeycomb...
        if(Build.VERSION.SDK_INT < 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.user);

        Intent intent = this.getIntent();
        if(intent == null) {
            finish();
        }
        else {
        	
            // The index is read only when the extra is present, so mInitialIndex otherwise keeps
            // its default of 0.
            if(intent.hasExtra(EXTRA_LANDING_CONTACT_LIST_INDEX)) {
                mInitialIndex = intent.getIntExtra(EXTRA_LANDING_CONTACT_LIST_INDEX, 0);
            }
        	
            this.mContactIds   = intent.getStringArrayExtra(EXTRA_CONTACT_ID_LIST);
            this.mGalContact = (GalContact)intent.getSerializableExtra(EXTRA_GAL_CONTACT);
            
            // At least one source is needed. The pager adapter builds pages from the ID array, or
            // from the GAL contact when that array is null.
            if(this.mContactIds == null && mGalContact == null) {
                //can't really do anything here...
                Log.e(LOG_TAG, "No contact ID provided. Terminating.");
                finish();
                return;
            }
            
            // Out-of-range indexes fall back to the first page. With three IDs, an index of 5 or
            // -1 becomes 0. With only a GAL contact there is a single page, so the index is always
            // 0.
            if(mInitialIndex < 0 || this.mContactIds == null || mInitialIndex >= this.mContactIds.length) {
                mInitialIndex = 0;
            }
            
            this.mPagerAdapter = new ContactFragmentStatePagerAdapter(this.getSupportFragmentManager());
            this.mPager        = (ViewPager) findViewById(R.id.fragment_userpage_content);
            
            mPager.setAdapter(this.mPagerAdapter);
            // Up to two pages on each side of the current one stay alive. This matters for
            // getContactForFragmentIndex, which looks up fragments by position.
            mPager.setOffscreenPageLimit(2);
            
            mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The title and subtitle are set again whenever the user swipes, so they
                    // always describe the visible contact.
                    refreshActionBarTitle(position);
                    refreshActionBarSubtitle(position);
                }
            });
            
            mLastSeenUpdater = new LastSeenUpdater(this, new Handler(), new LastSeenUpdater.LastSeenCallback() {
                // This flag limits each update round to one contact. The first getNextUser call
                // returns the contact on the current page and later calls return null, until
                // onRefresh clears the flag for the next round.
                private boolean mDoneNext = false;
                
                @Override
                public UnifiedContact getNextUser() {
                    if(!mDoneNext) {
                        mDoneNext = true;
                        return getContactForFragmentIndex(UserActivity.this.mPager.getCurrentItem());
                    }
                    else {
                        return null;
                    }
                }

                @Override
                public void onRefresh() {
                    mDoneNext = false;
                }

                @Override
                public void setLastSeenTime(UnifiedContact contact, String lastSeenString) {
                    // The contact argument is ignored because the only contact handed out is the
                    // current page's. A null time sets an empty subtitle, so text left over from
                    // another contact is cleared.
                    if(lastSeenString != null) {
                        getSupportActionBar().setSubtitle(lastSeenString);
                    }
                    else {
                        getSupportActionBar().setSubtitle("");
                    }
                    
                }
                
            });
            
            // The title is not set here directly. It comes from the page-change listener or from
            // the fragment's onResumed callback.
            mPager.setCurrentItem(mInitialIndex, true);
            
            mConnectingMessage = (SpinnerOverlay) findViewById(R.id.connecting_overlay);
        }
    }

    @Override
    public void onUCPause() {
        mLastSeenUpdater.stopMonitoring();
    }
    
    
    @Override
    public void onUCResume() {
        // Losing login credentials closes the screen instead of starting the last-seen monitoring.
        if(!LoginManager.getInstance().hasLoginCredentials()) {
            finish();
        } else {
            // The store's server time offset is passed so that last-seen times can be worked out
            // against server time, not the device clock.
            mLastSeenUpdater.startMonitoring(UCApplication.getGlowStore().getServerTimeOffset());
        }
    }
    
    /**
     * Syncs the favourites group when this activity is being stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // The group with ID "0" is the favourites group, which the log line below names. It is
        // synced every time the activity stops.
        ContactGroup group = UCApplication.getUCStore().getContactGroup("0");
        if(group != null) {
            GlowMessageSender.getInstance().syncGroup(group, null);
        }
        else {
            Log.e(LOG_TAG, "Favourites group is null.");
        }
    }
    
    // -------------------------------------------------------------------- action bar 

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title is shown without the logo or home icon, because the title carries the current
        // contact's name.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(ActivityCommonUtils.onOptionsItemSelected(this, item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    
    private void refreshActionBarTitle(int position) {
        UnifiedContact uc = getContactForFragmentIndex(position);
        if(uc != null) {
            getSupportActionBar().setTitle(uc.getFullName());
        }
    }
    
    private void refreshActionBarSubtitle(int position) {
        UnifiedContact uc = getContactForFragmentIndex(position);
        if(uc != null) {
            // getLastSeenTime gives the updater's current text for the contact. A null result
            // clears the subtitle so that the previous contact's time is not left showing.
            String lastSeen = mLastSeenUpdater.getLastSeenTime(uc);
            if(lastSeen != null) {
                getSupportActionBar().setSubtitle(lastSeen);
            }
            else {
                getSupportActionBar().setSubtitle("");
            }
        }
    }
    
    private UnifiedContact getContactForFragmentIndex(int position) {
        // instantiateItem returns the fragment the adapter already holds for this position, or
        // builds one through getItem. The result is null when the position is out of range, when
        // the fragment is not a ContactDetailsFragment, or when that fragment has no contact yet.
        Fragment f = mPagerAdapter.getExistingItem(position);
        UnifiedContact contact = null;
        
        if(f != null && f instanceof ContactDetailsFragment) {
            ContactDetailsFragment fragment = (ContactDetailsFragment) f;
            contact = fragment.getContact();
        }
        
        return contact;
    }
    
    //-------------------------------------------------------------------- ContactDetailsFragment callbacks

    @Override
    public void onResumed(UnifiedContact contact) {
        // Pages next to the visible one also resume and call back here. The contact IDs are
        // compared so that only the visible page's contact drives the action bar and the Facebook
        // setup.
        int index = mPager.getCurrentItem();
        UnifiedContact thisContact = getContactForFragmentIndex(index);
        
        if(thisContact != null && contact != null && thisContact.getContactId().equals(contact.getContactId())) {
            if(contact.hasFacebook())  {
                // The headless login fragment is looked up by tag so that only one is ever added.
                // An existing one is reused, for example after the activity has been recreated.
                if(getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_FB_SESSION) == null) {
                    mFacebookLoginFragment = new ViewlessLoginFragment();
                    getSupportFragmentManager().beginTransaction()
                                    .add(mFacebookLoginFragment, TAG_FRAGMENT_FB_SESSION)
                                    .commit();                    
                }
                else {
                    mFacebookLoginFragment =  (ViewlessLoginFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_FB_SESSION);
                }
            }
            
            
            refreshActionBarTitle(index);
            refreshActionBarSubtitle(index);
        }
    }
    @Override
    public void onDismissed() {
        
    }
    
    @Override
    public void onPostOnTimeline(FacebookNetwork fbNetwork) {
        Log.i(LOG_TAG, "Start post on FB timeline");
        mSelectedFBNetwork = fbNetwork;
        // mFacebookLoginFragment is set only in onResumed for a contact that has Facebook, so this
        // call depends on that having happened first. The stored network is read when the login
        // state changes.
        this.mFacebookLoginFragment.onClickLogin();
    }

    //-------------------------------------------------------------------- ContactListDialogFragment callbacks
    @Override
    public boolean onContactListDialogUnifiedContactClick(String tag, UnifiedContact unifiedContact) {
        //not used here
        return false;
    }

    @Override
    public void onContactListDialogSubmit(String tag, Collection<ContactListDialogAdapter.UnifiedContactAndNumber> unifiedContacts) {
        // Submissions are acted on only for this dialog tag, and other tags are ignored.
        if(tag.equals("group_chat_select_tag")) {
            Log.d(LOG_TAG, "Starting a new group chat with " + unifiedContacts.size() + " contacts");
            
            String[] recipients = new String[unifiedContacts.size()];
            Iterator<ContactListDialogAdapter.UnifiedContactAndNumber> it = unifiedContacts.iterator();
            // Each selected contact's number gives its UCID to the matching slot. For example, two
            // selected contacts make a two-element recipient array in the collection's order.
            for(int i = 0; i < unifiedContacts.size(); ++i) {
                recipients[i] = it.next().getNumber().getUcid();
            }

            // This existing-chat path always uses the fixed name "Group Chat", while
            // onCreateGroupChatSubmit passes the name the user entered.
            Intent intent = UserActionUtilities.goToChatScreen(this, null, recipients, "Group Chat", null); 

            ApplicationManager.getInstance().triggerIntent(intent, true);
        }
    }

    @Override
    public CharSequence onRequestUserText(UnifiedContact uc) {
        //not used here
        return null;
    }

    // -------------------------------------------------------------------------  create group chat listener
    
    @Override
    public void onCreateGroupChatSubmit(String tag, String groupName, Collection<ContactListDialogAdapter.UnifiedContactAndNumber> unifiedContacts) {
        String[] recipients = new String[unifiedContacts.size()];
        Iterator<ContactListDialogAdapter.UnifiedContactAndNumber> it = unifiedContacts.iterator();
        for(int i = 0; i < unifiedContacts.size(); ++i) {
            recipients[i] = it.next().getNumber().getUcid();
        }
        // An empty name is turned into null, so the new chat screen is opened without a name
        // rather than with a blank one.
        if(groupName == null || "".equals(groupName)) {
            groupName = null;
        }
        
        Log.i(LOG_TAG, "Start group chat with name: " + groupName);
        
        Intent intent = UserActionUtilities.goToNewChatScreen(this, null, recipients, groupName, null);
        ApplicationManager.getInstance().triggerIntent(intent, true);
    }

    //--------------------------------------------------------------------------- search callback
    
    @Override
    public boolean onSearchSubmit(SearchFragment.SearchableEntry entry) {
        return ActivityCommonUtils.handleSearchSelection(getApplicationContext(), entry); 
    }
    
    // -------------------------------------------------------------------------  post on Facebook timeline callback

    /**
     * This method is executed when the headless FB session changes its state
     * @param sessionHasTokenAndUserName: true if the session is logged in
     */
    @Override
    public void onLoginStateChange(boolean sessionHasTokenAndUserName, String accessToken, String pictureUrl) {
        
        // The feed dialog opens only when a post is pending and the session is logged in.
        // Login-state changes with no pending post do nothing.
        if(sessionHasTokenAndUserName && (mSelectedFBNetwork != null)) {
            Log.i(LOG_TAG, "Present the FB feed dialog");
            
            Bundle parameters = new Bundle();
            // The stored network's data is used as the feed's "to" target, so the post goes to
            // that contact's timeline.
            parameters.putString("to", mSelectedFBNetwork.getData());
            
            // Reset the selected FB network for the next operation
            mSelectedFBNetwork = null;
            WebDialog feedDialog =  new WebDialog.FeedDialogBuilder(UserActivity.this, 
                    Session.getActiveSession(),
                    parameters)
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    // The outcome is split three ways: success and user cancellation are only
                    // logged, and any other error also shows a network-error toast.
                    if (error == null) {
                        Log.i(LOG_TAG, "Post on FB timeline succeeded.");
                    }
                    else if (error instanceof FacebookOperationCanceledException) {
                        Log.i(LOG_TAG, "User cancelled.");
                    }
                    else {
                        UIUtilities.showToast(UserActivity.this, Toast.LENGTH_SHORT, R.string.error_network);
                        Log.e(LOG_TAG, "Post on FB timeline failed: " + error.getLocalizedMessage());
                    }
                }
            })
            .build();
            
            feedDialog.show();
            
        } else if(mSelectedFBNetwork != null) {
            // A post was pending but the session is not logged in. The pending network is cleared
            // in this branch too, so the failure is reported only once.
            Log.e(LOG_TAG, "Post on FB timeline failed: the fb session is logged out");
            
            // Reset the selected FB network for the next operation
            mSelectedFBNetwork = null;
            UIUtilities.showToast(UserActivity.this, Toast.LENGTH_SHORT, R.string.error_unexpected);
        } 
    }

    /**
     * Determines how many fragments, and what to put in each one
     *
     */
    private class ContactFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        
        public ContactFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public int getCount() {
            // When there is no ID array, the only source left is the GAL contact, so there is
            // exactly one page.
            return mContactIds != null?mContactIds.length:1;
        }
        
        public Fragment getExistingItem(int position) {
            // The bounds check keeps instantiateItem from being asked for a page that does not
            // exist. Callers get null for bad positions instead.
            if(position >= 0 && position < getCount()) {
                return (Fragment)instantiateItem(mPager, position);
            }
            else return null;
        }

        @Override
        public Fragment getItem(int position) {
            // With an ID array the page gets its ID and no GAL lookup is needed. Without one it
            // gets a null ID and the GAL contact.
            return ContactDetailsFragment.newInstance(mContactIds == null?null:mContactIds[position], mGalContact, false);
        }
    }
}
