/*
 * Collects a bug report from the user and uploads it in the background. On resume, if the
 * rage-shake action started the activity, it shows the cached screenshot and a checkbox to attach
 * it. Three quick taps on the title bar toggle an internal mode that shows a database checkbox.
 * onSendClick requires non-empty text, then starts a thread for the rest of the work. That thread
 * builds a text report of user, telephony, build and preference details and gzips the log files
 * and logcat into a Bundle. It optionally adds the database and the screenshot, posts everything
 * to the bugreport endpoint and shows a result toast.
 */
package com.zalralix.telephony.uc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalralix.telephony.tools.Database;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.logging.HistoricIds;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.LogUtilities;
import com.zalralix.telephony.uc.util.NetworkUtilities;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class BugreportActivity extends UCFragmentActivity {


	private static final int MULTIPLE_CLICK_TIMEOUT = 1000; // in milliseconds (1 seconds)
    private static final int INTERNAL_TOGGLE_NB_CLICKS = 3; // number of clicks required to trigger the toggle
	/**
	 * The two values of mCurrentMode. Internal mode adds an "internal" flag to the upload and
	 * allows attaching the database.
	 */
	private static final int ISSUE_MODE_NORMAL = 0;
	private static final int ISSUE_MODE_INTERNAL = 1;

	public static final String LOG_TAG = "BugreportActivity";

	private EditText mReportText;
	/**
	 * Created anew by the sender thread for each send, just before the upload.
	 */
	private Bundle postParams;
	/**
	 * Set in onUCResume from the launching intent's action, and read again by the sender thread to
	 * decide whether to attach the screenshot.
	 */
	private boolean mRageShaked = false;
	private int mCurrentMode = ISSUE_MODE_NORMAL;

	/**
	 * Tap counter and last tap time for the internal-mode toggle; see
	 * setupInternalBugReportToggle.
	 */
	private int mInternalToggleClickCounter;
	private long mPreviousClickTimestamp;

	@Override
	public void onUCCreate(Bundle savedInstanceState) {
		// Below Honeycomb the window title is hidden. requestWindowFeature has to run before
		// setContentView.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.bugreport);

		mReportText = (EditText) findViewById(R.id.bugreport_report_text);
		setupInternalBugReportToggle(findViewById(R.id.title_bar));
	}

	@Override
	public void onUCPause() {
		// do nothing
	}

	@Override
	public void onUCResume() {
		// True only when the launching intent carries the rage-shake action; a null intent counts
		// as false.
		mRageShaked = getIntent() != null && "com.zalralix.telephony.uc.core.RageShake.ACTION".equals(getIntent().getAction());
		View text = findViewById(R.id.bugreport_rageshake_text);
		View pic = findViewById(R.id.bugreport_rageshake_picture);
		
		if (text != null) {
			text.setVisibility(mRageShaked ? View.VISIBLE : View.GONE);
		}
		
		// If the picture view is missing or is not an ImageView, neither the picture nor its
		// checkbox is changed.
		if (pic != null && pic instanceof ImageView) {			
			CheckBox box = (CheckBox) findViewById(R.id.bugreport_rageshake_picture_checkbox);	
			if (mRageShaked) {
				// Uses the fixed cache name rage_shake.jpg, the same name the sender thread reads
				// later.
				File file = Cache.getInstance().createCachedFile("rage_shake.jpg");
				Uri fileUri = Uri.parse("file://" + file.getAbsolutePath());
				
				Bitmap bm = ResourceUtilities.resolveBitmapFromUri(this, fileUri, true);
				
				// If decoding fails, the picture keeps its previous visibility, but the checkbox
				// is still shown and checked.
				if (bm != null) {
					((ImageView) pic).setImageBitmap(bm);
					pic.setVisibility(View.VISIBLE);
				}
	
				// by default we will attach this picture
				box.setChecked(true);
				box.setVisibility(View.VISIBLE);
			} else {
				box.setVisibility(View.GONE);
				pic.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turns a TelephonyManager SIM state constant into readable report text; any other value gives
	 * "Unknown".
	 */
	private String getSimStateName(int simState) {
		String s;

		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			s = "no SIM card available";
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			s = "Locked: requries a network PIN to unlock";
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			s = "Locked: requires the user's SIM PIN to unlock";
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			s = "Locked: requires the user's SIM PUK to unlock";
			break;
		case TelephonyManager.SIM_STATE_READY:
			s = "Ready";
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			s = "Unknown - transition between states";
			break;
		default:
			s = "Unknown";
			break;
		}

		return s;
	}

	/**
	 * Turns a phone radio type constant into report text; unlisted values give "Unknown".
	 */
	private String getPhoneTypeName(int phoneType) {
		String s;

		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			s = "CDMA";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			s = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_NONE:
			s = "No phone radio";
			break;
		case TelephonyManager.PHONE_TYPE_SIP:
			s = "via SIP";
			break;
		default:
			s = "Unknown";
			break;
		}
		return s;
	}

	/**
	 * Codes not listed keep their number in the text, e.g. an unlisted code n becomes "Unknown
	 * (n)".
	 */
	@SuppressLint("InlinedApi")
	private String getNetworkTypeName(int networkType) {
		String s;

		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			s = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			s = "CDMA: Either IS95A or IS95B";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			s = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			s = "eHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			s = "EVDO revision 0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			s = "EVDO revision A";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			s = "EVDO revision B";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			s = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			s = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			s = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			s = "HSPA+";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			s = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			s = "iDen";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			s = "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			s = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			s = "unknown";
			break;
		default:
			s = "Unknown (" + networkType + ")";
			break;
		}

		return s;
	}

	private void setupInternalBugReportToggle(View view) {
		// Both start at zero, so the first tap always begins a fresh count, since the current time
		// is far more than 1000 ms past zero.
		mInternalToggleClickCounter = 0;
		mPreviousClickTimestamp = 0;
		// setup the listener
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long ts = System.currentTimeMillis();
				// The gap is measured from the previous tap, not the first. Example: taps at t,
				// t+900 and t+1800 ms each come within 1000 ms of the one before, so the third tap
				// reaches 3 and toggles. A gap over 1000 ms restarts the count at 1.
				if ((ts-mPreviousClickTimestamp)>MULTIPLE_CLICK_TIMEOUT) {
					// if we waited too long betweens click reset the count
					mInternalToggleClickCounter=0;
				}
				mInternalToggleClickCounter++;
				if (mInternalToggleClickCounter>=INTERNAL_TOGGLE_NB_CLICKS) {
					toggleIssueMode();
					// Reset after toggling, so three more quick taps are needed to switch back.
					mInternalToggleClickCounter=0;

				}
				mPreviousClickTimestamp = ts;
			}
		});
	}

	private void toggleIssueMode() {
		Log.d(LOG_TAG,"toggleIssueMode()");
		// Flips between the two modes. The database checkbox is visible only in internal mode, and
		// the main layout gets the matching background.
		mCurrentMode = (mCurrentMode == ISSUE_MODE_NORMAL) ? ISSUE_MODE_INTERNAL : ISSUE_MODE_NORMAL;
		int background = (mCurrentMode == ISSUE_MODE_NORMAL) ? R.color.main_body_background : R.color.bugreport_internal_issue_bg;
		findViewById(R.id.bugreport_database_checkbox).setVisibility((mCurrentMode == ISSUE_MODE_NORMAL) ? View.GONE : View.VISIBLE);
		findViewById(R.id.layout_main).setBackgroundResource(background);
	}

	public void onSendClick(View v) {
		// Empty text blocks sending and shows a dialog that only dismisses; text made only of
		// whitespace passes this check.
		if( mReportText.getText().toString().length() == 0 ) {
			// show error dialog to make user fill in a description
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(R.string.bug_alert_no_description);
	    	dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
	    	});
			dialogBuilder.show();
		} else {
			// disable button to avoid sending twice
			v.setEnabled(false);

			Log.i(LOG_TAG, "onClick: Sending bug report");
			Log.event(Log.EventTag.USER, "onClick,bugScreen,reportBug");

			final ProgressBar actionProgressBar = (ProgressBar) findViewById(R.id.bugreport_progressbar);
			// The progress bar takes the place of the text field while sending; this method never
			// restores either one.
			actionProgressBar.setVisibility(View.VISIBLE);
			mReportText.setVisibility(View.GONE);

			// send bug report on another thread
			Runnable sendBugReportRunnable = new Runnable() {
				@Override
				public void run() {

					// collect some telephony info
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					// Null when no network is active; the report then says so.
					NetworkInfo network = cm.getActiveNetworkInfo();

					// collect some extra information
					String telInfo = "No Telephony Manager";
					// If no telephony service is returned, the report carries a fixed placeholder
					// line instead.
					if(tm != null) {
						telInfo = "Telephony Info:\n" +
								"Network Operator: " + tm.getNetworkOperatorName() +
								" " + tm.getNetworkOperator() +
								"\nSIM Operator: " + tm.getSimOperatorName() +
								" " + tm.getSimOperator() +
								" SIM State:" + getSimStateName(tm.getSimState()) +
								"\nRoaming:" + tm.isNetworkRoaming() +
								"\nNetwork Type: DATA: " + getNetworkTypeName(tm.getNetworkType()) +
								" VOICE: " + getPhoneTypeName(tm.getPhoneType()) +
								"\nConnectivity: " + ((network == null) ? "null (no network)" : network.getTypeName()) +
								"\n\n";
					}

					StringBuilder buildInfo = new StringBuilder("Application Info\n");
					// Include the version code
					SharedPreferences prefs = getSharedPreferences("glow_preferences", Context.MODE_PRIVATE);
					SharedPreferences sprefs = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
					buildInfo.append("Glow baseVer: ").append(prefs.getString("current_ver", "-1"));
					buildInfo.append("\n");
					buildInfo.append("Download ver: " + sprefs.getInt("ucapi_downversion", -1));
					buildInfo.append("\n");
					buildInfo.append("Unrec Download ver: " + sprefs.getInt("ucapi_unrecognised_downversion", -1));
					buildInfo.append("\n");
					buildInfo.append("Upload ver: " + sprefs.getInt("ucapi_upversion", -1));

					// Display the stored preferences in the file after
					buildInfo.append("\n");
					buildInfo.append("Default Shared Preferences:\n");
					// Every key and value in the default preferences is appended, one per line,
					// using each value's string form.
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BugreportActivity.this);
					Map<String, ?> mapOutput = sharedPreferences.getAll();
					Set<String> setKeys = mapOutput.keySet();
					for (String sKey : setKeys) {
						buildInfo.append("Key: ").append(sKey)
								.append(" Value: ").append(mapOutput
										.get(sKey)).append("\n");
					}

					buildInfo.append("Build: " + UCApplication.SIGNATURE); // signature used for build
					buildInfo.append("\n");
					buildInfo.append("Nick: " + LoginManager.getInstance().getProfileName(getApplicationContext()));
					buildInfo.append("\n");
					buildInfo.append("Device ID: " + StringUtilities.getDeviceUniqueIdentifier(getApplicationContext()));
					buildInfo.append("\n");
					// Heap figures are in bytes, taken from the Java runtime at send time.
					buildInfo.append("Max heap: ").append(Runtime.getRuntime().maxMemory()).append(" Current heap: ").append(Runtime.getRuntime().totalMemory()).append(" Free: ").append(Runtime.getRuntime().freeMemory()).append("\n");

					// Collect all the historic identifiers
					String ignoreList = HistoricIds.collect(UCApplication.getContext());

					// Appended only when the collected text is not empty. The same ids are cleared
					// only after a successful upload.
					if (!TextUtils.isEmpty(ignoreList)) {
						buildInfo.append("\n");
						buildInfo.append(ignoreList);
					}

					// Collect user information
					LoginManager loginManager = LoginManager.getInstance();
					String userText = mReportText.getText().toString();
					// The report starts with a "*<api user> Bug Report*" header. User info,
					// telephony info and app info follow, and the user's own text comes last.
					String report = "*" + LoginManager.getInstance().getApiUser() + " Bug Report*\n";
					report += "User info:\n" +
					"SIP User:"+loginManager.getSipUsername()+"\n"+
					"Token:"+loginManager.getUcapiToken()+"\n"+
					"MSISDN:"+loginManager.getMsisdn(BugreportActivity.this)+"\n"+
					"Device Model:"+android.os.Build.MODEL+"\n"+
					"Device Android Version:"+android.os.Build.VERSION.SDK_INT+"\n\n";
					report += telInfo;
					report += buildInfo;

					report += "\nUser text below:\n\n" + userText + "\n";

					postParams = new Bundle();
					postParams.putString("report", report);
					// "version" is the numeric build as decimal text; "short-version" is the
					// version string followed by " Android".
					postParams.putString("version", String.format("%d", UCApplication.VERSION_BUILD));
					postParams.putString("short-version", UCApplication.VERSION_STRING + " Android");
					postParams.putString("username", loginManager.getSipUsername());

					// add persisted log files too
					List<File> logFiles = LogUtilities.getInstance().getDebugFiles();

					// add database only in case of an internal bug report
					if (mCurrentMode == ISSUE_MODE_INTERNAL) {
						postParams.putString("internal", "true");

						CheckBox databaseCheckbox = (CheckBox)BugreportActivity.this.findViewById(R.id.bugreport_database_checkbox);
						boolean attachDB = databaseCheckbox.isChecked();

						if (attachDB) {
							// add the database to the logfiles since this is an internal bug report.
							try {
								// Any failure to find or add the database is logged, and the
								// report is still sent without it.
								File dbInternalPath = Database.getDatabaseFile(getApplicationContext(), "glowstore.db");
								if (dbInternalPath != null && dbInternalPath.exists()) {
									logFiles.add(dbInternalPath);
									Log.d(LOG_TAG, "Adding .db file to bug report.");
								}
							} catch (Exception e) {
								Log.e(LOG_TAG, "Failed to attach .db file : " + e);
							}
						}
					}

					// Each file returned by Log.addLogFiles is read fully into memory, gzipped and
					// stored under its name plus ".gz", e.g. debug.log becomes debug.log.gz.
					for (File f : Log.addLogFiles(logFiles)){
						try {

							FileInputStream is = new FileInputStream(f);
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							GZIPOutputStream gzip = new GZIPOutputStream(os);

							long len = f.length();
							// The buffer is sized from the file length at this moment. One read
							// may return fewer bytes than asked for, so the loop runs until the
							// buffer is full or read returns -1.
							byte[] fileBytes = new byte[(int) len];

							int offset = 0;
							int numRead = 0;
							while (offset < fileBytes.length
								&& (numRead=is.read(fileBytes, offset, fileBytes.length-offset)) >= 0) {
								offset += numRead;
							}
							is.close();

							gzip.write(fileBytes);
							// finish writes the gzip trailer, so os holds a complete archive
							// before its bytes are copied out.
							gzip.finish();

							postParams.putByteArray(f.getName()+".gz", os.toByteArray());

						} catch (IOException e) {
							// A file that fails to read or compress is logged and skipped; the
							// remaining files are still attached.
							Log.e(LOG_TAG, "" + e);
						}
					}

					// Logcat text, when there is any, is gzipped the same way and stored under
					// logcat.gz.
					String logCat = LogUtilities.getInstance().getLogCat();
					if(logCat != null) {
						try {
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							GZIPOutputStream gzip = new GZIPOutputStream(os);
							// getBytes encodes with the platform default charset.
							gzip.write(logCat.getBytes());
							gzip.finish();
							postParams.putByteArray("logcat.gz", os.toByteArray());
						} catch (IOException e) {
							Log.e(LOG_TAG, "" + e);
						}
					}

					// need to upload rage shake pic
					if (mRageShaked) {
						// The checkbox is read at send time, so unchecking it before tapping send
						// leaves the picture out.
						CheckBox box = (CheckBox) findViewById(R.id.bugreport_rageshake_picture_checkbox);
						Log.d(LOG_TAG, "Rage shake - send pic: " + box.isChecked());
						
						if (box.isChecked()) {
							File file = Cache.getInstance().createCachedFile("rage_shake.jpg");
							if (file != null && file.exists()) {
								try {
									FileInputStream is = new FileInputStream(file);
									long len = file.length();
									byte[] fileBytes = new byte[(int) len];
	
									int offset = 0;
									int numRead = 0;
									while (offset < fileBytes.length
										&& (numRead=is.read(fileBytes, offset, fileBytes.length-offset)) >= 0) {
										offset += numRead;
									}
									is.close();
	
									// The picture is attached as raw bytes, without the gzip step
									// used for the logs.
									postParams.putByteArray("rage_shake.jpg", fileBytes);
								}
								catch (OutOfMemoryError oom) {
									Log.e(LOG_TAG, "Unable to put byte array of rage shake: " + oom);
								}
								catch (Exception e) {
									Log.e(LOG_TAG, "" + e);
								}
							}
						}
					}

					try {
						// Posts the bundle to the endpoint's bugreport path with an empty first
						// bundle; a non-null JSON reply counts as success.
						JSONObject json = NetworkUtilities.openUrl(LoginManager.getInstance().getUcapiEndpoint()+"/bugreport", new Bundle(), postParams);
						if (json != null) {

							// Historic ids are cleared only after a successful send, so a failed
							// send keeps them for the next report.
							HistoricIds.clear(UCApplication.getContext());

							// Toasts have to be shown on the UI thread, so each result is posted
							// back through runOnUiThread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(BugreportActivity.this, BugreportActivity.this.getString(R.string.bug_success), Toast.LENGTH_LONG).show();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(BugreportActivity.this, BugreportActivity.this.getString(R.string.bug_error), Toast.LENGTH_LONG).show();
								}
							});
						}
					} catch (OutOfMemoryError oom) {
						Log.e(LOG_TAG, "" + oom);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BugreportActivity.this, BugreportActivity.this.getString(R.string.bug_error), Toast.LENGTH_LONG).show();
							}
						});
					} catch (Exception e) {
						Log.e(LOG_TAG, "" + e);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BugreportActivity.this, BugreportActivity.this.getString(R.string.bug_error), Toast.LENGTH_LONG).show();
							}
						});
					}

					// Finishes only when this activity is still the current one; otherwise it
					// stays open with the send button disabled.
					Activity activeActivity = ApplicationManager.getInstance().getCurrentActivity();
					if(activeActivity != null && activeActivity.equals(BugreportActivity.this)) {
						finish();
					}
				}
			};

			// The report reads files and does network I/O, so it is built and sent on a new thread
			// rather than on the UI thread.
			Thread t = new Thread(sendBugReportRunnable);
			t.start();
		}
	}
}
