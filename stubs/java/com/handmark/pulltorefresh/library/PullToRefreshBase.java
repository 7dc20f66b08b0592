// Stand-in for PullToRefresh's PullToRefreshBase: a view holding the refreshable view, with a pull indicator at each end; a pull past the threshold at an end its mode allows reports refresh to the listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends can be pulled. Set in XML with the plain attribute ptrMode ("pullFromStart", "pullFromEnd", "both", "disabled"). */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final LoadingLayout mHeader;
    private final LoadingLayout mFooter;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private boolean mRefreshing;
    private final int mTouchSlop;
    private float mDownY;
    private LoadingLayout mPulling;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        String mode = attrs == null ? null : attrs.getAttributeValue(null, "ptrMode");
        if ("both".equals(mode)) {
            mMode = Mode.BOTH;
        } else if ("pullFromEnd".equals(mode)) {
            mMode = Mode.PULL_FROM_END;
        } else if ("disabled".equals(mode)) {
            mMode = Mode.DISABLED;
        }
        mHeader = new LoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        mFooter = new LoadingLayout(context);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setLoadingDrawable(Drawable drawable) {
                if (includeStart) mHeader.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if (includeEnd) mFooter.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            @Override
            public void setPullLabel(CharSequence label) {
                if (includeStart) mHeader.mPullLabel = label;
                if (includeEnd) mFooter.mPullLabel = label;
            }

            @Override
            public void setRefreshingLabel(CharSequence label) {
                if (includeStart) mHeader.mRefreshingLabel = label;
                if (includeEnd) mFooter.mRefreshingLabel = label;
            }

            @Override
            public void setReleaseLabel(CharSequence label) {
                if (includeStart) mHeader.mReleaseLabel = label;
                if (includeEnd) mFooter.mReleaseLabel = label;
            }
        };
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        // The indicators vanish at once here, while the real view scrolls its header or footer
        // back out.
        mPulling = null;
        mHeader.setVisibility(GONE);
        mFooter.setVisibility(GONE);
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
            mPulling = null;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing && mPulling == null) {
            float dy = event.getY() - mDownY;
            if (dy > mTouchSlop && (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH) && isReadyForPullStart()) {
                mPulling = mHeader;
            } else if (-dy > mTouchSlop && (mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH) && isReadyForPullEnd()) {
                mPulling = mFooter;
            }
        }
        return mPulling != null;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE && mPulling == null) {
            onInterceptTouchEvent(event);
        }
        if (mPulling == null || mRefreshing) {
            return event.getAction() == MotionEvent.ACTION_DOWN;
        }
        // Release counts from a fifth of this view's height here, while the real view counts from
        // the size of the indicator itself.
        boolean pastThreshold = Math.abs(event.getY() - mDownY) > getHeight() / 5f;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Here the indicator simply appears and changes its label; the real view slides the
            // header or footer in with the finger.
            mPulling.setVisibility(VISIBLE);
            mPulling.setText(pastThreshold ? mPulling.mReleaseLabel : mPulling.mPullLabel);
        } else if (event.getAction() == MotionEvent.ACTION_UP && pastThreshold) {
            startRefreshing(mPulling == mHeader);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            onRefreshComplete();
        }
        return true;
    }

    private void startRefreshing(boolean fromStart) {
        mRefreshing = true;
        LoadingLayout indicator = fromStart ? mHeader : mFooter;
        indicator.setText(indicator.mRefreshingLabel);
        indicator.setVisibility(VISIBLE);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null && fromStart) {
            mOnRefreshListener2.onPullDownToRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            mOnRefreshListener2.onPullUpToRefresh(this);
        }
    }

    private static class LoadingLayout extends TextView {
        CharSequence mPullLabel = "Pull to refresh";
        CharSequence mReleaseLabel = "Release to refresh";
        CharSequence mRefreshingLabel = "Loading\u2026";

        LoadingLayout(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            setCompoundDrawablePadding(padding);
            setVisibility(GONE);
        }
    }
}
