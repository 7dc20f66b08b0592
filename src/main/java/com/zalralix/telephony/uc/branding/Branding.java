/*
 * Holds app-wide configuration as public static fields with built-in defaults. loadBranding
 * reflectively creates the app's own subclass and uses it to fill the platform list, the cached
 * device ID, the SIP device ID and the screen-transition callback, in that order. Any failure
 * along the way is caught and only logged, so every later step is skipped and its field or setting
 * keeps its previous value.
 */
package com.zalralix.telephony.uc.branding;

import android.content.Context;
import android.util.SparseArray;

import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.telephony.uc.fragments.KeypadFragment;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.lang.reflect.Constructor;

public abstract class Branding {
    private static final String LOG_TAG = "Branding";

    /*
    *   Branding variables
    */
    public static String DELETE_ACCOUNT_KILL_CODE = "confirm";
    public static String NETWORK_CODE = "uc";
    public static String USER_LIST_TEXT_COLOUR = "#FFFFFF";
    public static String ADD_USER_TEXT_COLOUR = "#FFFFFF";
    public static String FACEBOOK_APP_ID = "0";
    public static String STATIC_MAPS_API_KEY = null;
    public static boolean ENABLE_VOIPOUT = false;
    public static boolean ENABLE_CALLBACK = false;
    public static String GCM_SENDER_ID = "0";
    public static String COUNTRY_CODE_ISO = "GB";
    public static boolean USE_DISPLAY_NAME = false;
    public static boolean SHOW_AUTH_WARNING = false;
    public static boolean AMDOCS_AUTH = false;
    public static boolean REQUEST_EMPLOYEE_ID_ON_REGISTER = false;
    public static String DISABLE_VOIPOUT_CALLBACK_WITHOUT_AUTH_FROM = "";
    public static boolean ENABLE_GAL_SEARCH = false;
    public static boolean ENABLE_CONFERENCING = true;
    public static boolean ENABLE_TELEMETRY = true;
    public static boolean ENABLE_IRC = false;
    public static boolean ENABLE_GROUP_CHAT = true;
    public static int MAX_VOIP_GROUP_USERS = 6;
    public static boolean ENABLE_CONTACT_GROUPS = false;
    public static boolean ENABLE_BADGES = true;
    public static boolean HAS_CALLBACK_ADVERT = false;
    public static boolean ENABLE_SMS_TESTER = false;
    public static String FONT = "";
    public static String BOLD_FONT = "";
    public static String AUTHORITY = "com.zalralix.telephony.uc.provider";
    public static KeypadFragment.PhoneSelectionList[] KEYPAD_CALL_OPTIONS = {KeypadFragment.PhoneSelectionList.CALLBACK, KeypadFragment.PhoneSelectionList.VOIPOUT, KeypadFragment.PhoneSelectionList.SMS, KeypadFragment.PhoneSelectionList.PHONE_CALL};
    public static boolean USE_NOTIFICATION_BAR_SYNC_INDICATOR = true;
    /**
     * Null until loadBranding gets a non-null, non-empty result from getPlatforms.
     */
    public static SparseArray<Platform> PLATFORMS = null;
    /**
     * Filled by loadBranding from getSipLoginDeviceId; null before that or if an earlier step
     * failed.
     */
    public static String SIP_LOGIN_DEVICE_ID = null;

    //if you want to control the activity transitions, override the appropriate function in Branding
    protected ActivityTransitionManager.OnTransitionCallback getOnTransitionCallback() {
        // Creates a fresh default mapping on each call; a subclass overrides this to supply its
        // own screen-to-activity routing.
        return new DefaultOnTransitionCallback();
    }

    public abstract SparseArray<Platform> getPlatforms(Context context);

    protected String postProcessDeviceId(String deviceId) {
        // Identity hook; whatever it returns is what loadBranding caches as the device ID.
        return deviceId;
    }

    protected String getSipLoginDeviceId(Context context) {
        return DeviceUtilities.getDeviceUniqueIdentifier(context);
    }

    /**
     * Custom application start-up logic goes here.
     */
    public abstract void init(Context context);

    public static void loadBranding(Context context) {
        try {
            // The subclass name comes from the package name: a package "com.example.app" looks for
            // "com.example.app.BrandingInfo", which must declare a constructor taking a single
            // Context.
            Class<?> brandingInfo = Class.forName(context.getPackageName() + ".BrandingInfo");
            Class[] argTypes = {Context.class};
            Constructor<?> constructor = brandingInfo.getDeclaredConstructor(argTypes);
            // The subclass receives the application context, not the caller's context.
            Object[] arguments = {context.getApplicationContext()};
            Branding branding = (Branding) constructor.newInstance(arguments);

            // Stored before it is checked, so an empty result stays in PLATFORMS even though the
            // throw below ends loading.
            PLATFORMS = branding.getPlatforms(context.getApplicationContext());

            // The throw lands in the catch below, so device IDs and the transition callback are
            // not set up when no platforms are returned.
            if (PLATFORMS == null || PLATFORMS.size() == 0) {
                throw new RuntimeException("Branding.PLATFORMS isn't set up. You should probably implement Branding.getPlatforms()");
            }

            String deviceId = StringUtilities.getDeviceUniqueIdentifier(context);
            // The raw identifier passes through the subclass hook before being cached, letting a
            // brand reshape it.
            StringUtilities.setCachedDeviceId(branding.postProcessDeviceId(deviceId));

            SIP_LOGIN_DEVICE_ID = branding.getSipLoginDeviceId(context);

            ActivityTransitionManager.OnTransitionCallback activityTransitions = branding.getOnTransitionCallback();
            // Runs last, so makeTransition only has a callback if every earlier step succeeded.
            ActivityTransitionManager.getInstance().setTransitionCallbacks(activityTransitions);

        } catch (Exception e) {
            // Every failure, from a missing class to an empty platform list, ends here, and
            // loadBranding itself returns normally.
            Log.e(LOG_TAG, "" + e);
        }
    }
}
