/*
 * Static helpers about the phone and its network: converting Brazilian numbers to +55 form,
 * checking whether intents and SMS can be handled, roaming and connection type, and two flags
 * stored in the default shared preferences. getAreaCode supplies the two-digit area code that
 * msisdnify takes as strAc. It reads the code from LoginManager, or from a +55 MSISDN when no code
 * is stored. The push-notification warning and the get-content flag are both stored under the
 * public keys declared at the top, so any other reader of those keys shares state with these
 * methods.
 */
package com.zalralix.telephony.uc.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalralix.telephony.tools.Device;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;

import java.util.List;
import java.util.Locale;

public class PhoneInfoUtilities {
		
	public static final String KEY_GET_CONTENT_BROKEN = "get_content_broken";
	public static final String KEY_SHOWN_GCM_WARNING = "show_gcm_warning";
	
	/**
	 * Uses the stored area code when it has two digits (10 to 99). Otherwise it takes the two
	 * digits after "55" in the MSISDN, so "+5511987654321" gives "11". Returns "" when neither
	 * source yields a code.
	 */
	public static String getAreaCode(Context context) {
		String strAc = "";
		int ac = LoginManager.getInstance().getAreaCode();
		if (ac >= 10 && ac <= 99) {
			strAc = String.valueOf(ac);
		} else {
			String msisdn = LoginManager.getInstance().getMsisdn(context);
			if (!TextUtils.isEmpty(msisdn) && msisdn.length() > 5){
				if (msisdn.startsWith("+")) msisdn = msisdn.substring(1);
				if (msisdn.startsWith("55")) {
					strAc = msisdn.substring(2, 4);
				}
			}
		}
		return strAc;
	}	
	
	/**
	 * Rewrites a dialled number into +55 international form when the network country is Brazil. A
	 * number that already starts with "+" comes back sanitised. Any case that matches no rule
	 * returns origin unchanged, with its original formatting.
	 */
	public static String msisdnify(String origin, String networkCountryIso, String strAc) {		
		String sanitisedNumber = StringUtilities.getSanitisedNumber(origin);	
		if (sanitisedNumber.length() > 16 || sanitisedNumber.length() < 8) return origin; // Copes with things like *67 and *70, and numbers not worth trying to msisdnify
		if (sanitisedNumber.startsWith("+")) return sanitisedNumber;				
		// The country is compared case-insensitively, so "br" matches too. Outside Brazil only the
		// length check and the "+" check apply.
		if (!TextUtils.isEmpty(networkCountryIso) && "BR".equals(networkCountryIso.toUpperCase(Locale.US))) { 
			// Cases go by the length of the sanitised string. "011551198765432" (15) drops "011"
			// and becomes "+551198765432". "01198765432" (11) drops the "0" and becomes
			// "+551198765432". "1198765432" (10) just gains "+55".
			switch (sanitisedNumber.length()) { 
				case 16: // +55 or 011 
					if (sanitisedNumber.startsWith("011")) return "+" + sanitisedNumber.substring(3); 
					// A 16-, 15- or 14-character number without a matching prefix leaves the
					// switch and is returned as origin.
					break; 
				case 15: // +55 or 00, 011 
					if (sanitisedNumber.startsWith("00")) return "+" + sanitisedNumber.substring(2);
					if (sanitisedNumber.startsWith("011")) return "+" + sanitisedNumber.substring(3);
					break; 
				case 14: // +55 or 00, 011 
					if (sanitisedNumber.startsWith("00")) return "+" + sanitisedNumber.substring(2);
					if (sanitisedNumber.startsWith("011")) return "+" + sanitisedNumber.substring(3);
					break; 					
				case 12: // +55 or 0
					if (sanitisedNumber.startsWith("0")) return "+55" + sanitisedNumber.substring(1);
					break;					
				case 11: // +55 or 0 or 0000||00 
					if (sanitisedNumber.startsWith("0")) return "+55" + sanitisedNumber.substring(1);
					else return "+55" + sanitisedNumber;
				case 10: return "+55" + sanitisedNumber;
				case 9:
				// Local numbers take the caller's area code. With strAc "11", "98765432" becomes
				// "+551198765432". Without an area code the number is left as it is.
				case 8: return TextUtils.isEmpty(strAc) ? origin : "+55" + strAc + sanitisedNumber;
				default: break;
			}
			if (strAc != null && (sanitisedNumber.length() == 8 || sanitisedNumber.length() == 9)) return "+55" + strAc + origin;
		}				
		return origin;				
	}
	
	/**
	 * True when at least one installed activity handles ACTION_SENDTO with an smsto: URI.
	 */
	public static boolean canSendSms(Context context) {
		Uri smsUri = Uri.parse("smsto:12345");
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
		PackageManager smspackageManager = context.getPackageManager();
		List<ResolveInfo> smsresolveInfos = smspackageManager.queryIntentActivities(smsIntent, 0);
		return smsresolveInfos.size() > 0;
	}
	
	public static boolean canHandleIntent(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);	
		return resolveInfos.size() > 0;
	}
	
	public static boolean isRoaming(Context context) {
        TelephonyManager cm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);        
        return cm.isNetworkRoaming();        
    }
	
	/**
	 * Shows the push-notification warning at most once. The flag is written inside the runnable,
	 * so it is set only when the alert is posted on the UI thread. With no current activity
	 * nothing runs, and the check happens again on the next call.
	 */
	public static void checkCanReceivePushNotifications() {		
		if (!Device.canReceivePushNotifications(UCApplication.getContext())) {			
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UCApplication.getContext());
			boolean shownGcmWarning = preferences.getBoolean(KEY_SHOWN_GCM_WARNING, false);
			if (!shownGcmWarning) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(KEY_SHOWN_GCM_WARNING, true);
						editor.commit();					
						UIUtilities.showAlert(ApplicationManager.getInstance().getCurrentActivity(), "Notice", "Your device cannot receive push notifications. You will not be alerted to calls or messages when the app is not open.");
					}
				};
				Activity activity = ApplicationManager.getInstance().getCurrentActivity();
				if (activity != null) activity.runOnUiThread(runnable);
			}
		}
	}

	/**
	 * Stores true only when the release string starts with "4.4"; on other releases a true request
	 * is ignored and the old value stays. False is always written.
	 */
	public static void setGetContentBroken(boolean bool) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UCApplication.getContext());
		if (bool == true) {
			if (Build.VERSION.RELEASE.startsWith("4.4")) { // Only do this for KitKat
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(KEY_GET_CONTENT_BROKEN, true);
				editor.commit();
			}
		} else {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(KEY_GET_CONTENT_BROKEN, false);
			editor.commit();			
		}
	}	
	
	public static boolean isGetContentBroken() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UCApplication.getContext());
		return preferences.getBoolean(KEY_GET_CONTENT_BROKEN, false);
	}
	
	public enum NetworkType {
		NO_NETWORK, WIFI, MOBILE, UNKNOWN
	}
	
	/**
	 * A null active network gives NO_NETWORK. Wi-Fi and WiMAX both give WIFI, mobile gives MOBILE,
	 * and any other type gives UNKNOWN.
	 */
	public static NetworkType getConnectionType(Context context) {
		
		NetworkType type;
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        if (info == null) type = NetworkType.NO_NETWORK;
        else {        	
        	int t = info.getType();
        	if (t == ConnectivityManager.TYPE_WIFI || t == ConnectivityManager.TYPE_WIMAX) type = NetworkType.WIFI;
        	else if (t == ConnectivityManager.TYPE_MOBILE) type = NetworkType.MOBILE;
        	else type = NetworkType.UNKNOWN;
        }
        
        return type;
		
	}
	
}
