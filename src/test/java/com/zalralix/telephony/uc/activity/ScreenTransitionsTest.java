package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalralix.softphone.PhoneCall;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.calllogs.CallLogEntry;
import com.zalralix.telephony.uc.calllogs.CallLogManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.fragments.RecentActivityFragment;
import com.zalralix.telephony.uc.fragments.SettingsFragment;
import com.zalralix.telephony.uc.fragments.SettingsTest;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 (FAQ page), 17 (callback call, its Recents rows) and the call history of a recent call. */
@RunWith(AppTestRunner.class)
public class ScreenTransitionsTest {

    @Test
    public void faqInSettingsOpensItsPage() throws Exception {
        final MainListsActivity main = start("07700 900711");
        final SettingsFragment[] settings = new SettingsFragment[1];
        // The pages are laid out once the first contact sync's wait screen is gone.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment list may be null before the pages exist; if several
                // SettingsFragments are present, the last one found is kept.
                List<Fragment> pages = main.getSupportFragmentManager().getFragments();
                for (int i = 0; pages != null && i < pages.size(); i++) {
                    if (pages.get(i) instanceof SettingsFragment) {
                        settings[0] = (SettingsFragment) pages.get(i);
                    }
                }
                return settings[0] != null;
            }
        });
        Preference faq = settings[0].findPreference(main.getString(R.string.settings_key_faq));
        // The FAQ preference's listener is called directly instead of going through a list click.
        faq.getOnPreferenceClickListener().onPreferenceClick(faq);

        WebViewActivity web = open(WebViewActivity.class);
        // The web screen must have loaded the faq_uri string and show the FAQ settings label as
        // its title.
        assertEquals(main.getString(R.string.faq_uri), shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.settings_faq), ((TextView) web.findViewById(R.id.web_view_title)).getText().toString());
    }

    @Test
    public void callbackCallAsksTheServerFromTheLoadingScreen() throws Exception {
        DeviceContacts.install();
        DeviceContacts.add("Dan", "Callback", "07700 900888", null);
        // Roaming at start: the app offers to set up callback.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        MainListsActivity main = start("07700 900712");
        shadowOf(Looper.getMainLooper()).idle();
        // Yes on the roaming offer shows the settings page, and it stays there once the new
        // user's Recents report that they are empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the offer starts another MainListsActivity, which is built and kept here as
        // settings.
        final MainListsActivity settings = open(MainListsActivity.class);
        // mNoCalls and mNoMessages are private, so they are read by reflection; the wait ends once
        // the Recents fragment has set both, and then the pager must still be on item 0.
        final Field noCalls = RecentActivityFragment.class.getDeclaredField("mNoCalls");
        final Field noMessages = RecentActivityFragment.class.getDeclaredField("mNoMessages");
        noCalls.setAccessible(true);
        noMessages.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<Fragment> pages = settings.getSupportFragmentManager().getFragments();
                for (int i = 0; pages != null && i < pages.size(); i++) {
                    if (pages.get(i) instanceof RecentActivityFragment) {
                        return noCalls.getBoolean(pages.get(i)) && noMessages.getBoolean(pages.get(i));
                    }
                }
                return false;
            }
        });
        assertEquals(0, ((ViewPager) settings.findViewById(R.id.pager)).getCurrentItem());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UCApplication.getUCStore().getUnifiedContactByNumber("+447700900888") != null;
            }
        });
        // From the contact's details (its id), then from the keypad (no contact) to two numbers.
        UserActionUtilities.doCallback(main, main, "07700 900888",
                UCApplication.getUCStore().getUnifiedContactByNumber("+447700900888").getContactId());
        open(CallbackLoadingActivity.class);
        StandIn.lastMatch("CALLBACK for \\w+: calling \\+447700900712, then connecting \\+447700900888");
        // Two callbacks without a contact id, each consumed by opening its loading screen.
        for (String number : new String[] { "07700 900881", "07700 900882" }) {
            UserActionUtilities.doCallback(main, main, number, null);
            open(CallbackLoadingActivity.class);
        }
        // Recents: a row for the contact, by name, and one for each number.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                        UCContentProvider.CONTENT_URI_CALL_LOG_SUMMARY, null, null, null, null);
                String names = "";
                while (c.moveToNext()) {
                    names += c.getString(c.getColumnIndexOrThrow(UCContentProvider.COLUMN_USERS_FULL_NAME)) + ",";
                }
                c.close();
                // Rows are read in the provider's order, and string concatenation turns a null
                // name into "null", so the two rows for plain numbers and the one for the
                // contact's name give this exact string.
                return names.equals("null,null,Dan Callback,");
            }
        });

        // The server refuses a callback to a number it can't parse: a callback by SMS is offered.
        UserActionUtilities.doCallback(main, main, "4321", null);
        final CallbackLoadingActivity refused = open(CallbackLoadingActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
                return offer != null && offer.isShowing()
                        && refused.getString(R.string.failed_try_callback_sms).equals(shadowOf(offer).getMessage().toString());
            }
        });

        // The callback number is chosen on its own screen; a number without + is still added,
        // with a notice.
        ListView list = SettingsTest.settingsList(settings);
        // The SettingsTest helpers click a preference in the settings list by its key.
        SettingsTest.click(list, SettingsActivity.KEY_CALLBACK_NUMBER);
        CallbackSelectActivity numbers = open(CallbackSelectActivity.class);
        EditText number = (EditText) numbers.findViewById(R.id.txtItem);
        number.setText("07700 900999");
        numbers.findViewById(R.id.callback_add).performClick();
        // The no-plus notice ends with the country in parentheses, here " (GB)".
        assertEquals(main.getString(R.string.no_plus_cb_number) + " (GB)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        number.setText("+447700900777");
        numbers.findViewById(R.id.callback_add).performClick();
        // The item at position 2 is chosen and applied; the next callback's log line then shows
        // +447700900777 called first.
        numbers.getListView().performItemClick(null, 2, 2);
        numbers.findViewById(R.id.callback_apply).performClick();
        UserActionUtilities.doCallback(main, main, "07700 900889", null);
        open(CallbackLoadingActivity.class);
        StandIn.lastMatch("CALLBACK for \\w+: calling \\+447700900777, then connecting \\+447700900889");

        // With callback by SMS ticked, the callback goes by SMS, and no app here can send one.
        SettingsTest.click(list, SettingsActivity.KEY_CALLBACK_BY_SMS);
        UserActionUtilities.doCallback(main, main, "07700 900889", null);
        // With callback by SMS ticked, no loading screen is opened; the error dialog is read
        // straight after doCallback returns.
        assertEquals(main.getString(R.string.error_no_sms_callbacks), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void recentCallOpensItsCallHistory() throws Exception {
        SignedIn.as("GB", "07700 900713");
        // An outgoing call is logged before the main screen is built, so Recents has a row for it.
        CallLogManager.getInstance().logCall(RuntimeEnvironment.getApplication(), "Bob Caller", null, "u000000999", new Date(),
                null, CallLogEntry.CallDirection.OUTGOING, true, PhoneCall.Type.VOICE, false, null);
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        final ListView recents = ((PullToRefreshListView) main.findViewById(R.id.fragment_recent_activity_list)).getRefreshableView();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pull-to-refresh list counts its header rows, so a real row exists only when
                // the count exceeds them.
                return recents.getCount() > recents.getHeaderViewsCount();
            }
        });
        // Clicks the first row after the headers.
        recents.performItemClick(null, recents.getHeaderViewsCount(), 0);

        RecentActivity history = open(RecentActivity.class);
        assertFalse(history.isFinishing());
        final ListView calls = (ListView) history.findViewById(R.id.recent_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The history lists exactly the one call logged above.
                return calls.getAdapter().getCount() == 1;
            }
        });
    }

    /**
     * Signs in with country GB and the given number, then builds the main screen.
     */
    private static MainListsActivity start(String number) throws Exception {
        SignedIn.as("GB", number);
        return Robolectric.buildActivity(MainListsActivity.class).setup().get();
    }

    /** Starts the screen the app asked for last, which must be of the given class. */
    private static <T extends Activity> T open(Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one hop, and
        // a missing intent fails with a NullPointerException here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
