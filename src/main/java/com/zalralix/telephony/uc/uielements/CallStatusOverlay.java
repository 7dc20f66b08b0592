/*
 * Shows a clickable bar with the time spent in a live call while the call screen is not in front,
 * and reopens that screen on tap. The listener callbacks onBackgroundCallRunningSince and
 * onBackgroundCallStopped post to a main-looper Handler, which then runs show or hide. While the
 * bar is visible, show keeps a one-second loop on that Handler that recomputes the elapsed time
 * from mStartTs.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.service.BackgroundVoipService;

import java.util.Date;
import java.util.Locale;

/** Displays the "Return to call" pseudo-toast message when a call is running but
 * the call activity is not active so that the user knows they have a live call.
 */
public class CallStatusOverlay extends LinearLayout implements BackgroundVoipService.OnBackgroundCallStatusListener {

    private static final String LOG_TAG = "CallStatusOverlay";
    private TextView mMessageTextView;

    /** Starting timestamp for the current call */
    private long mStartTs;

    /** Handler that updates the current running time */
    private Handler mHandler;

    public CallStatusOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        // pull out the text from the attributes
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SpinnerOverlay,
                0, 0);
        String text = null;
        try {
            // Index 0 is the first attribute of the SpinnerOverlay styleable; the TypedArray is
            // recycled in finally even if reading it fails.
            text = ta.getString(0);
        } finally {
            ta.recycle();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.call_status_overlay, this, true);
        setOrientation(HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.call_status_bar));
        setGravity(Gravity.CENTER);
        // Hidden until a call is reported running.
        setVisibility(View.GONE);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Builds the intent for the call screen with the resume-call action and hands it
                // to the application manager to launch.
                Intent intent = ActivityTransitionManager.getInstance().makeTransition(
                        CallStatusOverlay.this.getContext(),
                        "SCREEN_VOIP",
                        "com.zalralix.telephony.uc.CallActivity.ACTION_RESUME_CALL",
                        null);

                ApplicationManager.getInstance().triggerIntent(intent, true);
            }
        });

        mMessageTextView = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            mMessageTextView.setText(text);
        }

        // Bound to the main looper so show, hide and the refresh loop run on the UI thread even
        // when the callbacks arrive on another thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public boolean isVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    private void updateStatus() {
        long now = new Date().getTime();

        // Quick calc of minutes and seconds
        long diffInSec = (now - mStartTs) / 1000;
        long secs = diffInSec % 60;
        long mins = (diffInSec - secs) / 60;

        String timeElapsed = String.format(Locale.US, "%d:%02d", mins, secs);
        mMessageTextView.setText(getResources().getString(R.string.return_to_call, timeElapsed));
    }

    public void show() {
        updateStatus();
        setVisibility(View.VISIBLE);
        // Refreshes the label once a second; after hide sets GONE, the pending run updates one
        // last time and then stops re-posting.
        mHandler.postDelayed(new Runnable() {
            public void run() {
               updateStatus();
               if (CallStatusOverlay.this.getVisibility() == View.VISIBLE) {
                   mHandler.postDelayed(this, 1000);
               }
            }
        }, 1000);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void onBackgroundCallRunningSince(long startTs) {
        // Stored before posting so the first updateStatus in show measures from the new start
        // time.
        mStartTs = startTs;
        mHandler.post(new Runnable() {
            public void run() {
                CallStatusOverlay.this.show();
            }
        });
    }

    public void onBackgroundCallStopped() {
        mHandler.post(new Runnable() {
            public void run() {
                CallStatusOverlay.this.hide();
            }
        });
    }
}
