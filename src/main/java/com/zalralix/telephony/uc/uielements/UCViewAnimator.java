/*
 * The outer class only declares the listener interface and the grouped animator.
 * BulkUCViewAnimator loads one animation per view when it is constructed and attaches a listener
 * to each that closes over its own view. Those listeners read mListener only when an event fires,
 * so setListener may be called after construction, and events fired while no listener is set are
 * dropped. Each start and end is reported with the view it belongs to, so one listener can serve
 * the whole group.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs an animation resource on views and reports each run's start and end to a listener.
 */
public class UCViewAnimator {

    public interface OnViewAnimatorListener {
        void onAnimationStarted(View view, Animation animation);

        void onAnimationFinished(View view, Animation animation);
    }

    /**
     * One animation per view, all loaded from the same resource, for a group of views that appear
     * or disappear together.
     */
    public static class BulkUCViewAnimator {
        private final List<Animation> mAnimations = new ArrayList<Animation>();
        private OnViewAnimatorListener mListener;

        /**
         * @param fillAfter Whether each view keeps the animation's end state once it has run.
         */
        public BulkUCViewAnimator(Context context, List<View> views, int animRes, boolean fillAfter) {
            for (final View view : views) {
                // Each view gets its own load of the resource, so that every animation's listener
                // can name exactly one view.
                Animation animation = AnimationUtils.loadAnimation(context, animRes);
                animation.setFillAfter(fillAfter);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // A null check at event time means a run that starts before setListener
                        // reports nothing for that start.
                        if (mListener != null) {
                            mListener.onAnimationStarted(view, animation);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mListener != null) {
                            mListener.onAnimationFinished(view, animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mAnimations.add(animation);
            }
        }

        public void setListener(OnViewAnimatorListener listener) {
            mListener = listener;
        }
    }
}
