/*
 * Shows a dialog with a title bar and a WebView that loads the Facebook OAuth authorize page,
 * whose redirect_uri points back to the UC API carrying the UC API token. As each page starts
 * loading, its URL is stored in mPageUrl. When a page under the UC API redirect path finishes
 * loading, injected JavaScript reads three hidden form fields and calls passData on the "HANDBACK"
 * interface. passData accepts the data only while mPageUrl is still on that redirect, then
 * finishWithData reports success or an error code to the listener. Cancelling the dialog or
 * spinner, or a WebView load error, also ends in onError.
 */
package com.zalralix.telephony.uc.services.facebook;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralix.telephony.tools.activities.MXActivityState;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.NetworkUtilities;

/**
 * Dialog Activity that shows HTML page from Facebook UCAPI and then reads back the response
 * via JavaScript, sending it back to the calling activity.
 *
 */
public class FbLoginDialog extends Dialog {

    private static final String LOG_TAG = "FacebookDialog";
    public static final String FACEBOOK_API_BASE = "https://graph.facebook.com/";
    public static final String FACEBOOK_AUTH_URL = FACEBOOK_API_BASE+"oauth/authorize";
    public static final String FACEBOOK_HOME_URL = "http://m.facebook.com/";
    public static final String FACEBOOK_LOGIN_URL_FRAGMENT = "facebook.com/login";
    public static final String FACEBOOK_REDIRECT_UCAPI_URL = "/login/fb/authorize";

    public static final String KEY_HASFB = "has_fb";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_ERROR_MESSAGE = "error_message";
    
    private String mUrl;

    /**
     * Pixels-independent margins subtracted from the screen size, as {width, height} in dp,
     * converted with the display density in onCreate.
     */
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = {20, 60};
    static final float[] DIMENSIONS_DIFF_PORTRAIT = {40, 60};
    static final FrameLayout.LayoutParams FILL =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
    static final int MARGIN = 4;
    static final int PADDING = 2;
    static final int FB_BLUE = 0xFF6D84B4;
    private FacebookLoginDialogListener mListener;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private LinearLayout mContent;
    private TextView mTitle;
    
    private Context mContext;

    /**
     * Written by the WebViewClient callbacks and read from the JavaScript bridge, which WebView
     * calls on a different thread, hence volatile.
     */
    private volatile String mPageUrl;
    

    public interface FacebookLoginDialogListener {
        /**
         * Called when dialog succeeds and returns success.
         */
        public void onComplete();

        /**
         * Called when dialog fails on server, encounters an error or the user presses the back button
         * These are intentionally all lumped in to one. We assume the calling component will be listening
         * for user cancelled calls and such.
         *
         * @param errorCode Optional, returned from server on error.
         * @param errorMessage Optional, returned from server on error.
         */
        public void onError(int errorCode, String errorMessage);
    }

    public FbLoginDialog(final Context context, String[] permissions, final FacebookLoginDialogListener listener) {
        super(context);
        // The URL, with the UC API endpoint and token, is fixed when the dialog is constructed, so
        // a later change in LoginManager does not affect a dialog already built.
        mUrl = authoriseUrlWithPermissions(permissions);
        mListener = listener;
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Every cancel, including the one triggered by cancelling the spinner, reports
                // code 400 with "Login Cancelled".
                mListener.onError(400, "Login Cancelled");
            }
        });
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        mSpinner.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling the spinner, for example with the back button while a page loads,
                // cancels the whole dialog so the listener still hears about it.
                FbLoginDialog.this.cancel();
            }
        });
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);

        // The title must be set up first: it requests FEATURE_NO_TITLE, which Android only accepts
        // before content is added, and it places the title view above the WebView in mContent.
        setUpTitle();
        setUpWebView();

        // calculate the dialog width/height from the screen size
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Example: in portrait at density 2.0 the dialog is the screen width minus
        // (int)(40*2+0.5)=80 pixels and the screen height minus 120 pixels.
        float[] dimensions = (getContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) ?
                DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT;

        addContentView(mContent, new LinearLayout.LayoutParams(
                display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
                display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
    }

    @Override
    public void show() {
        super.show();
        // The spinner is shown over the dialog right away because the WebView already started
        // loading in onCreate.
        mSpinner.show();
    }

    @Override
    public void dismiss() {
        // Detaching the client first stops further page callbacks, so a late onPageFinished cannot
        // inject script or dismiss again.
        mWebView.setWebViewClient(null);
        mWebView.stopLoading();
        // When the hosting activity is already destroyed, the window is left alone instead of
        // calling super.dismiss on it.
        if(mContext instanceof MXActivityState && ((MXActivityState)mContext).isDestroyed()) {
            Log.e(LOG_TAG, "Activity is already dead, ignoring dismiss.");
        } else {
            super.dismiss();
        }
    }


    /**
     * Permissions are joined with commas, so {"email","user_friends"} becomes
     * scope=email,user_friends; the redirect sends Facebook back to the UC API login path with the
     * current UC API token as a query parameter.
     */
    private String authoriseUrlWithPermissions(String[] permissions) {
        Bundle parameters = new Bundle();
        parameters.putString("scope", TextUtils.join(",", permissions));
        parameters.putString("client_id", Branding.FACEBOOK_APP_ID);
        String redirectUrl = LoginManager.getInstance().getUcapiEndpoint()+FACEBOOK_REDIRECT_UCAPI_URL+"?access_token="+LoginManager.getInstance().getUcapiToken();
        parameters.putString("redirect_uri",redirectUrl);
        parameters.putString("display","touch");
        String loginUrl = FACEBOOK_AUTH_URL + "?" + NetworkUtilities.encodeUrl(parameters);
        return loginUrl;
    }


    private void setUpTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = new TextView(getContext());
        mTitle.setText("Facebook");
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setBackgroundColor(FB_BLUE);

        //Left, Top, Right, Bottom
        mTitle.setPadding(3 * PADDING, MARGIN, MARGIN, MARGIN);
        mTitle.setCompoundDrawablePadding(3 * PADDING);

        mContent.addView(mTitle);
    }

    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        // JavaScript must be enabled for the injected script in onPageFinished to run and reach
        // the HANDBACK interface.
        mWebView.setWebViewClient(new FbWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        //We insert our own JS implementation so we can get at the data at the end of the OAuth flow.
        mWebView.addJavascriptInterface(new FbWebViewJsInterface(), "HANDBACK");
        mContent.addView(mWebView);

    }


    private static boolean isUcapiRedirectUrl(String url) {
        // A prefix match on endpoint plus redirect path, so any query string after it still
        // counts; null returns false.
        return url != null
                && url.startsWith(LoginManager.getInstance().getUcapiEndpoint()+FACEBOOK_REDIRECT_UCAPI_URL);
    }

    private void finishWithData(String success, String errorCode, String errorMessage) {
        // Success means both errorCode and errorMessage are empty; the success value from the page
        // is not consulted.
        if(errorCode.equalsIgnoreCase("") && errorMessage.equalsIgnoreCase("")) {
            Bundle data = new Bundle();
            mListener.onComplete();
        } else {
            // A code that does not parse as an integer, such as "" with a non-empty message or
            // "abc", is reported as 500, while "190" is reported as 190.
            int errorCodeInt = 500;
            try {
                errorCodeInt = Integer.parseInt(errorCode);
            } catch(NumberFormatException e) {}
            mListener.onError(errorCodeInt, errorMessage);
        }
    }





    private class FbWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every navigation itself, so the whole OAuth
            // flow, redirects included, stays inside this dialog.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The spinner is hidden, then the dialog is dismissed. dismiss detaches this client, so
            // no further page callbacks arrive.
            try {
                mSpinner.dismiss();
            } catch(IllegalArgumentException e) {
                // The spinner may already be detached from its window.
            }
            FbLoginDialog.this.dismiss();
            // The listener is called after dismiss, with the WebView's error code and description.
            mListener.onError(errorCode, description);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The query may carry access tokens, so it is left out of the log.
            String logUrl = url;
            if (url != null && url.indexOf('?') >= 0) {
                logUrl = url.substring(0, url.indexOf('?'));
            }
            Log.d(LOG_TAG, "Webview loading URL: " + logUrl);
            // Recorded so passData can check which page the data came from.
            mPageUrl = url;
            super.onPageStarted(view, url, favicon);
            // Shown on each page start and hidden again in onPageFinished, so it covers every step
            // of the flow.
            mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = mWebView.getTitle();
            if (title != null && title.length() > 0) {
                mTitle.setText(title);
            }
            try {
                // Dismiss can throw if the spinner's window is already gone, which would otherwise
                // abort the redirect check below.
                mSpinner.dismiss();
            } catch(IllegalArgumentException e) {
                // The spinner may already be detached from its window.
            }

            // Only the UC API redirect page carries the result; earlier Facebook pages just update
            // the title.
            if(url.startsWith(LoginManager.getInstance().getUcapiEndpoint()+FbLoginDialog.FACEBOOK_REDIRECT_UCAPI_URL)) {
                // Each field falls back to an empty string when its element is missing, so a page
                // with no error fields reads as success in finishWithData.
                mWebView.loadUrl("javascript:"+
                        "var success = document.getElementById('success');" +
                        "var success = (success !== null) ? success.value : '';"+
                        "var errorCodeId = document.getElementById('error_code');" +
                        "var errorCode = (errorCodeId !== null) ? errorCodeId.value : '';"+
                        "var errorMessageId = document.getElementById('error_message');" +
                        "var errorMessage = (errorMessageId !== null) ? errorMessageId.value : '';"+
                        "window.HANDBACK.passData(success, errorCode, " +
                        "errorMessage);");
                // The dialog closes right after the script is queued; the result reaches the
                // listener through passData, not through this method.
                FbLoginDialog.this.dismiss();
            }
        }

    }

    /**
     * Inserted as the JavaScript interface for the facebook WebViewClient. We use this to get the data out of
     * the webview as the UCAPI returns a webpage intead of easier-to-parse JSON.
     */
    private class FbWebViewJsInterface {
        @JavascriptInterface
        public void passData(String success, String errorCode, String errorMessage) {
            // Rejects calls made while the current page is anywhere other than the UC API
            // redirect, so other pages loaded in this WebView cannot report a login result.
            if (!isUcapiRedirectUrl(mPageUrl)) {
                Log.e(LOG_TAG, "Ignoring login data from a page outside the UCAPI redirect.");
                return;
            }
            finishWithData(success, errorCode, errorMessage);
        }
    }

}
