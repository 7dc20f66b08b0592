/*
 * Builds and sends the query that turns push notifications on or off for one device. register
 * serves GCM and records success in GCMRegistrar's registered-on-server flag. registerC2DM always
 * uses getTngApiUrl and saves the device token in C2DMessaging only after success. Both validate
 * credentials first and otherwise log and return, send every value as a query parameter through
 * HttpApiRequest, and treat only the exact reply text "Push settings updated successfully" as
 * success. The listener callbacks run on the request's worker thread.
 */
package com.zalralix.softphone.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.google.android.gcm.GCMRegistrar;
import com.zalralix.softphone.Credentials;
import com.zalralix.softphone.internal.http.HttpApiException;
import com.zalralix.softphone.internal.http.HttpApiRequest;
import com.zalralix.softphone.util.DeviceUtilities;

public class SetPushRequest {
	/**
	 * The tag for the log
	 */
	private final static String LOG_TAG = "com.zalralix.softphone.push.SetPushRequest";
	
	/**
	 * Contact the TNG sdk set push API to register or de-register for push notifications
	 * @param context Context where the function has been called from.
	 * @param credentials The credentials to be authorised with the API
	 * @param on {@code true} if the push should be turned on
	 * @param deviceToken The device token of this device.
	 * @param url The url with the API to hit to turn push on
	 */
	public static void register(final Context context, Credentials credentials, boolean on, final String deviceToken, String url) {
		// Fills in the device id from DeviceUtilities, then defers to the full overload.
		register(context, credentials, on, deviceToken, url, DeviceUtilities.getDeviceUniqueIdentifier(context));
	}

	/**
	 * Contact the TNG sdk set push API to register or de-register for push notifications
	 * @param context Context where the function has been called from.
	 * @param credentials The credentials to be authorised with the API
	 * @param on {@code true} if the push should be turned on
	 * @param deviceToken The device token of this device.
	 * @param url The url with the API to hit to turn push on
	 * @param deviceId The id of this device.
	 */
	public static void register(final Context context, Credentials credentials, boolean on, final String deviceToken, String url, String deviceId) {
		// check for valid user name
		if (credentials == null || credentials.getUser() == null || credentials.getUser().getUsername() == null) {
			// Any missing piece returns before a request is built, so nothing is sent and no flag
			// changes.
			Log.e(LOG_TAG, "Attempted to handle push registration with null credentials, user or user name.");
			return;
		} 
		
		if (credentials.getSdkAccountName() == null) {
			// A null SDK account name marks a plain SIP account, for which push is not handled.
			Log.e(LOG_TAG, "Attempted to handle push notifications for a generic SIP account.");
			return;
		}

		/* Send a request to register with the specified API */
		if (url == null) {
			Log.e(LOG_TAG, "Attempted to handle push registration without a push API URL.");
			// A null URL occurs when GCMService had no credentials; again nothing is sent.
			return;
		}
		
		// This bundle is passed as HttpApiRequest's query parameters; both post bundles are null.
		Bundle params = new Bundle();
		/* Add the user to register */
		params.putString("user",credentials.getUser().getUsername());
		/* Add the user's password */
		params.putString("pass",credentials.getPassword());	
		
		/* Add the realm or sdk account */
		if(credentials.getSipDomain()!=null){
			// The realm is sent when a SIP domain is set, otherwise apiuser; the two are never
			// sent together.
			params.putString("realm",credentials.getSipDomain());	
		} else {
			params.putString("apiuser",credentials.getSdkAccountName());	
		}
		
		// The API takes "1" or "0" rather than a boolean word.
		params.putString("enabled",on ? "1" : "0"); /* Whether to turn on (TRUE) */
		// The config value that follows embeds the SDK account name; for example, "fuse-test"
		// gives com.zalralix.softphonesdk.fuse-test.gcm.prod.
		params.putString("devicetoken",deviceToken);	
		/* Add the config for push */
		params.putString("config",String.format("com.zalralix.softphonesdk.%s.gcm.prod", credentials.getSdkAccountName()));
		/* Add the device id */
		params.putString("deviceid", deviceId);

		Log.d(LOG_TAG, "Hitting " + url + " to register for push.");

		// Transport errors are only logged, and the registered-on-server flag is left as it was.
		HttpApiRequest request = new HttpApiRequest(url, params, null, null, new HttpApiRequest.RequestListener() {
			@Override
			public void onHttpApiException(HttpApiException e) {
				Log.e(LOG_TAG, "Exception while making set push request: " + e.toString());
			}

			@Override
			public void onComplete(String response) {
				// HttpApiRequest reports a null response as an error, so response is not null
				// here. The match is exact: extra whitespace or different wording counts as
				// failure.
				if (response.equals("Push settings updated successfully")) {
					Log.i(LOG_TAG, "Completed set push request.");
					String regId = GCMRegistrar.getRegistrationId(context);

					// Confirmation is recorded only while a GCM id is stored locally; an empty id
					// leaves the flag unchanged.
					if (!regId.equals("")) {
						GCMRegistrar.setRegisteredOnServer(context, true);
					} 
				} else {
					Log.e(LOG_TAG, "Set push request unsuccessful: " + response);
					// Clearing the flag makes the next GCMService.checkRegistration register
					// again.
					GCMRegistrar.setRegisteredOnServer(context, false);
				}
			}
		});

		request.start();
	}
	
	/**
	 * C2DM variant with the same checks and parameters, except that the URL always comes from
	 * getTngApiUrl and the config ends in c2dm.prod.
	 */
	public static void registerC2DM(final Context context, Credentials credentials, boolean on, final String deviceToken) {
		// check for valid user name
		if (credentials == null || credentials.getUser() == null || credentials.getUser().getUsername() == null) {
			Log.e(LOG_TAG, "Attempted to handle push registration with null credentials, user or user name.");
			return;
		} 
		
		if (credentials.getSdkAccountName() == null) {
			Log.e(LOG_TAG, "Attempted to handle push notifications for a generic SIP account.");
			return;
		}

		/* Send a request to register Android C2DM with TNG for the specified user */
		String baseUrl = getTngApiUrl(credentials.getSdkAccountName());
		// The device id here always comes from DeviceUtilities; there is no overload to supply it.
		Bundle params = new Bundle();
		/* Add the user to register */
		params.putString("user",credentials.getUser().getUsername());
		/* Add the user's password */
		params.putString("pass",credentials.getPassword());	
		
		/* Add the realm or sdk account */
		if(credentials.getSipDomain()!=null){
			params.putString("realm",credentials.getSipDomain());	
		} else {
			params.putString("apiuser",credentials.getSdkAccountName());	
		}
		
		params.putString("enabled",on ? "1" : "0"); /* Whether to turn on (TRUE) */
		params.putString("devicetoken",deviceToken);	
		/* Add the config for push */
		params.putString("config",String.format("com.zalralix.softphonesdk.%s.c2dm.prod", credentials.getSdkAccountName()));
		/* Add the device id */
		params.putString("deviceid", DeviceUtilities.getDeviceUniqueIdentifier(context));

		final String deviceTokenFinal = deviceToken;

		// This listener never touches GCM state; success is recorded only in C2DMessaging.
		HttpApiRequest request = new HttpApiRequest(baseUrl, params, null, null, new HttpApiRequest.RequestListener() {
			@Override
			public void onHttpApiException(HttpApiException e) {
				Log.e(LOG_TAG, "Exception while making set push request: " + e.toString());
			}

			@Override
			public void onComplete(String response) {
				if (response.equals("Push settings updated successfully")) {
					Log.i(LOG_TAG, "Completed set push request.");
					// The token is stored only after the server confirms, so a failed call leaves
					// the device with no saved id.
					C2DMessaging.setRegistrationId(context, deviceTokenFinal);
				} else {
					// The stored registration id is left unchanged on failure.
					Log.e(LOG_TAG, "Set push request unsuccessful: " + response);
				}
			}
		});

		request.start();
	}
	
	
	/**
	 * Returns the URL for the TNG api set push method
	 * @param sdkAccountName The name of the sdk account.
	 * @return The URL for the TNG api set push method
	 */
	public static String getTngApiUrl(String sdkAccountName) {
		// Only the three exact names pick other hosts, for example "fuse-stg" gives the stg host.
		// Null and every other name, including different letter case, fall back to the default
		// host.
		if (sdkAccountName == null) {
			return "https://pushapi.example/sdk/user/setpush";
		} else if (sdkAccountName.equals("fuse-test")) {
			return "https://pushapi-test.example/sdk/user/setpush";
		} else if (sdkAccountName.equals("fuse-stg")) {
			return "https://pushapi-stg.example/sdk/user/setpush";
		} else if (sdkAccountName.equals("fuse-live")) {
			return "https://pushapi-live.example/sdk/user/setpush";
		} else {
			return "https://pushapi.example/sdk/user/setpush";
		}
	}

}
