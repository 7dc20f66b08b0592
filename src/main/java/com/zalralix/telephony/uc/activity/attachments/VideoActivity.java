/*
 * Plays a video whose address arrives as a string extra, shows standard media controls and closes
 * the activity when playback completes. Attachment URLs recognised by GlowPathUtils are turned
 * into a URI plus request headers, built from the session token, device identifier and SIP
 * username, before being handed to the VideoView. Once the player is prepared, the screen
 * orientation is switched to match the video's shape. A missing intent, a missing extra or a
 * failed parse ends the activity at once.
 */
package com.zalralix.telephony.uc.activity.attachments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.glow.im.GlowCredentials;
import com.zalralix.telephony.uc.glow.im.GlowPathUtils;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.StringUtilities;

/**
 * Loads a video from the given URI, and provides playback controls.
 */
public class VideoActivity extends AttachmentFragmentActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    public static final String LOG_TAG = "VideoActivity";

    /**
     * Intent extra key for the video address as a string; without it the activity finishes.
     */
    public static final String KEY_VIDEO_URI = "video_uri";

    private VideoView mVideoView;
    private MediaController mController;

    @Override
    public void onUCCreate(Bundle savedInstanceState) {
        super.onUCCreate(savedInstanceState);

        setContentView(R.layout.video);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        Intent i = getIntent();
        if (i == null) {
            Log.e(LOG_TAG, "Need an intent to play.");
            finish();

        } else {
            String strVideo = i.getStringExtra(KEY_VIDEO_URI);
            if (strVideo == null) {
                Log.e(LOG_TAG, "No Video URI extra to play.");
                finish();

            } else {
                Uri videoUri = Uri.parse(strVideo);
                if (videoUri == null) {
                    Log.e(LOG_TAG, "Couldn't parse " + strVideo);
                    finish();

                } else {
                    Log.i(LOG_TAG, "Playing " + videoUri);
                    mVideoView = (VideoView) findViewById(R.id.video);
                    mVideoView.setOnCompletionListener(this);
                    mVideoView.setOnPreparedListener(this);

                    // If it's an internal Glow attachment URL, use the credentials to retrieve it:
                    if (GlowPathUtils.isGlowUrl(videoUri)) {
                        // The credentials are built for a GET request, and creds.getUri replaces
                        // the original URI both when the headers are applied and in the fallback
                        // below.
                        GlowCredentials creds = GlowPathUtils.getCredentialsFor(videoUri.toString(),
                                LoginManager.getInstance().getUcapiToken(), StringUtilities.getDeviceUniqueIdentifier(this),
                                LoginManager.getInstance().getSipUsername(), GlowCredentials.HttpAccessMethod.GET);
                        if (!ResourceUtilities.videoViewSetVideoUri(mVideoView, creds.getUri(), creds.getHeaders())) {
                            Log.e(LOG_TAG, "Failed to set header on video.");
                            // If you can't obtain the access token headers then hope for the best and try to render it anyway:
                            mVideoView.setVideoURI(creds.getUri());
                        }
                    } else {
                        mVideoView.setVideoURI(videoUri);
                    }

                    // The controller is wired both ways, to drive the player and to be shown by
                    // the view; calling start before preparation is allowed, and VideoView begins
                    // playback once it is ready.
                    mController = new MediaController(this);
                    mController.setMediaPlayer(mVideoView);
                    mVideoView.setMediaController(mController);
                    mVideoView.requestFocus();
                    mVideoView.start();
                }
            }

        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(LOG_TAG, "Video completed.");
        // Finishing on completion returns to the caller as soon as the video ends, with no replay
        // screen.
        finish();
    }

    @Override
    public void onUCPause() {
    }

    @Override
    public void onUCResume() {
    }

    /**
     * Compares aspect ratios: a 1920x1080 video (1.78) on a 720x1280 display (0.56) requests
     * landscape, and a 1080x1920 video on a landscape display requests portrait. Square videos or
     * matching shapes leave the orientation unchanged, and so does a 0x0 report, because 0/0 gives
     * NaN and both comparisons are then false.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        Log.i(LOG_TAG, "onPrepared");

        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();

        // Get the dimensions of the display
        Display display = getWindowManager().getDefaultDisplay();
        // These sizes follow the current rotation, so displayRatio shows whether the screen is now
        // in portrait or landscape.
        int width = display.getWidth();
        int height = display.getHeight();

        float videoRatio = (float) videoWidth / (float) videoHeight;
        float displayRatio = (float) width / (float) height;

        // Turn the screen to match the shape of the video
        if (videoRatio > 1.0f && displayRatio < 1.0f) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (videoRatio < 1.0f && displayRatio > 1.0f) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }
}
