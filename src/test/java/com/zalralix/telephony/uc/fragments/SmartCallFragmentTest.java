/*
 * Opens the Smart Call screen as a signed-in user and checks its address-book country list. Entry
 * values hold the country codes, and the entries hold the matching labels at the same index.
 */
package com.zalralix.telephony.uc.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.widget.ListView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.activity.SmartCallActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Job 20: the Smart Call settings list the countries, with their dialling prefixes, for the address book. */
@RunWith(AppTestRunner.class)
public class SmartCallFragmentTest {

    @Test
    public void addressBookCountryListsEveryCountryWithItsPrefix() throws Exception {
        SignedIn.as("GB", "07700 900820");
        SmartCallActivity activity = Robolectric.buildActivity(SmartCallActivity.class).setup().get();
        SmartCallFragment smartCall = (SmartCallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
        // A non-empty list shows the preferences were inflated before one is looked up by key.
        assertTrue(((ListView) smartCall.getView()).getCount() > 0);

        ListPreference country = (ListPreference) smartCall.findPreference(activity.getString(R.string.settings_key_smartcall_countrycode));
        List<CharSequence> codes = Arrays.asList(country.getEntryValues());
        assertTrue(codes.size() > 200);
        // getEntryValues and getEntries are parallel arrays, so a code's index in one picks its
        // label in the other; a missing code would give -1 and an index exception.
        int brazil = codes.indexOf("BR");
        // Each label is the country name, two spaces, then "+" and the dialling prefix.
        assertEquals("Brazil  +55", country.getEntries()[brazil].toString());
        assertEquals("United Kingdom  +44", country.getEntries()[codes.indexOf("GB")].toString());
    }
}
