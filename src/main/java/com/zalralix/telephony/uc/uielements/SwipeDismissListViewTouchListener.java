/*
 * Turns horizontal drags on ListView rows into dismissals, following each gesture in onTouch. A
 * down picks the row under the finger; a move past the touch slop that is mostly horizontal starts
 * the swipe and slides the row's view; an up either animates the view off-screen or slides it
 * back. A row that slides off then collapses in performDismiss. Overlapping dismissals are counted
 * in mDismissAnimationRefCount and reported together once the last one collapses, after which the
 * recycled row views are restored. The scroll listener pauses swiping while the list is scrolled
 * by touch.
 */
package com.zalralix.telephony.uc.uielements;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the rows of a ListView be swiped sideways off the list. A swiped-off row collapses, and the
 * callback is told its position so the adapter can drop it. Set it as the list's touch listener
 * and its scroll listener from {@link #makeScrollListener()}.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface OnDismissCallback {
        /**
         * @param reverseSortedPositions The dismissed positions, highest first.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Lets the owner veto swiping per position; a vetoed row ignores the whole gesture.
     */
    public interface DismissDisabler {
        boolean canRowBeDismissed(int position);
    }

    private final ListView mListView;
    private final OnDismissCallback mCallback;
    private DismissDisabler mDismissDisabler;
    /**
     * Zero means no id is set, and the whole row slides.
     */
    private int mSwipeableViewId = 0;
    private int mFillerBackgroundRes = 0;

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;
    /**
     * Starts at 1 so the alpha division has a non-zero width before the list is measured; onTouch
     * rereads the real width while this is below 2.
     */
    private int mViewWidth = 1;

    /**
     * Rows that have slid off and are collapsing, kept until every running dismissal has ended.
     */
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<PendingDismiss>();
    /**
     * The number of dismissals still animating; the callback waits until this reaches zero.
     */
    private int mDismissAnimationRefCount = 0;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    /**
     * mDownRow is the list child under the finger and mDownView is the view that actually slides;
     * they are the same view unless a swipeable id matches.
     */
    private View mDownRow;
    private View mDownView;
    private Drawable mDownRowBackground;
    private boolean mPaused;

    public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling must reach sixteen times the system's minimum fling speed to dismiss a row.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallback = callback;
    }

    public void setDismissDisabler(DismissDisabler disabler) {
        mDismissDisabler = disabler;
    }

    /**
     * @param id The id of the view inside each row that slides; without it the whole row slides.
     */
    public void setSwipeableViewId(int id) {
        mSwipeableViewId = id;
    }

    /**
     * @param res The drawable shown in the row behind the sliding view.
     */
    public void setFillerBackgroundRes(int res) {
        mFillerBackgroundRes = res;
    }

    /**
     * A scroll listener that stops swipes while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a finger-driven scroll pauses swiping; a fling settling on its own does
                // not.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            // The width is unknown until layout, so it is read on the first touches.
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                findDownRow(motionEvent);
                // No row, or a vetoed one, gets no velocity tracker, and the other cases then
                // ignore the rest of the gesture.
                if (mDownRow != null) {
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                // The down is never consumed, so taps and long presses on the row still reach the
                // list until a swipe starts.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                // A row cancelled mid-swipe is slid back into place.
                if (mDownView != null && mSwiping) {
                    slideBack();
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // Velocity in pixels per second, capped at the system maximum.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag past half the width dismisses in the drag's direction: on a 720 px list,
                // a drag of -400 px dismisses to the left even without a fling.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityY < absVelocityX && mSwiping) {
                    // A fling counts only in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                // A dismissal needs a valid position; without one, the row slides back like a
                // short drag.
                if (dismiss && mDownPosition != ListView.INVALID_POSITION) {
                    // The row, its background and its position are copied into finals because
                    // reset below clears the fields before the animation ends.
                    final View row = mDownRow;
                    final Drawable background = mDownRowBackground;
                    final int position = mDownPosition;
                    // Counted before the slide starts, so a collapse that ends meanwhile cannot
                    // report while this row is still sliding off.
                    ++mDismissAnimationRefCount;
                    mDownView.animate().translationX(dismissRight ? mViewWidth : -mViewWidth).alpha(0)
                            .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The row collapses only after it has fully slid off.
                                    performDismiss(row, background, position);
                                }
                            });
                } else if (mSwiping) {
                    slideBack();
                }
                // Reset at once, so a new gesture can begin while the dismissal animates.
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves are ignored while the list is being scrolled by touch.
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // A swipe starts once horizontal travel passes the slop and vertical travel stays
                // under half of it. With a slop of 16, a move of 30 across and 10 down starts one;
                // 30 across and 20 down does not.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // Keeps the list's parents from intercepting the rest of the gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The filler shows behind the sliding view only when that view is inside the
                    // row rather than the row itself.
                    if (mFillerBackgroundRes != 0 && mDownView != mDownRow) {
                        mDownRow.setBackgroundResource(mFillerBackgroundRes);
                    }
                    // Cancel the list's own handling (press state, long click) of this gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // The row fades to fully transparent at half the width: on a 720 px list, a
                    // 180 px drag gives alpha 0.5, and 360 px or more gives 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // Consuming the move stops the list scrolling during a swipe.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Finds the row under the touch and its sliding view, unless the row may not be dismissed.
     */
    private void findDownRow(MotionEvent motionEvent) {
        // Cleared first, so finding no match, or hitting a veto, leaves no row and the gesture is
        // ignored.
        mDownRow = null;
        mDownView = null;
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        mListView.getLocationOnScreen(listViewCoords);
        // Raw screen coordinates minus the list's screen position give list-local coordinates,
        // which is the space the children's hit rects use.
        int x = (int) motionEvent.getRawX() - listViewCoords[0];
        int y = (int) motionEvent.getRawY() - listViewCoords[1];
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                int position = mListView.getPositionForView(child);
                if (mDismissDisabler != null && !mDismissDisabler.canRowBeDismissed(position)) {
                    return;
                }
                View swipeable = mSwipeableViewId != 0 ? child.findViewById(mSwipeableViewId) : null;
                mDownRow = child;
                mDownView = swipeable != null ? swipeable : child;
                mDownRowBackground = child.getBackground();
                mDownPosition = position;
                return;
            }
        }
    }

    private void slideBack() {
        final View row = mDownRow;
        final Drawable background = mDownRowBackground;
        mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores the row's own background, replacing any filler set when the swipe
                // started.
                row.setBackgroundDrawable(background);
            }
        });
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownRow = null;
        mDownView = null;
        // INVALID_POSITION marks that no row is held; ACTION_UP checks it before dismissing.
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    private static class PendingDismiss implements Comparable<PendingDismiss> {
        final int position;
        final View row;
        final Drawable background;
        final int layoutHeight;

        PendingDismiss(int position, View row, Drawable background, int layoutHeight) {
            this.position = position;
            this.row = row;
            this.background = background;
            this.layoutHeight = layoutHeight;
        }

        @Override
        public int compareTo(PendingDismiss other) {
            // Highest position first.
            return other.position - position;
        }
    }

    /**
     * Collapses the swiped-off row; once every running dismissal has collapsed, reports them all
     * and restores the recycled rows.
     */
    private void performDismiss(final View row, Drawable background, int position) {
        // lp is shared with the update listener, which shrinks its height on each frame.
        final ViewGroup.LayoutParams lp = row.getLayoutParams();
        final int originalHeight = row.getHeight();
        // The layout height, not the measured one, is kept so that the reused row view gets its
        // own setting back, for example WRAP_CONTENT.
        mPendingDismisses.add(new PendingDismiss(position, row, background, lp.height));

        // Animates the height from the row's measured height down to 1 px.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --mDismissAnimationRefCount;
                // Earlier collapses wait; the last one to end reports them all at once.
                if (mDismissAnimationRefCount > 0) {
                    return;
                }
                java.util.Collections.sort(mPendingDismisses);
                int[] positions = new int[mPendingDismisses.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = mPendingDismisses.get(i).position;
                }
                // Reported before the views are restored. The list reuses these row views, so each
                // one then gets back its alpha, offset, background and height.
                mCallback.onDismiss(mListView, positions);
                for (PendingDismiss pending : mPendingDismisses) {
                    View swiped = mSwipeableViewId != 0 ? pending.row.findViewById(mSwipeableViewId) : null;
                    View slid = swiped != null ? swiped : pending.row;
                    slid.setAlpha(1f);
                    slid.setTranslationX(0);
                    pending.row.setBackgroundDrawable(pending.background);
                    ViewGroup.LayoutParams params = pending.row.getLayoutParams();
                    params.height = pending.layoutHeight;
                    pending.row.setLayoutParams(params);
                }
                // Cleared so the next batch starts empty.
                mPendingDismisses.clear();
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                row.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}
