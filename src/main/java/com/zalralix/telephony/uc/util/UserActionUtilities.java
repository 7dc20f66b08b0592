/*
 * Collects the app's user-triggered actions: placing GSM calls through a cost warning, an optional
 * smart-call number rewrite and a choice of dialer, plus VoIP and voipout calls, callbacks over
 * data or SMS, chat and SMS-chat navigation, image cropping, message sharing and a full reset of
 * local user data. Most screen changes follow one pattern: a Bundle of extras goes to
 * ActivityTransitionManager.makeTransition, and the resulting Intent goes to
 * ApplicationManager.triggerIntent. State between calls lives in the default SharedPreferences: a
 * per-option cost-warned flag, the smart-call prompted flag, the smart-call carrier, area code and
 * replace settings, and the roaming-prompt flag. A GSM call runs placeCallToNumber, then
 * warnUserAboutCost if needed, then the smart-call prompt if needed, then placeCallToNumberDirect
 * and finally launchCallIntent. Several flows finish asynchronously in dialog, fragment or API
 * callbacks, so a public method returning does not mean its action has happened.
 */
package com.zalralix.telephony.uc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.User;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.calllogs.CallLogManager;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.fragments.KeypadFragment;
import com.zalralix.telephony.uc.fragments.SmartCallPromptFragment;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.gsm.GsmCallLogger;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.service.AuthService;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.ucapi.UCApiRequest;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSync;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and constants and keeps no fields of its own; any state that must
 * survive between calls is kept in SharedPreferences.
 */
public class UserActionUtilities {

	public static final String LOG_TAG = "UserActionUtilities";
	/**
	 * Destination of the callback SMS built in doCallbackViaSms; that method's "smsto:" URI is
	 * built from this constant.
	 */
	public static final String CALLBACK_BY_SMS_NUMBER = "+447700900123";
	/**
	 * Preference key that displayPRoamingPrompt sets to true once its dialog has been shown, so
	 * the roaming prompt appears at most once per install unless the preference is cleared.
	 */
	public static final String KEY_SHOWN_ROAMING_PROMPT = "show_roaming_prompt";
	/**
	 * Base of the per-option cost-warning keys; buildWarnedPrefKey adds "_" and the lower-case
	 * option name to it.
	 */
	private static final String PREF_KEY_USER_WARNED = "user_warned_about_cost";
	
	/**
	 * Chooses both the action in displayPhoneNumberOptionsFor and which cost-warning message and
	 * preference key are used.
	 */
	public enum PhoneNumberOptions {
		SMS,
		CALL
	}
	
	/**
	 * Invoked only after the user accepts the cost dialog with its positive button; cancelling
	 * never calls it, so the pending action is dropped.
	 */
	public static interface OnWarnedCallback {
		public void onWarned();
	}
	
	/**
	 * Build the number to dial for the given phone number, based on the current network and the user's
	 * smart call preferences.
	 * 
	 * In Brazil the carrier selection code (CSC) and area code preferences are used to rewrite the number.
	 * Elsewhere, inter-country calls use the pluscode number and intra-country calls use the original number.
	 * @return The number to dial.
	 */
	public static String patchUpNumber(Context ctx, PhoneNumber pnum) {
		// Sanitised textual number; it is what gets returned unless a rule below replaces it, and
		// the Brazil local-number rule matches against it.
		String rawNumber = StringUtilities.getSanitisedNumber(pnum.getTextualNumber());
		// Stays empty when there is no URI and the textual number has neither a "00" nor a "+"
		// prefix; that case ends in the error branch at the bottom, which returns rawNumber
		// unchanged.
		String number = "";
		Log.i(LOG_TAG, "Evaluating whether to patch number " + rawNumber);
		
		// The contact URI takes priority over the textual number as the source of the
		// international form.
		final String ucidNumber = pnum.getUri();
		if (!TextUtils.isEmpty(ucidNumber)) {
			number = StringUtilities.getSanitisedNumber(ucidNumber);
		} else {
			// Make it a pluscode number. Keep the "+" prefix if it exists.
			if (rawNumber.startsWith("00")) {
				// For example "00441234567890" becomes "+441234567890"; rawNumber is replaced as
				// well, so later fallbacks return the plus form, and the Brazil CSC check below
				// then finds no leading "0".
				number = "+"+rawNumber.substring(2);
				rawNumber = number;
			}
			else if (rawNumber.startsWith("+")) { // Do not destroy plus at start of number.
				number = rawNumber;
			}
		}
			
		// The country of the current cell decides between the Brazil rules and the generic
		// same-country or other-country comparison.
		CellUtils.CarrierInfo currentCarrier = CellUtils.getCurrentCellInfo(ctx);
		final String currentCarrierPrefix = CellUtils.isoToPrefix(currentCarrier.countryIsoCode);
		
		// Brazillian 'CSC' determines long-distance network carrier
		if ("BR".equals(currentCarrier.countryIsoCode)) {
			// The local-number rewrite runs only when both the preferred carrier and the home area
			// code have been set in smart-call settings.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			String strCarrier = sharedPref.getString(ctx.getString(R.string.settings_key_smartcall_carrier), null);
			String areaCode = sharedPref.getString(ctx.getString(R.string.settings_key_smartcall_areacode), null);
			if (areaCode != null && strCarrier != null) {
				int rawNumberLength = rawNumber.length();
				// For example, with area code "11" the accepted raw lengths are 11 and 12
				// characters.
				int areaCodeLength = areaCode.length()+9; // "0"+areacode+8 digits
				int areaCodePlusOneLength = areaCode.length()+10; // "0"+areacode+9 digits
				
				// Trace: area code "11", carrier "21" and raw "011987654321" (12 chars) give local
				// part "987654321" and the result "02111987654321". The method returns here and
				// skips the E.164 rules below.
				if ((rawNumberLength == areaCodeLength ||
					rawNumberLength == areaCodePlusOneLength) &&
					rawNumber.startsWith("0"+areaCode)) {
					// Insert the preferred CSC between the leading "0" and the area code.
					String localNumber = rawNumber.substring(("0"+areaCode).length());
					rawNumber = "0"+strCarrier+areaCode+localNumber;
					return rawNumber;
				}
			}
		}
		
		// Only a plus-prefixed number of at least six characters is treated as an international
		// number; anything else falls to the error branch.
		if (!TextUtils.isEmpty(number) && number.startsWith("+") && number.length() >= 6) {
			String plusCode = CellUtils.countryPrefixFromE164(number);
			
			if ("BR".equals(currentCarrier.countryIsoCode)) {
				// A Brazilian free number falls through to return rawNumber untouched.
				if (rawNumber.startsWith("0800")) {
					Log.i(LOG_TAG, "Free (0800) number in Brazil. Returning original number " + rawNumber);
				} else {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
					String strCarrier = sharedPref.getString(ctx.getString(R.string.settings_key_smartcall_carrier), null);
					String nationalNumber = CellUtils.nationalPartNumberFromE164(number);
					
					String detectedCSC = null;
					// The CSC is taken as the two digits after a leading "0"; for example
					// "02111987654321" gives "21".
					if (rawNumber.startsWith("0")) {
						detectedCSC = rawNumber.substring(1,3);
					}
					
					String usingCSC;
					if (detectedCSC == null) {
						Log.i(LOG_TAG, "No CSC detected in original number: using preferred ("+strCarrier+")");
						usingCSC = strCarrier;
					} else if (sharedPref.getBoolean(ctx.getString(R.string.settings_key_smartcall_replacecarrier), false)) {
						Log.i(LOG_TAG, "Replacing original CSC " + detectedCSC +" with preferred ("+strCarrier+")");
						usingCSC = strCarrier;
					} else {
						Log.i(LOG_TAG, "Keeping original CSC (" + detectedCSC + ")");
						usingCSC = detectedCSC;
					}
					
					// Country code 55 is a domestic Brazilian call, so only the area code decides
					// the format.
					if ("55".equals(plusCode)) { // +55 DDD ...
						// Characters 3 and 4 of "+55DD..." are the area code; for example
						// "+5511987654321" gives "11".
						String dialledAreaCode = number.substring(3,5);
						
						// The dialled area code is compared with the area code of the current
						// cell, not with the area code stored in settings.
						if (dialledAreaCode.equals(currentCarrier.areaCode)) {
							// Same area code: dial the local part only, without CSC or area code.
							String msisdn = nationalNumber.substring(2);
							Log.i(LOG_TAG, "Dialling within same brazillian area code: " + number + " -> " + msisdn);
							rawNumber = msisdn;
						} else if (usingCSC == null) {
							Log.w(LOG_TAG, "Dialling inter area code in Brazil but no CSC specified. Returning original number " + rawNumber);
						} else {
							// For example, CSC "21" and national part "21987654321" give
							// "02121987654321".
							String msisdn = "0"+usingCSC+nationalNumber;
							Log.i(LOG_TAG, "Dialling inter area code in Brazil: " + number + " -> " + msisdn);
							rawNumber = msisdn;
						}
					} else if (usingCSC == null) {
						Log.w(LOG_TAG, "Dialling internationally from Brazil but no CSC specified. Returning " + number);
						// Without any carrier code, the call falls back to plus dialling.
						rawNumber = number;
					} else {
						// For example, CSC "21" with "+44 20..." gives "00" + "21" + "44" + the
						// national part.
						String msisdn = "00"+usingCSC+plusCode+nationalNumber;
						Log.i(LOG_TAG, "Dialling internationally from Brazil: " + number + " -> " + msisdn);
						rawNumber = msisdn;
					}
				}
			} else if (!plusCode.equals(currentCarrierPrefix)) {
				Log.i(LOG_TAG, "Dialling inter-country from country with no specific logic: using pluscode dialling: "+ number);
				rawNumber = number;
			} else {
				Log.i(LOG_TAG, "Dialling intra-country from country with no specific logic: dialling original number: " + rawNumber);
			}
		} else {
			// Also reached when number stayed empty (no URI and no international prefix);
			// rawNumber is returned unchanged.
			Log.e(LOG_TAG, "Got e164 number but doesn't look like a msisdn: " + number);
		}
		return rawNumber;
	}
	
	/**
	 * Returns quietly for a null contact or one without numbers; otherwise
	 * resolveContactToSingleNumber may ask the user to pick one number before the listener runs.
	 */
	public static void displayPhoneNumberOptionsFor(final FragmentActivity activity,
			final UnifiedContact contact,
			final UserActionUtilities.PhoneNumberOptions opt) {
		
		if (contact == null || contact.getPhoneNumbers() == null || contact.getPhoneNumbers().size() == 0) {
			return;
		}

		ActivityCommonUtils.resolveContactToSingleNumber(activity,
													   contact,
													   false,
													   new ActivityCommonUtils.MultipleNumberResolution() {
			
			@Override
			public void onNumberPicked(UnifiedContact contact, PhoneNumber number) {
				if (opt == UserActionUtilities.PhoneNumberOptions.CALL) {
					// The call counter goes up before dialling, and only for CALL; passing true
					// for suppressSelf keeps this app from being chosen as the dialer.
					UCApplication.getUCStore().incrementTimesCalled(contact);
					UserActionUtilities.placeCallToNumber(activity, number, true);
					
				} else if (opt == UserActionUtilities.PhoneNumberOptions.SMS) {
					UserActionUtilities.goToSmsChat(activity, number);
					
				} else {
					Log.e(LOG_TAG, "Unknown option " + String.valueOf(opt));
				}
			}
			
		});
	}
	
	/**
	 * False until the user has accepted the warning for this specific option; CALL and SMS are
	 * tracked separately.
	 */
	public static boolean hasUserBeenWarnedAboutCost(Context ctx, PhoneNumberOptions option) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getBoolean(buildWarnedPrefKey(option), false);
	}
	
	/**
	 * For example, CALL gives "user_warned_about_cost_call".
	 */
	private static String buildWarnedPrefKey(PhoneNumberOptions option) {
		return PREF_KEY_USER_WARNED+"_"+option.name().toLowerCase();
	}
	
	private static void setHasBeenWarnedAboutCost(Context ctx, PhoneNumberOptions option) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);		
		SharedPreferences.Editor editorPref = sharedPref.edit();
		editorPref.putBoolean(buildWarnedPrefKey(option), true);
		// The flag is written before onWarned runs, so placeCallToNumber, when it runs again from
		// the callback, takes the warned path instead of showing the dialog again.
		editorPref.commit();
	}
	
	/**
	 * Warn the user that their sms/call/outgoing call is going to cost them money.
	 * Only call this method if hasUserBeenWarnedAboutCost(ctx, option) is false.
	 * @param ctx Context to use for displaying the dialog.
	 * @param option The option to warn the user about. Only the cost of call / sms is shown in the dialog.
	 */
	public static void warnUserAboutCost(final Context ctx, final PhoneNumberOptions option, final UserActionUtilities.OnWarnedCallback callback) {
		// Only the positive button stores the flag and continues; the negative button just
		// cancels, so the caller's action is abandoned and the next attempt warns again.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(option == PhoneNumberOptions.CALL ? R.string.cost_warning_call :R.string.cost_warning_sms);
		builder.setPositiveButton(R.string.ok_dont_show_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag must be saved before the callback: the callback calls placeCallToNumber
				// again, which checks this flag first.
				setHasBeenWarnedAboutCost(ctx, option);
				dialog.dismiss();
				callback.onWarned();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Create the AlertDialog object
		final AlertDialog alert = builder.create();
		
		// Register the dialog with the rage shake handler.
		RageShake.getInstance().registerDialog(alert);
		// Registered with RageShake before it is shown.
		alert.show();
	}
	
	/**
	 * Crop the given image URI and returns the uri of the cropped image.
	 * @return The URI of the cropped image or null if the crop couldn't be run.
	 */
	public static Uri startCropActivity(Activity activity,
			Fragment fragment,
			Uri fileUri,
			int aspectX,
			int aspectY) {
		
		// Stays null when no output file could be made, and in that case no crop is started.
		Uri result = null;
		// The output file is created next to the source image, and only if the source URI resolves
		// to a file path.
		File outputImageFile = createCroppedImageFile(activity, fileUri);
		if (outputImageFile != null) {
			result = Uri.fromFile(outputImageFile);
			
			// Now that the (empty) output file exists, start the crop into it.
			Crop c= new Crop(fileUri)
						.output(result)
						.withAspect(aspectX, aspectY);
					
			// With a fragment, the Crop builder is started through the fragment overload;
			// otherwise it is started from the activity.
			if (fragment == null) {
				c.start(activity);
			} else {
				c.start(activity, fragment);
			}
		}
		// Returned as soon as the crop activity is launched; the file holds the cropped image only
		// after that activity finishes.
		return result;
	}
	
	/**
	 * Creates an empty file next to the source image to hold the cropped image.
	 * @return The created file if successful, otherwise null.
	 */
	private static File createCroppedImageFile(Context ctx, Uri pictureKeyUri) {
		// Get the path to the original file.
		String pictureKey = UriUtils.getFilePathFromUri(ctx, pictureKeyUri);
		// Stays null when UriUtils cannot resolve the URI to a file path.
		File result = null;
		
		if (pictureKey == null) {
			// no picture key, no cropped picture.
		} else {			
			// ResourceUtilities picks the file from the source path and the "_cropped" suffix.
			result = ResourceUtilities.getAvailableFile(new File(pictureKey), "_cropped", true);
			try {
				// An IOException makes the method return null, so startCropActivity starts no
				// crop.
				result.createNewFile();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Couldn't create file "+result.getAbsolutePath(), e);
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Returns false when voipout is restricted or no country code is stored; otherwise true, even
	 * though a number without a plus is resolved asynchronously and may still fail later with only
	 * a toast.
	 */
	public static boolean doVoipout(Activity ctx, String number, String senderId) {
		if (isRestrictedFromVoipoutCallback(ctx)) {
        	// Tell them they need to login to the amdocs service.
        	showAmdocsLoginPrompt(ctx);
    		return false;
    	}

		String targetNumber = StringUtilities.getSanitisedNumber(number);
		// If already a MSISDN number then just call it without checking for number format.
		boolean doesNumberNeedCanonicalisation = false;
		// Numbers already starting with "+" are dialled as they are; any other number first goes
		// through the server's GET_MSISDN lookup.
		if (!targetNumber.startsWith("+")) {
			doesNumberNeedCanonicalisation = true;
		}
		
		// If there's a senderId and a user record exists then try to resolve to a user.
		// callerId is the name of the person we're calling.
		String callerId = "";
		// Becomes false only when senderId maps to a stored contact; the contact's full name then
		// replaces the number as the display name.
		boolean insertNumberIntoCallerId = true;
		if (senderId != null) {
			UnifiedContact uc = UCApplication.getUCStore().getUnifiedContact(senderId);
			if (uc != null) {
				callerId = uc.getFullName();
				insertNumberIntoCallerId = false;
			} else {
				callerId = targetNumber;
			}
		} else {
			// senderId becomes "" so that a string, not null, reaches startVoipout as the user id
			// extra.
			senderId = "";
			callerId = targetNumber;
		}
		
		if (doesNumberNeedCanonicalisation) {
			Log.w(LOG_TAG, "wifiToPhone: Number given -> "+targetNumber +" does not start with +. Using libphonenumber API.");
			
			final String countrycode = LoginManager.getInstance().getCountryCode(ctx);
			// Fails before any request is sent, because the lookup needs the stored country code.
			if (countrycode == null) {
				Log.e(LOG_TAG, "Cannot call phone number: no country code stored!");
				return false;
			}
			
			Bundle params = new Bundle();
	    	params.putString("countryCode", countrycode);
			params.putString("access_token", LoginManager.getInstance().getUcapiToken());
			params.putString("phoneNumber", targetNumber);
			
			// These final copies let the anonymous listener read the values that were computed
			// above.
			final String manipulUcid = senderId;
			final boolean manipulatedInsertNumberIntoCallerId = insertNumberIntoCallerId;
			final String manipulatedCallerId = callerId;
			
			UCApiRequest req = new UCApiRequest(UCApiRequest.ApiRequestType.GET_MSISDN, ctx, params, new UCApiRequest.RequestListener() {
				
				@Override
				public void onComplete(JSONObject json) {
					// A response without "msisdn" is ignored without any message to the user.
					if (json.has("msisdn")) {
						try {
							String msisdn = json.getString("msisdn");
							Log.i(LOG_TAG, "Resolved msisdn: " + msisdn);
							
							// The display name defaults to the resolved number with a plus added,
							// for example "447700..." becomes "+447700...", unless a contact name
							// was found above.
							String newname = msisdn;
							if (!newname.startsWith("+")) {
								newname = "+"+newname;
							}
							if (!manipulatedInsertNumberIntoCallerId) {
								newname = manipulatedCallerId;
							}
							
							// The msisdn is passed as received; startVoipout removes any leading
							// plus itself.
							startVoipout(msisdn, newname, manipulUcid, ctx);
						} catch (JSONException e) {
							Log.e(LOG_TAG, "Unable to parse JSON from GET_MSISDN: "+e);
						}
						
					}
				}
				
				@Override
				public void onUCApiException(UCApiException e) {
					Log.e(LOG_TAG, "Unable to do voipout: "+e);
			    	
			    	// Run the toast on the UI thread of the currently running activity,
			    	// as "ctx" may no longer exist when this callback runs.
			    	Runnable r = new Runnable() {
						
						@Override
						public void run() {
							// The default message is the typed number followed by the
							// invalid-number text; error code 504 shows the generic request error
							// instead.
							String errorString = number+" " + UCApplication.getContext().getString(R.string.invalid_number);
							if (e.getErrorCode() == 504) {
								errorString = UCApplication.getContext().getString(R.string.request_error);
							}

					    	Toast.makeText(UCApplication.getContext(),
					    				   errorString,
					    				   Toast.LENGTH_LONG).show();
						}
					};
					// The toast goes through the foreground activity's UI thread; if no activity
					// is in the foreground, no toast is shown.
					Activity foregroundActivity = ApplicationManager.getInstance().getCurrentActivity();
					if (foregroundActivity != null) {
						foregroundActivity.runOnUiThread(r);
					}
				}
			});
			req.start();
			
		} else {
			// The plus-prefixed number is dialled at once, with no server lookup.
			startVoipout(targetNumber, callerId, senderId, ctx);
		}
		return true;
	}
	
	/**
	 * Passes true to resolveContactToSingleNumber, unlike displayPhoneNumberOptionsFor, and then
	 * delegates to the string overload; unlike the UCID overload below, it does not increment the
	 * contact's call counter.
	 */
	public static void doVoipCall(Activity ctx, UnifiedContact contact, PhoneCall.Type typeOfCall) {
		ActivityCommonUtils.resolveContactToSingleNumber(ctx,
				   								       contact,
				   								       true,
				   								       new ActivityCommonUtils.MultipleNumberResolution() {
	
			@Override
			public void onNumberPicked(UnifiedContact contact, PhoneNumber number) {
				Log.d(LOG_TAG, "Voip calling " + number);
				UserActionUtilities.doVoipCall(ctx, contact.getContactId(),
					       number.getUcid(),
					       contact.getLabel(),
					       contact.getPresence() == UnifiedContact.Presence.ONLINE,
					       typeOfCall);
	
			}
		});
	}

	/**
	 * Increments the call counter and then delegates with the contact's id, label and online
	 * presence.
	 */
	public static void doVoipCall(Context ctx, UnifiedContact contact, String chosenUcid, PhoneCall.Type typeOfCall) {

		UCApplication.getUCStore().incrementTimesCalled(contact);
		
		UserActionUtilities.doVoipCall(ctx,
				contact.getContactId(),
				chosenUcid,
				contact.getLabel(),
				contact.getPresence() == UnifiedContact.Presence.ONLINE,
				typeOfCall);
	}
	
	/**
	 * Packs everything the call screen needs into extras and starts it through the SCREEN_VOIP
	 * transition with the CALL action.
	 */
	public static void doVoipCall(Context ctx,
			String contactId,
			String chosenUcid,
			String name,
			boolean isUserOnline,
			PhoneCall.Type typeOfCall) {
		
		Log.i(LOG_TAG, "Preparing to voip ucid " + chosenUcid + " with type: " +typeOfCall.name());
		Bundle args = new Bundle();
		// The remote party is identified by the chosen UCID, with name as its display label.
		User voipUser = new User(chosenUcid, name);
		args.putParcelable("user", voipUser);
		args.putSerializable("type", typeOfCall);
		args.putString("com.zalralix.telephony.uc.CallActivity.extra_uc_user_id", contactId);
		args.putBoolean("com.zalralix.telephony.uc.CallActivity.extra_uc_user_online", isUserOnline);
		// The call user data is built from this account's SIP username, the target UCID and this
		// account's msisdn.
		args.putString("com.zalralix.telephony.uc.CallActivity.extra_user_data", GlowPathUtils.getCallUserData(LoginManager.getInstance().getSipUsername(),chosenUcid,LoginManager.getInstance().getMsisdn(ctx)));
		
		Intent voipIntent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_VOIP", "com.zalralix.telephony.uc.CallActivity.CALL", args);
		// No transition animation is played when the call screen opens.
		voipIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ApplicationManager.getInstance().triggerIntent(voipIntent, true);

	}

	/**
	 * Build an intent to the chat screen for the given roomId or recipients.
	 * @param ctx Context used to build the intent.
	 * @param roomId roomId to open. Can be null if recipients is not.
	 * @param recipients List of UCIDs to open a connection to. Can be null if roomId is not.
	 * @param perform Any text that should be sent once the chat screen has opened.
	 * @return The chat intent, or null if there is neither a roomId nor recipients.
	 */
	public static Intent goToChatScreen (Context ctx, String roomId, String[] recipients, String roomName, String perform) {
		// Either a room id or a recipient list is enough; only when both are null is no intent
		// built.
		if (recipients == null && roomId == null) {
			Log.e(LOG_TAG, "Cannot go to chat screen, no room ID or recipient list.");
			return null;
		}
		
		// The room name goes under "private_name"; goToNewChatScreen stores its name under
		// "full_name" instead.
		Bundle args = new Bundle();
		args.putString("roomId", roomId);	
		args.putString("private_name", roomName);	
		args.putStringArray("recipients", recipients);
		if (perform != null) {
			args.putString("perform", perform);
		}
		Log.i(LOG_TAG, "Created chat intent to " + roomName + " roomId:" + roomId + " recips:"+Arrays.toString(recipients));
		
		Intent chatIntent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_CHAT", null, args);
		return chatIntent;
	}
	
	/**
	 * Same checks and extras as goToChatScreen, except the name is stored under "full_name"; the
	 * returned intent still has to be triggered by the caller.
	 */
	public static Intent goToNewChatScreen(Context ctx, String roomId, String[] recipients, String newname, String perform) {
		
		if (recipients == null && roomId == null) {
			Log.e(LOG_TAG, "Cannot go to chat screen, no room ID or recipient list.");
			return null;
		}
		
		Bundle args = new Bundle();
		args.putString("roomId", roomId);	
	
		args.putString("full_name", newname);
		args.putStringArray("recipients", recipients);
		
		if (perform != null) {
			args.putString("perform", perform);
		}
		Log.i(LOG_TAG, "goToNewChatScreen: Created chat intent to " + newname + " roomId:" + roomId + " recips:"+Arrays.toString(recipients));
		
		Intent chatIntent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_CHAT", null, args);
		return chatIntent;

	}

	/**
	 * Picks the recipient id in this order: UCID, then the sanitised URI turned into an SMS id,
	 * then the textual number turned into an msisdn with the stored country code and area code.
	 */
	public static void goToSmsChat(Context ctx, PhoneNumber number) {
		// Needs to be a UCID or URI.
		String ucidNum = null;
		if (!TextUtils.isEmpty(number.getUcid())) {
			ucidNum = number.getUcid();
		} else if (!TextUtils.isEmpty(number.getUri())) {
			// Use the URI.
			ucidNum = GlowPathUtils.getSmsIdForNumber(StringUtilities.getSanitisedNumber(number.getUri()));
		} else if (!TextUtils.isEmpty(number.getTextualNumber())) {
			String cc = LoginManager.getInstance().getCountryCode(ctx);
			ucidNum = GlowPathUtils.getSmsIdForNumber(PhoneInfoUtilities.msisdnify(number.getTextualNumber(), cc, PhoneInfoUtilities.getAreaCode(ctx)));
		} else {
			Log.e(LOG_TAG, "Cannot go to SMS chat, number has no identifiers.");
			return;
		}
		
		// Null when GlowPathUtils or msisdnify could not produce an id; the chat is then not
		// opened.
		if (ucidNum == null) {
			Log.e(LOG_TAG, "Cannot go to SMS chat, cannot resolve SMS ucid for number " + number);
			return;
		} else {			
			// The textual number is used as the chat's display name.
			goToSmsChat(ctx, number.getTextualNumber(), ucidNum);
		}
	}
	
	/**
	 * Opens a chat with exactly one recipient, with sending by SMS selected by default.
	 */
	public static void goToSmsChat(Context ctx, String fullName, String otherUcid) {
		Bundle args = new Bundle();
		args.putString("private_name", fullName);
		args.putStringArray("recipients", new String[]{otherUcid});
		args.putBoolean("default_send_sms", true);
		
		Intent chatIntent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_CHAT", null, args);
		ApplicationManager.getInstance().triggerIntent(chatIntent,true);
	}
	
	/**
	 * The leading plus is removed, for example "+447700..." becomes user id "voipout-447700...";
	 * the call is always VOICE and marked online.
	 */
	private static void startVoipout(final String number, String name, final String ucid, Activity ctx) {
		String numbercopy = number;
		if(number.startsWith("+")) numbercopy = number.substring(1);
		
		Log.i(LOG_TAG, "VOIPOUT " + numbercopy);
		
		Bundle args = new Bundle();
		User voipoutuser = new User("voipout-" + numbercopy, name);
		args.putParcelable("user", voipoutuser);
		args.putSerializable("type", PhoneCall.Type.VOICE);
		// ucid is the contact id given by doVoipout and may be "".
		args.putString("com.zalralix.telephony.uc.CallActivity.extra_uc_user_id", ucid);	
		args.putBoolean("com.zalralix.telephony.uc.CallActivity.extra_uc_user_online", true);
		
        Intent voipIntent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_VOIP", "com.zalralix.telephony.uc.CallActivity.CALL", args);
        voipIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        ApplicationManager.getInstance().triggerIntent(voipIntent, true);
	}
	/**
	 * Show a dialog prompting the user to agree to a callback via SMS.
	 * 
	 * @param killActivity Whether to finish the activity if a negative or cancel click occurs.
	 * @return The dialog shown, or null if activity is null.
	 */
	public static AlertDialog showCallbackBySmsPrompt(final String source,
												final String dest,
												final Activity activity,
												boolean previousCallbackFailed,
												final String ucid,
												final boolean killActivity) {
		// The message depends on previousCallbackFailed. Yes sends the callback SMS; No and cancel
		// close the activity only when killActivity is true.
		if (activity == null) {
			Log.e(LOG_TAG, "Cannot show callback by sms prompt, activity and/or context is null");
			return null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(previousCallbackFailed ? 
						   activity.getString(R.string.failed_try_callback_sms) :
						   activity.getString(R.string.try_callback_sms));
		builder.setTitle(activity.getString(R.string.user_callback));
		builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Accepting does not finish the activity, whatever killActivity is.
				doCallbackViaSms(source, dest, ucid, activity);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (killActivity) {
					activity.finish();
				}
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (killActivity) {
					activity.finish();
				}
			}
		});
	
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	
	/**
	 * Builds the body "UCCB <token> <country code> <dest>", with source added as a fifth field
	 * only when it differs from the account msisdn.
	 */
	private static void doCallbackViaSms(final String source, final String dest, final String ucid, final Activity activity) {
		String code = LoginManager.getInstance().getCountryCode(activity);
		String token = LoginManager.getInstance().getUcapiToken();
		
		String src = LoginManager.getInstance().getMsisdn(activity);
		String callbackBody = "UCCB "+token+" "+code+" "+dest;
		// For example, when source equals the account msisdn, the body has exactly four
		// space-separated fields.
		if (!src.equals(source)) {
			callbackBody += " "+source;
		}

		Uri smsUri = Uri.parse("smsto:"+CALLBACK_BY_SMS_NUMBER);
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
		smsIntent.putExtra("sms_body",callbackBody);

		// check whether phone supports SMS or not
		PackageManager smspackageManager = activity.getPackageManager();
		// The callback is logged and the keypad cleared only when some activity can handle the SMS
		// intent; otherwise an error alert is shown on the UI thread.
		List<ResolveInfo> smsresolveInfos = smspackageManager.queryIntentActivities(smsIntent, 0);
		if (smsresolveInfos.size() > 0) {
			CallLogManager.getInstance().logCallback(activity, dest, ucid);
			KeypadFragment.clearNumber();
			ApplicationManager.getInstance().triggerIntent(smsIntent, false);
		} else {
			Log.e(LOG_TAG, "Cannot callback by SMS as no activities can handle SMS intents.");
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					UIUtilities.showAlert(activity,
							              activity.getString(R.string.error),
							              activity.getString(R.string.error_no_sms_callbacks));
				}
			});
			
		}
	}
	
	/**
	 * Needs voipout access and non-empty sanitised source and destination. The source is the
	 * stored callback number, or the account msisdn when none is stored.
	 */
	public static void doCallback(Activity activity, Context ctx, String dest, String ucid){
		if (isRestrictedFromVoipoutCallback(activity)) {
        	// Tell them they need to login to the amdocs service.
        	showAmdocsLoginPrompt(activity);
    		return;
    	}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// When true, "callback_sms" sends every callback by SMS without asking.
		boolean callback_sms = preferences.getBoolean("callback_sms", false);
		
		String src = LoginManager.getInstance().getCallbackNumber(activity);
		if (src == null || src.length() == 0) {
			src = LoginManager.getInstance().getMsisdn(activity);
		}

		src = StringUtilities.getSanitisedNumber(src);
		String formattedDest = StringUtilities.getSanitisedNumber(dest);

		if(src!=null && src.length()!=0){
			if (formattedDest!=null && formattedDest.length()!=0){
				
				// With SMS not forced and no network, the user is asked instead; killActivity is
				// false, so declining leaves the activity open.
				if (!callback_sms && PhoneInfoUtilities.getConnectionType(activity) == PhoneInfoUtilities.NetworkType.NO_NETWORK) {
					// no data, so offer a callback via sms
					showCallbackBySmsPrompt(src, formattedDest, activity, false, ucid, false);
					
				} else if (callback_sms) {
					// callback via sms is enabled
					doCallbackViaSms(src, formattedDest, ucid, activity);
					
				} else {				
					
					Log.i(LOG_TAG, "Callback-ing src:" + src + " dest:" + formattedDest);
					
					Bundle args = new Bundle();
			        args.putString("source_num", src);
			        args.putString("dest_num", formattedDest);
			        args.putString("ucid", ucid);
			        
			        // Go to a basic loading screen while callback initiated.
			        
			        Intent cbloadingIntent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_CALLBACK_LOADING", "com.zalralix.telephony.uc.start_callback", args);
			        ApplicationManager.getInstance().triggerIntent(cbloadingIntent, true);

				}
			} else {
				Log.e(LOG_TAG, "Destination MSISDN does not exist.");
			}
		} else {
			Log.e(LOG_TAG, "Source MSISDN does not exist.");
		}
	}

	/**
	 * Checks that some activity can handle SMSTO before triggering; if none can, a toast is shown
	 * instead.
	 */
	public static void launchSmsIntent(Context ctx, String number, String sms) {
		Log.i(LOG_TAG, "Launch SMS intent to " + number);
		
		// Create uri of receipient phone number. Write the text of the message to send.
		Uri smsUri = Uri.parse("smsto:"+number);
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
		smsIntent.putExtra("sms_body",sms);
		
		// check whether phone supports SMS or not
		PackageManager smspackageManager = ctx.getPackageManager();
		List<ResolveInfo> smsresolveInfos = smspackageManager.queryIntentActivities(smsIntent, 0);
		if (smsresolveInfos.size() > 0) {
			ApplicationManager.getInstance().triggerIntent(smsIntent, false);			
		} else {
			Toast.makeText(ctx, ctx.getString(R.string.cannot_sms), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds a plain-text SEND intent with only the recipient address; if no app can handle it, a
	 * toast is posted on the activity's UI thread.
	 */
	public static void launchEmailIntent(final Activity activity, String addr, String sms) {
		Log.i(LOG_TAG, "Launch email intent from " + activity.getLocalClassName());
		
		// Create an email intent to the recipient address.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    // EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{addr});
	    emailIntent.setType("text/plain");
		
		// check whether phone supports email or not
		PackageManager emailpackageManager = activity.getPackageManager();
		List<ResolveInfo> emailresolveInfos = emailpackageManager.queryIntentActivities(emailIntent, 0);
		if (emailresolveInfos.size() > 0) {
			ApplicationManager.getInstance().triggerIntent(emailIntent, false);			
		} else {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					UIUtilities.showToast(activity, Toast.LENGTH_LONG, activity.getString(R.string.cannot_email));
				}
			});
		}
	}
	
	/**
	 * Runs the gates in order: the cost warning, then the smart-call setting, then the one-time
	 * smart-call prompt. Each dialog path continues through a callback, so this method may return
	 * before any call is placed.
	 */
	public static void placeCallToNumber(final FragmentActivity activity, final PhoneNumber number, final boolean suppressSelf) {
		final SharedPreferences prefMan = PreferenceManager.getDefaultSharedPreferences(activity);
		// Take a copy of whether the user has already been prompted about smart calling (just at this time of dialling)
		// so we don't prompt them multiple times.
		final boolean prompted = prefMan.getBoolean(activity.getString(R.string.settings_key_smartcall_prompted), false);
		
		// Not yet warned: the dialog is shown and, if accepted, this method runs again, now past
		// the stored flag.
		if (!UserActionUtilities.hasUserBeenWarnedAboutCost(activity, PhoneNumberOptions.CALL)) {
			UserActionUtilities.warnUserAboutCost(activity, PhoneNumberOptions.CALL, new OnWarnedCallback() {
				
				@Override
				public void onWarned() {
					UserActionUtilities.placeCallToNumber(activity, number, suppressSelf);					
				}
			});
		} else {
				
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				boolean isSmartCallEnabled = prefs.getBoolean(activity.getString(R.string.settings_key_smartcall_enable), false);
				
				// With smart call off, the textual number is dialled unchanged.
				if (!isSmartCallEnabled) {
					placeCallToNumberDirect(activity, number, suppressSelf);
				} else {

					// The rewritten number is computed here only for the comparison below;
					// placeCallToNumberDirect computes it again.
					String mangledNumber = UserActionUtilities.patchUpNumber(activity, number);
					// Prompt with a warning...
					if (!mangledNumber.equals(number.getTextualNumber()) && !prompted) {
						final SmartCallPromptFragment scPrompt = new SmartCallPromptFragment();
						scPrompt.setOkayButtonListener(new Runnable() {
						
							@Override
							public void run() {
								Log.d(LOG_TAG, "Smart call okay click");
								scPrompt.dismiss();
								
								SharedPreferences.Editor ed = prefMan.edit();
								ed.putBoolean(activity.getString(R.string.settings_key_smartcall_prompted), true);
								ed.commit();
								
								// Dialling happens only after the prompted flag has been
								// committed.
								UserActionUtilities.placeCallToNumberDirect(activity, number, suppressSelf);
							}
						});
						Log.d(LOG_TAG, "Showing smart call prompt");
						scPrompt.show(activity.getSupportFragmentManager(), "smartcallprompt");
					} else {
						placeCallToNumberDirect(activity, number, suppressSelf);
					}
				}
			}
	}
	
	/**
	 * Reads the smart-call setting again and, if it is on, dials the patchUpNumber result;
	 * otherwise it dials the textual number.
	 */
	private static void placeCallToNumberDirect(final Context context, final PhoneNumber number, final boolean suppressSelf) {
		final SharedPreferences prefMan = PreferenceManager.getDefaultSharedPreferences(context);
		boolean smartCallEnable = prefMan.getBoolean(context.getString(R.string.settings_key_smartcall_enable), false);
		
		String numToCall;
		if (smartCallEnable) {
			numToCall = UserActionUtilities.patchUpNumber(context, number);
		} else {
			numToCall = number.getTextualNumber();
		}
		
		String ucid = number.getUcid();
		// If there's a UCID, listen for the call so it can be logged.
		if (!TextUtils.isEmpty(ucid)) {
			GsmCallLogger logger = new GsmCallLogger(UCApplication.getContext(), numToCall, ucid);
			logger.listenForCall();
		}	
		
		UserActionUtilities.launchCallIntent(context, numToCall, suppressSelf);
	}
	
	public static void launchCallIntent(Context ctx, String number, boolean suppressSelf) {
		Log.d(LOG_TAG, "Launch call intent to " + number + " suppression:"+ suppressSelf);

		// Create uri of receipient phone number.
		Uri callUri = Uri.parse("tel:"+Uri.encode(number));
		Intent callIntent = new Intent(Intent.ACTION_CALL, callUri);
		
		// suppressSelf sets an explicit component so that this app is never picked to handle its
		// own call intent.
		if (suppressSelf) {
			// If we're suppressing ourselves, pick an app other than us to handle the call.

			PackageManager packageManager = ctx.getPackageManager();
			List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(callIntent, 0);
			String ourPackageName = "";
	
		    try {
		        PackageInfo pInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
		        ourPackageName = pInfo.packageName;
		    } catch(PackageManager.NameNotFoundException e) {}
	
			ResolveInfo chosenAppResolveInfo = null;
			ResolveInfo dialer = null;
		    
			// First launch default app, if one has been set.
			for (ResolveInfo info : resolveInfos) {
				if (info.activityInfo.packageName.equals("com.android.phone")) {
					dialer = info;
				}
				
				if (info.isDefault && !info.activityInfo.packageName.equals(ourPackageName)) {
					Log.d(LOG_TAG, "Choosing default app.");
					chosenAppResolveInfo = info;
					break;
				}
			}
	
			// If there's no default app set, check for the builtin phonedialer
			if (chosenAppResolveInfo == null && resolveInfos.size() > 0) {
				if (dialer == null) {
					for (ResolveInfo info : resolveInfos) {
						if (!info.activityInfo.packageName.equals(ourPackageName)) {
							Log.d(LOG_TAG, "Choosing an app which isn't us.");
							chosenAppResolveInfo = info;
							break;
						}
					}
				} else {
					Log.d(LOG_TAG, "Choosing default dialler.");
					chosenAppResolveInfo = dialer;
				}
			}
	
			// When the only handler is this app, or there are none, the call is not launched and
			// only an error is logged.
			if (chosenAppResolveInfo == null) {
				Log.e(LOG_TAG, "Cannot launch CALL intent.");
			} else {
				callIntent.setClassName(chosenAppResolveInfo.activityInfo.packageName, chosenAppResolveInfo.activityInfo.name);
				// Starts the chosen dialer in its own task.
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				ApplicationManager.getInstance().triggerIntent(callIntent, true);
			}
			
		} else {
			// Don't bother choosing an app by default just use the intent filter.
			ApplicationManager.getInstance().triggerIntent(callIntent, true);
		}
	}
	
	// ================================ UTILITIES
	/*
	 * Checks whether VOIPOUT calls and callbacks are restricted until the user logs into the branded auth service.
	 */
	private static boolean isRestrictedFromVoipoutCallback(Activity ctx) {
		// The check runs only when the Branding constant is non-empty; the result is then
		// restricted when AuthService reports no login to the service that constant names.
		boolean isRestricted = false;
		if (!Branding.DISABLE_VOIPOUT_CALLBACK_WITHOUT_AUTH_FROM.equals("")) {
			boolean hasAuth = AuthService.isLoggedIntoService(Branding.DISABLE_VOIPOUT_CALLBACK_WITHOUT_AUTH_FROM);
			if (!hasAuth) {
				isRestricted = true;
	    	}
		}
		return isRestricted;
	}
	
	
	/**
	 * Yes opens the settings screen with the auth action and finishes the current activity; No
	 * leaves everything as it is.
	 */
	private static void showAmdocsLoginPrompt(final Activity ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		String msg = ctx.getString(R.string.need_amdocs_auth);
		builder.setMessage(msg);
		builder.setTitle(R.string.error);
		builder.setPositiveButton(ctx.getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_SETTINGS", "com.zalralix.telephony.uc.activity.SettingsActivity.show_amdocs_auth", null);
				ApplicationManager.getInstance().triggerIntent(i, true);
				ctx.finish();
			}
		});

		builder.setNegativeButton(ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing, user said no
			}
		});
		// Create the AlertDialog object and show it
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows the roaming dialog at most once. The dialog is built on the foreground activity, while
	 * its texts and the Yes action use the given activity.
	 */
	public static void displayRoamingPrompt(final Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UCApplication.getContext());
		boolean shownRoamingPrompt = preferences.getBoolean(UserActionUtilities.KEY_SHOWN_ROAMING_PROMPT, false);
		Log.i(LOG_TAG, "User is roaming. Displayed prompt previously: " + shownRoamingPrompt);
		
		if (!shownRoamingPrompt) {
			final Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Built on the foreground activity, because the given activity may no longer
					// be on screen.
					AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
					String msg = activity.getString(R.string.app_name) + " " + activity.getString(R.string.save_you_money);
					builder.setMessage(msg);
					builder.setTitle(activity.getString(R.string.user_callback));
					builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes opens settings through the main screen.
							goToSettingsActivity(activity);
						}
					});

					builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing, user said no
						}
					});
					// Create the AlertDialog object and show it
					AlertDialog alert = builder.create();
					alert.show();
					
					// The flag is set only after the dialog is shown; with no foreground activity
					// nothing is shown and the prompt can appear on a later call.
					SharedPreferences.Editor editorPref = preferences.edit();
					editorPref.putBoolean(UserActionUtilities.KEY_SHOWN_ROAMING_PROMPT, true);
					editorPref.commit();
				}
			};
			
			if (currentActivity != null) {
				currentActivity.runOnUiThread(r); // Don't use the given activity in case it's not there any more...
			}
		}
	}
	
	
	public static void goToBugReportActivity(Context ctx) {
		Intent bugReportIntent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_BUG_REPORT", null, null);
		ApplicationManager.getInstance().triggerIntent(bugReportIntent, true);
	}
	
	public static void goToSettingsActivity(Context ctx) {
		// Opens the main screen with the SHOW_SETTINGS action.
		Intent intent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_MAIN", "com.zalralix.telephony.uc.activity.UCActivity.SHOW_SETTINGS", null);
		ApplicationManager.getInstance().triggerIntent(intent, true);
	}
	
	public static void goToTutorialActivity(Context ctx) {
		Intent intent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_TUTORIAL", null, null);
		ApplicationManager.getInstance().triggerIntent(intent, true);
	}
	
	/**
	 * Pre-fills the new contact as JSON: "fn" holds the text as given, and a phone number entry is
	 * added only when sanitising leaves something.
	 */
	public static void goToEditContactActivity(Context ctx, String newnumber) {
		Bundle args = new Bundle();
		if (newnumber != null) {
			try {
				JSONObject pnumobj = new JSONObject();
				pnumobj.put("fn", newnumber);
				
				// If we can sanitise the number then also add it to the JSON as a phone number.
				String sanitised = StringUtilities.getSanitisedNumber(newnumber);
				if (!TextUtils.isEmpty(sanitised)) {
					PhoneNumber pnum = new PhoneNumber(sanitised);
					pnumobj.put(pnum.getJsonKey(), pnum.getJsonRepresentation());
				}
				
				args.putString("com.zalralix.telephony.uc.activity.EditContactActivity.contact_json", pnumobj.toString());
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Unable to set phone number json: "+e);
			}
		}
		
		Intent intent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_EDIT_CONTACT", null, args);
		ApplicationManager.getInstance().triggerIntent(intent, true);
	}
	
	public static void goToKeypad(Context ctx) {
		goToKeypad(ctx, null);
	}
	
	/**
	 * The preset number is put in the extras only when it is not null, so a plain keypad opens
	 * otherwise.
	 */
	public static void goToKeypad(Context ctx, String presetNumber) {
		Bundle args = new Bundle();
		
		if (presetNumber != null) {
			args.putString("keypadactivity_keypad_number", presetNumber);
		}
		
		Intent keypadIntent = ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_KEYPAD", null, args);
		ApplicationManager.getInstance().triggerIntent(keypadIntent, true);
	}
	
	// Only do this if really, REALLY needed.
	public static void resetUserData() {
		// Order matters: glow keys are cleared, then stored tables are deleted, then the sync
		// versions and local contacts are reset, and only then is a clean sync requested.
		Context cx = UCApplication.getContext();

		// Clear glow keys.
		LoginManager.getInstance().clearGlowData(cx);
		
		// Delete call logs.
		cx.getContentResolver().delete(UCContentProvider.CONTENT_URI_CALL_LOGS, null, null);

		// Delete contact lists and members.
		cx.getContentResolver().delete(UCContentProvider.CONTENT_URI_CONTACT_LIST_MEMBERS, null, null);
		// Contact list members are deleted before the lists themselves.
		cx.getContentResolver().delete(UCContentProvider.CONTENT_URI_CONTACT_LISTS, null, null);
		
		// Delete cached image resource uploads
		cx.getContentResolver().delete(UCContentProvider.CONTENT_URI_IMAGE_UPLOADS, null, null);
		
		// Delete cached HTTP uploads
		cx.getContentResolver().delete(UCContentProvider.CONTENT_URI_HTTP_UPLOADS, null, null);
		
		// Delete social accounts
		cx.getContentResolver().delete(UCContentProvider.CONTENT_URI_SOCIAL_NETWORKS, null, null);
		
		// Delete all telephone numbers, emails and users.
		int telRowsDeleted = cx.getContentResolver().delete(UCContentProvider.CONTENT_URI_PHONES, null, null);
		int emailRowsDeleted = cx.getContentResolver().delete(UCContentProvider.CONTENT_URI_EMAILS, null, null);
		int userRowsDeleted = cx.getContentResolver().delete(UCContentProvider.CONTENT_URI_USERS, null, null);
		Log.i(LOG_TAG, "Removed "+telRowsDeleted+ " tel rows, "+emailRowsDeleted+" email rows and "+userRowsDeleted + " user rows");
		
		// The three sync versions are set to -1 before CLEAN_SYNC is requested.
		ContactSync.setUploadVersion(cx, -1);
		ContactSync.setDownloadVersion(cx, -1);
		ContactSync.setUnrecognisedDownloadVersion(cx, -1);
		
		ContactSync.deleteLocalContacts(cx);
		
		// Do clean sync. Get contacts.
		UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.CLEAN_SYNC);
	}
	
	
	/**
	 * Allowed only for audio, video and image attachments whose local copy exists. A file inside
	 * the cache directory is allowed only if it is an image, because goToShareMessageAttachment
	 * copies those into MediaStore first.
	 */
	public static boolean canShareMessageAttachment(Context ctx, Message message, Message.Attachment attachment) {
		boolean result = false;
		if ("audio".equals(attachment.getContentType()) ||
			"video".equals(attachment.getContentType()) ||
			"image".equals(attachment.getContentType())) {
			Uri localUri = message.getLocalUriForRemoteUri(Uri.parse(attachment.getContentUrl()));
			if (localUri != null) {
				String cacheDir = Cache.getInstance().getCacheDirectoryAbsolutePath();
				// If the file is not in the cache directory, or it is but it's an image, send it.
				if (!localUri.getPath().startsWith(cacheDir) ||
					"image".equals(attachment.getContentType())) {
				
					result = UriUtils.verifyLocalUriExists(ctx, localUri);
				}
			}
		}
		return result;
	}
	
	/**
	 * A message without attachments can always be shared; otherwise the first attachment decides.
	 */
	public static boolean canShareMessage(Context ctx, Message message) {
		boolean result = false;
		if (!message.hasAttachments()) {
			result = true;
		} else {
			// Only the first attachment is shared.
			if (message.getAttachments() == null || message.getAttachments().length == 0) {
				// no
			} else {
				result = canShareMessageAttachment(ctx, message, message.getAttachments()[0]);
			}
		}
		return result;
	}

	/**
	 * Text is shared through a chooser; otherwise only the first attachment is shared.
	 */
	public static void goToShareMessage(Context ctx, Message message) {
		// Messages with attachments share only their first attachment.
		if (!message.hasAttachments()) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message.getHumanReadableBody(ctx));
			sendIntent.setType("text/plain");
			String shareWith = ctx.getString(R.string.share_with);
			
			ApplicationManager.getInstance().triggerIntent(Intent.createChooser(sendIntent, shareWith), false);			
		} else {
			goToShareMessageAttachment(ctx, message, message.getAttachments()[0]);
		}
	}
	
	/**
	 * Matches the checks in canShareMessageAttachment. A cached image is inserted into MediaStore
	 * so that the MediaStore URI is shared instead of the cache path; if the insert returns null
	 * or throws, the cached URI is shared.
	 */
	public static void goToShareMessageAttachment(Context ctx, Message message, Message.Attachment attachment) {
		if ("audio".equals(attachment.getContentType()) ||
			"video".equals(attachment.getContentType()) ||
			"image".equals(attachment.getContentType())) {
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			Uri localUri = message.getLocalUriForRemoteUri(Uri.parse(attachment.getContentUrl()));
			if (localUri != null && UriUtils.verifyLocalUriExists(ctx, localUri)) {
				String cacheDir = Cache.getInstance().getCacheDirectoryAbsolutePath();
				if (localUri.getPath().startsWith(cacheDir) &&
					"image".equals(attachment.getContentType())) {
					
					// Make a copy of an image stored in the cache.
					String insertedUriString = null;
					try {
						ContentResolver resolver = ctx.getContentResolver();
						insertedUriString = MediaStore.Images.Media.insertImage(resolver, localUri.getPath(), "", "");
						if (insertedUriString != null) {
							localUri = Uri.parse(insertedUriString);
						}
					} catch (FileNotFoundException e) {
						Log.e(LOG_TAG, "Error storing image", e);
					}
				}
				 
				sendIntent.putExtra(Intent.EXTRA_STREAM, localUri);
				// The MIME type comes from the attachment rather than from the file.
				sendIntent.setType(attachment.getContentMimetype());
				String shareWith = ctx.getString(R.string.share_with);
				
				// No chooser is shown when the content type is unsupported or the local file is
				// missing.
				ApplicationManager.getInstance().triggerIntent(Intent.createChooser(sendIntent, shareWith), false);		
			}
		}
	}
}
