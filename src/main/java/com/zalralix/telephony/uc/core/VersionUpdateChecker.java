/*
 * Runs the app's update prompt as a small state machine driven by local broadcasts from
 * ApplicationManager. An IN_APP broadcast calls checkForVersionUpdate, which sends a
 * REQUEST_UPDATE API request. When the reply has a higher build number and a download link, it
 * shows a yes/no dialog on the current activity. Tapping yes opens the link and sets mUpdateStatus
 * to ACCEPTED; the next ON_RESUME then shows install instructions once and moves on to
 * POST_ACCEPTED. NOT_IN_APP resets the status so the next return to the app checks again, unless
 * an update is ACCEPTED.
 */
package com.zalralix.telephony.uc.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.ucapi.UCApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdateChecker extends BroadcastReceiver {
	private static final String LOG_TAG = "VersionUpdateChecker";

	/**
	 * Order of the update flow: NOT_CHECKED allows a request, CHECKED means a reply arrived,
	 * ACCEPTED means the user chose to download, and POST_ACCEPTED means the install instructions
	 * were shown.
	 */
	public enum VersionUpdate {
		NOT_CHECKED, CHECKED, ACCEPTED, POST_ACCEPTED;
	}

	private Context mContext;
	/**
	 * Changed by onReceive, the request callback and the dialog runnables, always in the order of
	 * the enum above.
	 */
	private VersionUpdate mUpdateStatus = VersionUpdate.NOT_CHECKED;
	/**
	 * Version label from the last reply, used only to build the install file name; stays null when
	 * no reply had a version field.
	 */
	private String mVersionUpdateString = null;

	private static VersionUpdateChecker instance = null;

	/**
	 * Creates the single instance on first use; the context from that first call is kept, and
	 * contexts passed later are ignored.
	 */
	public static synchronized VersionUpdateChecker getInstance(Context context) {
		if (instance == null) {
			instance = new VersionUpdateChecker(context);
		}
		return instance;
	}

	/**
	 * Registered with LocalBroadcastManager, so only in-process broadcasts with these three
	 * actions reach onReceive.
	 */
	protected VersionUpdateChecker(Context context) {
		mContext = context;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalralix.telephony.tools.managers.application.ApplicationManager.ON_RESUME");
		filter.addAction("com.zalralix.telephony.tools.managers.application.ApplicationManager.NOT_IN_APP");
		filter.addAction("com.zalralix.telephony.tools.managers.application.ApplicationManager.IN_APP");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(this, filter);
	}

	/**
	 * For example, app name "Phone" with version "2.1" gives "Phone-2.1.apk"; with a null or empty
	 * version it returns the bare app name with no extension.
	 */
	private String getNewVersionName() {
		String result = UCApplication.getContext().getString(R.string.app_name);
		if (mVersionUpdateString != null && mVersionUpdateString.length() > 0)
			result = result + "-" + mVersionUpdateString + ".apk";

		return result;
	}

	/**
	 * Pops up the install instructions once the user has accepted a version
	 * update.
	 */
	private void checkVersionUpdateInstallMessage() {

		// Only ACCEPTED shows the instructions, that is, after the user tapped yes in the update
		// dialog and before the status moves on.
		if (mUpdateStatus != VersionUpdate.ACCEPTED) {
			Log.i(LOG_TAG, "VU " + mUpdateStatus.name() + " so don't display " + "install instructions.");
			return;
		}

		Log.i(LOG_TAG, "Displaying version update install instructions.");

		// Posted to the UI thread because the dialog must be built there; the activity is looked
		// up again inside because it may have changed by the time this runs.
		Runnable r = new Runnable() {
			public void run() {
				Activity activity = ApplicationManager.getInstance().getCurrentActivity();
				if (activity == null || activity.isFinishing()) {
					Log.e(LOG_TAG, "No activity to display install instructions on.");
					return;
				}
				// Skips an activity that LoginStateController reports will be killed, so the
				// dialog isn't lost with it; the status stays ACCEPTED for a later resume.
				if (LoginStateController.getInstance().willActivityBeKilled(activity)) {
					Log.e(LOG_TAG, "Not displaying install instructions: this activity will be killed.");
					return;
				}

				Log.d(LOG_TAG, "SHOW ALERT");

				String title = mContext.getString(R.string.install);
				String message = null;
				// Picks one of two format strings by API level, GINGERBREAD_MR1 or below versus
				// newer; both take the file name from getNewVersionName as their argument.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { // android 2.3.3 or below
					message = String.format(mContext.getString(R.string.upgrade_open_browser), getNewVersionName());
				} else {
					message = String.format(mContext.getString(R.string.upgrade_open_downloads), getNewVersionName());
				}

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setTitle(title).setMessage(message);

				alertBuilder.setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = alertBuilder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();

				// Set only after show(), so every early return above, including the
				// missing-activity case below, leaves ACCEPTED and the next ON_RESUME tries again.
				mUpdateStatus = VersionUpdate.POST_ACCEPTED;
				Log.i(LOG_TAG, "VU " + mUpdateStatus);

			}
		};

		Activity activity = ApplicationManager.getInstance().getCurrentActivity();
		if (activity == null) {
			Log.w(LOG_TAG, "Cannot show update install message, no active activity.");
		} else {
			activity.runOnUiThread(r);
		}

	}

	/**
	 * Responsible for asking the server if there's a new version and offering
	 * the user to download it
	 */
	public void checkForVersionUpdate() {

		// POST_ACCEPTED is consumed once: the first IN_APP after the instructions moves to CHECKED
		// without a request. Any other status but NOT_CHECKED, or an unfinished shared update
		// request, also returns without sending one.
		if (mUpdateStatus == VersionUpdate.POST_ACCEPTED) {
			Log.i(LOG_TAG, "VU POST_ACCEPTED -> CHECKED");
			mUpdateStatus = VersionUpdate.CHECKED;
			return;
		} else if (mUpdateStatus != VersionUpdate.NOT_CHECKED) {
			Log.i(LOG_TAG, "VU " + mUpdateStatus.name() + " so not requesting.");
			return;
		} else if (UCApiRequest.mUcapiRequestUpdate != null && !UCApiRequest.mUcapiRequestUpdate.isFinished()) {
			Log.w(LOG_TAG, "Not starting new UCAPI Request thread for update as one is active.");
			return;
		}

		Log.i(LOG_TAG, "Checking for a new version.");

		// Construct a request
		Bundle params = null;
		// Kept in the static UCApiRequest.mUcapiRequestUpdate so that the isFinished check above
		// can see a request still in progress; no parameters are sent.
		UCApiRequest.mUcapiRequestUpdate = new UCApiRequest(UCApiRequest.ApiRequestType.REQUEST_UPDATE,
				UCApplication.getContext(), params, new UCApiRequest.RequestListener() {
					@Override
					public void onComplete(final JSONObject resp) {
						// Set before parsing, so even a reply without a newer build stops further
						// requests until NOT_IN_APP resets the status.
						mUpdateStatus = VersionUpdate.CHECKED;
						Log.i(LOG_TAG, "VU " + mUpdateStatus.name());

						try {
							boolean newVersion = false;
							if (resp.has("version"))
								mVersionUpdateString = resp.getString("version");

							// Newer only when strictly greater, e.g. build 120 against
							// VERSION_BUILD 118; an equal or absent build shows nothing.
							if (resp.has("build") && resp.getInt("build") > UCApplication.VERSION_BUILD) {
								newVersion = true;
							}

							final String changelog = resp.optString("changelog", null);

							// Both a newer build and a download link are needed for the dialog;
							// otherwise only a log line is written.
							if (resp.has("downloadLink") && newVersion) {

								Log.i(LOG_TAG, "New " + LoginManager.getInstance().getApiUser() + " version. Current = "
										+ UCApplication.VERSION_BUILD + " New:" + resp.getInt("build"));

								/**
								 * Show "new version available" dialog to the
								 * user
								 */
								Runnable runnable = new Runnable() {
									public void run() {
										// A null activity here drops the offer while the status
										// stays CHECKED, so it isn't offered again until
										// NOT_IN_APP.
										Context context = ApplicationManager.getInstance().getCurrentActivity();
										if (context == null) {
											Log.w(LOG_TAG, "Cannot display update version dialog, no context.");
											return;
										}

										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setTitle(context.getString(R.string.newver));

										String st = context.getString(R.string.downloadnow);
										if (changelog != null)
											st = st + "\n\n" + changelog;

										builder.setMessage(st);
										// Declining leaves CHECKED, so the offer isn't repeated
										// until a NOT_IN_APP broadcast resets the status.
										builder.setNegativeButton(context.getString(R.string.no),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// no op
													}
												});

										builder.setPositiveButton(context.getString(R.string.yes),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {

														try {
															Intent intent = new Intent(Intent.ACTION_VIEW, Uri
																	.parse(resp.getString("downloadLink")));
															// Reached only after getString succeeds; a
															// JSONException keeps CHECKED and no install
															// instructions follow.
															mUpdateStatus = VersionUpdate.ACCEPTED;
															Log.i(LOG_TAG, "VU " + mUpdateStatus);
															ApplicationManager.getInstance().triggerIntent(intent,
																	false);
														} catch (JSONException ex) {
															Log.w(LOG_TAG, "Cant get new ver: onComplete " + ex);
														}
													}
												});

										AlertDialog alert = builder.create();
										alert.show();
										Log.event(Log.EventTag.NOTICE, "newVersion");

									}
								};

								Activity activity = ApplicationManager.getInstance().getCurrentActivity();
								if (activity != null) {
									activity.runOnUiThread(runnable);
								} else {
									Log.e(LOG_TAG, "Cannot show user about new version, no current activity.");
								}

							} else {
								Log.i(LOG_TAG, "No new " + LoginManager.getInstance().getApiUser()
										+ " version. Current = " + UCApplication.VERSION_BUILD);
							}
						} catch (JSONException e) {
							Log.w(LOG_TAG, "get new ver: " + e);
						}
					}

					@Override
					public void onUCApiException(UCApiException e) {
						Log.w(LOG_TAG, "Couldn't check for updates! " + e);
					}
				});
		UCApiRequest.mUcapiRequestUpdate.start();
	}

	/**
	 * Maps each action to one step: ON_RESUME to the install instructions, IN_APP to the server
	 * check, and NOT_IN_APP to a status reset; null intents and other actions are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			if ("com.zalralix.telephony.tools.managers.application.ApplicationManager.ON_RESUME".equals(intent.getAction())) {
				checkVersionUpdateInstallMessage();
			} else if ("com.zalralix.telephony.tools.managers.application.ApplicationManager.IN_APP".equals(intent.getAction())) {
				checkForVersionUpdate();
			} else if ("com.zalralix.telephony.tools.managers.application.ApplicationManager.NOT_IN_APP".equals(intent.getAction())) {
				// Leaving the app re-arms the check, but ACCEPTED is kept so the install
				// instructions can still appear on the next resume.
				if (mUpdateStatus != VersionUpdate.ACCEPTED) {
					Log.i(LOG_TAG, "Revert VU from " + mUpdateStatus.name() + " to NOT_CHECKED");
					mUpdateStatus = VersionUpdate.NOT_CHECKED;
				}
			}
		}

	}

}
