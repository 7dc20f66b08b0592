/*
 * Chooses a pair of push-in and push-out animation resource ids from a button style when the
 * listener is constructed. The default constructor uses SQUARE.
 */
package com.zalralix.telephony.uc.uielements;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.zalralix.telephony.uc.R;

public class PushAnimationTouchListener implements View.OnTouchListener {

    public enum ButtonStyle {
        SQUARE,
        RECTANGLE,
        ROWS,
        ICON,
    };

    private ButtonStyle mButtonStyle = ButtonStyle.SQUARE;

    private int mPushInResId;
    private int mPushOutResId;
    private Animation mPushInAnimation;

    public PushAnimationTouchListener() {
        initAnimationStyles();
    }

    public PushAnimationTouchListener(ButtonStyle buttonStyle) {
        mButtonStyle = buttonStyle;
        initAnimationStyles();
    }

    /**
     * Defaults are assigned before the switch so every style ends with ids, and ROWS falls through
     * to share the rectangle animations.
     */
    private void initAnimationStyles() {
        mPushInResId = R.anim.push_in;
        mPushOutResId = R.anim.push_out;
        switch (mButtonStyle) {
            case SQUARE: {
                mPushInResId = R.anim.push_in;
                mPushOutResId = R.anim.push_out;
                break;
            }
            case ROWS: // Fall through
            case RECTANGLE: {
                mPushInResId = R.anim.push_in_rect;
                mPushOutResId = R.anim.push_out_rect;
                break;
            }
            case ICON: {
                mPushInResId = R.anim.push_in_icon;
                mPushOutResId = R.anim.push_out_icon;
                break;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false without acting, so each touch event passes on to the view's own handling.
        return false;
    }

}
