/*
 * Builds the main settings screen from a preference XML and wires each entry to an action. Entries
 * either open other screens through the transition manager or a web view, toggle the SIP
 * connection, send the last-seen privacy choice to the server, or pick a chat background image.
 * The background flow runs through a photo picker dialog, whose callbacks start a gallery or
 * camera activity. The camera path stores its output URI in a field that onActivityResult reads
 * back and then clears. While resumed, the fragment listens for shared-preference changes, to keep
 * checkboxes in step with values written elsewhere, and for presence-mode replies, which re-enable
 * the last-seen entry after a send.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.WebViewActivity;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.compat.PreferenceFragmentCompat;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.connections.SipConnection;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.PresencePrivateModeSender;
import com.zalralix.telephony.uc.uielements.ImagePreference;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

/**
 * The fragment is itself the listener for shared-preference changes, presence-mode replies and
 * photo picker choices, so all three callbacks below read and write this fragment's fields.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        PresencePrivateModeSender.OnPresenceNotificationListener,
        PhotoPickerDialogFragment.PhotoSelectionListener {

    public static final String LOG_TAG = "UCSettingsFragment";

    public static final String URI_TAC = "http://terms.example/legal/tac.html";

    public static final String CATEGORY_GENERAL = "general";
    public static final String CATEGORY_ABOUT = "about";

    /**
     * One request code serves both the gallery and the camera launch. onActivityResult therefore
     * handles both in one branch and tells them apart only by whether the result Intent carries a
     * data URI.
     */
    public static final int REQUEST_CODE_PICK_CHAT_BACKGROUND_IMAGE = 1234;

    /**
     * Tag under which the photo picker dialog is shown in the activity's fragment manager.
     */
    private static final String FRAGMENT_TAG_SELECT_CHAT_BACKGROUND_PHOTO = "select_chat_background_photo";
    private static final String FRAGMENT_TAG_CHAT_BACKGROUND_PREVIEW = "chat_background_preview";

    /**
     * Looked up once in onCreate and written by onActivityResult with the chosen image URI as a
     * string.
     */
    private ImagePreference mChatBackgroundPref;
    /**
     * Output URI of a camera capture, set in onCameraItemSelected just before the camera starts.
     * It is reset to null once a pick result is applied, so a later result without a data URI does
     * not fall back to an old capture.
     */
    private Uri mBackgroundFileUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The preferences must be inflated before any findPreference below. Each lookup except the
        // pass-to-native one is dereferenced at once, so every one of those keys must exist in
        // R.xml.preferences.
        addPreferencesFromResource(R.xml.preferences);

        Preference myAccountPref = findPreference(getString(R.string.settings_key_my_account));
        myAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Screen-opening entries share one pattern: the transition manager builds an
                // Intent for a named screen, and ApplicationManager launches it. Returning true
                // marks the click as handled.
                Intent intent = ActivityTransitionManager.getInstance().makeTransition(
                        getActivity(), "SCREEN_ACCOUNT", null,
                        null);
                ApplicationManager.getInstance().triggerIntent(intent, true);
                return true;
            }
        });

        Preference smartCallPref = findPreference(getString(R.string.settings_key_smart_call));
        smartCallPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = ActivityTransitionManager.getInstance().makeTransition(
                        getActivity(),
                        "SCREEN_SMART_CALL", null, null);
                ApplicationManager.getInstance().triggerIntent(intent, true);
                return true;
            }
        });

        Preference tutorialPref = findPreference(getString(R.string.settings_key_tutorial));
        tutorialPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                UserActionUtilities.goToTutorialActivity(getActivity());
                return true;
            }
        });

        Preference faqPref = findPreference(getString(R.string.settings_key_faq));
        faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // WebViewActivity receives the page address in the "uri" extra and the screen
                // title in "title". The FAQ address comes from a string resource, while the terms
                // entry below uses the URI_TAC constant.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("uri", getString(R.string.faq_uri));
                intent.putExtra("title", getString(R.string.settings_faq));
                ApplicationManager.getInstance().triggerIntent(intent, true);

                return true;
            }
        });

        Preference tacPref = findPreference(getString(R.string.settings_key_tac));
        tacPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("uri", URI_TAC);
                intent.putExtra("title", getString(R.string.settings_tac));
                ApplicationManager.getInstance().triggerIntent(intent, true);

                return true;
            }
        });

        Preference aboutPref = findPreference(getString(R.string.settings_key_about));
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = ActivityTransitionManager.getInstance().makeTransition(
                        getActivity(),
                        "SCREEN_ABOUT",
                        null, null);
                ApplicationManager.getInstance().triggerIntent(intent, true);
                return true;
            }
        });

        // Add the Add contact button
        Preference addContactPref = findPreference(getString(R.string.settings_key_add_contact));
        addContactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = ActivityTransitionManager.getInstance().makeTransition(
                        getActivity(),
                        "SCREEN_EDIT_CONTACT",
                        null, null);
                ApplicationManager.getInstance().triggerIntent(intent, true);
                return true;
            }
        });

        Preference timeLastSeenPref = findPreference(getString(R.string.settings_key_chat_time_last_seen));
        timeLastSeenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Disable the preference so it's not clicked again while we're sending the event
                preference.setEnabled(false);
                // Send an event to change the preference server-side
                PresencePrivateModeSender notificationSender = new PresencePrivateModeSender(
                        getActivity(),
                        LoginManager.getInstance().getSipUsername(),
                        LoginManager.getInstance().getUcapiToken());
                // The preference is checked when last-seen time is hidden (private mode), so
                // presence is enabled when it is unchecked. Returning true applies the new state at
                // once, and the preference stays disabled until onPresenceNotification re-enables it.
                notificationSender.sendNotificationConfig(!(Boolean) newValue);
                return true;
            }
        });

        // Add "Disable VOIP" button
        Preference disableVoipPref = findPreference(getString(R.string.settings_key_voip_disable));
        disableVoipPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The SIP connection is fetched by its "SIP" key on each change. A true value
                // (VOIP disabled) disconnects it and false reconnects it. Returning true lets the
                // checkbox store its new state.
                SipConnection sipConnection = (SipConnection) ConnectionManager.getInstance()
                        .getConnection("SIP");
                if ((Boolean) newValue) {
                    sipConnection.disconnect();
                } else {
                    sipConnection.connect();
                }
                return true;
            }
        });

        // ImagePreference for changing chat background
        mChatBackgroundPref = (ImagePreference) findPreference(
                getString(R.string.settings_key_chat_background_image));

        // Tapping the image opens the picker dialog with this fragment as its listener, so the
        // choice comes back through onGalleryItemSelected or onCameraItemSelected.
        mChatBackgroundPref.setOnImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPickerDialogFragment photoPickerFragment = new PhotoPickerDialogFragment();
                photoPickerFragment.setListener(SettingsFragment.this);

                photoPickerFragment.show(getActivity().getSupportFragmentManager(),
                        FRAGMENT_TAG_SELECT_CHAT_BACKGROUND_PHOTO);
            }
        });

        final Preference smsInterceptPref = findPreference(
                getString(R.string.settings_key_sms_intercept_enable));
        final Preference smsPassToNative = findPreference(getString(R.string.settings_key_sms_passtonative));
        // The pass-to-native preference may be absent, so check for null
        if (smsPassToNative != null) {
            smsInterceptPref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Example: turning interception off (newValue false) also unchecks
                            // pass-to-native, while turning it on leaves pass-to-native as it was.
                            // The instanceof check skips the uncheck if that entry is not a
                            // checkbox.
                            final boolean showNative = (Boolean) newValue;
                            if (!showNative && smsPassToNative instanceof CheckBoxPreference) {
                                // If going from on to off, uncheck pass-to-native as well.
                                ((CheckBoxPreference) smsPassToNative).setChecked(false);
                            }
                            return true;
                        }
                    });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, leaving both the stored background and
        // mBackgroundFileUri as they were.
        if (resultCode == Activity.RESULT_OK) {
            // Nothing is applied if both the Intent data URI and the stored camera URI are null.
            if (requestCode == REQUEST_CODE_PICK_CHAT_BACKGROUND_IMAGE
                    && ((data != null && data.getData() != null) || mBackgroundFileUri != null)) {
                // A gallery result carries the chosen image as the Intent's data URI. A result
                // without one falls back to the URI stored when the camera was started. Example: a
                // gallery pick stores its content URI string, while a camera result with null data
                // stores mBackgroundFileUri's string.
                String backgroundUriString = data != null && data.getData() != null
                        ? data.getData().toString()
                        : mBackgroundFileUri.toString();
                mChatBackgroundPref.setValue(backgroundUriString);
                mBackgroundFileUri = null;
            } else if (requestCode == 6709) {
                // Result of the image crop request
                mChatBackgroundPref.setValue(mBackgroundFileUri.toString());
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The changed key may not belong to this screen. findPreference then returns null and the
        // instanceof test fails, so unknown and non-checkbox keys are ignored.
        Preference pref = findPreference(key);

        if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference t = (CheckBoxPreference) pref;

            // The current checked state serves as the default, so a key missing from the store
            // leaves the box unchanged instead of forcing it to false.
            t.setChecked(sharedPreferences.getBoolean(key, t.isChecked()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so neither listener fires while the fragment is
        // paused or stopped.
        getPreferenceManager().getManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        PresencePrivateModeSender.addListener(this);
    }

    @Override
    public void onPause() {
        // Removal happens before super.onPause, in the reverse order of registration in onResume.
        PresencePrivateModeSender.removeListener(this);
        getPreferenceManager().getManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Re-enable the LastSeen preference
     */
    @Override
    public void onPresenceNotification(boolean privateMode, boolean success) {
        // On failure a network-error toast is shown. The entry is re-enabled either way so the
        // user can try again, and its checkbox keeps the state applied when the change was sent.
        if (!success) {
            Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }
        findPreference(getString(R.string.settings_key_chat_time_last_seen)).setEnabled(true);
    }

    @Override
    public void onPhotoPickerItemSelected(String fragmentTagIdentifier, Uri selectedPhotoUri,
            final int imageResId) {  }

    @Override
    public void onGalleryItemSelected(String fragmentTagIdentifier) {
        // The gallery result returns with REQUEST_CODE_PICK_CHAT_BACKGROUND_IMAGE and carries the
        // image as its data URI, so mBackgroundFileUri is not touched here.
        Intent photoPickerIntent = ActivityCommonUtils
                .createImageIntent(UCApplication.getContext());
        startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_CHAT_BACKGROUND_IMAGE);
    }

    @Override
    public void onCameraItemSelected(String fragmentTagIdentifier) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // ResourceUtilities prepares the capture intent and returns the file URI. The URI is
        // stored before launch because onActivityResult reads it back when the result has no data
        // URI.
        mBackgroundFileUri = ResourceUtilities.createTakePictureIntent(takePictureIntent,
                getActivity());

        startActivityForResult(takePictureIntent, REQUEST_CODE_PICK_CHAT_BACKGROUND_IMAGE);
    }

}
