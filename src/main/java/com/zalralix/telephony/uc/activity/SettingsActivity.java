/*
 * Builds the settings screen from an XML preference hierarchy and wires its entries. Most clicks
 * open another screen through ActivityTransitionManager or a WebViewActivity page, and the chat
 * background entry starts an image picker whose result onActivityResult stores as a URI string.
 * Intents carrying either show-auth action, seen in onNewIntent or onResume, open an employee
 * authentication dialog that first requests a code and then submits it; on success it ticks the
 * auth checkbox and restores the callback preferences. Facebook login and logout helpers update
 * AuthService, the Facebook checkbox and cookies, then ask the contact sync thread to sync if it
 * is idle. onCreate must run first, because it fills the category and callback-preference fields
 * that handleIntent and setShowCallbackSettings depend on.
 */
package com.zalralix.telephony.uc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AppEventsLogger;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.service.AuthService;
import com.zalralix.telephony.uc.services.facebook.FbLoginDialog;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.ucapi.UCApiRequest;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread;
import com.zalralix.telephony.uc.uielements.ImagePreference;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.zalralix.telephony.uc.util.NetworkUtilities;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the framework PreferenceActivity, so entries are looked up by key with findPreference,
 * and a click listener that returns true tells the framework the click was handled.
 */
public class SettingsActivity extends PreferenceActivity
{
    public static final String LOG_TAG = "UCSettings";
    /**
     * These keys must match the key attributes in the preferences XML; findPreference returns null
     * for a key that is not in the current hierarchy.
     */
    public static final String KEY_LOGINDETAILS = "logindetails";
    public static final String KEY_SMS_TESTER = "sms_tester";
    public static final String KEY_FAQ = "faq";
    public static final String KEY_LOGOUT = "logout";
    public static final String KEY_REGISTER_FACEBOOK = "register_fb";
    public static final String KEY_DEVICES = "devices";
    public static final String KEY_DEL_ACC = "deleteaccount";
    public static final String KEY_DISABLE_SYNC = "disablesync";
    public static final String KEY_PUSH_PREFERENCE = "alert_push";
    public static final String KEY_AMDOCS_AUTH = "amdocs_auth";
    public static final String CATEGORY_GENERAL = "general";
    public static final String CATEGORY_ABOUT = "about";
    public static final String KEY_VERSION = "version";
    public static final String KEY_LAC = "lac";
    public static final String KEY_CALLBACK_BY_SMS = "callback_sms";
    public static final String KEY_CALLBACK_NUMBER = "callback_number";
    /**
     * Page addresses handed to WebViewActivity as its uri extra by the FAQ and terms entries.
     */
    public static final String URI_FAQ = "http://uc.example/faq.html";
    public static final String URI_TAC = "http://uc.example/tac.html";

    /**
     * Non-null only while a Facebook login dialog is open. createFacebookDialog refuses to build a
     * second one while it is set, and both the success and error callbacks reset it to null so a
     * later attempt can open a fresh dialog.
     */
    private FbLoginDialog mCurrentFbLoginDialog;

    /**
     * Matched by equals in handleIntent. The _WITH_NOTE variant does the same as the plain one,
     * then also shows an alert quoting the stored phone number and employee id.
     */
    public static final String ACTION_SHOW_AMDOCS_AUTH =
        "com.zalralix.telephony.uc.activity.SettingsActivity.show_amdocs_auth";

    public static final String ACTION_SHOW_AMDOCS_AUTH_WITH_NOTE =
        "com.zalralix.telephony.uc.activity.SettingsActivity.show_amdocs_auth_note";

    /**
     * Category references are cast from findPreference, so the XML entries under those keys must
     * be PreferenceCategory elements.
     */
    private PreferenceCategory mCategoryGeneral;
    private PreferenceCategory mCategoryAbout;
    /**
     * Kept from onCreate so setShowCallbackSettings can add these preferences back after removing
     * them; once removed, findPreference can no longer return them.
     */
    private Preference mCallbackBySmsPreference;
    private Preference mCallbackNumberPreference;
    /**
     * Receives the picked image's URI string in onActivityResult.
     */
    ImagePreference mChatBackgroundPref;
    /**
     * Passed to pickImageAsIntent and compared in onActivityResult to recognise the chat
     * background pick.
     */
    private static final int REQUEST_CODE_PICK_CHAT_BACKGROUND_IMAGE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Below API 11 the title bar is hidden. requestWindowFeature has to be called before any
        // content is added, so it precedes super.onCreate and the preference inflation.
        if (Build.VERSION.SDK_INT < 11) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        // Inflates the preference hierarchy; every findPreference call below depends on it, so it
        // has to come first.
        addPreferencesFromResource(R.xml.preferences);

        mCategoryAbout = (PreferenceCategory) findPreference(SettingsActivity.CATEGORY_ABOUT);
        mCategoryGeneral = (PreferenceCategory) findPreference(SettingsActivity.CATEGORY_GENERAL);
        // Captured while still attached, because setShowCallbackSettings(false) may later detach
        // them from the general category.
        mCallbackBySmsPreference = findPreference(KEY_CALLBACK_BY_SMS);
        mCallbackNumberPreference = findPreference(KEY_CALLBACK_NUMBER);

        //My Account
		Preference myAccountPref = findPreference(getString(R.string.settings_key_my_account));
		// The target screen is chosen by a name string rather than an activity class, and the
		// built intent is launched through ApplicationManager instead of startActivity.
		myAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent intent = ActivityTransitionManager.getInstance().makeTransition(SettingsActivity.this,
                        "SCREEN_ACCOUNT", null, null);
                ApplicationManager.getInstance().triggerIntent(intent, true);
                return true;
            }
        });

        //Tutorial
        Preference tutorialPref = findPreference(getString(R.string.settings_key_tutorial));
        tutorialPref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(final Preference preference)
                {
                    // Delegates to a shared helper, passing this activity as the context.
                    UserActionUtilities.goToTutorialActivity(SettingsActivity.this);
                    return true;
                }
            });

        //FAQ
        Preference faqPref = findPreference(getString(R.string.settings_key_faq));
        faqPref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(final Preference preference)
                {
                    // WebViewActivity gets the page address and a localized title as extras named
                    // uri and title.
                    Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                    intent.putExtra("uri", URI_FAQ);
                    intent.putExtra("title", getString(R.string.settings_faq));
                    ApplicationManager.getInstance().triggerIntent(intent, true);
                    return true;
                }
            });

        //Terms and conditions
        Preference tacPref = findPreference(getString(R.string.settings_key_tac));
        tacPref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(final Preference preference)
                {
                    // Same extras as the FAQ entry, pointing at the terms page.
                    Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                    intent.putExtra("uri", URI_TAC);
                    intent.putExtra("title", getString(R.string.settings_tac));
                    ApplicationManager.getInstance().triggerIntent(intent, true);
                    return true;
                }
            });

        //About
        Preference aboutPref = findPreference(getString(R.string.settings_key_about));
        aboutPref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(final Preference preference)
                {
                	// Same pattern as the account entry, with the about screen name.
                	Intent intent = ActivityTransitionManager.getInstance().makeTransition(SettingsActivity.this,
                            "SCREEN_ABOUT", null, null);
                    ApplicationManager.getInstance().triggerIntent(intent, true);
                    return true;
                }
            });
        
        //Add contact
        Preference addContactPref = findPreference(getString(R.string.settings_key_add_contact));
        addContactPref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(final Preference preference)
                {
                    // Opens the edit-contact screen with both extra arguments null, so no existing
                    // contact is passed.
                    Intent intent = ActivityTransitionManager.getInstance().makeTransition(SettingsActivity.this,
                                "SCREEN_EDIT_CONTACT", null, null);
                    ApplicationManager.getInstance().triggerIntent(intent, true);
                    return true;
                }
            });

        // Cast to the custom ImagePreference; its image click, not the usual preference click,
        // starts the picker.
        mChatBackgroundPref = (ImagePreference)findPreference(getString(R.string.settings_key_chat_background_image));
        mChatBackgroundPref.setOnImageClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker is started with the application context and request code 0; a
                // matching result is handled in onActivityResult.
                ActivityCommonUtils.pickImageAsIntent(UCApplication.getContext(), REQUEST_CODE_PICK_CHAT_BACKGROUND_IMAGE);
            }

        });
    }

    /**
     * Runs when an already running instance receives a new intent. Calling setIntent makes
     * getIntent in the following onResume see it. handleIntent clears the stored intent after
     * acting on a show-auth action, so that onResume does not open the dialog a second time.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Save this new intent to retrieve the arguments later
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports app activation to the Facebook SDK with the branding app id on each resume.
        AppEventsLogger.activateApp(this, Branding.FACEBOOK_APP_ID);
        // Covers a first launch carrying a show-auth action; after handling it, the stored intent
        // is set to null, so later resumes skip it.
        handleIntent(getIntent());
    }

    @Override
    @Deprecated
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        // Called first because a nested PreferenceScreen creates its dialog only when the
        // superclass handles the click; the check below depends on that dialog existing.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        // Give the dialog of a nested PreferenceScreen the activity's background
        if(preference!=null &&
                preference instanceof PreferenceScreen &&
                ((PreferenceScreen)preference).getDialog()!=null) {
            ((PreferenceScreen)preference).getDialog().
                    getWindow().getDecorView()
                    .setBackgroundDrawable(
                        this.getWindow().
                        getDecorView().getBackground().getConstantState().newDrawable());
        }

        // Returns false whatever the superclass returned.
        return false;
    }

    /**
     * Acts only on the two show-auth actions; null intents, intents without an action and other
     * actions are left as the current intent.
     */
    private void handleIntent(Intent intent) {
        if(intent != null
                && intent.getAction() != null
                && (intent.getAction().equals(ACTION_SHOW_AMDOCS_AUTH) || intent.getAction().equals(ACTION_SHOW_AMDOCS_AUTH_WITH_NOTE))) {
            if(Branding.AMDOCS_AUTH) {
                // Cast to CheckBoxPreference; its checked state serves as the record of whether
                // the employee is already authenticated, and the dialog is opened only when it is
                // unticked.
                CheckBoxPreference authPref = (CheckBoxPreference) this.findPreference(KEY_AMDOCS_AUTH);
                // don't show authentication dialog if user is already logged in
                if(!authPref.isChecked()) {
                    showAmdocsAuthDialog(authPref);
                    
                    if(intent.getAction().equals(ACTION_SHOW_AMDOCS_AUTH_WITH_NOTE)) {
                        // The note joins three string resources with the stored phone number and
                        // employee id between them, each piece separated by one space.
                        UIUtilities.showAlert(this, "Employee Authentication",
                                getString(R.string.amdocs_msg8_1) + " " +
                                LoginManager.getInstance().getMsisdn(this) + " " +
                                getString(R.string.amdocs_msg8_2) + " " +
                                LoginManager.getInstance().getEmployeeId(this) + " " +
                                getString(R.string.amdocs_msg8_3));
                    }
                } else {
                    Log.w(LOG_TAG, "Got ACTION_SHOW_AMDOCS_AUTH but it looks like it's already authed.");
                }
            } else {
                Log.w(LOG_TAG, "Got ACTION_SHOW_AMDOCS_AUTH but AMDOCS_AUTH not set in Branding.");
            }
            // ensure we don't try to process this intent again
            setIntent(null);
        }
    }

    /** Notifies UCAPI that the user has logged out of FB **/
    private void logoutFromFacebook() {

        // Sends the stored API token as access_token. The request runs once start is called, and
        // the listener posts its UI change through runOnUiThread.
        Bundle params = new Bundle();
        params.putString("access_token", LoginManager.getInstance().getUcapiToken());
        UCApiRequest request = new UCApiRequest(UCApiRequest.ApiRequestType.FACEBOOK_LOGOUT, this,
                params, new UCApiRequest.RequestListener() {
            @Override
            public void onComplete(JSONObject response) {
                try {
                    // Local state is cleared only when the reply holds a success key whose value
                    // is true; a missing key or false leaves the login flag, cookies and checkbox
                    // untouched.
                    if(response.has("success")
                            && response.getBoolean("success")) {
                        AuthService.setFacebookLoggedIn(false);
                        // clear saved cookies
                        NetworkUtilities.clearCookies(SettingsActivity.this);
                        Log.i(LOG_TAG, "SUCCESS: Removed facebook credentials.");

                        runOnUiThread(new Runnable() {
                            public void run() {
                                CheckBoxPreference fbPref = (CheckBoxPreference) SettingsActivity.this.findPreference(KEY_REGISTER_FACEBOOK);
                                fbPref.setChecked(false);
                            }
                        });

                        // Get the sync thread to sync
                        if(!UCApplication.getContactSyncThread().isProcessingTask()) {
                            Log.i(LOG_TAG, "Notifying sync thread to sync fb logout.");
                            UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
                        }

                    }
                } catch (JSONException json) {
                    Log.e(LOG_TAG, "" + json);
                }
            }


            public void onUCApiException(UCApiException e) {
                Log.e(LOG_TAG, "Unable to remove FB credentials from server: " + e);
            }

        });
        request.start();

    }

    private void createFacebookDialog() {
        if(mCurrentFbLoginDialog == null) {
            // CookieSyncManager.createInstance must run before getInstance is called in onComplete
            // below.
            CookieSyncManager.createInstance(this);
            // Permissions the login dialog asks for.
            String[] permissions = {"offline_access", "friends_status", "user_status"};
            mCurrentFbLoginDialog = new FbLoginDialog(this, permissions,
                    new FbLoginDialog.FacebookLoginDialogListener() {
                public void onComplete() {
                    // Flushes cookies set during the login to storage before marking the user as
                    // logged in.
                    CookieSyncManager.getInstance().sync();
                    AuthService.setFacebookLoggedIn(true);
                    // Change the UI
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CheckBoxPreference fbPref = (CheckBoxPreference) SettingsActivity.this.findPreference(KEY_REGISTER_FACEBOOK);
                            fbPref.setChecked(true);
                        }
                    });
                    // Clearing the field allows a later call to open a new dialog.
                    SettingsActivity.this.mCurrentFbLoginDialog = null;

                    // Force sync of contacts using new identity
                    if(!UCApplication.getContactSyncThread().isProcessingTask()) {
                        Log.i(LOG_TAG, "Notifying sync thread to sync fb login.");
                        UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
                    }
                }
                // The error path also clears the field, so a failed login does not block the next
                // attempt.
                public void onError(int errorCode, String errorMessage) {
                    SettingsActivity.this.mCurrentFbLoginDialog = null;
                    Log.e(LOG_TAG, "Failed FB login. " + errorMessage);
                }
            });

            mCurrentFbLoginDialog.show();
        } else {
            Log.e(LOG_TAG, "Cannot create Facebook dialog as it already exists.");
        }

    }

    /**
     * Sends the API token to the logout endpoint. On a reply that contains a success key, the
     * local auth flag is cleared and, on the UI thread, the given checkbox is unticked and the
     * callback settings hidden when callback branding is enabled.
     */
    private void logoutFromAmdocs(final CheckBoxPreference authPref) {
        Bundle params = new Bundle();
        params.putString("access_token", LoginManager.getInstance().getUcapiToken());
        new UCApiRequest(UCApiRequest.ApiRequestType.BATFONE_AMDOCS_AUTH_LOGOUT, this, params, new UCApiRequest.RequestListener() {
            public void onComplete(JSONObject resp) {
                if(resp.has("success")) {
                    AuthService.setAmdocsLoggedIn(false);
                    Log.i(LOG_TAG, "Logged out of Amdocs auth.");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            authPref.setChecked(false);

                            if(Branding.ENABLE_CALLBACK) {
                                setShowCallbackSettings(false);
                            }
                        }
                    });
                }
            }

            public void onUCApiException (UCApiException e) {
                Log.e(LOG_TAG, "Logging out of Amdocs auth: " + e);
            }
        }).start();
    }

    /**
     * Shows or hides by adding or removing preferences in the general category; findPreference
     * returning null means an entry is currently removed. The null checks make each direction
     * repeatable: showing twice adds the entries once, and hiding twice removes nothing the second
     * time.
     */
    private void setShowCallbackSettings(boolean show) {
        Log.i(LOG_TAG, "setShowCallbackSettings " + show);
        if(show) {
            Preference callbackBySmsPref = findPreference(KEY_CALLBACK_BY_SMS);
            Preference callbackNumPref = findPreference(KEY_CALLBACK_NUMBER);

            // show callback preferences
            if(callbackBySmsPref==null) {
                // Re-adds the instances captured in onCreate rather than creating new ones.
                mCategoryGeneral.addPreference(mCallbackBySmsPreference);
            }
            if(callbackNumPref==null) {
                mCategoryGeneral.addPreference(mCallbackNumberPreference);
            }
        } else {
            Preference callbackBySmsPref = findPreference(KEY_CALLBACK_BY_SMS);
            Preference callbackNumPref = findPreference(KEY_CALLBACK_NUMBER);

            // hide callback preferences
            if(callbackBySmsPref!=null) {
                mCategoryGeneral.removePreference(callbackBySmsPref);
            }
            if(callbackNumPref!=null) {
                mCategoryGeneral.removePreference(callbackNumPref);
            }
        }
    }

    /**
     * Posts the toast to the UI thread, so it can be called from request callbacks; 0 is passed as
     * the second argument.
     */
    private void showTemporaryAlert(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                UIUtilities.showToast(SettingsActivity.this, 0, message);
            }
        });
    }

    /**
     * Logs a warning and does nothing else when no credentials are stored. Otherwise it records an
     * analytics event with the SIP username, logs out through LoginManager, passing on whether the
     * account is being deleted, and finishes this screen.
     */
    private void logout(boolean deletingAccount) {
        if(!LoginManager.getInstance().hasLoginCredentials()) {
            // User is not already logged in
            Log.w(LOG_TAG, "onLogout: Selected logout but no valid login exists.");
        } else {
            // Logging out.
            Log.i(LOG_TAG, "Logging out of SIP.");
            EasyTrackerUtils.sendEvent(getApplicationContext(), "Account",
                    "logout", LoginManager.getInstance().getSipUsername(), null);

            LoginManager.getInstance().logout(UCApplication.getContext(), deletingAccount);
            finish();
        }
    }

    /**
     * Builds a dialog with two server flows: requesting a code for an employee id, and submitting
     * that code with the id. Each sends the API token and employee id, saves the id in
     * LoginManager before sending, disables its own button while waiting, and re-enables it in
     * every reply path.
     */
    private void showAmdocsAuthDialog(final CheckBoxPreference authPref) {
        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.setContentView(R.layout.amdocs_auth_dialog);
        dialog.setTitle(getString(R.string.settings_amdocs_auth_title));

        // Cancel only dismisses the dialog; it sends nothing and leaves the checkbox unchanged.
        Button cancel = (Button) dialog.findViewById(R.id.amdocsauth_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button submit = (Button) dialog.findViewById(R.id.amdocsauth_submit);
        final EditText text = (EditText) dialog.findViewById(R.id.amdocsauth_edittext);

        final EditText empid = (EditText) dialog.findViewById(R.id.amdocsauth_empidtext);

        final Button request = (Button) dialog.findViewById(R.id.amdocsauth_requestcode);


        // Prefill the stored employee id
        String empIdStr = LoginManager.getInstance().getEmployeeId(this);
        // A null stored id leaves the field empty.
        if(empIdStr != null) {
        	empid.setText(empIdStr);
        }
        
        request.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// Only the employee id is needed to request a code; an empty field shows a toast
            	// and sends nothing.
            	if (empid.length() == 0) {
            		UIUtilities.showToast(SettingsActivity.this, 1,
                                SettingsActivity.this.getString(R.string.settings_amdocs_auth_error_length_emp));

            	} else {
                // Blocks repeated requests until one of the reply helpers or the 504 branch turns
                // the button back on.
                request.setEnabled(false);
                Bundle params = new Bundle();
                params.putString("access_token", LoginManager.getInstance().getUcapiToken());
                params.putString("empId", empid.getText().toString());
                // Stored before the request is sent, so the typed id is kept even if the request
                // fails.
                LoginManager.getInstance().setEmployeeId(SettingsActivity.this, empid.getText().toString());
                
                new UCApiRequest(UCApiRequest.ApiRequestType.BATFONE_REQUEST_AMDOCS_AUTH, SettingsActivity.this, params, new UCApiRequest.RequestListener() {
                    public void onComplete(JSONObject resp) {
                        // Status values: authorized ticks the checkbox and closes the dialog,
                        // token_sent confirms a code was sent, while failed, unknown values and a
                        // missing status key each show the generic error toast.
                        if(resp.has("status")) {
                            String status = "";
                            try {
                                status = resp.getString("status");
                            } catch (JSONException e) {
                                showErrorMsg("");
                                Log.e(LOG_TAG, "JSON Error whilst parsing onComplete request Amdocs Auth: " + e);
                            }

                            // An authorized reply here ends the flow without any code being typed.
                            if(status.equals("authorized")) {
                                showSuccessMsg();
                                AuthService.setAmdocsLoggedIn(true);
                                Log.d(LOG_TAG, "Amdocs employee authenticated.");
                                dialog.dismiss();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                            authPref.setChecked(true);

                                            if(Branding.ENABLE_CALLBACK) {
                                                // Rebuild and refresh the callback UI
                                                setShowCallbackSettings(true);
                                            }
                                    }
                                });
                            } else if(status.equals("failed")) {
                                showErrorMsg("");
                                Log.e(LOG_TAG, "Failed to authenticate Amdocs auth.");
                            } else if(status.equals("token_sent")) {
                                showSentMsg();
                                Log.e(LOG_TAG, "Sent request code for Amdocs auth.");
                            } else {
                                showErrorMsg("");
                                Log.e(LOG_TAG, "onComplete has a status but it isn't recognised. " + status);
                            }
                        } else {
                            showErrorMsg("");
                            Log.e(LOG_TAG, "onComplete does not have a status key.");
                        }
                    }

                    public void onUCApiException (UCApiException e) {
                        Log.e(LOG_TAG, "UCAPI Exception on requesting amdocs code: " + e);
                        // Error code 504 shows the general request error string; any other code
                        // shows the auth error text followed by the exception message.
                        if(e.getErrorCode() != 504) {
                            showErrorMsg(e.getMessage());
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    UIUtilities.showToast(SettingsActivity.this, 1,
                                            SettingsActivity.this.getString(R.string.request_error));
                                    request.setEnabled(true);

                                }
                            });
                        }
                    }

                    // Each helper posts to the UI thread, shows a toast with 1 as the second
                    // argument and re-enables the request button.
                    private void showErrorMsg(final String msg) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                UIUtilities.showToast(SettingsActivity.this, 1,
                                        SettingsActivity.this.getString(R.string.settings_amdocs_auth_error_req_generic) +
                                        " " + msg);
                                request.setEnabled(true);
                            }
                        });
                    }

                    private void showSentMsg() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                UIUtilities.showToast(SettingsActivity.this, 1,
                                        SettingsActivity.this.getString(R.string.settings_amdocs_auth_req_sent));
                                request.setEnabled(true);
                            }
                        });
                    }

                    private void showSuccessMsg() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                UIUtilities.showToast(SettingsActivity.this, 1,
                                        SettingsActivity.this.getString(R.string.settings_amdocs_auth_success));
                                request.setEnabled(true);
                            }
                        });
                    }
                }).start();
            	}
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Submitting needs both the code and the employee id; either one empty shows a
                // toast and sends nothing.
                if(text.length()==0 || empid.length() == 0) {
                    UIUtilities.showToast(SettingsActivity.this, 1,
                            SettingsActivity.this.getString(R.string.settings_amdocs_auth_error_length));
                } else {
                    // Disabled until a reply path re-enables it, so the code cannot be sent twice
                    // at once.
                    submit.setEnabled(false);
                    Bundle params = new Bundle();
                    // The typed code is sent as the token parameter together with the API token
                    // and employee id.
                    params.putString("amdocs_token", text.getText().toString());
                    params.putString("access_token", LoginManager.getInstance().getUcapiToken());
                    params.putString("empId", empid.getText().toString());
                    LoginManager.getInstance().setEmployeeId(SettingsActivity.this, empid.getText().toString());
                    new UCApiRequest(UCApiRequest.ApiRequestType.BATFONE_AMDOCS_AUTH, SettingsActivity.this, params, new UCApiRequest.RequestListener() {
                        public void onComplete(JSONObject resp) {
                            if(resp.has("status")) {
                                String status = "";
                                try {
                                    status = resp.getString("status");
                                } catch (JSONException e) {
                                    showErrorMsg("");
                                    Log.e(LOG_TAG, "JSON Error whilst parsing onComplete Amdocs Auth: " + e);
                                }

                                // Success shows a toast, sets the local auth flag, ticks the
                                // checkbox and restores callback settings on the UI thread, then
                                // dismisses the dialog.
                                if(status.equals("authorized")) {
                                    showSuccessMsg();
                                    AuthService.setAmdocsLoggedIn(true);
                                    Log.d(LOG_TAG, "Amdocs employee authenticated.");

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            authPref.setChecked(true);

                                            if(Branding.ENABLE_CALLBACK) {
                                                // Rebuild and refresh the callback UI
                                                setShowCallbackSettings(true);
                                            }
                                        }
                                    });
                                    dialog.dismiss();
                                } else if(status.equals("failed")) {
                                    showErrorMsg("");
                                    Log.e(LOG_TAG, "Failed to authenticate Amdocs auth.");
                                } else if(status.equals("token_sent")) {
                                    // In this flow token_sent counts as an error, since a code was
                                    // submitted rather than requested.
                                    showErrorMsg("");
                                    Log.e(LOG_TAG, "onComplete returned SENT but we didn't want to send.");
                                } else {
                                    showErrorMsg("");
                                    Log.e(LOG_TAG, "onComplete has a status but it isn't recognised. " + status);
                                }
                            } else {
                                showErrorMsg("");
                                Log.e(LOG_TAG, "onComplete does not have a status key.");
                            }
                        }

                        public void onUCApiException (UCApiException e) {
                            // Same split as the request flow: 504 gets a toast with the general
                            // request error, any other code goes to showErrorMsg.
                            if(e.getErrorCode() != 504) {
                                showErrorMsg(e.getMessage());
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        UIUtilities.showToast(SettingsActivity.this, 1,
                                                SettingsActivity.this.getString(R.string.request_error));
                                        submit.setEnabled(true);
                                    }
                                });
                            }
                            Log.e(LOG_TAG, "UCAPI Exception when authenticating amdocs account: " + e.getMessage());
                        }

                        // Unlike the request flow, errors here show an alert with a fixed message
                        // on whichever activity ApplicationManager reports as current, so the msg
                        // argument is not displayed; with no current activity, only the button is
                        // re-enabled.
                        private void showErrorMsg(final String msg) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if(ApplicationManager.getInstance().getCurrentActivity() != null) {
                                        UIUtilities.showAlert(ApplicationManager.getInstance().getCurrentActivity(),
                                                SettingsActivity.this.getString(R.string.error),
                                                ApplicationManager.getInstance().getCurrentActivity().getString(R.string.amdocs_msg9));
                                    }
                                    submit.setEnabled(true);
                                }
                            });
                        }

                        // Passes 0 as the toast's second argument, while the request flow's toasts
                        // pass 1.
                        private void showSuccessMsg() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    UIUtilities.showToast(SettingsActivity.this, 0,
                                            SettingsActivity.this.getString(R.string.settings_amdocs_auth_success));
                                    submit.setEnabled(true);

                                }
                            });
                        }
                    }).start();
                }
            }
        });

        // Show the dialog
        dialog.show();
    }

    /**
     * Only a successful result for request code 0 that carries data updates the preference; a
     * cancelled pick or a null intent leaves the stored background unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
        	if (requestCode == REQUEST_CODE_PICK_CHAT_BACKGROUND_IMAGE) {
        		if (data != null) {
        			Uri selectedImage = data.getData();
        			// Stores the picked content URI as its string form through the preference's
        			// setValue.
        			mChatBackgroundPref.setValue(selectedImage.toString());
        		}
        	}
        }
    }

}
