/*
 * Shared activity helpers: they open a contact details page or a chat from a global search
 * selection, handle the keypad, settings and search menu items, build an image-picker intent with
 * fallbacks, and narrow a contact to one phone number before an action. Built intents are handed
 * to ApplicationManager to launch rather than started here. The search item removes any fragment
 * already stored under SEARCH_FRAGMENT_TAG before adding a new SearchFragment under that tag.
 * Number resolution reports its choice through the caller's MultipleNumberResolution, either
 * directly or after a pick in a dialog.
 */
package com.zalralix.telephony.uc.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.zalralix.telephony.tools.activities.MXActivityState;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.adapters.PhoneNumberAdapter;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.SearchFragment;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.PhoneInfoUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility Class for any features that need to be common between the 2 main activity types, so we don't have to write code twice and we don't try and
 * inherit from multiple classes.
 */
public class ActivityCommonUtils
{
    
    private static final String LOG_TAG = "ActivityCommonUtils";
    
    /** Current search fragment */
    public static final String SEARCH_FRAGMENT_TAG = "com.zalralix.telephony.uc.search_dialog_fragment_tag";
    
    // --------------------------- Global Search Support Methods: ----------------------------------
    
    /**
     * Used by the search framework to open the page for the selected search entry
     * 
     * @param context
     * @param entry
     * @return
     */
    public static boolean handleSearchSelection(Context context, SearchFragment.SearchableEntry entry)
    {
        // An entry with a contact leads to the contact details screen; any other entry is treated
        // as a chat thread, with the entry id as the thread id and the heading as the thread name.
        if (entry.getContact() != null)
        {
            Log.i(LOG_TAG, "Preparing to show user page (via search) for " + entry.getContact().getContactId());
            // The bundle describes a one-element contact id list with landing index 0, so the
            // details screen is given only this contact.
            Bundle b = new Bundle();
            b.putInt("landing_contact_list_index", 0);
            b.putStringArray("unified_contact_id_list", new String[] { entry.getContact().getContactId() });
            Intent toUserPage = ActivityTransitionManager.getInstance()
                    .makeTransition(context, "SCREEN_CONTACT_DETAILS", null, b);
            ApplicationManager.getInstance().triggerIntent(toUserPage, true);
        }
        else
        {
            String threadId = entry.getId();
            String threadName = entry.getHeading();
            Log.e(LOG_TAG, "Preparing to show chat (via search) for " + threadId + " (" + threadName + ")");
            Intent toChatPage = UserActionUtilities.goToChatScreen(context, threadId, null, threadName, null);
            ApplicationManager.getInstance().triggerIntent(toChatPage, true);
        }
        
        // Both branches count as handled, so the result is always true.
        return true;
    }
    
    /**
     * Support global search functionality
     * 
     * @param item
     * @return true for the keypad and settings items, false otherwise (including search)
     */
    public static boolean onOptionsItemSelected(FragmentActivity activity, MenuItem item)
    {
        // Keypad and settings fall through to the final return true; the search item and any
        // unrecognised id return false.
        if (item.getItemId() == R.id.action_keypad)
        {
            UserActionUtilities.goToKeypad(UCApplication.getContext());
        }
        else if (item.getItemId() == R.id.action_settings)
        {
            UserActionUtilities.goToSettingsActivity(UCApplication.getContext());
        }
        else if (item.getItemId() == R.id.action_search)
        {
            // Removing an existing search fragment first keeps repeated taps from stacking several
            // fragments under the same tag.
            Fragment search = activity.getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
            if (search != null)
            {
                activity.getSupportFragmentManager().beginTransaction().remove(search).commit();
            }
            
            // The new fragment searches both contacts and group chat topics.
            List<SearchFragment.Searchable> searchables = new ArrayList<SearchFragment.Searchable>();
            searchables.add(new SearchFragment.ContactSearchable());
            searchables.add(new SearchFragment.GroupChatTopicSearchable());
            // create
            search = SearchFragment.newInstance(searchables);
            // add(fragment, tag) attaches the fragment without a container view, so the fragment
            // is found later only by SEARCH_FRAGMENT_TAG.
            activity.getSupportFragmentManager().beginTransaction().add(search, ActivityCommonUtils.SEARCH_FRAGMENT_TAG).commit();
            // Returns false even though the search item was handled here.
            return false;
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Tries three pick intents in order and returns the first one that PhoneInfoUtilities reports
     * can be handled, or null if none can. For example, on a device where nothing handles the
     * external-storage images URI but something handles the internal one, the result is
     * ACTION_PICK on INTERNAL_CONTENT_URI.
     */
    public static Intent createImageIntent(Context context)
    {
        Intent toReturn = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        
        if (!PhoneInfoUtilities.canHandleIntent(context, toReturn))
        {
            // The same intent object is reused, with only its data URI swapped for the internal
            // images URI.
            toReturn.setData(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            if (!PhoneInfoUtilities.canHandleIntent(context, toReturn))
            {
                toReturn = new Intent(Intent.ACTION_PICK);
                toReturn.setType("image/*");
                if (!PhoneInfoUtilities.canHandleIntent(context, toReturn))
                {
                    // A null result means no picker is available, and callers must check for it.
                    toReturn = null;
                }
            }
        }
        return toReturn;
    }
    
    /**
     * Trigger picking of an image through system Gallery
     * 
     * @param context
     * @param forResult
     */
    public static void pickImageAsIntent(Context context, int forResult)
    {
        // A null intent is only logged, so nothing is launched and no result arrives for the
        // forResult request code.
        Intent toPickImage = createImageIntent(context);
        
        if (toPickImage != null)
        {
            ApplicationManager.getInstance().triggerIntentForResult(toPickImage, forResult);
        }
        else
        {
            Log.e(LOG_TAG, "Cannot create image intent.");
        }
    }
    
    /**
     * Callback that receives the contact together with the single number chosen for it.
     */
    public static interface MultipleNumberResolution
    {
        abstract void onNumberPicked(UnifiedContact contact, PhoneNumber number);
    }
    
    /**
     * USed by any contact and group activity that wishes to perform some action (make a call) on a single contact. allows for picking of the number this action is relevant for
     * 
     * @param activity
     * @param contact
     * @param mustBeUCID
     * @param postPick
     */
    public static void resolveContactToSingleNumber(Activity activity, final UnifiedContact contact, boolean mustBeUCID, final MultipleNumberResolution postPick)
    {
        // A null contact is logged and ignored; postPick is never called.
        if (contact == null)
        {
            Log.e(LOG_TAG, "No valid contact supplied.");
            return;
        }
        
        final List<PhoneNumber> numbers;
        
        // When mustBeUCID is set, only numbers that carry UCIDs are candidates.
        if (mustBeUCID)
        {
            numbers = contact.getPhoneNumbersWithUcids();
        }
        else
        {
            numbers = contact.getPhoneNumbers();
        }
        
        // With no candidate numbers the method only logs, so the callback is not invoked and the
        // caller gets no signal.
        if (numbers.size() == 0)
        {
            Log.e(LOG_TAG, contact.getFullName() + " has no " + (mustBeUCID ? "UCIDs" : "numbers"));
        }
        else if (numbers.size() == 1)
        {
            // A single candidate is passed straight to the callback, synchronously and without a
            // dialog.
            postPick.onNumberPicked(contact, numbers.get(0));
        }
        else
        {
          //To allow users to select a number from available numbers
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The adapter holds the same list as numbers, so a dialog position maps directly to an
            // index in numbers.
            PhoneNumberAdapter adapter = new PhoneNumberAdapter(activity, false);
            adapter.addAllNumbers(numbers);
            
            builder.setAdapter(adapter, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // A position outside the list is logged instead of being read, which avoids an
                    // index error.
                    if (which < numbers.size())
                    {
                        PhoneNumber toReturn = numbers.get(which);
                        Log.d(LOG_TAG, "Chosen " + toReturn);
                        
                        postPick.onNumberPicked(contact, toReturn);
                    }
                    else
                    {
                        Log.e(LOG_TAG, "Invalid pos chosen: " + which + " size:" + numbers.size());
                    }
                }
            });
            
            builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling only dismisses the dialog; postPick is not called.
                    dialog.dismiss();
                }
                
            });
            
            builder.setTitle(R.string.select_a_number);
            AlertDialog toSelectAlertDialog = builder.create();
            
            RageShake.getInstance().registerDialog(toSelectAlertDialog);
            // Only show the dialog if the activity is still active.
            if (!(activity instanceof MXActivityState) || ((MXActivityState) activity).isActive())
            {
                // If the activity is an MXActivityState that reports it is not active, the dialog
                // is built but never shown, so the callback never fires.
                toSelectAlertDialog.show();
            }
        }
    }
    
}
