/*
 * Shows the about screen with the version and build, and handles its contact, share and bug-report
 * buttons. The share button opens a contact picker dialog fragment that reports back to this
 * activity as its listener. A picked contact is fetched again from the store. It then gets invite
 * options, or an error if it has no email addresses and no phone numbers. The contact button hands
 * a mailto intent to the application manager.
 */
package com.zalralix.telephony.uc.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.adapters.ContactListDialogAdapter;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.contacts.UserFilter;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.ContactListDialogFragment;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.util.Collection;

public class AboutActivity extends UCFragmentActivity implements ContactListDialogFragment.OnContactListDialogFragmentListener {

	private static final String FRAGMENT_TAG_CONTACT_LIST = "contact_list";

	private String LOG_TAG = "AboutActivity";
	
    @Override
    protected void onUCCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);

		// Combines the version string and the numeric build, e.g. "2.1" and 345 give "2.1 (r345)",
		// which the about_version string resource then formats.
		String ver = UCApplication.VERSION_STRING + " (r" + UCApplication.VERSION_BUILD + ")";
		((TextView) findViewById(R.id.about_version)).setText(getResources().getString(R.string.about_version, ver));
    }
    
    @Override 
    public void onUCPause() {
    	// nothing
    }
    
    @Override 
    public void onUCResume() {
    	// nothing
    }
    
    public void onContactButtonClick(View view) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_us_email)));
		ApplicationManager.getInstance().triggerIntent(emailIntent, false);
    }
    
	public void onShareButtonClick(View view) {
		// The fragment is added with a tag but no container view, so it appears only as a dialog.
		// The positional flags go straight to newInstance, along with the current SIP username.
		Fragment contactListFragment = ContactListDialogFragment.newInstance(false, new UserFilter(null, null, Boolean.valueOf(false)), LoginManager.getInstance().getSipUsername(), null, null, false, true, false, false, null, null, false, false, false);
		getSupportFragmentManager().beginTransaction().add(contactListFragment, FRAGMENT_TAG_CONTACT_LIST).commit();
	}	
	
	public void onBugReportButtonClick(View view) {
		Log.i(LOG_TAG, "onBugReportButtonClick");
		UserActionUtilities.goToBugReportActivity(view.getContext());
	}
	
	@Override
	public CharSequence onRequestUserText(UnifiedContact unifiedContact) {
		// No extra text is supplied for any contact row in the picker.
		return null;
	}

	@Override
	public boolean onContactListDialogUnifiedContactClick(String tag, UnifiedContact contact) {
		// Always refetch the unified contact from the store by its contact id.
		UnifiedContact uc = UCApplication.getUCStore().getUnifiedContact(contact.getContactId());
		
		// A contact with neither email addresses nor phone numbers has no way to receive an
		// invite, so the user sees an alert instead of the options.
		if (uc.getEmailAddresses().size() <= 0 && uc.getPhoneNumbers().size() <= 0) {
			// Filter for contacts with no contact methods
			UIUtilities.showAlert(this, getString(R.string.error), getString(R.string.invite_no_methods));
		} else {
			UIUtilities.showInviteOptions(this, uc);
		}
		// Returns true from both branches, so every click is reported as handled.
		return true;
	}

	/**
	 * Submissions of several contacts at once are ignored on this screen.
	 */
	@Override
	public void onContactListDialogSubmit(String tag, Collection<ContactListDialogAdapter.UnifiedContactAndNumber> contacts) {
	}
	
}
