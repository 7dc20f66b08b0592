/*
 * Opens the page given in the intent's uri extra in a WebView, with the title extra shown above
 * it; without a uri the activity simply finishes.
 */
package com.zalralix.telephony.uc.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.logging.Log;

/**
 * Shows the web page at the "uri" extra under the "title" extra (FAQ, terms and conditions).
 */
public class WebViewActivity extends UCFragmentActivity {

    private static final String LOG_TAG = "WebViewActivity";

    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_TITLE = "title";

    @Override
    protected void onUCCreate(Bundle savedInstanceState) {
        // The layout must be set before the title and web view can be looked up.
        setContentView(R.layout.web_view);

        String uri = getIntent().getStringExtra(EXTRA_URI);
        if (uri == null) {
            Log.e(LOG_TAG, "No uri to show.");
            // With no uri there is nothing to load, so the activity closes before any view is
            // filled.
            finish();
            return;
        }

        ((TextView) findViewById(R.id.web_view_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links on the page open here rather than in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(uri);
    }

    @Override
    protected void onUCResume() {
        // nothing
    }

    @Override
    protected void onUCPause() {
        // nothing
    }
}
