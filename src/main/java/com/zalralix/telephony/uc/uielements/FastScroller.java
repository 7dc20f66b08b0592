/*
 * Draws and drives a fast-scroll thumb for an ExpandableListView; the list is expected to forward
 * its scroll, size, touch and draw calls here. A small state machine holds the thumb hidden,
 * visible or dragging. setState re-arms a hide timer posted on the list and redraws. Scrolling
 * moves the thumb in proportion to the first visible item. Dragging does the reverse: it turns the
 * thumb position into a fraction of the list and jumps there, by section when the adapter is a
 * SectionIndexer. stop hides the thumb at once.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.SectionIndexer;

/**
 * A draggable thumb at the right edge of a list. It shows while the list scrolls and hides a
 * while after; dragging it jumps through the list, by section (with the section's label shown)
 * when the list's adapter is a SectionIndexer.
 */
class FastScroller {

    private static final int STATE_NONE = 0;
    private static final int STATE_VISIBLE = 1;
    private static final int STATE_DRAGGING = 2;
    /**
     * How long the thumb stays after the last scroll; every scroll restarts the wait.
     */
    private static final long HIDE_DELAY_MS = 1500;

    private final ExpandableListView mList;
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mThumbWidth;
    private final int mThumbHeight;
    private final int mOverlaySize;

    private int mState = STATE_NONE;
    private int mListWidth;
    private int mListHeight;
    private int mThumbY;
    private String mSectionText;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            setState(STATE_NONE);
        }
    };

    FastScroller(Context context, ExpandableListView list) {
        mList = list;
        // Pixels per dip, so the sizes below scale with screen density.
        float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        mThumbWidth = (int) (8 * dip);
        mThumbHeight = (int) (48 * dip);
        mOverlaySize = (int) (80 * dip);
        mThumbPaint.setColor(Color.GRAY);
        mOverlayPaint.setColor(Color.DKGRAY);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mOverlaySize / 2f);
        // These may still be zero before the list is laid out; onSizeChanged brings them up to
        // date.
        mListWidth = list.getWidth();
        mListHeight = list.getHeight();
    }

    private void setState(int state) {
        // Dropping the pending hide first means only the newest visible state times out, and a
        // drag is never hidden mid-gesture.
        mList.removeCallbacks(mHide);
        mState = state;
        if (state == STATE_VISIBLE) {
            mList.postDelayed(mHide, HIDE_DELAY_MS);
        }
        mList.invalidate();
    }

    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int scrollable = totalItemCount - visibleItemCount;
        // There is nothing to scroll when all items fit. While dragging, the thumb follows the
        // finger, not the list.
        if (scrollable <= 0 || mState == STATE_DRAGGING) {
            return;
        }
        // Multiplying before dividing keeps integer precision. Example: a thumb travel of 752 px,
        // 100 items and 10 visible give 90 scrollable; first item 45 then puts the thumb at 752 *
        // 45 / 90 = 376.
        mThumbY = (mListHeight - mThumbHeight) * firstVisibleItem / scrollable;
        setState(STATE_VISIBLE);
    }

    private boolean isOnThumb(float x, float y) {
        // The touch target is three thumb-widths wide from the right edge, wider than the drawn
        // thumb, but only as tall as the thumb.
        return x > mListWidth - mThumbWidth * 3 && y >= mThumbY && y <= mThumbY + mThumbHeight;
    }

    boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting a down on the thumb keeps the list from scrolling under the drag.
        if (mState != STATE_NONE && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnThumb(ev.getX(), ev.getY())) {
            setState(STATE_DRAGGING);
            return true;
        }
        return false;
    }

    boolean onTouchEvent(MotionEvent ev) {
        if (mState == STATE_NONE) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isOnThumb(ev.getX(), ev.getY())) {
                    setState(STATE_DRAGGING);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_DRAGGING) {
                    // At least 1, so the division below is never by zero when the list is no
                    // taller than the thumb.
                    int range = Math.max(1, mListHeight - mThumbHeight);
                    // Centres the thumb on the finger, clamped to the track.
                    mThumbY = Math.max(0, Math.min(range, (int) ev.getY() - mThumbHeight / 2));
                    scrollTo((float) mThumbY / range);
                    mList.invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == STATE_DRAGGING) {
                    // Clearing the label removes the section overlay once the finger lifts.
                    mSectionText = null;
                    setState(STATE_VISIBLE);
                    return true;
                }
                return false;
            default:
                // While dragging, other actions are consumed so the list does not react to them.
                return mState == STATE_DRAGGING;
        }
    }

    private void scrollTo(float fraction) {
        int position;
        mSectionText = null;
        Object adapter = mList.getExpandableListAdapter();
        Object[] sections = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
        if (sections != null && sections.length > 0) {
            // Clamped because a fraction of 1.0 would point one past the last section: with 26
            // sections, 1.0 * 26 = 26 becomes 25.
            int section = Math.min(sections.length - 1, (int) (fraction * sections.length));
            position = ((SectionIndexer) adapter).getPositionForSection(section);
            mSectionText = String.valueOf(sections[section]);
        } else {
            // Without sections, the fraction maps linearly onto positions: 0 goes to the first and
            // 1 to the last.
            position = (int) (fraction * (mList.getCount() - 1));
        }
        mList.setSelectionFromTop(position, 0);
    }

    void onSizeChanged(int w, int h, int oldw, int oldh) {
        mListWidth = w;
        mListHeight = h;
    }

    void draw(Canvas canvas) {
        if (mState == STATE_NONE) {
            return;
        }
        canvas.drawRect(mListWidth - mThumbWidth, mThumbY, mListWidth, mThumbY + mThumbHeight, mThumbPaint);
        // The section label is shown only while dragging through a sectioned adapter.
        if (mState == STATE_DRAGGING && mSectionText != null) {
            float left = (mListWidth - mOverlaySize) / 2f;
            float top = (mListHeight - mOverlaySize) / 2f;
            canvas.drawRoundRect(new RectF(left, top, left + mOverlaySize, top + mOverlaySize), mOverlaySize / 8f, mOverlaySize / 8f, mOverlayPaint);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the text vertically in the overlay,
            // instead of putting its baseline at the centre.
            canvas.drawText(mSectionText, mListWidth / 2f, mListHeight / 2f - (fm.ascent + fm.descent) / 2, mTextPaint);
        }
    }

    void stop() {
        setState(STATE_NONE);
    }
}
