package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * Layout that slides down into place to show and slides back up to hide. mAnimationState tracks
 * which phase it is in.
 */
public class PopupOverlayLayout extends LinearLayout {
	
	public static enum AnimationState { HIDDEN, SHOWING, SHOWN, HIDING };
	
	/**
	 * mAnimationState <br>
	 * <br>
	 * The animation state is set by the launch function (i.e. show/hide) to
	 * SHOWING or HIDING and set to SHOWN or HIDDEN when the animation ends.
	 * This can be used to tell when showing the popup is complete (SHOWN) or
	 * when hiding the popup is complete (HIDDEN).
	 */
	private AnimationState mAnimationState = AnimationState.HIDDEN;
	
	private static final int ANIMATION_TIME = 500;
	private AnimationSet mShowAnimSet, mHideAnimSet;	
	
	public PopupOverlayLayout(Context context) {
		super(context);
		init();
	}

	public PopupOverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AnimationState getAnimationState() {
		return mAnimationState;
	}
	
	public void show() {
		// show() is ignored while SHOWING or SHOWN. Called during HIDING, it starts the show
		// animation in place of the hide.
		if (mAnimationState == AnimationState.HIDING || mAnimationState == AnimationState.HIDDEN) {
			mAnimationState = AnimationState.SHOWING;
			setVisibility(View.VISIBLE);
			startAnimation(mShowAnimSet);
		}
	}
	
	public void hide() {
		// hide() is accepted during SHOWING, because the state becomes SHOWN only when the show
		// animation ends.
		if (mAnimationState == AnimationState.SHOWING || mAnimationState == AnimationState.SHOWN) {
			mAnimationState = AnimationState.HIDING;
			startAnimation(mHideAnimSet);
		}
	}
	
	/**
	 * Offsets are RELATIVE_TO_SELF, so -1.0 means one full view height above the rest position. A
	 * 200 px tall popup starts or ends 200 px up, whatever its size.
	 */
	private void init() {
		// Set up the animations
		mShowAnimSet = new AnimationSet(true);
		
		// Drop-down Animation
		Animation showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0f);
		showAnimation.setDuration(ANIMATION_TIME);
		mShowAnimSet.addAnimation(showAnimation);
		
		// Animation Listener
		mShowAnimSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAnimationState = AnimationState.SHOWN;
			}
		});
		
		mHideAnimSet = new AnimationSet(true);
		
		// Drop-up Animation
		Animation hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.0f);
		hideAnimation.setDuration(ANIMATION_TIME);
		mHideAnimSet.addAnimation(hideAnimation);
		
		mHideAnimSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is set only after the slide finishes, so the popup stays visible while it
				// moves up.
				setVisibility(View.GONE);
				mAnimationState = AnimationState.HIDDEN;
			}
		});
		
	}

}
