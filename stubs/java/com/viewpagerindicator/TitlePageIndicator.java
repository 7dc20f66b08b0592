// Stand-in for ViewPagerIndicator's TitlePageIndicator (with the fork's setNeighbourTitleVisibility): draws the pager's page titles around the current one and follows the pager.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    public enum IndicatorStyle {
        None, Triangle, Underline
    }

    public interface OnCenterItemClickListener {
        void onCenterItemClick(int position);
    }

    private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFooter = new Paint();
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private OnCenterItemClickListener mCenterItemClickListener;
    private IndicatorStyle mFooterIndicatorStyle = IndicatorStyle.Underline;
    private int mTextColor = 0xFF808080;
    private int mSelectedColor = 0xFF000000;
    private boolean mNeighbourTitlesVisible = true;
    private int mCurrentPage;
    private float mPageOffset;

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub ignores attrs and fixes the text size, colours and footer. The library reads
        // these from styled attributes.
        mPaintText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintFooter.setColor(0xFF33B5E5);
    }

    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // Unlike the library, which throws IllegalStateException when the pager has no adapter,
        // this stub accepts such a pager and simply draws nothing until an adapter appears.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        mCenterItemClickListener = listener;
    }

    public void setFooterIndicatorStyle(IndicatorStyle indicatorStyle) {
        mFooterIndicatorStyle = indicatorStyle;
        invalidate();
    }

    public void setFooterColor(int footerColor) {
        mPaintFooter.setColor(footerColor);
        invalidate();
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        mSelectedColor = selectedColor;
        invalidate();
    }

    public void setNeighbourTitleVisibility(boolean visible) {
        mNeighbourTitlesVisible = visible;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        mPageOffset = 0;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (mPaintText.getFontSpacing() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Titles sit half a width apart; the one nearest the centre is the selected one.
        int selected = mPageOffset > 0.5f ? mCurrentPage + 1 : mCurrentPage;
        float baseline = getHeight() / 2f - (mPaintText.ascent() + mPaintText.descent()) / 2f;
        for (int page = Math.max(0, mCurrentPage - 1); page <= Math.min(adapter.getCount() - 1, mCurrentPage + 2); page++) {
            if (page != selected && !mNeighbourTitlesVisible) {
                continue;
            }
            CharSequence title = adapter.getPageTitle(page);
            float x = getWidth() / 2f + (page - mCurrentPage - mPageOffset) * getWidth() / 2f;
            mPaintText.setColor(page == selected ? mSelectedColor : mTextColor);
            canvas.drawText(title == null ? "" : title.toString(), x, baseline, mPaintText);
        }
        if (mFooterIndicatorStyle != IndicatorStyle.None) {
            // Triangle and Underline both give the same full-width 2 dp bar along the bottom here,
            // whereas the library draws a triangle or an underline beneath the selected title
            // only.
            canvas.drawRect(0, getHeight() - 2 * getResources().getDisplayMetrics().density, getWidth(), getHeight(), mPaintFooter);
        }
    }

    /** A tap on the left or right third goes to the neighbouring page; one in the middle is a centre item click. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return false;
        }
        // Only the release of a tap is acted on here, whereas the library also lets a drag across
        // the indicator fake-drag the pager.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float third = getWidth() / 3f;
            if (event.getX() < third && mCurrentPage > 0) {
                mViewPager.setCurrentItem(mCurrentPage - 1);
            } else if (event.getX() > 2 * third && mCurrentPage < mViewPager.getAdapter().getCount() - 1) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            } else if (event.getX() >= third && event.getX() <= 2 * third && mCenterItemClickListener != null) {
                mCenterItemClickListener.onCenterItemClick(mCurrentPage);
            }
        }
        return true;
    }
}
