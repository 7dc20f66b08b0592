/*
 * Drives the Smart Call settings page: an enable checkbox, a carrier code and carrier replacement
 * entry, and address book country and area code settings. The carrier entries are shown only when
 * Smart Call is enabled and the user's MSISDN starts with "55". The area code entry is shown only
 * for the country "BR". Change listeners validate the carrier and area codes and reject bad input
 * with a toast. Accepted address book edits set a flag that survives recreation through the saved
 * state and, in onPause, asks the contact sync thread for a clean sync. verifySettingsAndExit lets
 * a host check that an enabled Smart Call has a carrier before leaving, and it reports back
 * through OnExitCallback.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.adapters.CountryPrefixAdapter;
import com.zalralix.telephony.uc.compat.PreferenceFragmentCompat;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread;
import com.zalralix.telephony.uc.util.UIUtilities;

import java.util.ArrayList;

/**
 * Fragment for the Smart Call setup page
 */
public class SmartCallFragment extends PreferenceFragmentCompat {
    private static final String LOG_TAG = "SmartCallFragment";

    private static final String KEY_BRAZILIAN_USER = "com.zalralix.telephony.uc.fragments.SmartCallFragment.BRAZILIAN_USER";
    private static final String KEY_ADDRESS_BOOK_SETTING_CHANGED =
            "com.zalralix.telephony.uc.fragments.SmartCallFragment.ADDRESS_BOOK_SETTING_CHANGED";

    /**
     * These preferences are looked up once in onCreate and kept in fields, because they are
     * removed from and re-added to their categories as settings change.
     */
    private EditTextPreference mCarrierPreference;
    private CheckBoxPreference mEnablePreference;
    private ListPreference mAddressBookCountryCodePref;
    private EditTextPreference mAddressBookAreaCodePref;
    private Preference mReplaceCarrierPref;

    /**
     * Overwritten in onCreate from the MSISDN prefix before anything reads it.
     */
    private boolean mIsBrazilianUser = true;

    private CountryPrefixAdapter mCountryPrefixAdapter;

    /**
     * Set when a country or area code change is accepted. It is restored from saved state so that
     * recreation does not lose a pending clean sync.
     */
    private boolean mAddressBookSettingChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mAddressBookSettingChanged = savedInstanceState.getBoolean(KEY_ADDRESS_BOOK_SETTING_CHANGED);
        }

        // Example: an MSISDN beginning "55" counts as Brazilian, while one beginning "49" does
        // not.
        mIsBrazilianUser = LoginManager.getInstance().getMsisdn(getActivity()).startsWith("55");
        mCountryPrefixAdapter = new CountryPrefixAdapter(getActivity());

        // Must run before the findPreference calls below, which cast their results to specific
        // preference types.
        addPreferencesFromResource(R.xml.prefs_smartcall);
        mEnablePreference = (CheckBoxPreference) findPreference(getString(R.string.settings_key_smartcall_enable));
        mReplaceCarrierPref = findPreference(getString(R.string.settings_key_smartcall_replacecarrier));
        mCarrierPreference = (EditTextPreference) findPreference(getString(R.string.settings_key_smartcall_carrier));
        mAddressBookAreaCodePref = (EditTextPreference) findPreference(getString(R.string.settings_key_smartcall_areacode));
        mAddressBookCountryCodePref = (ListPreference) findPreference(getString(R.string.settings_key_smartcall_countrycode));

        // The carrier entries start hidden unless Smart Call is checked and the user is Brazilian.
        // The enable listener adds or removes them later.
        if (!mEnablePreference.isChecked() || !mIsBrazilianUser) {
            final PreferenceCategory smartCallCategory = (PreferenceCategory) findPreference(
                    getString(R.string.settings_key_smartcall_category));
            smartCallCategory.removePreference(mCarrierPreference);
            smartCallCategory.removePreference(mReplaceCarrierPref);
        }

        mEnablePreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newVal) {
                        final PreferenceCategory smartCallCategory = (PreferenceCategory) findPreference(
                                getString(R.string.settings_key_smartcall_category));
                        // The new value is used rather than isChecked, because the checkbox still
                        // holds its old state while the change listener runs.
                        if ((Boolean) newVal && mIsBrazilianUser) {
                            smartCallCategory.addPreference(mCarrierPreference);
                            smartCallCategory.addPreference(mReplaceCarrierPref);
                        } else {
                            smartCallCategory.removePreference(mCarrierPreference);
                            smartCallCategory.removePreference(mReplaceCarrierPref);
                        }
                        Log.d(LOG_TAG, "Smart call enabled? " + newVal);
                        return true;
                    }
                });

        mCarrierPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // An empty carrier is accepted and clears the code. Otherwise the text
                        // must parse and lie between 10 and 99. Example: "21" passes, while "9",
                        // "07" (parses to 7), "100" and "ab" all end in the catch block below.
                        boolean didSet = true;
                        final String carrier = (String) newValue;

                        // Determine if the new carrier code is valid
                        try {
                            if (!android.text.TextUtils.isEmpty(carrier)) {
                                final int carrierCode = Integer.parseInt(carrier);
                                if (carrierCode < 10 || carrierCode > 99) {
                                    throw new NumberFormatException("Code too big or small");
                                }
                            }
                        }
                        catch (final NumberFormatException e) {
                            // Inform the user that this is an invalid code
                            UIUtilities.showToast(
                                    getActivity(), Toast.LENGTH_LONG,
                                    R.string.account_select_valid_carrier_code);
                            Log.e(LOG_TAG,
                                    "Invalid carrier code: " + carrier);
                            // Returning false rejects the edit, so the stored carrier stays as it
                            // was.
                            return false;
                        }

                        Log.d(LOG_TAG, "New carrier code: " + carrier);
                        return didSet;
                    }
                });

        mAddressBookCountryCodePref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        final String strCountry = (String) newValue;

                        Log.d(LOG_TAG, "New country code: " + strCountry);

                        // Area code visibility follows the newly chosen country at once, before
                        // the value is stored.
                        checkVisibilityOfAreaCodePreference(strCountry);

                        mAddressBookSettingChanged = true;

                        return true;
                    }
                });

        // Fill country codes
        final ArrayList<String> countryNames = new ArrayList<String>();
        // Each visible entry is the country name, two spaces and the dialing prefix, while the
        // stored value is the country code. Both lists are filled from the same adapter index, so
        // entry i matches value i.
        final ArrayList<String> countryCodes = new ArrayList<String>();

        for (int i = 0; i < mCountryPrefixAdapter.getCount(); i++) {
            countryNames.add(mCountryPrefixAdapter.getCountryName(i) + "  "
                    + mCountryPrefixAdapter.getPrefix(i));
            countryCodes.add(mCountryPrefixAdapter.getCountryCode(i));
        }

        mAddressBookCountryCodePref.setEntries(countryNames.toArray(new String[0]));
        mAddressBookCountryCodePref.setEntryValues(countryCodes.toArray(new String[0]));

        // Applies visibility for the stored country on creation. With no country chosen yet, the
        // value is null, "BR".equals fails, and the area code is hidden.
        checkVisibilityOfAreaCodePreference(mAddressBookCountryCodePref.getValue());

        mAddressBookAreaCodePref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Determine if the new area code is valid
                        try {

                            // The text is trimmed before the checks. An empty value is accepted,
                            // and anything else must parse as an int and be exactly two characters
                            // long. Example: "11" and " 21 " pass, while "1", "123" and "ab" show
                            // the toast and return false.
                            String strAc = ((String) newValue).trim();

                            if (!android.text.TextUtils.isEmpty(strAc)) {
                                Integer.parseInt(strAc);
                                if (strAc.length() != 2) {
                                    throw new NumberFormatException("Not a 2 digit number");
                                }
                            }

                        }
                        catch (Exception e) {
                            Log.e(LOG_TAG,
                                    "Invalid AC value: " + newValue + " : "
                                            + e);

                            UIUtilities
                                    .showToast(
                                            getActivity(),
                                            Toast.LENGTH_LONG,
                                            R.string.account_select_valid_area_code);

                            return false;
                        }

                        Log.d(LOG_TAG, "New AC value: " + newValue);

                        // Only an accepted area code marks the address book as changed. A rejected
                        // one returns before reaching this line.
                        mAddressBookSettingChanged = true;

                        return true;
                    }
                });

        // Show only digits in AC fields
        mAddressBookAreaCodePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Tell sync thread to do a full refresh
        if (mAddressBookSettingChanged) {
            Log.i(LOG_TAG, "Telling contact sync thread to sync from -1...");
            // The clean sync is requested on pause, so one refresh covers all address book edits
            // made while the page was shown.
            UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.CLEAN_SYNC);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_BRAZILIAN_USER, mIsBrazilianUser);
        // Paired with the read in onCreate, which restores the flag only when savedInstanceState
        // is present.
        outState.putBoolean(KEY_ADDRESS_BOOK_SETTING_CHANGED, mAddressBookSettingChanged);
    }

    /**
     * Called from onCreate with the stored country and from the country listener with the new one.
     * It adds the area code entry for "BR" and removes it for any other value, including null.
     */
    private void checkVisibilityOfAreaCodePreference(String newCountryCode) {
        final PreferenceCategory abCategory = (PreferenceCategory) findPreference(
                getString(R.string.settings_key_addressbook_category));

        if ("BR".equals(newCountryCode)) {
            abCategory.addPreference(mAddressBookAreaCodePref);
        } else {
            abCategory.removePreference(mAddressBookAreaCodePref);
        }
    }

    /**
     * If Smart Call is enabled without a carrier, displays a dialog telling the
     * user that setup isn't finished and prompting them to optionally disable it;
     * otherwise exits right away.
     */
    public void verifySettingsAndExit(final OnExitCallback callback) {
        // A null carrier and an empty string are both treated as unset.
        final String carrier = mCarrierPreference.getText();

        if (mEnablePreference.isChecked() && (carrier == null || carrier.equals(""))) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                    getActivity());
            dialogBuilder.setMessage(R.string.settings_smartcall_need_mobile_carrier);
            // "Stay" only dismisses the dialog and does not call the callback, so the host remains
            // on the page.
            dialogBuilder.setPositiveButton(R.string.stay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton(R.string.disable,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unchecking stores the disabled state before the callback lets the
                            // host leave.
                            mEnablePreference.setChecked(false);
                            dialog.dismiss();
                            callback.onExit();
                        }
                    }
                    );
            dialogBuilder.show();
        }
        else {
            callback.onExit();
        }
    }

    /**
     * Implemented by the host to be told when the page may be left. It is called at once when
     * settings are complete, or after the user chooses to disable Smart Call.
     */
    public interface OnExitCallback {
        public void onExit();
    }
}
