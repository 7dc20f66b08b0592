/*
 * Changes settings through the settings list and checks that other screens use them. The first
 * test picks a chat text size and a chat background, the background through the photo picker and a
 * registered gallery app. It then sends a message in a one-to-one chat and checks the row's text
 * size and the list's background bitmap. The second test signs in from GB with a device number
 * that has no country code, switches the Smart Call country to Brazil and the area code to 11, and
 * waits for the contact sync to re-read the number as Brazilian once the screen is paused. click,
 * preference and settingsList come from SettingsTest.
 */
package com.zalralix.telephony.uc.fragments;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static com.zalralix.telephony.uc.fragments.SettingsTest.click;
import static com.zalralix.telephony.uc.fragments.SettingsTest.preference;
import static com.zalralix.telephony.uc.fragments.SettingsTest.settingsList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.activity.ChatActivity;
import com.zalralix.telephony.uc.activity.MainListsActivity;
import com.zalralix.telephony.uc.activity.SmartCallActivity;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Room;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 20: settings that other screens read: the chat's text size and background, and the Smart Call
 * address book country and area code used by the contact sync.
 */
@RunWith(AppTestRunner.class)
public class SettingsInUseTest {

    @Test
    public void chatTextSizeAndBackgroundApplyInChats() throws Exception {
        final String peer = new JSONObject(StandIn.signUp("GB", "07700 900441")).getString("sdk_username");
        SignedIn.as("GB", "07700 900442");
        MainListsActivity main = Robolectric.buildActivity(MainListsActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 0 of the main pager is settings; the looper was idled above so its list exists
        // here.
        ListView list = settingsList(main);

        click(list, R.string.settings_key_chat_text_size);
        // Picks item 2 of the size list. The assertion at the end expects text_size_medium for
        // this choice.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // The background is picked from the gallery app through the photo picker, then confirmed.
        File picture = new File(main.getCacheDir(), "sea.jpg");
        // A 60 by 90 picture; its width of 60 is checked on the chat's background bitmap at the
        // end.
        ImageIO.write(new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // Registering an activity for ACTION_PICK on external images gives the photo picker a
        // gallery app to list.
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = "org.example.gallery";
        galleryApp.activityInfo.name = "org.example.gallery.Pick";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryApp);
        click(list, R.string.settings_key_chat_background_image);
        AlertDialog backgroundDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the image opens the picker dialog fragment tagged select_chat_background_photo,
        // whose grid is the first child of android.R.id.custom.
        backgroundDialog.findViewById(R.id.imageview_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("select_chat_background_photo");
        ((GridView) ((ViewGroup) picker.getDialog().findViewById(android.R.id.custom)).getChildAt(0)).performItemClick(null, 0, 0);
        // Item 0 of the grid started an activity for result. Its result is fed back with the
        // picture's file URI as the data, as a gallery would return it.
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The background dialog is confirmed after the pick result arrives, and idling runs that
        // handling.
        backgroundDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent open = new Intent(main, ChatActivity.class).putExtra(ChatActivity.EXTRAS_KEY_RECIPIENTS, new String[] {peer});
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        final ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.listMessages)).getRefreshableView();
        // The room id comes from the signed-in user's SIP username and the peer's username.
        final String room = GlowPathUtils.getOneToOneRoomId(new String[] {LoginManager.getInstance().getSipUsername(), peer});
        // Waits until the store holds the room as subscribed before the message is typed and sent.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Room r = UCApplication.getGlowStore().getRoom(room, LoginManager.getInstance().getSipUsername());
                return r != null && r.isSubscribedToRoom();
            }
        });
        ((EditText) chat.findViewById(R.id.sendText)).setText("Tide is high");
        chat.findViewById(R.id.send).performClick();
        final TextView[] row = new TextView[1];
        // Waits for the sent row and the bitmap background together. The one-element array carries
        // the found TextView out of the anonymous class, which can only capture final variables.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                row[0] = find(messages, "Tide is high");
                return row[0] != null && chat.findViewById(R.id.listMessages).getBackground() instanceof BitmapDrawable;
            }
        });
        // Text sizes are float pixels, compared within 0.01.
        assertEquals(chat.getResources().getDimension(R.dimen.text_size_medium), row[0].getTextSize(), 0.01f);
        // The background bitmap's width equals the 60-pixel picture, showing that the picked file
        // is what the chat displays.
        assertEquals(60, ((BitmapDrawable) chat.findViewById(R.id.listMessages).getBackground()).getBitmap().getWidth());
    }

    @Test
    public void smartCallAddressBookCountryAndAreaCodeReachTheContactSync() throws Exception {
        // The device number has no country code. Signed in from GB, the sync first reads (11)
        // 98765-4321 as +44 11 98765 4321, that is +4411987654321.
        DeviceContacts.install();
        DeviceContacts.add("Bia", "Souza", "(11) 98765-4321", null);
        SignedIn.as("GB", "07700 900443");
        waitFor(knows("+4411987654321"));

        // Opens Smart Call with the intent ActivityTransitionManager builds for SCREEN_SMART_CALL.
        // Its settings list is the view of the fragment at fragment1.
        ActivityController<SmartCallActivity> controller = Robolectric.buildActivity(SmartCallActivity.class,
                ActivityTransitionManager.getInstance().makeTransition(RuntimeEnvironment.getApplication(), "SCREEN_SMART_CALL", null, null))
                .setup();
        SmartCallActivity activity = controller.get();
        SmartCallFragment smartCall = (SmartCallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
        ListView list = (ListView) smartCall.getView();
        ListPreference country = (ListPreference) preference(list, R.string.settings_key_smartcall_countrycode);
        click(list, R.string.settings_key_smartcall_countrycode);
        // The choice dialog lists entries in entry-value order, so BR's index among the entry
        // values is the position to click.
        int brazil = Arrays.asList(country.getEntryValues()).indexOf("BR");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, brazil, brazil);
        shadowOf(Looper.getMainLooper()).idle();

        // Brazil asks for an area code of two digits.
        EditTextPreference areaCode = (EditTextPreference) preference(list, R.string.settings_key_smartcall_areacode);
        // "011" is rejected with the valid-area-code toast and leaves the preference text null.
        // "11", two digits, is accepted and read back from LoginManager.
        enter(list, areaCode, "011");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.account_select_valid_area_code)));
        assertEquals(null, areaCode.getText());
        enter(list, areaCode, "11");
        assertEquals(11, LoginManager.getInstance().getAreaCode());

        // Leaving the screen syncs the address book again, its numbers now read as Brazilian.
        controller.pause();
        // Pausing the screen just before this line starts the sync again. With country BR and area
        // code 11, the same number becomes +55 11 98765-4321, that is +5511987654321.
        waitFor(knows("+5511987654321"));
    }

    private static void enter(ListView list, EditTextPreference pref, String text) {
        // Opens the preference's edit dialog by key, types the text and presses OK. The idle lets
        // validation and any toast happen before returning.
        click(list, pref.getKey());
        pref.getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Callable<Boolean> knows(final String number) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Holds once the store finds a contact under this exact international number.
                return UCApplication.getUCStore().getUnifiedContactByNumber(number) != null;
            }
        };
    }

    /** The TextView under v that shows exactly this text, or null. */
    public static TextView find(View v, String text) {
        // Unlike the contact-list helper, this search ignores visibility and returns the TextView
        // itself. It still goes depth-first in child order.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
