/*
 * Shows an image attached to a Glow message in a WebView. onUCCreate reads the image and thumbnail
 * URIs, mimetype, rotations and size from the Intent. It replaces remote URIs with a local copy
 * held by the message or a cached thumbnail, and turns content URIs into file URIs. It then builds
 * CSS and calls loadImage, either directly or, when a content thumbnail has no file path, after
 * copying the thumbnail to a cache file off the UI thread. For a remote image the page shows the
 * thumbnail beside an empty main img. While the activity is resumed it listens to the attachment
 * monitor, and onDownloadCompleted injects the downloaded URI through JavaScript.
 */
package com.zalralix.telephony.uc.activity.attachments;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.zalralix.telephony.tools.media.UriUtils;
import com.zalralix.telephony.tools.threading.AsyncAccessProvider;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.glow.im.attachments.GlowAttachmentMonitor;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.ResourceUtilities;

import java.io.File;
import java.io.InputStream;

/**
 * This activity shows an image attached to an instant message in a WebView,
 * showing a thumbnail while the full image is downloaded.
 */
public class ImageWebViewActivity extends AttachmentFragmentActivity implements GlowAttachmentMonitor.AttachmentListener {

    /**
     * URI and mimetype are required and the activity finishes without them. Rotation and size
     * extras default to 0 when absent.
     */
    public static final String KEY_IMAGE_URI = "image_uri";
    public static final String KEY_IMAGE_MIMETYPE = "image_mimetype";
    public static final String KEY_IMAGE_ROTATION = "image_rotation";
    public static final String KEY_IMAGE_WIDTH = "image_width";
    public static final String KEY_IMAGE_HEIGHT = "image_height";
    public static final String KEY_IMAGE_THUMBNAIL_URI = "image_thumbnail_uri";
    public static final String KEY_IMAGE_THUMBNAIL_ROTATION = "image_thumbnail_rotation";
    private static final String LOG_TAG = "ImageWebViewActivity";

    /**
     * This field is created only on the deferred thumbnail path and is torn down in onDestroy.
     */
    private WebView mWebView;
    private AsyncAccessProvider mAsyncAccessProvider;

    @Override
    public void onUCCreate(Bundle savedInstanceState) {
        // The super call must come first because it resolves the message and monitor that
        // getMessage() and onUCResume use later.
        super.onUCCreate(savedInstanceState);
        setContentView(R.layout.image_web_view);

        mWebView = (WebView) findViewById(R.id.image_webview);

        Intent thisIntent = getIntent();
        if (thisIntent == null) {
            Log.e(LOG_TAG, "Need an intent to view.");
            finish();
            return;
        }

        final String strUri = thisIntent.getStringExtra(KEY_IMAGE_URI);
        final String strThumbnailUri = thisIntent.getStringExtra(KEY_IMAGE_THUMBNAIL_URI);
        final String mimetype = thisIntent.getStringExtra(KEY_IMAGE_MIMETYPE);
        // Rotations are in degrees, and only 90, 180 and 270 produce a CSS transform. Any other
        // nonzero value appends a rule with an empty body.
        final int rot = thisIntent.getIntExtra(KEY_IMAGE_ROTATION, 0);
        final int thumbnailRot = thisIntent.getIntExtra(KEY_IMAGE_THUMBNAIL_ROTATION, 0);
        final int imgWidth = thisIntent.getIntExtra(KEY_IMAGE_WIDTH, 0);
        final int imgHeight = thisIntent.getIntExtra(KEY_IMAGE_HEIGHT, 0);

        Log.i(LOG_TAG, "Intent supplied contains full:" + strUri + " thumb:" + strThumbnailUri);

        if (rot != 0) {
            Log.e(LOG_TAG, "Need to apply rotation of " + rot + " image size " + imgWidth + " x " + imgHeight);
        }

        if ((strUri != null) && (mimetype != null)) {
            Uri uri = Uri.parse(strUri);

            Log.i(LOG_TAG, "Showing uri " + uri);

            // The URI string must carry a scheme, because getScheme() is dereferenced directly.
            boolean isRemote = (uri.getScheme().equals("http") || uri.getScheme().equals("https"));
            if (isRemote) {
                // Given a remote url, check whether the message already has a
                // local copy of the file that the user can view.
                Uri localUri = getMessage().getLocalUriForRemoteUri(uri);
                if (localUri != null) {
                    Log.i(LOG_TAG, "Was given " + uri + " but found a local copy at " + localUri);
                    // Marking the image local makes loadImage set the main img src immediately
                    // instead of waiting for a download callback.
                    isRemote = false;
                    uri = localUri;
                }
            }

            // If no file path is found, the content URI is kept unchanged and passed to the page
            // as is.
            if (uri.getScheme().equals("content")) {
                // Turn content uris into file uris so that the web view shows the local file.
                String fPath = UriUtils.getFilePathFromUri(this, uri);
                if (fPath != null) {
                    uri = Uri.parse("file://" + fPath);
                } else
                    Log.w(LOG_TAG, "Couldn't get file path for content uri " + uri);
            }

            // We want to show a scaled thumbnail while the user waits
            // for the full-sized image to download if we were given an thumbnail to start off with.
            boolean deferLoading = false;
            Uri thumbnailUri = null;
            // The thumbnail is optional, and thumbnailUri stays null when the extra is absent.
            if (strThumbnailUri != null) {
                thumbnailUri = Uri.parse(strThumbnailUri);

                boolean isRemoteThumbUri = (thumbnailUri.getScheme().equals("http") || thumbnailUri.getScheme().equals(
                        "https"));
                if (isRemoteThumbUri) {
                    // Check whether the thumbnail is already cached locally.
                    ImageLoader thumbLoader = ImageLoader.createThumbnailLoader(this);
                    // A null result leaves the remote thumbnail URI in place, so the WebView
                    // fetches it itself.
                    Uri cachedThumbnailUri = thumbLoader.getCachedLocation(thumbnailUri);
                    if (cachedThumbnailUri != null) {
                        Log.d(LOG_TAG, "Using cached thumbnail uri " + cachedThumbnailUri + " instead of " + thumbnailUri);
                        thumbnailUri = cachedThumbnailUri;
                    } else
                        Log.w(LOG_TAG, "Cannot find a cached version of this thumbnail: " + thumbnailUri);
                }

                Log.i(LOG_TAG, "Using thumbnail uri " + thumbnailUri);

                if (thumbnailUri.getScheme().equals("content")) {
                    String fPath = UriUtils.getFilePathFromUri(this, thumbnailUri);
                    if (fPath != null) {
                        thumbnailUri = Uri.parse("file://" + fPath);
                    } else {
                        Log.w(LOG_TAG, "Couldn't get file path for thumbnail uri " + thumbnailUri);
                        // Deferring happens only here: a content thumbnail without a file path is
                        // copied through its input stream so the page still gets a file URI.
                        deferLoading = true;
                    }
                }
            }

            // JavaScript must stay enabled because onDownloadCompleted drives the page through a
            // javascript: URL. Overview mode and wide viewport, together with the width=640
            // viewport, let the page fit the screen, and zoom controls allow pinch zoom.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setBuiltInZoomControls(true);

            // Each .wrap uses the old -webkit-box syntax plus an unprefixed fallback to centre its
            // image on a black, full-size page. Both wraps are absolutely positioned at the same
            // place, so the thumbnail and main image overlap.
            String css = "body { background-color: #000; height: 100%; width: 100%; margin: 0px; padding: 0px; }"
                    + ".wrap { position: absolute; left: 0px; right: 0px; width: 100%; height: 100%; "
                    + "display: -webkit-box; -webkit-box-pack: center; -webkit-box-align: center; "
                    + "display: box; box-pack: center; box-align: center; "
                    + "} ";
            // These selectors match the id attributes that loadImage writes. For example, rot=180
            // appends "#image { -webkit-transform: rotate(180deg); }".
            if (rot != 0)
                css += "#image { " + calcCssRotation(rot) + " } ";
            if (thumbnailRot != 0)
                css += "#thumbnail { " + calcCssRotation(thumbnailRot) + " } ";

            // Window and image aspect ratios; currently not used for the layout.
            int width = getWindow().getAttributes().width;
            int height = getWindow().getAttributes().height;
            float windowAspectRatio = width / height;

            float imageAspectRatio = 0f;
            if (imgWidth > 0 && imgHeight > 0)
                imageAspectRatio = imgWidth / imgHeight;

            // This string is used both in the meta viewport tag and inside each img tag.
            String viewportContent = "width=640";

            if (deferLoading) {
                // Grab the thumbnail and dump it out to a temporary file so that we can use if for this display.
                final Uri fThumbnailUri = thumbnailUri;
                final Uri fUri = uri;
                final boolean fIsRemote = isRemote;
                final String fViewportContent = viewportContent;
                final String fCss = css;

                // The Handler is created here on the UI thread. The provider is kept in a field so
                // onDestroy can tear it down.
                mAsyncAccessProvider = new AsyncAccessProvider(getApplicationContext(), new Handler(), "deferLoadImage");
                Log.i(LOG_TAG, "Blatting thumbnail " + fThumbnailUri + " to a cached file.");
                mAsyncAccessProvider.postOffThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "Dumping thumbnail...");
                        final InputStream stream = ResourceUtilities.getInputStreamFromUri(getApplicationContext(),
                                fThumbnailUri);
                        // On this failure nothing is loaded and the WebView stays blank, but the
                        // activity is not finished.
                        if (stream == null) {
                            Log.e(LOG_TAG, "Cannot blat thumbnail " + fThumbnailUri + " getInputStream failed.");
                            return;
                        }

                        // The same cache file name is passed on every deferred load.
                        File file = Cache.getInstance().createCachedFile("deferLoadImage-temp");
                        boolean success = ResourceUtilities.dumpStreamToFile(stream, file);

                        if (success) {
                            final Uri fileUri = Uri.parse("file://" + file.getAbsolutePath());
                            Log.d(LOG_TAG, "Successfully blatted to file: " + file.getAbsolutePath());

                            // The WebView must be touched on the UI thread, so loadImage is posted
                            // back from the worker.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The copy is passed as the thumbnail uri. When remote, only
                                    // the thumbnail img gets a src. Otherwise the main image
                                    // shows the full image.
                                    loadImage(fileUri, fUri, fIsRemote, fViewportContent, fCss);
                                }
                            });
                        } else {
                            Log.e(LOG_TAG, "Failed to dump valid input stream to file: " + fThumbnailUri);
                        }
                    }
                });
            } else {
                // Simply load the thumbnail or full image.
                Log.i(LOG_TAG, "Displaying thumbnail " + thumbnailUri + " (thumbnailRot=" + thumbnailRot + ")"
                        + "and content " + uri + " (rot=" + rot + ")");

                // thumbnailUri is null when no thumbnail extra was given. loadImage reads it only
                // when isRemote is true.
                loadImage(thumbnailUri, uri, isRemote, viewportContent, css);
            }
        } else {
            Log.e(LOG_TAG, "No Image URI or mimetype extra to view.");
            finish();
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAsyncAccessProvider!=null)
            mAsyncAccessProvider.tearDown();
    }

    @Override
    public void onUCResume() {
        new IntentFilter().addAction("android.intent.action.DOWNLOAD_COMPLETE");

        // Registration is paired with removal in onUCPause, so state changes are handled only
        // while the activity is resumed.
        getGlowAttachmentMonitor().addListener(this);
    }

    @Override
    public void onUCPause() {
        getGlowAttachmentMonitor().removeListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consuming the menu key keeps the options menu from opening.
            return true; // Hide menu
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the page. When remote, it holds a thumbnail img plus a main img with no src, filled
     * later by onDownloadCompleted. Single quotes in uris become &#39; so they cannot end the src
     * attribute. onerror hides any image that fails to load.
     */
    private void loadImage(Uri thumbnailUri, Uri mainUri, boolean isRemote, String viewportContent, String css) {
        String html =
                "<html><head>" +
                        "<meta name='viewport' content='" + viewportContent + "'/>" +
                        "<style type='text/css'>" + css + "</style>" +
                        "</head><body>" +
                        (isRemote ? "<div class='wrap'>"
                                + "<img src='" + thumbnailUri.toString().replace("'", "&#39;") + "' onerror='this.style.display=\"none\"' "
                                + "id='thumbnail' " + viewportContent + "/>"
                                + "</div>" : "") +
                        "<div class='wrap'>" +
                        "<img " + (isRemote ? "" : "src='" + mainUri.toString().replace("'", "&#39;") + "'")
                        + " onerror='this.style.display=\"none\"' "
                        + "id='image' " + viewportContent + "/>"
                        + "</div>" +
                        "</body>" +
                        "</html>";

        String mime = "text/html";
        String encoding = "utf-8";


        Log.i(LOG_TAG, html);

        // With a null base URL the page loads as about:blank, and image sources come only from the
        // absolute URIs written into the HTML.
        mWebView.loadDataWithBaseURL(null, html, mime, encoding, null);
        mWebView.requestLayout();
    }


    /**
     * Returns the CSS transform for a rotation of 90, 180 or 270 degrees, or an empty string.
     */
    private String calcCssRotation(int rot) {
        // For example, 90 returns an origin rule plus rotate(90deg), 180 returns only the rotate,
        // and values such as 45 or -90 fall through to the empty string.
        if (rot == 90 || rot == 180 || rot == 270) {
            switch (rot) {
                case 90:
                    return "-wekbkit-transform-origin: 50% 50%; -webkit-transform: rotate(90deg);";
                case 180:
                    return "-webkit-transform: rotate(180deg);";
                case 270:
                    return "-wekbkit-transform-origin: 50% 50%; -webkit-transform: rotate(270deg);";
                default:
                    break;
            }
        }

        return "";
    }

    /**
     * Only the main img receives the new src. The thumbnail is hidden by the same script rather
     * than removed, and the null check covers pages built without one.
     */
    private void onDownloadCompleted(Uri uri) {
        Log.i(LOG_TAG, "Upgrading thumbnail to " + uri);

        // Escape the uri so it stays inside the JavaScript string literal.
        String escapedUri = uri.toString().replace("\\", "\\\\").replace("'", "\\'");
        String js = "document.getElementById('image').src = '" + escapedUri + "';";
        js += "var thumb = document.getElementById('thumbnail'); if (thumb) thumb.style.display = 'none';";
        // This only works because JavaScript was enabled in onUCCreate.
        mWebView.loadUrl("javascript:" + js);
    }

    @Override
    public void onAttachmentStateChange(GlowAttachmentMonitor.AttachmentState newState, String info) {
        // For DOWNLOADED, info is parsed as the URI of the downloaded file. Other states, and a
        // null info, are ignored.
        if (newState == GlowAttachmentMonitor.AttachmentState.DOWNLOADED && info != null) {
            onDownloadCompleted(Uri.parse(info));
        }
    }

    /**
     * Progress updates are ignored, and the page shows no download progress.
     */
    @Override
    public void onProgress(GlowAttachmentMonitor.AttachmentState previousState, long progressBytes, long maxBytes, String formatProgress) {

    }
}
