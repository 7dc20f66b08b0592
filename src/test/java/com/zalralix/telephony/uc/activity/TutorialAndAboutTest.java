/*
 * A single end-to-end test walks a new user through sign-up in LoginActivity (country, number, the
 * SMS code StandIn gives for that number, then a profile name) and builds MainListsActivity from
 * the intent login starts. It checks that the first resume of the main screen starts
 * TutorialActivity, that the last tutorial page closes it, and that a later resume starts nothing.
 * It then clicks the tutorial, FAQ and About entries in settings and exercises the About screen's
 * buttons, ending with the invite picker. The helper next removes the next started intent from an
 * activity's queue, so each next call must come right after the click that starts that screen.
 */
package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.activity.LoginActivityTest.type;
import static com.zalralix.telephony.uc.activity.LoginActivityTest.visible;
import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.fragments.SettingsTest;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: the tutorial a new user sees once, and the settings' tutorial, FAQ and About entries. */
@RunWith(AppTestRunner.class)
public class TutorialAndAboutTest {

    @Test
    public void newUserSeesTheTutorialOnceThenSettingsOpenTutorialFaqAndAbout() throws Exception {
        // Ivan gets a phone number and Nora gets null for both contact fields, so the invite at
        // the end can test one contact it can reach and one it cannot.
        DeviceContacts.install();
        DeviceContacts.add("Ivan", "Invite", "07700 900349", null);
        DeviceContacts.add("Nora", "Nomethods", null, null);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_country, "GB");
        type(login, R.id.login_number, "07700 900300");
        login.findViewById(R.id.login_start_submit).performClick();
        // Each waitFor polls until the panel for the next step is shown, because the server
        // replies to each submit arrive asynchronously.
        waitFor(visible(login, R.id.login_panel_code));
        // The code is looked up by the number in international form: GB 07700 900300 becomes
        // 447700900300.
        type(login, R.id.login_code, StandIn.smsCode("447700900300"));
        login.findViewById(R.id.login_code_submit).performClick();
        waitFor(visible(login, R.id.login_panel_profile));
        type(login, R.id.login_name, "Tess Tutorial");
        login.findViewById(R.id.login_profile_submit).performClick();
        // Sign-up is complete only once the login activity finishes, and only then is the intent
        // it started the one for the main screen.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });

        // First resume of the main screen: the new user is sent to the tutorial.
        ActivityController<MainListsActivity> controller = Robolectric.buildActivity(MainListsActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        MainListsActivity main = controller.get();
        // The tutorial is started from the main screen's first resume, before the test does
        // anything on the main screen.
        Intent toTutorial = next(main, TutorialActivity.class);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, toTutorial).setup().get();
        ViewPager pages = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        // There are three pages, so index 2 is the last one.
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(2);
        // Idling the main looper lets the pager lay out the page chosen by setCurrentItem before
        // its child views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View last = pages.getChildAt(2);
        assertEquals(tutorial.getString(R.string.tutorial_title_4),
                ((TextView) last.findViewById(R.id.tutorial_heading)).getText().toString());
        assertEquals(View.VISIBLE, last.findViewById(R.id.tutorial_pronto_wrapper).getVisibility());
        ((ViewGroup) last.findViewById(R.id.tutorial_pronto_wrapper)).getChildAt(0).performClick();
        // Clicking the first child of the wrapper, the button on the last page, finishes the
        // tutorial.
        assertTrue(tutorial.isFinishing());

        // The next resume goes straight to the lists.
        controller.pause().resume();
        // Pausing and resuming runs the main screen's resume check again, and because the tutorial
        // has been seen it starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Settings page: tutorial, FAQ and About entries open their screens.
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        // Page 0 of the main pager holds settings, and idling lets that page attach its list
        // before settingsList reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView settings = SettingsTest.settingsList(main);
        SettingsTest.click(settings, R.string.settings_key_tutorial);
        // Only the target class is checked here, so the returned intent is dropped.
        next(main, TutorialActivity.class);
        SettingsTest.click(settings, R.string.settings_key_faq);
        Intent faq = next(main, WebViewActivity.class);
        // The FAQ opens in WebViewActivity with the faq_uri resource passed as the EXTRA_URI
        // extra.
        assertEquals(main.getString(R.string.faq_uri), faq.getStringExtra(WebViewActivity.EXTRA_URI));
        SettingsTest.click(settings, R.string.settings_key_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(main, AboutActivity.class)).setup().get();

        // About: version, contact us by e-mail, bug report.
        assertEquals(about.getString(R.string.about_version, "1.0 (r1)"),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // The buttons are taken by index from the version label's parent: index 1 is contact us, 2
        // is share and 3 is bug report, in the order they are clicked below.
        ViewGroup buttons = (ViewGroup) about.findViewById(R.id.about_version).getParent();
        buttons.getChildAt(1).performClick();
        // The mail intent names no component, so it is read directly and not through next.
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + about.getString(R.string.contact_us_email), mail.getDataString());
        buttons.getChildAt(3).performClick();
        next(about, BugreportActivity.class);

        // Share: invite a picked contact; one with no number or e-mail gets an error instead.
        buttons.getChildAt(2).performClick();
        // Idling lets the fragment transaction commit, so the picker dialog can be found by its
        // tag "contact_list".
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag("contact_list");
        final ListView people = (ListView) picker.getView().findViewById(R.id.frag_contactlistdialog_listview);
        pick(people, "Nora Nomethods");
        // Nora has neither method, so picking her shows an alert with the invite_no_methods
        // message and not a choice of methods.
        assertEquals(about.getString(R.string.invite_no_methods),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pick(people, "Ivan Invite");
        // Ivan's number appears without its space as the first item of the method list, after the
        // sms_to label.
        assertEquals(about.getString(R.string.sms_to) + "07700900349",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }

    /**
     * Polls the picker's adapter until some item is a UnifiedContact whose full name equals name,
     * because the list fills asynchronously, and then clicks that position. The index is written
     * into the one-element array at so that the anonymous Callable can hand it back.
     */
    private static void pick(final ListView people, final String name) throws Exception {
        final int[] at = { -1 };
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < people.getAdapter().getCount(); i++) {
                    Object uc = people.getAdapter().getItem(i);
                    if (uc instanceof UnifiedContact && name.equals(((UnifiedContact) uc).getFullName())) {
                        at[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        people.performItemClick(null, at[0], 0);
    }

    /**
     * Removes the next started activity from the shadow's queue and asserts its component class.
     * If nothing was started, the intent is null and the dereference throws, which fails the test.
     */
    private static Intent next(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
