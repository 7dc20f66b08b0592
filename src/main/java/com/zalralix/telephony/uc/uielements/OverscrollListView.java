package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that tells a listener when the user pulls past the top or bottom. BOUNCE reports a pull
 * that reaches the bounded overscroll. NO_BOUNCE reports enough overscroll within a time window. A
 * cooldown suppresses repeats in both modes.
 */
public class OverscrollListView extends ListView {
    public static final String LOG_TAG = "OverscrollListView";

    public static final int MAX_DELTA_CUMULATIVE = 100;
    public static final int MAX_DELTA_PERIOD_MS = 300;
    public static final int MAX_OVERSCROLL_PX = 50;
    public static final int COOLDOWN_MS = 1000;

    public static enum OverscrollMode {
        BOUNCE,
        NO_BOUNCE,
    }

    public static enum OverscrollSide {
        TOP,
        BOTTOM
    }

    /**
     * overscrollListener<br>
     * <br>
     * This is called to notify a class that the {@link OverscrollListView} has
     * scrolled passed its limit on either the top or bottom of the ListView.
     */
    public interface OverscrollListener {
        /**
         * Is called to notify that the list has pulled too far. This can happen
         * in the form of a bounce effect, or by scrolling too far within a short
         * period of time.
         * 
         * @param side
         *            - The side that was pulled passed the maximum.
         */
        public void onOverscrolled(OverscrollSide side);
    }

    private OverscrollListener mListener;

    private int mMaxDeltaCumulative = MAX_DELTA_CUMULATIVE;
    /**
     * Sum of |deltaY| in the current NO_BOUNCE window, reset to 0 when the window closes.
     */
    private int mYAxis = 0;
    private int mMaxDeltaPeriodMs = MAX_DELTA_PERIOD_MS;
    private int mMaxOverscroll = MAX_OVERSCROLL_PX;
    private int mCooldownMs = COOLDOWN_MS;

    private OverscrollMode mMode = OverscrollMode.BOUNCE;

    private boolean mCooldownActive = false;
    private boolean mNoBounceWindowOpen = false;

    /**
     * Timers post to the main looper, so their resets run on the same thread as the scroll
     * callbacks.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public OverscrollListView(Context context) {
        super(context);
    }

    public OverscrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the listener to be run when this list view is overscrolled.
     * 
     * @param listener
     */
    public void setOverscrollListener(OverscrollListener listener) {
        mListener = listener;
    }

    /**
     * Set period of time for which overscroll is aggregated in the
     * {@code NO_BOUNCE} state. After the period the aggregated amount is reset.
     * 
     * @param ms
     */
    public void setMaxDeltaPeriodMs(int ms) {
        mMaxDeltaPeriodMs = ms;
    }

    /**
     * How much overscroll has to occur in a period defined by
     * {@code mMaxDeltaPeriodMs} to activate {@code onOverscrolled}
     * 
     * @param amount
     */
    public void setMaxDeltaCumulative(int amount) {
        mMaxDeltaCumulative = amount;
    }

    /**
     * The max distance in pixels the ListView is allowed to overscroll in the
     * BOUNCE state.
     * 
     * @param maxPx
     */
    public void setMaxOverscroll(int maxPx) {
        mMaxOverscroll = maxPx;
    }

    /**
     * @return
     *          The maximum amount of time the {@link OverscrollListView} will
     *          wait before resetting the cumulative overscroll value when in
     *          the <b>NO_BOUNCE</b> state.
     */
    public int getMaxDeltaPeriodMs() {
        return mMaxDeltaPeriodMs;
    }
    
    /**
     * @return
     *          The maximum amount of overscroll necessary for the listener
     *          {@code onOverscrolled} to be called when in the <b>NO_BOUNCE</b>
     *          state.
     */
    public int getMaxDeltaCumulative() {
        return mMaxDeltaCumulative;
    }

    /**
     * @return
     *          The maximum amount of overscroll the {@link OverscrollListView}
     *          will allow when in the <b>BOUNCE</b> state.
     */
    public int getMaxOverscroll() {
        return mMaxOverscroll;
    }

    /**
     * @return
     *          The current overscroll mode for the {@link OverscrollListView}.
     *          The mode may be <b>NO_BOUNCE</b> or <b>BOUNCE</b>.
     */
    public OverscrollMode getOverscrollMode() {
        return mMode;
    }

    /**
     * Set the current overscroll mode.
     * @param mode
     */
    public void setOverscrollMode(OverscrollMode mode) {
        mMode = mode;
    }

    /**
     * Convenience method for configuring the <b>BOUNCE</b> mode, its maximum
     * overscroll and the cooldown in a single method call.
     * @param maxOverscroll
     * @param cooldownMs
     */
    public void configureBounceMode(int maxOverscroll, int cooldownMs) {
        mMode = OverscrollMode.BOUNCE;
        mMaxOverscroll = maxOverscroll;
        mCooldownMs = cooldownMs;
    }

    /**
     * Convenience method for configuring the <b>NO_BOUNCE</b> mode, its
     * cumulative delta, its period and the cooldown in a single method call.
     * @param maxDeltaCum
     * @param maxDeltaPeriodMs
     * @param cooldownMs
     */
    public void configureNoBounceMode(int maxDeltaCum, int maxDeltaPeriodMs, int cooldownMs) {
        mMode = OverscrollMode.NO_BOUNCE;
        mMaxDeltaCumulative = maxDeltaCum;
        mMaxDeltaPeriodMs = maxDeltaPeriodMs;
        mCooldownMs = cooldownMs;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
            int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (mMode == OverscrollMode.NO_BOUNCE) {
            // This does nothing while a window is open, so each window lasts a fixed time from its
            // first overscroll. With the defaults of 100 px in 300 ms, deltas of 40, 40 and 30
            // inside one window sum to 110 and trigger. If the window closes first, the sum starts
            // again from 0.
            startNoBounceWindow(); // always start the window

            mYAxis += Math.abs(deltaY);

            // The test is strictly greater, so exactly 100 does not trigger. The sum keeps growing
            // during cooldown.
            if (mYAxis > mMaxDeltaCumulative && !mCooldownActive) {
                // The delta is negative when the bounce is happening on the top.
                triggerOverscroll(deltaY < 0 ? OverscrollSide.TOP : OverscrollSide.BOTTOM);
                startCooldown();
            }
        }
        // Replaces the platform's vertical limit. NO_BOUNCE passes 0, so the list never moves past
        // its edge; BOUNCE allows up to mMaxOverscroll px.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                scrollRangeY, maxOverScrollX, (mMode == OverscrollMode.BOUNCE) ? mMaxOverscroll : 0,
                isTouchEvent);
    }

    @Override 
    protected void onOverScrolled(int scrollX, int scrollY,
            boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // The clamp flags are set when the scroll hits the limit passed in overScrollBy, that is,
        // a pull reaching mMaxOverscroll.
        if (!mCooldownActive && (clampedX || clampedY) && mMode == OverscrollMode.BOUNCE) {
            // The scroll position is negative when the bounce is happening on the top.
            triggerOverscroll(scrollY < 0 ? OverscrollSide.TOP : OverscrollSide.BOTTOM);
            startCooldown();
        }
    }

    /**
     * Being the trigger to call the listener's {@link OverscrollListener#onOverscrolled} method.
     * Not considered "safe" for any other class to use.
     */
    private void triggerOverscroll(OverscrollSide side) {
        if (mListener != null) {
            mListener.onOverscrolled(side);
        }
    }

    /**
     * Starts the cooldown period, where the overscroll notification is disabled
     * for a period of {@code mCooldownMs}.
     */
    private void startCooldown() {
        // Only one reset is pending at a time, so a trigger during cooldown does not extend it.
        if (!mCooldownActive) {
            mCooldownActive = true;
            // mCooldownMs is read when the cooldown starts; a new value applies from the next
            // cooldown.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCooldownActive = false;
                }
            }, mCooldownMs);
        }
    }

    /**
     * Opens a period window of {@code mMaxDeltaPeriodMs} for which the
     * cumulative delta amount is considered valid for triggering an overscroll.
     */
    private void startNoBounceWindow() {
        if (!mNoBounceWindowOpen) {
            mNoBounceWindowOpen = true;
            // The period is read when the window opens; a new value applies from the next window.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mYAxis = 0;
                    mNoBounceWindowOpen = false;
                }
            }, mMaxDeltaPeriodMs);
        }
    }
}
