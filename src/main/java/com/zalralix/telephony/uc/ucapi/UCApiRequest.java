/*
 * Sends one call to the UC API server on a background thread and reports the parsed JSON object,
 * or a coded error, to a listener. A caller builds a request from a type, a Bundle of parameters
 * and a listener, then calls start. The constructor captures the endpoint base from LoginManager
 * and the "disablesync" preference. The worker picks a path and parameters by type, then checks
 * for cancellation, a missing response, a non-2xx status and an empty entity. It reads the body as
 * UTF-8, parses it with Jackson, and passes the result to checkJSONFields, which logs the user out
 * when the error code is 403. The worker writes the flags mCancelled, mIsFinished and mFailed, and
 * isFinished and didFinishWithException read them from other threads.
 */
package com.zalralix.telephony.uc.ucapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.module.jsonorg.JsonOrgModule;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.zalralix.telephony.uc.util.NetworkUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class UCApiRequest {
	public static final String LOG_TAG = "UCAPI Request";

	/**
	 * Callbacks run on the worker thread created in start, not on the caller's thread, so a
	 * listener that touches UI must hand off itself. Each run calls at most one of the two
	 * methods, and it may call neither when the request is cancelled before a parse-stage error.
	 */
	public interface RequestListener {

		public void onUCApiException(UCApiException e);

		public void onComplete(JSONObject json);
	}

	/**
	 * Selects the switch case in start that builds the URL and the parameters.
	 */
	public static enum ApiRequestType {
		REQUEST_CODE, ACTIVATE_CODE, CALLBACK, FACEBOOK_LOGIN, FACEBOOK_LOGOUT, REQUEST_UPDATE, DELETE_ACCOUNT, GET_MSISDN, BATFONE_REQUEST_AMDOCS_AUTH, BATFONE_AMDOCS_AUTH, BATFONE_GAL_SEARCH, BATFONE_GET_PICTURE, BATFONE_AMDOCS_AUTH_LOGOUT;
	}

	/**
	 * Names inside the server's "error" object; checkJSONFields tests the same strings as
	 * literals.
	 */
	public static final String KEY_ERROR = "error";
	public static final String KEY_ERROR_CODE = "code";
	public static final String KEY_ERROR_MESSAGE = "message";

	/**
	 * Each URL_ path is appended to URL_BASE, and each KEY_ constant serves as both the Bundle key
	 * the caller fills and the form or query field name sent to the server.
	 */
	public static final String URL_REQUEST_CODE = "/login/msisdn/requestToken";
	public static final String KEY_REQUEST_CODE_COUNTRY = "countryCode";
	public static final String KEY_REQUEST_CODE_PHONE = "phoneNumber";
	public static final String KEY_REQUEST_CODE_APIUSER = "api_user";

	public static final String KEY_RESP_REQUEST_CODE_MSISDN = "msisdn";
	public static final String KEY_RESP_REQUEST_CODE_SUCCESS = "success";

	public static final String STATUS = "status";
	public static final String STATUS_AUTHD = "authorized";
	public static final String STATUS_SENT = "token_sent";
	public static final String STATUS_FAILED = "failed";

	public static final String URL_ACTIVATE_CODE = "/login/msisdn/authorize";
	public static final String KEY_ACTIVATE_CODE_NAME = "name";
	/**
	 * Sent under the same "api_user" name as KEY_REQUEST_CODE_APIUSER, but its value comes from
	 * LoginManager, never from the Bundle.
	 */
	private static final String KEY_ACTIVATE_CODE_APIUSER = "api_user";
	public static final String KEY_ACTIVATE_CODE_LOGINTOKEN = "login_token";
	public static final String KEY_ACTIVATE_CODE_MSISDN = "msisdn";
	public static final String KEY_RESP_ACTIVATE_CODE_STUNSERVER = "stun_server";
	public static final String KEY_RESP_ACTIVATE_CODE_STUNPORT = "stun_port";
	public static final String KEY_RESP_ACTIVATE_CODE_SDKUSERNAME = "sdk_username";
	public static final String KEY_RESP_ACTIVATE_CODE_SDKPASSWORD = "sdk_password";
	public static final String KEY_RESP_ACTIVATE_CODE_ACCESSTOKEN = "access_token";

	public static final String URL_FACEBOOK_LOGIN = "/login/fb/authorize";
	public static final String KEY_FACEBOOK_LOGIN_TOKEN = "access_token";
	public static final String KEY_FACEBOOK_LOGIN_FBTOKEN = "fb_token";

	public static final String URL_FACEBOOK_LOGOUT = "/login/fb/invalidate";
	public static final String KEY_FACEBOOK_LOGOUT_TOKEN = "access_token";

	public static final String URL_CALLBACK = "/conf";
	public static final String KEY_CALLBACK_TOKEN = "access_token";
	public static final String KEY_CALLBACK_COUNTRY = "country";
	public static final String KEY_CALLBACK_SOURCE = "src";
	public static final String KEY_CALLBACK_DEST = "dest";

	public static final String URL_AMDOCS_AUTH = "/batfone/amdocsAuth/submitToken";
	public static final String KEY_AMDOCS_AUTH_TOKEN = "access_token";
	public static final String KEY_AMDOCS_AUTH_EMP_ID = "empId";
	public static final String KEY_AMDOCS_AUTH_CODE = "amdocs_token";

	public static final String URL_LOGOUT_AMDOCS_AUTH = "/batfone/amdocsAuth/logout";
	public static final String KEY_LOGOUT_AMDOCS_AUTH_TOKEN = "access_token";

	public static final String URL_REQ_AMDOCS_AUTH = "/batfone/amdocsAuth/requestAuth";
	public static final String KEY_REQ_AMDOCS_AUTH_TOKEN = "access_token";
	public static final String KEY_REQ_AMDOCS_AUTH_EMP_ID = "empId";

	public static final String URL_AMDOCS_GAL_SEARCH = "/batfone/galSearch";
	public static final String KEY_AMDOCS_GAL_SEARCH_TOKEN = "access_token";
	public static final String KEY_AMDOCS_GAL_SEARCH_QUERY = "q";
	public static final String KEY_AMDOCS_GAL_SEARCH_COUNT = "count";

	public static final String URL_UPDATE = "/latestversion/android";

	public static final String URL_DELETE_ACCOUNT = "/account/delete";
	public static final String KEY_DELETE_ACCOUNT_ACCESS_TOKEN = "access_token";

	public static final String URL_GET_MSISDN = "/parsePhoneNumber";
	public static final String KEY_GET_MSISDN_TOKEN = "access_token";
	public static final String KEY_GET_MSISDN_COUNTRY = "countryCode";
	public static final String KEY_GET_MSISDN_NUMBER = "phoneNumber";

	public static final String URL_UPLOAD = "/contacts";
	public static final String URL_UPLOAD_DEVICEID = "/device/";
	public static final String URL_UPLOAD_TOKEN = "access_token";
	public static final String URL_UPLOAD_VERSION = "baseVer";
	public static final String KEY_UPLOAD_AC = "ac";
	public static final String KEY_UPLOAD_CID = "cid";
	public static final String KEY_UPLOAD_CONTACTS = "contacts";
	public static final String KEY_UPLOAD_COUNTRY = "country";
	public static final String KEY_UPLOAD_DEVICENAME = "deviceName";
	public static final String KEY_UPLOAD_LAC = "lac";

	public static final String URL_DOWNLOAD = "/contacts/merged";
	public static final String URL_DOWNLOAD_TOKEN = "access_token";
	public static final String URL_DOWNLOAD_VERSION = "baseVer";

	/**
	 * Read from LoginManager once in the constructor, so a request built before an endpoint change
	 * still goes to the old base.
	 */
	public String URL_BASE;

	private ApiRequestType mApiReqType;
	private Bundle mParams;
	private RequestListener mListener;
	private boolean mCancelled;
	private boolean mIsFinished;
	private boolean mFailed;
	private boolean mDisableSync;
	private Context mContext;

	public static UCApiRequest mUcapiRequestUpdate;

	public UCApiRequest(ApiRequestType reqType, Context context, Bundle params, RequestListener l) {
		mContext = context;
		mApiReqType = reqType;
		mParams = params;
		mListener = l;
		mCancelled = false;
		mIsFinished = false;
		// Starts as true, and only the success branch clears it, so didFinishWithException reports
		// any run that reached mIsFinished without calling onComplete.
		mFailed = true;

		URL_BASE = LoginManager.getInstance().getUcapiEndpoint();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Read once at construction from the default shared preferences, so changing the
		// preference does not affect requests already built.
		mDisableSync = preferences.getBoolean("disablesync", false);
	}

	public void start() {
		Thread thread = new Thread("UCAPI Request " + mApiReqType.name()) {
			@Override
			public void run() {

				HttpResponse response = null;
				try {

					// Disable contacts
					if (mDisableSync) {
						// With sync disabled, only GAL search is refused, with code 504, before
						// any network call; every other type continues.
						switch (mApiReqType) {
							case BATFONE_GAL_SEARCH:
								mListener.onUCApiException(new UCApiException(504, "Disabled contact sync"));
								mIsFinished = true;
								return;
							default:
								break;
						}
					}

					// POST types send form pairs read from mParams, while REQUEST_UPDATE, GAL
					// search and GET_MSISDN build a query string for a GET.
					switch (mApiReqType) {
						case REQUEST_CODE:
							List<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair(KEY_REQUEST_CODE_PHONE,
									mParams.getString(UCApiRequest.KEY_REQUEST_CODE_PHONE)));
							nvps.add(new BasicNameValuePair(KEY_REQUEST_CODE_COUNTRY,
									mParams.getString(UCApiRequest.KEY_REQUEST_CODE_COUNTRY)));
							nvps.add(new BasicNameValuePair(KEY_REQUEST_CODE_APIUSER, LoginManager.getInstance()
									.getApiUser()));

							response = NetworkUtilities.post(URL_BASE + URL_REQUEST_CODE, nvps);
							break;

						case ACTIVATE_CODE:
							nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair(KEY_ACTIVATE_CODE_MSISDN, mParams
									.getString(UCApiRequest.KEY_ACTIVATE_CODE_MSISDN)));
							nvps.add(new BasicNameValuePair(KEY_ACTIVATE_CODE_LOGINTOKEN, mParams
									.getString(UCApiRequest.KEY_ACTIVATE_CODE_LOGINTOKEN)));
							nvps.add(new BasicNameValuePair(KEY_ACTIVATE_CODE_APIUSER, LoginManager.getInstance()
									.getApiUser()));
							// When this branding flag is set, the caller's Bundle must also carry
							// KEY_ACTIVATE_CODE_NAME for the name field to have a value.
							if (Branding.USE_DISPLAY_NAME) {
								nvps.add(new BasicNameValuePair(KEY_ACTIVATE_CODE_NAME, mParams
										.getString(UCApiRequest.KEY_ACTIVATE_CODE_NAME)));
							}

							response = NetworkUtilities.post(URL_BASE + URL_ACTIVATE_CODE, nvps);
							break;

						case CALLBACK:
							nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair(KEY_CALLBACK_TOKEN, mParams
									.getString(UCApiRequest.KEY_CALLBACK_TOKEN)));
							nvps.add(new BasicNameValuePair(KEY_CALLBACK_COUNTRY, mParams
									.getString(UCApiRequest.KEY_CALLBACK_COUNTRY)));
							nvps.add(new BasicNameValuePair(KEY_CALLBACK_SOURCE, mParams
									.getString(UCApiRequest.KEY_CALLBACK_SOURCE)));
							nvps.add(new BasicNameValuePair(KEY_CALLBACK_DEST, mParams
									.getString(UCApiRequest.KEY_CALLBACK_DEST)));

							// The only call that passes extra arguments to post: null followed by
							// 16000 and 16000.
							response = NetworkUtilities.post(URL_BASE + URL_CALLBACK, nvps, null,
									16000, 16000);
							break;

						case FACEBOOK_LOGIN:
							nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair(KEY_FACEBOOK_LOGIN_TOKEN, mParams
									.getString(UCApiRequest.KEY_FACEBOOK_LOGIN_TOKEN)));
							nvps.add(new BasicNameValuePair(KEY_FACEBOOK_LOGIN_FBTOKEN, mParams
									.getString(UCApiRequest.KEY_FACEBOOK_LOGIN_FBTOKEN)));

							response = NetworkUtilities.post(URL_BASE + URL_FACEBOOK_LOGIN, nvps);
							break;

						case FACEBOOK_LOGOUT:
							nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair(KEY_FACEBOOK_LOGOUT_TOKEN, mParams
									.getString(UCApiRequest.KEY_FACEBOOK_LOGOUT_TOKEN)));

							response = NetworkUtilities.post(URL_BASE + URL_FACEBOOK_LOGOUT, nvps);
							break;

						case REQUEST_UPDATE:
							// Uses no Bundle values. The api user is always sent, and the token is
							// added only when non-null and non-empty, so an api user "x" with an
							// empty token gives "?apiuser=x". Both values are concatenated without
							// Uri.encode.
							String qry = "?apiuser=" + LoginManager.getInstance().getApiUser();
							if (LoginManager.getInstance().getUcapiToken() != null
									&& LoginManager.getInstance().getUcapiToken().length() > 0) {
								qry += "&access_token=" + LoginManager.getInstance().getUcapiToken();
							}

							response = NetworkUtilities.get(URL_BASE + URL_UPDATE + qry);
							break;

						case DELETE_ACCOUNT:
							nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair(KEY_DELETE_ACCOUNT_ACCESS_TOKEN, mParams
									.getString(UCApiRequest.KEY_DELETE_ACCOUNT_ACCESS_TOKEN)));

							response = NetworkUtilities.post(URL_BASE + URL_DELETE_ACCOUNT, nvps);
							break;

						case BATFONE_AMDOCS_AUTH:
							nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair(KEY_AMDOCS_AUTH_TOKEN, mParams
									.getString(UCApiRequest.KEY_AMDOCS_AUTH_TOKEN)));
							nvps.add(new BasicNameValuePair(KEY_AMDOCS_AUTH_EMP_ID, mParams
									.getString(UCApiRequest.KEY_AMDOCS_AUTH_EMP_ID)));
							nvps.add(new BasicNameValuePair(KEY_AMDOCS_AUTH_CODE, mParams
									.getString(UCApiRequest.KEY_AMDOCS_AUTH_CODE)));

							response = NetworkUtilities.post(URL_BASE + URL_AMDOCS_AUTH, nvps);
							break;
						case BATFONE_REQUEST_AMDOCS_AUTH:
							nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair(KEY_REQ_AMDOCS_AUTH_TOKEN, mParams
									.getString(UCApiRequest.KEY_REQ_AMDOCS_AUTH_TOKEN)));
							nvps.add(new BasicNameValuePair(KEY_REQ_AMDOCS_AUTH_EMP_ID, mParams
									.getString(UCApiRequest.KEY_REQ_AMDOCS_AUTH_EMP_ID)));

							response = NetworkUtilities.post(URL_BASE + URL_REQ_AMDOCS_AUTH, nvps);
							break;
						case BATFONE_GAL_SEARCH:

							// Only the query text goes through Uri.encode; for example, "ann lee"
							// becomes "ann%20lee". The token and the count are inserted unchanged.
							response = NetworkUtilities.get(URL_BASE + URL_AMDOCS_GAL_SEARCH + "?"
									+ KEY_AMDOCS_GAL_SEARCH_TOKEN + "="
									+ mParams.getString(UCApiRequest.KEY_AMDOCS_GAL_SEARCH_TOKEN) + "&"
									+ KEY_AMDOCS_GAL_SEARCH_QUERY + "="
									+ Uri.encode(mParams.getString(UCApiRequest.KEY_AMDOCS_GAL_SEARCH_QUERY)) + "&"
									+ KEY_AMDOCS_GAL_SEARCH_COUNT + "="
									+ mParams.getString(UCApiRequest.KEY_AMDOCS_GAL_SEARCH_COUNT));

							break;
						case BATFONE_AMDOCS_AUTH_LOGOUT:
							nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair(KEY_LOGOUT_AMDOCS_AUTH_TOKEN, mParams
									.getString(UCApiRequest.KEY_LOGOUT_AMDOCS_AUTH_TOKEN)));

							response = NetworkUtilities.post(URL_BASE + URL_LOGOUT_AMDOCS_AUTH, nvps);
							break;
						case GET_MSISDN:

							// The phone number is encoded, so "+44 20" becomes "%2B44%2020". The
							// token and the country code are inserted as given.
							response = NetworkUtilities.get(URL_BASE + URL_GET_MSISDN + "?" + KEY_GET_MSISDN_TOKEN
									+ "=" + mParams.getString(UCApiRequest.KEY_GET_MSISDN_TOKEN) + "&"
									+ KEY_GET_MSISDN_NUMBER + "="
									+ Uri.encode(mParams.getString(UCApiRequest.KEY_GET_MSISDN_NUMBER)) + "&"
									+ KEY_GET_MSISDN_COUNTRY + "="
									+ mParams.getString(UCApiRequest.KEY_GET_MSISDN_COUNTRY));

							break;
						// A type with no case here, such as BATFONE_GET_PICTURE, leaves response
						// null and ends in the -3 "No response returned!" callback below.
						default:
							break;
					}

					// Check if we cancelled the request
					if (mCancelled) {
						Log.d(LOG_TAG, "Cancelled UCAPI Request " + mApiReqType.name());
						mListener.onUCApiException(new UCApiException(-4, "Cancelled request."));
						mIsFinished = true;
						return;
					}

					if (response == null) {
						mListener.onUCApiException(new UCApiException(-3, "No response returned!"));
						mIsFinished = true;
						return;
					}

					// Check for non 2xx response code
					if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
						EasyTrackerUtils.sendEvent(
								mContext,
								"UCAPI",
								"HTTP Error code " + response.getStatusLine().getStatusCode(),
								LoginManager.getInstance().getSipUsername(), null);

						mListener.onUCApiException(new UCApiException(response.getStatusLine().getStatusCode(), "Error "
								+ response.getStatusLine().getStatusCode() + " : "
								+ response.getStatusLine().getReasonPhrase()));
						mIsFinished = true;
						return;
					}

					HttpEntity entity = response.getEntity();
					String jsonString = "";
					// A successful status with no entity is reported as -3, the same code used for
					// a null response and for IO errors.
					if (entity == null) {
						mListener.onUCApiException(new UCApiException(-3, "No data returned!"));
						mIsFinished = true;
						return;
					}

					InputStream instream = entity.getContent();
					Reader reader = new InputStreamReader(instream, "UTF-8");

					// Reads in 1024-char chunks. A read failure is only logged, so whatever was
					// buffered before it is still parsed. The finally block closes the reader, and
					// with it the entity's stream.
					StringBuilder buffer = new StringBuilder();
					try {
						char[] tmp = new char[1024];
						int l;
						while ((l = reader.read(tmp)) != -1) {
							buffer.append(tmp, 0, l);
						}
					} catch (Exception e) {
						Log.d(LOG_TAG, "" + e);
					} finally {
						reader.close();
					}

					jsonString = buffer.toString();

					// Use jackson to parse the returned JSON response look for errors etc
					ObjectMapper mapper = new ObjectMapper();
					mapper.registerModule(new JsonOrgModule());
					JSONObject json = mapper.readValue(jsonString, JSONObject.class);
					// An empty string means the body had no "error" key; any other value is the
					// message to report.
					String jerr = checkJSONFields(json);
					if (jerr.equals("")) {
						mFailed = false;
						mListener.onComplete(json);
					} else if (!mCancelled) {
						mListener.onUCApiException(new UCApiException(-2, jerr));
					}

				} catch (JsonParseException e) {
					// if there is a problem parsing the JSON then there either are no fields, or there was an error
					Log.e(LOG_TAG, "JSON Error!", e);
					// Every parse failure, whether from Jackson or org.json, is reported as -2,
					// the same code as a server-side "error" field.
					if (!mCancelled) {
						mListener.onUCApiException(new UCApiException(-2, "JSON error: " + e.getMessage()));
					}
				} catch (JsonMappingException e) {
					Log.e(LOG_TAG, "JSON Error!", e);
					if (!mCancelled) {
						mListener.onUCApiException(new UCApiException(-2, "JSON error: " + e.getMessage()));
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "JSON Error!", e);
					if (!mCancelled) {
						mListener.onUCApiException(new UCApiException(-2, "JSON error: " + e.getMessage()));
					}
				} catch (IOException e) {
					// Connection and stream failures are reported as -3. Exceptions outside these
					// four catch types escape run and leave mIsFinished false.
					Log.e(LOG_TAG, "IO Error!", e);
					if (!mCancelled) {
						mListener.onUCApiException(new UCApiException(-3, "IO error: " + e.getMessage()));
					}
				}

				// Reached after success, after an error-field result and after any caught
				// exception; the early-return paths above set the flag themselves.
				mIsFinished = true;
			}
		};
		thread.start();

	}

	/**
	 * Only sets the flag, which the worker reads after the network call. It does not interrupt the
	 * thread, and isFinished turns true at once.
	 */
	public void cancel() {
		mCancelled = true;
	}

	/**
	 * Returns true as soon as cancel is called, even while the worker thread is still running.
	 */
	public boolean isFinished() {
		return mCancelled || mIsFinished;
	}

	/**
	 * True for a finished run that never called onComplete, which includes cancelled runs. When
	 * cancel comes before the run finishes, this stays false until the worker sets mIsFinished.
	 */
	public boolean didFinishWithException() {
		return mIsFinished && mFailed;
	}

	/**
	 * Returns "" when there is no "error" key. Otherwise it returns the error's message, or the
	 * error object's text when it has no message, or, when "error" is not an object (for example
	 * {"error":"bad"}), the raw value "bad". It also sends an analytics event, and when the code
	 * equals "403" it calls LoginManager logout, which runs before the listener hears about the
	 * error.
	 */
	private String checkJSONFields(final JSONObject respData) throws JSONException {
		String jerr = "";

		if (respData.has("error")) {
			String jerrErrNum = "";

			try {
				JSONObject err = respData.getJSONObject("error");
				if (err.has("message")) {
					jerr = err.getString("message");
				} else {
					// jerr is still "" at this point, so this append leaves jerr equal to the
					// whole error object rendered as text.
					jerr += err.toString();
				}
				if (err.has("code") && (err.getString("code").equals("403"))) {
					jerrErrNum = "403";
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "json exception with error field on upload. " + e);
				// Reached when "error" is not a JSON object, or when reading its message or code
				// fails; the raw value's text becomes the reported message.
				jerr = respData.get("error").toString();
			}
			// 403 forbidden, wipe login.
			if (jerrErrNum.equals("403")) {
				Log.e(LOG_TAG, "Received 403 from server, wiping login.");
				EasyTrackerUtils.sendEvent(mContext, "Account", "logout_403", LoginManager.getInstance()
						.getSipUsername(), null);
				LoginManager.getInstance().logout(mContext, true);
			} else {
				// jerrErrNum is only ever set to "403", so this branch always sends the event name
				// "JSON Error code " with nothing appended.
				EasyTrackerUtils.sendEvent(mContext, "UCAPI", "JSON Error code " + jerrErrNum, LoginManager
						.getInstance().getSipUsername(), null);
			}
		}

		return jerr;
	}
}
