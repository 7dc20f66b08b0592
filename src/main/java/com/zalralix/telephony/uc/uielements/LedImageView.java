package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.glow.im.OnGlowConnectionListener;
import com.zalralix.telephony.uc.logging.Log;

/**
 * LED icon for the combined VoIP and Glow state: online when both are connected, offline when
 * neither is, amber when exactly one is.
 */
public class LedImageView extends ImageView implements OnGlowConnectionListener {

    private Handler mHandler;
    private boolean mSipConnected = false;
    private boolean mGlowConnected = false;

    /**
     * Basic constructor from code.
     * @param context
     */
    public LedImageView(Context context) {
        super(context);
        setOnClickListener(mLedHoverListener);
    }

    /**
     * Basic constructor from the inflater. This happens in lieu of
     * {@link LedImageView#LedImageView(Context)} when this view is instantiated
     * from an XML layout file.
     * @param context
     * @param attrs
     */
    public LedImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        setOnClickListener(mLedHoverListener);
    }

    /** The activity might provide a handler as an
     *  alternative when {@link #getHandler} is null. 
     * @param handler
     */
    public void setHandler(Handler handler) {
        // updateLed uses this only when getHandler() returns null, as it does while the view is
        // detached.
        mHandler = handler;
    }

    /**
     * Takes the current VoIP connection state from the LoginManager.
     * @param loginManager
     */
    public void setLoginManager(LoginManager loginManager) {
        // This reads the SIP state once. The icon is not redrawn until the next Glow event or the
        // next attach.
        mSipConnected = loginManager.isSipConnected();
    }

    @Override
    public void onAttachedToWindow() {
        // Redraws with the current flags once a window handler exists.
        updateLed();
    }

    /** Sync events do not affect the LED. */
    @Override
    public void onSyncing(boolean isSyncing, boolean firstLogin) {
    }

    /** Called when Glow connected event is fired. */
    @Override
    public void onGlowConnected() {
        mGlowConnected = true;
        updateLed();
    }

    /** Called when Glow disconnected event is fired. */
    @Override
    public void onGlowDisconnected() {
        mGlowConnected = false;
        updateLed();
    }

    /**
     * Sets the image icon to the correct drawable resource based on the VoIP
     * and IM status of being connected. This method makes use of the Handler
     * to serialize requests for a status update to the UI thread.
     */
    private void updateLed() {
        // Prefer the view's own handler and fall back to the supplied one. With neither, this
        // update is dropped, and the next event or attach must redraw.
        Handler h = getHandler();
        if (h == null) {
            h = mHandler;
            if (h == null) {
                Log.w("LedImageView","Cannot update LED. No way of accessing a handler.");
                return;
            }
        }
        // Posting moves the image change onto the handler's thread, so Glow callbacks never set
        // the image directly.
        h.post(new Runnable() {
            @Override
            public void run() {
                // The flags are read when the runnable runs, not when it is posted, so it shows
                // the latest state.
                if (mSipConnected && mGlowConnected) {
                    setImageResource(R.drawable.online);
                } else if (!mSipConnected && !mGlowConnected) {
                    setImageResource(R.drawable.offline);
                } else {
                    setImageResource(R.drawable.amber);
                }
            }
        });
    }

    /** Provides useful connectivity information for when the LED is clicked. */
    private OnClickListener mLedHoverListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            v.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mSipConnected && mGlowConnected) {
                        Toast.makeText(v.getContext(), "VoIP/Chat: Connected",
                                Toast.LENGTH_SHORT).show();
                    } else if (!mSipConnected && !mGlowConnected) {
                        // If both are disconnected, do a condition check on whether VoIP/IM was disabled.
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UCApplication.getContext());
                        // The disable setting is checked only when both links are down. A missing
                        // key counts as not disabled.
                        boolean disabledVoipIm = pref.getBoolean(getContext().getString(R.string.settings_key_voip_disable), false);
                        if (disabledVoipIm) {
                            Toast.makeText(v.getContext(), "VoIP/Chat is disabled.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(v.getContext(), "VoIP/Chat: Disconnected",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (mSipConnected) {
                        Toast.makeText(v.getContext(), "VoIP: Connected / Chat: Disconnected",
                                Toast.LENGTH_SHORT).show();
                    } else if (mGlowConnected) {
                        Toast.makeText(v.getContext(), "VoIP: Disconnected / Chat: Connected",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e("LedImageView","Unknown LED state.");
                    }
                }
            });
        }
    };
}
