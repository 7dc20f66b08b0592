/*
 * Runs a dial-pad screen around a KeypadFragment, which the activity fetches from its layout and
 * feeds numbers from three sources: the launching intent's keypad-number extra, view, dial or call
 * intents, and contacts picked in a contact-list dialog. Dial intents are stored by onNewIntent
 * and applied in onUCResume only when LoginManager reports saved credentials, then cleared so they
 * apply once. Each key press plays the next tone of a fixed cycle, and the back key closes the
 * screen.
 */
package com.zalralix.telephony.uc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.adapters.ContactListDialogAdapter;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.ContactListDialogFragment;
import com.zalralix.telephony.uc.fragments.KeypadFragment;
import com.zalralix.telephony.uc.uielements.SpinnerOverlay;
import com.zalralix.telephony.uc.util.SoundsManager;

import java.util.Collection;

public class KeypadActivity extends UCFragmentActivity implements KeypadFragment.OnKeypadFragmentListener,
		ContactListDialogFragment.OnContactListDialogFragmentListener {
	public static final String LOG_TAG = "KeypadActivity";

	private static final String ACTION_CALL_PRIV = "android.intent.action.CALL_PRIVILEGED";
	public static final String EXTRA_KEYPAD_NUMBER = "keypadactivity_keypad_number";

	private SpinnerOverlay mConnectingMessage;

	/**
	 * Looked up once in onUCCreate. Most callbacks below dereference it without a check, so they
	 * rely on onUCCreate having run first.
	 */
	private KeypadFragment mKeypadFragment;

	// Sequence of sounds played on successive key presses.
	private SoundsManager.Sound[] mKeypadSoundOrder = new SoundsManager.Sound[]{SoundsManager.Sound.TONE_02,
			SoundsManager.Sound.TONE_01, SoundsManager.Sound.TONE_01, SoundsManager.Sound.TONE_01,
			SoundsManager.Sound.TONE_01, SoundsManager.Sound.TONE_02, SoundsManager.Sound.TONE_01,
			SoundsManager.Sound.TONE_01, SoundsManager.Sound.TONE_01, SoundsManager.Sound.TONE_02,
			SoundsManager.Sound.TONE_01, SoundsManager.Sound.TONE_01, SoundsManager.Sound.TONE_01,
			SoundsManager.Sound.TONE_01};
	/**
	 * Position in mKeypadSoundOrder of the tone for the next key press, always kept within 0 to
	 * length - 1.
	 */
	private int mKeypadSoundIndex = 0;

	@Override
	public void onUCCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.keypad);

		// Initialize the fragment
		mKeypadFragment = (KeypadFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_keypad_keypad);

		// Handle an intent if one was used to launch this app
		Intent intent = getIntent();
		// A number passed by the app's own launcher is shown straight away, before any login
		// check, unlike the dial intents handled in onUCResume.
		if (intent != null && intent.hasExtra(EXTRA_KEYPAD_NUMBER))
			mKeypadFragment.setNumber(intent.getStringExtra(EXTRA_KEYPAD_NUMBER));

		// Setup for 'connecting' overlay message functionality
		mConnectingMessage = (SpinnerOverlay) findViewById(R.id.connecting_overlay);
	}

	@Override
	public void onUCPause() {
	}

	@Override
	public void onUCResume() {
		// Dial and call intents are only applied once LoginManager has credentials; otherwise the
		// intent stays pending for a later resume.
		if (LoginManager.getInstance().hasLoginCredentials())
			handleIntent(getIntent());
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only stores the intent; handleIntent picks it up the next time onUCResume runs.
		setIntent(intent);
	}

	/**
	 * Forwards a supported intent to the fragment and then clears the activity's intent, so later
	 * resumes do not fill the number in again. Any other action is left in place untouched.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null)
			return;

		// Handle only view, dial and call intents
		String action = intent.getAction();
		if (action != null && (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_DIAL)
				|| action.equals(Intent.ACTION_CALL) || action.equals(ACTION_CALL_PRIV))) {
			mKeypadFragment.populateFromIntent(intent);
			setIntent(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actions_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (ActivityCommonUtils.onOptionsItemSelected(this, item))
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onKeypadCallClick(String number, KeypadFragment.CallType type) {
	}

	@Override
	public void onKeypadKeyClick(char key) {
		// Play the next sound of the keypad sound sequence.
		UCApplication.getSoundsManager().play(mKeypadSoundOrder[mKeypadSoundIndex]);

		// Update keypad sound index, and reset if need be.
		mKeypadSoundIndex++;
		// With the 14-entry cycle, the 14th press plays index 13, the index becomes 14, and it
		// wraps to 0, so the 15th press starts the cycle again with TONE_02.
		if (mKeypadSoundIndex >= mKeypadSoundOrder.length)
			mKeypadSoundIndex = 0;
	}

	@Override
	public void onKeypadBackClick() {
		finish();
	}

	@Override
	public boolean onContactListDialogUnifiedContactClick(String tag, UnifiedContact contact) {
		// Set contact number to the one clicked
		if (contact.getPhoneNumbers() != null && contact.getPhoneNumbers().size() > 0) {
			// Only the first of the contact's numbers is used. A contact with no numbers leaves
			// the keypad unchanged, and the dialog still closes.
			PhoneNumber num = contact.getPhoneNumbers().get(0);
			mKeypadFragment.setNumber(num.getTextualNumber());
		}
		return true; // true to close the contact list dialog
	}

	@Override
	public void onContactListDialogSubmit(String tag, Collection<ContactListDialogAdapter.UnifiedContactAndNumber> items) {
		// Not useful for the keypad screen
	}

	@Override
	public CharSequence onRequestUserText(UnifiedContact uc) {
		// Returns null until the fragment has been found, since the dialog may ask before
		// onUCCreate completes.
		return mKeypadFragment != null ? mKeypadFragment.getUserText(uc) : null;
	}
}
