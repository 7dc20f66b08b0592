/*
 * Shows a near-full-screen dialog with a WebView that loads an invite page for the given uid, then
 * watches each navigation to decide what to do next. onCreate builds the progress spinner and the
 * WebView, then loads the invite URL. The nested client handles every URL change: a marker URL
 * closes the dialog, and leaving a login page reloads the invite URL. When a page finishes
 * loading, the client injects script or hides the spinner. mOnLoginPage is the only state these
 * callbacks share.
 */
package com.zalralix.telephony.uc.services.facebook;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.logging.Log;

public class InviteWebDialog extends Dialog {

	public static final String BANTER_API_BASE = "https://invite-api.example/";
	private WebView mWebView;
	private ProgressDialog mSpinner;
	private FrameLayout mLayout;
	private String mUid;
	/**
	 * Set in onPageFinished when a login page loads and read in shouldOverrideUrlLoading, so the
	 * first navigation away from login goes back to the invite URL instead of the requested one.
	 */
	private boolean mOnLoginPage;


	public InviteWebDialog(Context context, String uid) {
		super(context);
		mUid = uid;
		mOnLoginPage = false;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.inviteweb);

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getContext().getString(R.string.connecting_to_facebook));
		// Cancelling the spinner, for example with the back key, closes the whole dialog rather
		// than only the spinner.
		mSpinner.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				InviteWebDialog.this.dismiss();
			}
		});

		Display display = getWindow().getWindowManager().getDefaultDisplay();

		mLayout = (FrameLayout) findViewById(R.id.inviteweb_layout);
		// Minimum size is the display size minus 20 pixels on each axis, so a 480x800 display
		// gives 460x780.
		mLayout.setMinimumWidth(display.getWidth() - 20);
		mLayout.setMinimumHeight(display.getHeight() - 20);

		mWebView = (WebView) findViewById(R.id.inviteweb_webview);
		// JavaScript must be on because onPageFinished injects script through javascript: URLs.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setWebViewClient(new InviteWebViewClient());
		mWebView.loadUrl(getInviteURL());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	private String getInviteURL()
	{
		// The uid is appended without encoding, so a uid of 42 gives the base followed by
		// "invite?uid=42".
		return BANTER_API_BASE + "invite?uid=" + mUid;
	}

	private class InviteWebViewClient extends WebViewClient {

		/**
		 * Always returns true, so the WebView never navigates on its own; each branch either
		 * dismisses, reloads the invite URL or loads the requested URL itself through
		 * view.loadUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			//If the URL contains 'magichideme' and not 'serverfbml' then it has done what it needs, and we can dismiss the widget
			if(url.contains("magichideme") && !url.contains("serverfbml"))
			{
				InviteWebDialog.this.dismiss();
			}
			else if(mOnLoginPage && !url.contains("facebook.com/login"))
			{
				//left the login page, jump back to the invite url
				mOnLoginPage = false;
				mWebView.loadUrl(getInviteURL());
			}
			else
			{
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e("InviteWebDialog", "There was an error loading the page:\n" + description);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown at every page start but dismissed only on a login page or a #manglingdone URL,
			// so other pages leave it visible.
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(url.contains("facebook.com/login"))
			{
				// Inserts a prompt div before the login form; mOnLoginPage is set afterwards, so
				// the next navigation away triggers the jump back.
				mWebView.loadUrl("javascript:var newDiv = document.createElement('div'); newDiv.innerHTML = \"Please log in to the Facebook web site to use this feature\"; document.getElementsByClassName('login_form')[0].insertBefore(newDiv, document.getElementById('login_form'))");
				mSpinner.dismiss();
				mOnLoginPage = true;
			}
			//When the js gets loaded for the first time, trigger this
			else if(url.contains("serverfbml") && !url.contains("#manglingdone"))
			{
				// On a serverfbml page's first load, registers an onload handler that appends a
				// script tag fetching "invite?js&uid=" from the API base; a later URL containing
				// #manglingdone is what hides the spinner.
				mWebView.loadUrl("javascript:onloadRegister(function(){var fileref=document.createElement('script'); fileref.setAttribute('type','text/javascript'); fileref.setAttribute('src', '"+BANTER_API_BASE+"invite?js&uid="+mUid+"'); document.getElementsByTagName('head')[0].appendChild(fileref); });");
			}
			else if(url.contains("#manglingdone"))
			{
				mSpinner.dismiss();
			}
		}
	}
}
