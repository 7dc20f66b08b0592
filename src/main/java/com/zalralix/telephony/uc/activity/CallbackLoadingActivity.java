/*
 * Shows a loading screen while a callback request is sent to the UC API, and closes itself after a
 * fixed timeout or when paused. onResume passes the launching intent to handleIntent, which checks
 * the stored country code and API token and reads the source, destination and UCID extras before
 * startCallbackLoading builds the request. A success response logs the callback and clears the
 * keypad number. An error response or API exception instead shows an SMS-callback prompt through
 * mDialog, but only while this activity is the current, unfinished one. onPause finishes the
 * activity, dismisses that prompt and cancels the pending timeout.
 */
package com.zalralix.telephony.uc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.zalralix.telephony.tools.activities.MXFragmentActivity;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.calllogs.CallLogManager;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.fragments.KeypadFragment;
import com.zalralix.telephony.uc.fragments.TopBarFragment;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.ucapi.UCApiRequest;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import org.json.JSONObject;

/**
 * This activity is shown while a callback request is being processed.
 */
public class CallbackLoadingActivity extends MXFragmentActivity implements TopBarFragment.OnTopBarFragmentListener {
    public final static String LOG_TAG = "CallbackLoadingActivity";

    public static final String ACTION_START_CALLBACK = "com.zalralix.telephony.uc.start_callback";
    public static final String KEY_DESTINATION_NUMBER = "dest_num";
    public static final String KEY_SOURCE_NUMBER = "source_num";
    public static final String KEY_UCID = "ucid";

    /**
     * Milliseconds before mQuittingRunnable closes the screen: 15000 ms is 15 seconds, counted
     * from onCreate.
     */
    private static final int TIMEOUT = 15000;

    private TopBarFragment mTopBarFragment;
    private Handler mHandler;
    /**
     * Posted on mHandler in onCreate and removed in onPause, so a screen that has already left
     * does not get a second finish from the timer.
     */
    private Runnable mQuittingRunnable;
    /**
     * Holds the latest SMS-callback prompt so it can be dismissed before a new one replaces it,
     * and again when the activity pauses.
     */
    private AlertDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callback_loading);

        // The top bar fragment is declared in the layout, so it can only be looked up after
        // setContentView has inflated it.
        mTopBarFragment = (TopBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_callback_loading_topbar);
        mTopBarFragment.setTopBarText(getString(R.string.user_callback));
        mTopBarFragment.setCloseCross(true);

        // get advert image and set it as visible
        if (Branding.HAS_CALLBACK_ADVERT) {
            ImageView ad = (ImageView) findViewById(R.id.callback_loading_advert);
            ad.setImageResource(R.drawable.ad_local_banner_0);
            ad.setVisibility(View.VISIBLE);
        }

        mHandler = new Handler();
        // Set handler that will finish activity after a timeout
        mQuittingRunnable = new Runnable() {
            @Override
            public void run() {
                // The guard skips finish when the activity is already finishing, for example after
                // onPause.
                if (!isFinishing()) {
                    finish();
                }
            }
        };

        // The timer is started once per creation; onResume does not restart it.
        mHandler.postDelayed(mQuittingRunnable, TIMEOUT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen in any way ends it. Because onPause always finishes the activity,
        // each instance normally resumes, and so sends its request, only once.
        finish();
        if (mDialog != null) mDialog.dismiss();
        mHandler.removeCallbacks(mQuittingRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports app activation to the Facebook SDK with the branded app ID on every resume.
        AppEventsLogger.activateApp(this, Branding.FACEBOOK_APP_ID);

        handleIntent(getIntent());
    }

    /**
     * Method for handling 3rd party intents that are supported by the
     * application.
     * 
     * @param intent
     *            The intent to handle
     */
    public void handleIntent(Intent intent) {
        // Only the callback action is acted on; a null intent or any other action leaves the
        // screen showing until the timeout closes it.
        if (intent != null && ACTION_START_CALLBACK.equals(intent.getAction())) {
            Log.e(LOG_TAG, " Start callback");
            final String code = LoginManager.getInstance().getCountryCode(this);
            final String token = LoginManager.getInstance().getUcapiToken();

            // Both values must be non-null and non-empty; otherwise nothing is sent and the screen
            // just waits for the timeout.
            if (code == null || token == null || code.length() == 0 || token.length() == 0) {
                Log.e(LOG_TAG, "Cannot do callback, probelm with country code and/or api token.");
            } else {
                final String source = intent.getStringExtra(KEY_SOURCE_NUMBER);
                final String dest = intent.getStringExtra(KEY_DESTINATION_NUMBER);
                final String ucid = intent.getStringExtra(KEY_UCID);
                if (source == null || source.length() == 0
                        || dest == null || dest.length() == 0) {
                    Log.e(LOG_TAG, "Cannot do callback, problem with source:" + source + " or dest:" + dest);
                }
                // The UCID may be null; it is used only for the call log entry and the SMS prompt,
                // never sent with the request.
                startCallbackLoading(source, dest, code, token, ucid);
            }
        }
    }

    private void startCallbackLoading(final String source, final String dest, String code,
            String token, final String ucid) {

        // These bundle keys are the parameter names sent with the CALLBACK request.
        Bundle params = new Bundle();
        params.putString("country", code);
        params.putString("access_token", token);
        params.putString("src", source);
        params.putString("dest", dest);

        Toast.makeText(this, getString(R.string.callback), Toast.LENGTH_LONG).show();
        // Captured so the nested runnables can pass this activity to the SMS prompt.
        final Activity callbackActivity = this;

        final UCApiRequest request = new UCApiRequest(UCApiRequest.ApiRequestType.CALLBACK,
                this, params, new UCApiRequest.RequestListener() {

                    @Override
                    public void onComplete(JSONObject response) {
                        // The response is judged by key presence alone: "success" wins if both
                        // keys exist, and a response with neither is only logged.
                        if (response.has("success")) {
                            Log.e(LOG_TAG, "Callback success");
                            CallLogManager.getInstance().logCallback(CallbackLoadingActivity.this, dest, ucid);
                            KeypadFragment.clearNumber();
                        } else if (response.has("error")) {
                            try {
                                // A missing "message" inside "error" throws a JSON exception,
                                // which the catch below logs, so no prompt is shown.
                                final String msg = response.getJSONObject("error").getString("message");
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e(LOG_TAG, "Error when doing callback: " + msg);
                                        if (mDialog != null) mDialog.dismiss();
                                        mDialog = UserActionUtilities.showCallbackBySmsPrompt(source,
                                                dest, callbackActivity, true, ucid, true);
                                    }
                                };
                                // The listener may run after the user has left, so the prompt is
                                // posted only when the application's current activity is this
                                // same, unfinished instance.
                                Activity activity = ApplicationManager.getInstance()
                                        .getCurrentActivity();
                                if (activity != null && activity.equals(CallbackLoadingActivity.this)
                                        && !activity.isFinishing()) {
                                    activity.runOnUiThread(runnable);
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "" + e);
                            }
                        } else Log.w(LOG_TAG, "No success key in callback response.");
                    }

                    @Override
                    public void onUCApiException(UCApiException e) {
                        // An API exception offers the same SMS-callback prompt as an error
                        // response, under the same current-activity check.
                        Log.e(LOG_TAG, "There was an error when performing callback: "
                                + "ERROR " + e.getErrorCode() + " : " + e.getMessage());
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (mDialog != null) mDialog.dismiss();
                                mDialog = UserActionUtilities.showCallbackBySmsPrompt(source, dest,
                                        callbackActivity, true, ucid, true);
                            }
                        };
                        Activity activity = ApplicationManager.getInstance().getCurrentActivity();
                        if (activity != null && activity.equals(CallbackLoadingActivity.this)
                                && !activity.isFinishing()) {
                            activity.runOnUiThread(runnable);
                        }
                    }
                });

        // The listener methods report the outcome; they go through runOnUiThread before touching
        // mDialog, so they are not assumed to run on the UI thread.
        request.start();
    }
}
