// Stand-in for StickyGridHeaders' StickyGridHeadersGridView (with the fork's 4-argument onHeaderClick): a GridView that draws the header of its first visible item above the cells and hands taps on it, with the event, to the header listener.
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Unlike StickyGridHeaders, this stub inserts no header rows between sections. It draws only the
 * first visible item's header, in extra top padding, so positions and rows stay those of a plain
 * GridView.
 */
public class StickyGridHeadersGridView extends GridView {

    public interface OnHeaderClickListener {
        void onHeaderClick(AdapterView<?> parent, View view, long id, MotionEvent ev);
    }

    private final int mBasePaddingTop;
    private OnHeaderClickListener mOnHeaderClickListener;
    private boolean mAreHeadersSticky = true;
    private View mHeader;
    private long mHeaderId;
    private boolean mHeaderTouched;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBasePaddingTop = getPaddingTop();
    }

    /** Kept for the caller; this stand-in always shows the header of the first visible item at the top. */
    public void setAreHeadersSticky(boolean useStickyHeaders) {
        mAreHeadersSticky = useStickyHeaders;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mOnHeaderClickListener = listener;
    }

    /** Fetches and measures the header for the first visible item, and makes room for it above the cells. */
    private void updateHeader(int width) {
        View header = null;
        if (getAdapter() instanceof StickyGridHeadersSimpleAdapter && getCount() > 0) {
            StickyGridHeadersSimpleAdapter adapter = (StickyGridHeadersSimpleAdapter) getAdapter();
            int position = Math.max(0, Math.min(getFirstVisiblePosition(), getCount() - 1));
            mHeaderId = adapter.getHeaderId(position);
            header = adapter.getHeaderView(position, mHeader, this);
            header.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
        mHeader = header;
        int top = mBasePaddingTop + (header == null ? 0 : header.getMeasuredHeight());
        if (getPaddingTop() != top) {
            setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateHeader(MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (getAdapter() instanceof StickyGridHeadersSimpleAdapter && getCount() > 0
                && (mHeader == null || ((StickyGridHeadersSimpleAdapter) getAdapter()).getHeaderId(getFirstVisiblePosition()) != mHeaderId)) {
            updateHeader(getWidth());
        }
        super.dispatchDraw(canvas);
        if (mHeader != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), mBasePaddingTop);
            mHeader.draw(canvas);
            canvas.restore();
        }
    }

    /** A tap that starts on the header goes to the header listener when it ends, in the header's coordinates. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mHeaderTouched = mHeader != null && ev.getY() >= mBasePaddingTop && ev.getY() < getPaddingTop();
        }
        if (!mHeaderTouched) {
            return super.dispatchTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mOnHeaderClickListener != null) {
            MotionEvent event = MotionEvent.obtain(ev);
            event.offsetLocation(-getPaddingLeft(), -mBasePaddingTop);
            mOnHeaderClickListener.onHeaderClick(this, mHeader, mHeaderId, event);
            event.recycle();
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mHeaderTouched = false;
        }
        return true;
    }
}
