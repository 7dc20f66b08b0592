package com.zalralix.telephony.uc.core;

import android.content.Context;
import android.content.Intent;
import android.content.ReceiverCallNotAllowedException;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gcm.GCMRegistrar;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.push.GCMService;
import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.service.AuthService;
import com.zalralix.telephony.uc.services.amdocs.EncryptionService;
import com.zalralix.telephony.uc.smstester.SmsTesterWrapper;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.ucapi.UCApiRequest;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.zalralix.telephony.uc.util.NetworkUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @todo Move into net/
 */
public class LoginManager {
    /**
     * Process-wide singleton: credentials and STUN settings are held in memory, while profile,
     * MSISDN, platform and flags live in the SHARED_PREFERENCES_NAME preferences.
     */
    private static final String LOG_TAG = "LoginManager";

    // Local broadcast action for logged out events from LoginManager.
    public static final String BROADCAST_ACTION_LOGOUT =
        "com.zalralix.telephony.uc.core.LoginManager.LOG_OUT";

    // Local broadcast action for updated credentials (log in)
    public static final String BROADCAST_ACTION_UPDATED_CREDENTIALS =
        "com.zalralix.telephony.uc.core.LoginManager.UPDATED_CREDENTIALS";

    public static final String SHARED_PREFERENCES_NAME = "shared_preferences";
    public static final String KEY_MSISDN = "msisdn";
    public static final String KEY_COUNTRY_CODE = "country";
    public static final String KEY_DEBUG = "debug";
    public static final String KEY_LAST_SERVER_RESPONSE = "me_response";
    public static final String KEY_EMPLOYEE_ID = "emp_id";
    public static final String KEY_APP_REVISION = "app_rev";
    public static final String KEY_DATABASE_VERSION = "db_rev";

    public static final String KEY_PROFILE_PICTURE_URL = "profile_pic_url";
    public static final String KEY_COVER_PICTURE_URL = "cover_url";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_CARRIER_CODE = "carrier_code";
    public static final String KEY_CALLBACK_NUMBER = "callback";
    public static final String KEY_CALLBACK_LIST = "callback_list";
    /**
     * @see #setLoginPhaseComplete(Context, boolean)
     */
    public static final String KEY_LOGIN_COMPLETE = "login_complete";
    public static final String KEY_LAST_OS_VERSION = "last_os_version";

    public static final String KEY_PROFILE_NAME = "profile_name";

    public static final String KEY_ENABLED_SMS_TESTER = "sms_tester";
    public static final String KEY_SHOWN_SMS_TESTER_PROMPT = "shown_sms_tester_prompt";
    
    /**
     * @see #getImUsername()
     */
    public static final String KEY_IM_USERNAME = "im_username";

    public static final String KEY_VOIP_ENABLE = "enable_voip";

    public static final String KEY_BETA_USER_ENUM = "betaUserEnum";
    public static final String KEY_IS_BETA_USER = "isBetaUser";

    /**
     * Whether the user is currently editing the login credentials.
     *
     * @see #setEditingLoginCredentials(Context, boolean)
     */
    public static final String KEY_EDITING_LOGIN = "editing_login";

    public static final String KEY_STUN_SERVER_HOST = "stun_server";

    public static final String KEY_STUN_SERVER_PORT = "stun_port";

    public static final String KEY_SIP_USERNAME = "sdk_username";

    public static final String KEY_SIP_PASSWORD = "sdk_password";

    public static final String KEY_PLATFORM = "platform";

    public static final String KEY_UCAPI_TOKEN = "access_token";

    // These values are Enum SharedPreferences tri-state hack as we cannot get null, false or true
    public static final int VALUE_IS_BETA_USER_FALSE = 0;
    public static final int VALUE_IS_BETA_USER_TRUE = 1;
    public static final int VALUE_IS_BETA_USER_ASSUMED_TRUE = 2;
    /**
     * UNKNOWN is only used as the read default. setBetaUser never writes it.
     */
    public static final int VALUE_IS_BETA_USER_UNKNOWN = -1;

    private String mStunServerHost = null;

    private int mStunServerPort = 0;

    private Date mLastObtainCredentialsDate = null;

    /**
     * @see Branding#PLATFORMS
     */
    private int mPlatform = -1;

    private String mSipUsername = null;
    private String mSipPassword = null;

    private String mUcapiToken = null;

    private String mImUsername = null; // IM/chat

    private static LoginManager instance = null;

    /**
     * Set only by loadSavedCredentials. It decides whether updateFromServer writes the response
     * back encrypted.
     */
    private boolean mLastMeResponseUnencrypted = false;

    /**
     * Null means the preference has not been read yet in this process.
     */
    private Boolean mIsLoginPhaseComplete = null;

    /**
     * Null until loadSavedCredentials runs.
     */
    private EncryptionService mEncryptionService;

    protected LoginManager() {

    }

    /**
     * Lazy singleton. Synchronizing the method means concurrent first calls still create only one
     * instance.
     */
    public synchronized static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    private void resetCredentials() {
        setSipUsername(null);
        setSipPassword(null);
        setUcapiToken(null);
    }

    public void sendBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        // Extras are attached only for the updated-credentials action; the logout broadcast
        // carries none. LocalBroadcastManager keeps the intent inside this process.
        if (BROADCAST_ACTION_UPDATED_CREDENTIALS.equals(action)) {
            intent.putExtra(KEY_SIP_USERNAME, getSipUsername());
            intent.putExtra(KEY_UCAPI_TOKEN, getUcapiToken());
            intent.putExtra(KEY_MSISDN, getMsisdn(context));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Clean all data related to Glow.
     * @param context the Context whose preferences and content are cleared.
     */
    public void clearGlowData(Context context) {
        final SharedPreferences glowPreferences = context
                .getSharedPreferences("glow_preferences", 0);
        // The two writes are committed separately, so a failure between them can leave only the
        // first one applied.
        glowPreferences.edit().putString("current_ver", "-1").commit();
        glowPreferences.edit().putLong("last_login_ts", 0).commit();

        // Clear tables:
        context.getContentResolver().delete(UCContentProvider.CONTENT_URI_MESSAGES, null, null);
        // A null selection deletes every row in each table.
        context.getContentResolver().delete(UCContentProvider.CONTENT_URI_ROOM_METADATA, null, null);
        context.getContentResolver().delete(UCContentProvider.CONTENT_URI_ROOMS, null, null);
        context.getContentResolver().delete(UCContentProvider.CONTENT_URI_FEEDBACK, null, null);
        context.getContentResolver().delete(UCContentProvider.CONTENT_URI_MESSAGE_ACKS, null, null);
        context.getContentResolver().delete(UCContentProvider.CONTENT_URI_CHAT_SUMMARY, null, null);
    }

    /**
     * logout
     *
     * Clear the credentials to allow the user to log out. This will prevent the
     * login from re-occurring on subsequent app loads.
     *
     * @param context the Context to run this against.
     * @param deletingAccount true if the account is being deleted; the Facebook state is then
     *  cleared locally instead of asking the server to log out of Facebook.
     */
    public void logout(Context context, boolean deletingAccount) {
        // In-memory credentials are cleared first, so hasLoginCredentials is false for the rest of
        // the logout.
        final String ucapiToken = getUcapiToken();
        resetCredentials();

        final SharedPreferences preferences = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        // Removing the stored response makes the next loadSavedCredentials find nothing. Keys not
        // listed here survive logout, for example email, employee ID, platform, the beta enum and
        // the SMS tester flags.
        editor.remove(KEY_LAST_SERVER_RESPONSE);
        editor.remove("ucapi_downversion");
        editor.remove("ucapi_unrecognised_downversion");
        editor.remove("ucapi_upversion");
        editor.remove(KEY_MSISDN);
        editor.remove(KEY_COUNTRY_CODE);
        editor.remove(KEY_CALLBACK_LIST);
        editor.remove(KEY_CALLBACK_NUMBER);
        editor.remove(KEY_COVER_PICTURE_URL);
        editor.remove(KEY_PROFILE_PICTURE_URL);
        editor.remove(KEY_PROFILE_NAME);
        editor.remove(KEY_LOGIN_COMPLETE);
        editor.commit();

        LoginV2.getDefaultLoginStorage(context).setFacebookToken(null);

        // A failure to unregister from GCM is logged and ignored, so the rest of the logout still
        // runs. ReceiverCallNotAllowedException is caught separately and logged as a warning.
        try {
            GCMService.unregisterDevice(context);
        } catch (ReceiverCallNotAllowedException rcnae) {
            Log.w(LOG_TAG, "Cannot unregister device from GCM: " + rcnae);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Unable to unregister device from GCM: " + e);
        }
        
        UCApplication.getContactSyncThread().killThread();
        
        // When the account is not being deleted, the request to the server runs asynchronously.
        // The local Facebook flag and cookies are then cleared only if that request reports
        // success.
        if (deletingAccount == false) {
            deleteFacebookAuth(context, ucapiToken);
        } else {
            AuthService.setFacebookLoggedIn(false);
            // Invalidate Facebook sessions by removing the cookie
            NetworkUtilities.clearCookies(context);
        }
        AuthService.setAmdocsLoggedIn(false);
        UserActionUtilities.resetUserData();
        // The broadcast is sent last, so listeners see the credentials and preferences already
        // cleared.
        sendBroadcast(context, BROADCAST_ACTION_LOGOUT);
    }

    /**
     * If the user is logged in with Facebook, asks UCAPI to log out of Facebook and, on success,
     * clears the local Facebook state and cookies and requests a clean contact sync.
     */
    private void deleteFacebookAuth(final Context context, String ucapiToken) {
        // Nothing is sent when the user is not logged in with Facebook.
        if (AuthService.isFacebookLoggedIn()) {
            Log.d(LOG_TAG, "User registered with FB on this device.");
            // the UCAPI FB logout call wants the conventional access token:
            final Bundle params = new Bundle();
            params.putString(KEY_UCAPI_TOKEN, ucapiToken);
            UCApiRequest request = new UCApiRequest(
                    UCApiRequest.ApiRequestType.FACEBOOK_LOGOUT, context, params,
                    new UCApiRequest.RequestListener() {

                        @Override
                        public void onComplete(JSONObject response) {
                            try {
                                // A missing or false "success" is silently ignored: the Facebook
                                // state stays as it was and no sync is requested.
                                if (response.has("success")
                                        && response.getBoolean("success")) {
                                    AuthService.setFacebookLoggedIn(false);
                                    // Invalidate Facebook sessions by removing the cookie
                                    NetworkUtilities.clearCookies(context);
                                    Log.i(LOG_TAG, "SUCCESS: Removed facebook credentials.");
                                    // A clean contact sync is requested only after the server
                                    // confirms the Facebook logout.
                                    UCApplication.getContactSyncThread().notifyFor(
                                            ContactSyncThread.InterruptedReason.CLEAN_SYNC);
                                }
                            } catch (JSONException json) {
                                Log.e(LOG_TAG,
                                        "Cannot parse UCAPI response from FB logout request: "
                                                + json);
                            }
                        }

                        @Override
                        public void onUCApiException(UCApiException e) {
                            Log.e(LOG_TAG, "Unable to remove FB credentials from server: " + e);
                        }
                    });
            request.start();
        }
    }

    public void setStoredPlatform(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        // When no platform has been stored yet, index 0 is used. setPlatform throws if that index
        // has no entry.
        int storedPlatform = preferences.getInt(KEY_PLATFORM, 0);
        setPlatform(context, storedPlatform);
    }

    public void loadSavedCredentials(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        // The encryption service is built once per process and kept. Its password includes the
        // device identifier, so the stored response and encrypted images depend on that
        // identifier. A construction failure is rethrown as a RuntimeException, so callers of this
        // method can see it unchecked.
        if (mEncryptionService == null) {
            String p = DeviceUtilities.getDeviceUniqueIdentifier(context) + "aAq1!";
            try {
                mEncryptionService = new EncryptionService(p.toCharArray(), "auR6sgkmc09d".getBytes());
                Log.i(LOG_TAG, "Created encryption service.");
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot create encryption service: ", e);
                throw new RuntimeException("Encryption service failed.");
            }
        }

        Log.i(LOG_TAG, "Load saved state");

        // The stored response is either plain JSON or Base64 of the encrypted JSON.
        String lastMeResponse = preferences.getString(KEY_LAST_SERVER_RESPONSE, null);
        // The stored response comes in two forms: plain JSON, or Base64 of the encrypted JSON. The
        // flag is cleared first and set only after the plain parse succeeds, before
        // updateFromServer runs, because updateFromServer reads it to decide whether to write the
        // response back in encrypted form.
        if (lastMeResponse != null) {
            mLastMeResponseUnencrypted = false;
            JSONObject json;
            try {
                json = new JSONObject(lastMeResponse);
                mLastMeResponseUnencrypted = true;
                updateFromServer(context, json, false);
            } catch (JSONException e) {
                Log.i(LOG_TAG, "Init decryption");
                try {
                    byte[] decryptedCreds = mEncryptionService.decrypt(Base64.decode(
                            lastMeResponse, Base64.DEFAULT));
                    String decryptedJson = new String(decryptedCreds);
                    JSONObject djson = new JSONObject(decryptedJson);
                    updateFromServer(context, djson, false);
                } catch (Exception ex) {
                    // Should never happen! We have sane and recent data on the device!
                    Log.e(LOG_TAG, "Failed to decrypt login credentials. " + ex);
                    // The event records the device model and API level. The logout that follows
                    // removes the stored response, so the next load takes the "no saved
                    // credentials" branch instead of failing to decrypt again.
                    EasyTrackerUtils.sendEvent(context,
                            "Account",
                            "logout_failed_decrypt",
                            Build.MODEL + "  API " + Build.VERSION.SDK_INT, null);
                    // Intentional logout here; if we have failed to decrypt, it means we are unable
                    // to login.
                    logout(context, false);
                }
            }
        } else {
            Log.i(LOG_TAG, "No saved credentials.");
            // Only in-memory state is cleared here. Preferences already hold no response.
            resetCredentials();
        }
    }

    public boolean isSipConnected() {
        return PhoneManager.getInstance().getLoginState() == PhoneManager.LoginState.LOGGED_IN;
    }

    public boolean updateFromServer(Context context, JSONObject response, boolean freshFromServer) {

        // If the login information is not there, bail out.
        try {
            // All five fields must be present, or the method returns false with the in-memory
            // credentials cleared. The stored preferences are left untouched in that case.
            if (!response.has(KEY_SIP_PASSWORD) ||
                    !response.has(KEY_SIP_USERNAME) ||
                    !response.has(KEY_UCAPI_TOKEN) ||
                    !response.has(KEY_MSISDN) ||
                    !response.has(KEY_IM_USERNAME)
                    ) {
                Log.w(LOG_TAG,
                        "Loaded invalid credentials; one or more critical login fields are missing.");
                resetCredentials();
                return false;
            }

            String valPass = response.getString(KEY_SIP_PASSWORD);
            setSipPassword(valPass);

            String valUser = response.getString(KEY_SIP_USERNAME);
            setSipUsername(valUser);

            String valToken = response.getString(KEY_UCAPI_TOKEN);
            setUcapiToken(valToken);

			String valImUsername = response.getString(KEY_IM_USERNAME);
			setImUsername(valImUsername);

            try {
                // This can be absent if this was invoked on register response when no
                // profile existed.
                String displayName = response.getString(KEY_DISPLAY_NAME);

                if (displayName != null) {
                    setProfileName(context, displayName);
                }
            } catch (JSONException e) {
                // Do nothing.
            }

            // MSISDN goes to preferences rather than memory. It must be written before the
            // broadcast at the end, because sendBroadcast reads it back from preferences.
            setMsisdn(context, response.getString(KEY_MSISDN));

            // Not sure why these are optional - will simply not set if absent.
            if (response.has(KEY_STUN_SERVER_HOST)) {
                String val = response.getString(KEY_STUN_SERVER_HOST);
                setStunServerHost(val);
            }
            if (response.has(KEY_STUN_SERVER_PORT)) {
                int val = response.getInt(KEY_STUN_SERVER_PORT);
                setStunServerPort(val);
            }

            // A value from the server is explicit (isAssumed false), so it always replaces any
            // stored value, including an assumed one.
            if(response.has(KEY_IS_BETA_USER)) {
                boolean isBetaUser = response.optBoolean(KEY_IS_BETA_USER, false);
                getInstance().setBetaUser(isBetaUser, false);
            }
        } catch (JSONException e) {
            // A JSONException raised after the required-field check is only logged. Processing
            // still goes on to the store, verify and broadcast steps below, with whatever fields
            // were already set.
            Log.e(LOG_TAG, "update from server: freshFromServer=" + freshFromServer + " : " + e);
        }

        Log.i(LOG_TAG, "Loaded credentials on LoginManager. LMRU:" + mLastMeResponseUnencrypted);

        // The response is written back only when it came straight from the server, or when the
        // stored copy was plain JSON and has to be replaced by an encrypted one. An encrypted copy
        // loaded at start is not rewritten. The credentials date is set only in this branch, so it
        // stays null after a load from storage.
        if (freshFromServer || mLastMeResponseUnencrypted) {
            // Store the combined users response in a SharedPreferences store.
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            Log.i(LOG_TAG, "Storing login credentials.");
            try {
                editor.putString(KEY_LAST_SERVER_RESPONSE,
                        Base64.encodeToString(
                                mEncryptionService.encrypt(response.toString().getBytes()), Base64.DEFAULT));
            } catch (Exception ex) {
                // Should never happen!
                Log.e(LOG_TAG, "Failed to encrypt login credentials.", ex);
            }
            editor.commit();
            setLastObtainCredentialsDate(new Date());
            // We encrypted it above! Check that the encryption/decryption is being done correctly.
            if (!verifyEncryption(context, response)) {
                Log.e(LOG_TAG, "Failed to ensure credentials were encrypted.");
                resetCredentials();
                return false;
            }
        }
        sendBroadcast(context, BROADCAST_ACTION_UPDATED_CREDENTIALS);
        return true;
    }

    /**
     * Ensure credentials were correctly encrypted by attempting to decrypt them and parse the
     * result as JSON.
     *
     * @param context the Context of where the credentials are stored.
     * @param expectedResponse the expected JSON response that should be returned.
     * @return true if and only if everything was successfully encrypted and decrypted.
     */
    private boolean verifyEncryption(Context context, JSONObject expectedResponse) {
        // Success here means only that the stored value exists, decrypts and parses as JSON. A
        // missing value throws RuntimeException, and so does a Base64 decode error; both land in
        // the first catch.
        boolean success = false;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);

        try {
            Log.i(LOG_TAG, "Verifying encryption -> decryption...");
            String encryptedCreds = prefs.getString(KEY_LAST_SERVER_RESPONSE, null);
            if (encryptedCreds == null) {
                throw new RuntimeException("Failed to find credentials in SharedPreferences.");
            }
            byte[] decryptedCreds = mEncryptionService.decrypt(Base64.decode(encryptedCreds,
                    Base64.DEFAULT));
            String decryptedJson = new String(decryptedCreds);
            JSONObject json = new JSONObject(decryptedJson);
            success = true;
        } catch (RuntimeException re) {
            Log.e(LOG_TAG, "FATAL error: " + re);
        } catch (Exception ex) {
            // Should never happen!
            Log.e(LOG_TAG, "Verification failed: Failed to decrypt login credentials. " + ex);
        }
        return success;
    }

    /**
     * Return the username that is used to authenticate against the API.
     */
    public String getApiUser() {
        // mPlatform starts at -1, so this and the other platform getters must only be called after
        // setPlatform or setStoredPlatform.
        return Branding.PLATFORMS.get(mPlatform).getApiUser();
    }

    public String getUcapiEndpoint() {
        return Branding.PLATFORMS.get(mPlatform).getUcapiEndpoint();
    }

    /**
     * Get the Glow endpoint
     * @return the endpoint (no slash at end)
     */
    public String getGlowEndpoint() {
        return Branding.PLATFORMS.get(mPlatform).getGlowEndpoint();
    }

    public String getPlatformName() {
        return Branding.PLATFORMS.get(mPlatform).getPlatformName();
    }

    public String getPushApiUrl() {
        return Branding.PLATFORMS.get(mPlatform).getPushApiUrl();
    }

    public int getPlatformIndex() {
        return mPlatform;
    }

    /**
     * @param platform the index into {@link Branding#PLATFORMS}.
     * @throws IndexOutOfBoundsException if the platform does not exist.
     */
    public void setPlatform(Context context, int platform) {
        // The index is checked before any state changes, so a rejected index leaves both mPlatform
        // and the stored preference as they were.
        if (platform < 0 || Branding.PLATFORMS.get(platform) == null) {
            throw new IndexOutOfBoundsException("Specified platform index " + platform
                    + " does not exist. Branding gives " + Branding.PLATFORMS.size() + " platforms.");
        }
        Log.i(LOG_TAG, "Platform updated to " + platform + " - "
                + Branding.PLATFORMS.get(platform).getPlatformName());
        mPlatform = platform;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        // The index is persisted so setStoredPlatform can restore it on a later start.
        editor.putInt(KEY_PLATFORM, platform);
        editor.commit();
    }

    /**
     * Saves the supplied msisdn to the device.
     */
    public void setMsisdn(Context context, String msisdn) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_MSISDN, msisdn);
        editor.commit();
    }

    /**
     * Saves the supplied email to the device.
     */
    public void setEmail(Context context, String email) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_EMAIL, email);
        editor.commit();
    }

    public void setEmployeeId(Context context, String empid) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_EMPLOYEE_ID, empid);
        editor.commit();
    }

    /**
     * Save whether the user is currently editing the login credentials.
     * @param context A context.
     * @param editing true if the user has started editing log in credentials; else false.
     */
    public void setEditingLoginCredentials(Context context, boolean editing) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_EDITING_LOGIN, editing);
        editor.commit();
    }

    private void setImUsername(String imUsername) {
        mImUsername = imUsername;
	}

	public String getImUsername() {
		return mImUsername;
	}

	/**
     * @see #setEditingLoginCredentials(Context, boolean)
     */
    public boolean isEditingLoginCredentials(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
                .getBoolean(KEY_EDITING_LOGIN, false);
    }

    /**
     * Returns 0 when there is no context, no usable setting and no Brazilian MSISDN.
     */
    public int getAreaCode() {
        int aacode = 0;
        Context context = UCApplication.getContext();
        if (context != null) {
            // Try and get the area code from settings first in case the user is travelling
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String areaCode = sharedPref.getString(
                    context.getString(R.string.settings_key_smartcall_areacode), null);
            if (areaCode != null) {
                try {
                    // Non-digits are stripped before parsing, so "(11)" gives 11. A value with no
                    // digits left, or one too large for an int, throws NumberFormatException, and
                    // the code falls back to the MSISDN.
                    return Integer.parseInt(areaCode.replaceAll("[^0-9]", ""));
                } catch (NumberFormatException e) {
                    Log.w(LOG_TAG, "Stored area code " + areaCode + " is corrupted: " + e);
                }
            }
            String msisdn = getMsisdn(context);
            // The length check keeps substring(2, 4) in range. For example, "+5511987654321" loses
            // the '+', starts with "55", and yields area code 11.
            if (!TextUtils.isEmpty(msisdn) && msisdn.length() > 5) {
                if (msisdn.startsWith("+")) {
                    msisdn = msisdn.substring(1);
                }
                if (msisdn.startsWith("55")) {
                    // Brazilian numbers: the two digits after the country code are the area code.
                    try {
                        aacode = Integer.parseInt(msisdn.substring(2, 4));
                    } catch (NumberFormatException ex) {
                        // Ignore.
                    }
                }
            }
        }
        return aacode;
    }

    /**
     * Store the callback list in the SharedPreferences as a comma separated list. An empty
     * list removes the stored value.
     *
     * @see #getCallbackList(Context)
     */
    public void setCallbackList(Context context, String[] aList) {
        // Example: {"+1", "+2"} is stored as "+1,+2". An empty array stores null, which removes
        // the key, so getCallbackList falls back to the MSISDN. A null array throws
        // NullPointerException. Entries must not contain commas, or they split differently when
        // read back.
        String csvList = null;
        if (aList.length > 0) {
            csvList = "";
            for (int i = 0; i < aList.length; i++) {
                csvList += aList[i] + (aList.length == i + 1 ? "" : ",");
            }
        }
        SharedPreferences p = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor e = p.edit();
        // Writing null removes the key, which is the same as calling remove.
        e.putString(KEY_CALLBACK_LIST, csvList);
        e.commit();
    }

    /**
     * Get the list of callback numbers stored on the device.
     * @param context in which to check shared preferences.
     * @return the stored callback list from setCallbackList or, on failure to find any, the
     * MSISDN as returned by {@link #getMsisdn(android.content.Context)} with a leading +.
     * If none are found, the list will be empty.
     */
    public String[] getCallbackList(Context context) {
        SharedPreferences p = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        String csvList = p.getString(KEY_CALLBACK_LIST, null);
        String[] aList;
        // The MSISDN is stored without '+', so one is prepended for the fallback entry.
        if (csvList == null) {
            String msisdn = getMsisdn(context);
            if (msisdn != null) {
                aList = new String[] {
                        '+' + msisdn
                };
            } else {
                Log.w(LOG_TAG, "getCallbackList: No MSISDN and no stored CB numbers.");
                aList = new String[] {};
            }
        } else {
            // split drops trailing empty strings, so "a,b," reads back as two entries.
            aList = csvList.split(",");
        }
        return aList;
    }

    public String getEmployeeId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        return prefs.getString(KEY_EMPLOYEE_ID, null);
    }

    public int getAppVersionRevision(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        return prefs.getInt(KEY_APP_REVISION, 0);
    }

    /**
     * Convenience method to set the current app version so we know which release our stored data
     * was last stored under.
     *
     * @param context the Context to set the app version in.
     * @param revNumber the revision number of the app to store.
     */
    public void setAppVersionRevision(Context context, int revNumber) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_APP_REVISION, revNumber);
        editor.commit();
    }

    /**
     * Get the last database revision stored on the device. {@see
     * #setDatabaseVersion(android.content.Context, int)}
     *
     * @param context the context used to access the shared preferences.
     * @return the last database revision or 0 if unknown.
     */
    public int getDatabaseVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        return prefs.getInt(KEY_DATABASE_VERSION, 0);
    }

    /**
     * Store the last database version change for later retrieval.
     *
     * @param context the context where the shared preferences are stored.
     * @param dbNumber the database version to store.
     */
    public void setDatabaseVersion(Context context, int dbNumber) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_DATABASE_VERSION, dbNumber);
        editor.commit();
    }

    public String getLastOsVersion(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getString(
                KEY_LAST_OS_VERSION,
                ""
        );
    }

    public void setLastOsVersion(Context context, String s) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        prefs.edit().putString(KEY_LAST_OS_VERSION, s).commit();
    }

    /**
     * Get the user's cover picture URL, if they have one.
     *
     * @return the URL or null if they have not stored one yet.
     */
    public String getCoverPictureUrl(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getString(
                KEY_COVER_PICTURE_URL, null
        );
    }

    /**
     * Get the user's profile picture URL, if they have one.
     *
     * @return the URL or null if they have not stored one yet.
     */
    public String getProfilePictureUrl(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getString(
                KEY_PROFILE_PICTURE_URL, null
        );
    }

    /**
     * Get the profile display name, if it exists.
     *
     * @return the name or null if they have not stored one yet.
     */
    public String getProfileName(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getString(
                KEY_PROFILE_NAME, null
        );
    }


    /**
     * Set the URL of the cover picture.
     * <i>NOTE: This does not actually set the cover picture; it will only record the link to the
     * image which was set.</i>
     */
    public void setCoverPictureUrl(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        prefs.edit().putString(KEY_COVER_PICTURE_URL, url).commit();
    }

    /**
     * Set the URL of the profile picture.
     * <i>NOTE: This does not actually set the profile picture; it will only record the link to the
     * image which was set.</i>
     */
    public void setProfilePictureUrl(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        prefs.edit().putString(KEY_PROFILE_PICTURE_URL, url).commit();
    }

    /**
     * Stores the profile name.
     *
     * @param context the context from which shared preferences are stored and read.
     * @param name the new profile name to display.
     */
    public void setProfileName(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        prefs.edit().putString(KEY_PROFILE_NAME, name).commit();
    }

    /**
     * Get the mobile phone number associated with the account. This number may be changed
     * by the user.
     * @param context the Context to retrieve the shared preference asset from.
     * @return the number in E164 format, without the prepended +, or null if not set.
     * @see #setMsisdn(android.content.Context, String)
     */
    public String getMsisdn(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
                .getString(KEY_MSISDN, null);
    }

    /**
     * Get the email associated with the account.
     * @param context the Context to retrieve the shared preference asset from.
     * @return the email, or null if not set.
     * @see #setEmail(Context, String)
     */
    public String getEmail(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
                .getString(KEY_EMAIL, null);
    }

    /**
     * Set the country code of this device.
     * @param context the Context to modify the shared preference asset in.
     * @param code the ISO 3166-1 alpha-2 country code value.
     */
    public void setCountryCode(Context context, String code) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_COUNTRY_CODE, code);
        editor.commit();
    }

    /**
     * Set the "shown prompt" flag on whether the SMS Tester prompt has been shown or not.
     * @param shown true if the prompt has been shown (regardless of what the user did); else false.
     */
    public void setShownSmsTesterPrompt(boolean shown) {
        Context context = UCApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_SHOWN_SMS_TESTER_PROMPT, shown);
        editor.commit();
    }

    /**
     * Checks to see if the prompt asking the user if they wish to enable the SMS tester has been
     * shown to the user.
     * @return true if it has been shown; else otherwise.
     */
    public boolean hasShownSmsTesterPrompt() {
        return UCApplication.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
                .getBoolean(KEY_SHOWN_SMS_TESTER_PROMPT, false);
    }

    /**
     * Set whether the SMS tester is enabled or not. When enabled, the device is registered
     * with the SMS tester on a background thread.
     * @param enable true if the device should register for testing otherwise false.
     */
    public void setEnableSmsTester(boolean enable) {
        Context context = UCApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_ENABLED_SMS_TESTER, enable);
        editor.commit();
        // The preference is committed before the thread starts, so it persists even if
        // registration fails. The GCM registration ID is read at the time the thread runs.
        if (enable) {
            // We lazily assume the user has just registered for GCM (or it already exists)
            Thread bgdRunnable = new Thread() {
                @Override
                public void run() {
                    Context context = UCApplication.getContext();
                    String gcmKey = GCMRegistrar.getRegistrationId(context);
                    SmsTesterWrapper.onRegistered(context, gcmKey);
                }
            };
            bgdRunnable.start();
        }
    }

    /**
     * Check whether the application has been made available for testing or not.
     * @param context the Context to check in the shared preferences for information about
     *               the user's desire to test SMS.
     * @return true if the device should register for testing otherwise false.
     */
    public boolean hasEnabledSmsTester(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
                .getBoolean(KEY_ENABLED_SMS_TESTER, false);
    }

    /**
     * Get the callback number associated with the user. This is the number we will use
     * for callbacks.
     * @return the stored callback number or, if none is stored, the MSISDN.
     */
    public String getCallbackNumber(Context context) {
        String number = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
                .getString(KEY_CALLBACK_NUMBER, null);
        // When no callback number is stored, the MSISDN is returned without a leading '+', unlike
        // the fallback in getCallbackList.
        if (number == null) {
            number = getMsisdn(context);
        }
        return number;
    }

    /**
     * Set the CB number of the device. This should be the number we will use to
     * make the callback.
     *
     * @param context the Context to set the shared preference asset in.
     * @param callback the number to set.
     */
    public void setCallbackNumber(Context context, String callback) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CALLBACK_NUMBER, callback);
        editor.commit();
    }

    /**
     * Get the user's country code.
     * @return the string value as ISO 3166-1 alpha-2 country code, or null if no value set.
     */
    public String getCountryCode(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
                .getString(KEY_COUNTRY_CODE, null);
    }

    /**
     * Get the Carrier Code of the user's primary SIM.
     * @return the integer value of the Carrier Code, or 0 if not set.
     */
    public int getCarrierCode(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
                .getInt(KEY_CARRIER_CODE, 0);
    }

    /**
     * Set the Carrier Code of the user's primary SIM.
     * @param code the Carrier Code of the user's SIM to store in shared preferences.
     */
    public void setCarrierCode(Context context, int code) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_CARRIER_CODE, code);
        editor.commit();
    }

    /**
     * Flag whether the login phase is complete, so that an incomplete login process can be
     * revisited at app start.
     *
     * @param isComplete true if the login phase is complete; else false if it needs to be revisited.
     */
    public void setLoginPhaseComplete(Context context, boolean isComplete) {
        Log.d(LOG_TAG, "Flagging login phase as " + ((isComplete) ? "complete" : "incomplete"));
        mIsLoginPhaseComplete = isComplete;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_LOGIN_COMPLETE, isComplete);
        editor.commit();
    }

    /**
     * Check if the login phase is complete or incomplete.
     * @return true if the login phase is complete (also when never flagged); else false implying
     * that the user needs to revisit the login process.
     */
    public boolean isLoginPhaseComplete(Context context) {
        // The preference is read once and cached for the life of the process. Only
        // setLoginPhaseComplete updates the cache, so removing the key in logout does not change
        // it. The default is true, so an install that never flagged the phase counts as complete.
        if (mIsLoginPhaseComplete == null) {
            mIsLoginPhaseComplete = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
                    .getBoolean(KEY_LOGIN_COMPLETE, true);
        }
        Log.d(LOG_TAG, "Login phase detected as " +
                ((mIsLoginPhaseComplete) ? "complete" : "incomplete"));
        return mIsLoginPhaseComplete;
    }

    /**
     * Get whether the LoginManager has obtained values or not for the various credentials it
     * should have.
     * @return true if the SIP username, SIP password and UCAPI token are all present.
     */
    public boolean hasLoginCredentials() {
        return getSipUsername() != null
                && getSipPassword() != null
                && getUcapiToken() != null;
    }

    /**
     * @param lastMeRequestDate The new date the user last requested the credentials.
     * @see #updateFromServer(Context, JSONObject, boolean)
     */
    private void setLastObtainCredentialsDate(Date lastMeRequestDate) {
        mLastObtainCredentialsDate = lastMeRequestDate;
    }

    /**
     * Get the date the user last retrieved their credentials from the server.
     * @return the date or null if the credentials have not been obtained for whatever reason or
     * have been obtained but the phone was rebooted.
     * @see LoginManager#updateFromServer(Context, org.json.JSONObject, boolean)
     */
    public Date getLastObtainCredentialsDate() {
        return mLastObtainCredentialsDate;
    }

    /**
     * @return the user's SIP username or null if not specified.
     */
    public String getSipUsername() {
        return mSipUsername;
    }

    public String getSipPassword() {
        return mSipPassword;
    }

    private void setSipPassword(String sipPassword) {
        mSipPassword = sipPassword;
    }

    private void setSipUsername(String sipUsername) {
        mSipUsername = sipUsername;
    }

    private void setStunServerHost(String stunServerHost) {
        mStunServerHost = stunServerHost;
    }

    public String getStunServerHost() {
        return mStunServerHost;
    }

    private void setStunServerPort(int stunServerPort) {
        mStunServerPort = stunServerPort;
    }

    public void setBetaUser(boolean isBetaUser, boolean isAssumed) {
        Log.d(LOG_TAG, "setBetaUser " + isBetaUser + " assumed:" + isAssumed);
        SharedPreferences prefs = UCApplication.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        // Don't overwrite the tri-state enum persisted last if this is an assumption
        int currentStatus = prefs.getInt(KEY_BETA_USER_ENUM,VALUE_IS_BETA_USER_UNKNOWN);
        // An assumed value never replaces an explicit TRUE or FALSE. An assumed false still writes
        // FALSE, not an assumed state, when the current value is UNKNOWN or ASSUMED_TRUE.
        if (isAssumed &&
                (currentStatus == VALUE_IS_BETA_USER_FALSE || currentStatus == VALUE_IS_BETA_USER_TRUE)) {
            Log.d(LOG_TAG,"Not overwriting current value "+currentStatus+" as this set is an " +
                    "assumption and we have an explicit value.");
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        int val = VALUE_IS_BETA_USER_FALSE;
        if (isBetaUser) {
            val = isAssumed ? VALUE_IS_BETA_USER_ASSUMED_TRUE : VALUE_IS_BETA_USER_TRUE;
        }
        editor.putInt(KEY_BETA_USER_ENUM, val);
        editor.commit();
    }

    public boolean isBetaUser() {
        int val = UCApplication.getContext().getSharedPreferences
                (SHARED_PREFERENCES_NAME, 0).getInt(KEY_BETA_USER_ENUM,VALUE_IS_BETA_USER_UNKNOWN);
        Log.d(LOG_TAG, "isBetaUser "+val);
        // Both TRUE and ASSUMED_TRUE count as a beta user. Any stored value other than FALSE or
        // UNKNOWN also returns true.
        return val != VALUE_IS_BETA_USER_FALSE && val != VALUE_IS_BETA_USER_UNKNOWN;
    }

    public int getStunServerPort() {
        return mStunServerPort;
    }

    public String getUcapiToken() {
        return mUcapiToken;
    }

    private void setUcapiToken(String mUcapiToken) {
        this.mUcapiToken = mUcapiToken;
    }

    /**
     * Encrypt an image.
     * @param bitmap the bitmap to encode into bytes.
     * @return the encrypted bytes, or null on failure.
     */
    public byte[] encryptImage(Bitmap bitmap) {
        // mEncryptionService is created only in loadSavedCredentials. Until then, this method and
        // decryptImage return null.
        if (mEncryptionService != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Returns null when bitmap.compress reports failure. PNG is lossless, so the
                // quality value 100 has no effect on the output.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    byte[] byteArray = stream.toByteArray();
                    return mEncryptionService.encrypt(byteArray);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot encrypt image: " + e);
            }
        }
        return null;
    }

    /**
     * Decrypt an image.
     * @param data the data to decrypt.
     * @return the decrypted bitmap, or null on failure.
     */
    public Bitmap decryptImage(byte[] data) {
        if (mEncryptionService != null) {
            try {
                byte[] decrypted = mEncryptionService.decrypt(data);
                BitmapFactory.Options bitmapLoadingOptions = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4, so a 100x100 image takes 20000
                // bytes instead of 40000. Any alpha channel is dropped.
                bitmapLoadingOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                // decodeByteArray returns null when the decrypted bytes are not an image, so a
                // null result does not always come from the catch.
                return BitmapFactory.decodeByteArray(
                        decrypted, 0, decrypted.length, bitmapLoadingOptions);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot decrypt image: " + e);
            }
        }
        return null;
    }
}
