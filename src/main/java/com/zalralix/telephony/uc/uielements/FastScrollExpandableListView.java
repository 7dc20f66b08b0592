/*
 * Adds a FastScroller to an ExpandableListView, forwarding scroll, size, touch and draw events to
 * it whenever one exists. The base class's scroll listener slot is always held by an internal
 * dispatcher, which feeds the scroller and then any listener the caller set through
 * setOnScrollListener. The scroller exists only after setFastScrollEnabled(true) and until
 * setFastScrollEnabled(false); without it each override falls through to the base behaviour.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

public class FastScrollExpandableListView extends ExpandableListView {

    /**
     * Null while fast scrolling is disabled; every use checks for null first.
     */
    FastScroller mScroller = null;
    private OnScrollListener mOnScrollListener = null;

    /**
     * Registered with super in each constructor; scroll positions go to the scroller first and
     * then to the caller's listener, while state changes go only to the caller's listener.
     */
    private OnScrollListener mOnScrollDispatcher = new OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mScroller != null) {
                mScroller.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
    };

    public FastScrollExpandableListView(Context context) {
        super(context);
        super.setOnScrollListener(mOnScrollDispatcher);
    }

    public FastScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(mOnScrollDispatcher);
    }

    public FastScrollExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(mOnScrollDispatcher);
    }

    /**
     * Stores the listener instead of passing it to super, so the dispatcher stays registered and
     * the scroller keeps getting scroll positions.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    private void initScroller() {
        if (mScroller == null) {
            mScroller = new FastScroller(getContext(), this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the scroller claims the gesture, the list's own interception is skipped and the
        // rest of the gesture comes to this view's onTouchEvent.
        if (mScroller != null && mScroller.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mScroller != null) {
            mScroller.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Starts true so that an event the scroller handled, or one where the base class threw
        // ArrayIndexOutOfBoundsException, is reported as consumed.
        boolean consumed = true;

        if (mScroller == null || !mScroller.onTouchEvent(ev)) {
            try {
                consumed = super.onTouchEvent(ev);
            } catch (ArrayIndexOutOfBoundsException e) {
                // Ignored; the event is treated as consumed
            }
        }

        return consumed;
    }

    @Override
    public void draw(Canvas canvas) {
        // The scroller is drawn after the list so it appears on top of the rows.
        super.draw(canvas);
        if (mScroller != null) {
            mScroller.draw(canvas);
        }
    }

    @Override
    public void setFastScrollEnabled(boolean val) {
        // Disabling stops and drops the scroller; enabling creates one only if none exists, so
        // repeating the same value changes nothing.
        if (!val) {
            if (mScroller != null) {
                mScroller.stop();
                mScroller = null;
            }
        } else {
            if (mScroller == null) {
                initScroller();
            }
        }
    }

}
