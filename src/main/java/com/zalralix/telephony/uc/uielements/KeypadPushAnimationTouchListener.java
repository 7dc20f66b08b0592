/*
 * Gives keypad buttons a pressed look driven by raw touch events. On a down event it tints the
 * label, image or alphabet text and swaps the background drawable. Sliding buttons also have their
 * label moved vertically by the keypad fragment's offsets. On up, cancel or outside events it
 * restores the defaults and moves the label back. The button type fixed at construction decides
 * which views are restyled, and the push-in animation is kept in a field from the press until the
 * release so it can be cancelled. The listener never consumes an event.
 */
package com.zalralix.telephony.uc.uielements;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.fragments.KeypadFragment;

public class KeypadPushAnimationTouchListener implements View.OnTouchListener {
    public static final String LOG_TAG = "KeypadPushAnimationTouchListener";

    /**
     * Selects which views are restyled: only SLIDEY_BUTTON animates, and CALL_BUTTON is ignored
     * entirely.
     */
    public static enum ButtonType {
        SLIDEY_BUTTON,
        NON_SLIDEY_BUTTON,
        BOTTOM_BUTTON,
        CALL_BUTTON,
        DEL_BUTTON
    };

    private ButtonType mType;
    /**
     * Assigned on each down event of a sliding button and cancelled on the next release; it stays
     * null until the first press.
     */
    private Animation mLabelPushInAnimation;

    public KeypadPushAnimationTouchListener(ButtonType type) {
        mType = type;
    }

    @Override
    public boolean onTouch(View keypadButtonView, MotionEvent event) {

        if (mType == ButtonType.CALL_BUTTON) {
            // The call button gets no push feedback here
            return false;
        }

        View keypadBackground;
        FontedTextView keypadLabel;
        ImageView imageLabel = null;
        
        keypadLabel = (FontedTextView) keypadButtonView.findViewById(R.id.button_label_text);
        
        // Only sliding buttons have a separate background child; every other type restyles the
        // touched view itself.
        if (mType == ButtonType.SLIDEY_BUTTON) {
            keypadBackground = keypadButtonView.findViewById(R.id.button_bg);
        } else {
            keypadBackground = keypadButtonView;
        }
        
        if (mType == ButtonType.DEL_BUTTON) {
            // The del button's background is left unchanged
            keypadBackground = null;
        }
        
        // A button with no label child that is an ImageView is tinted as an image, and a button
        // that is itself a FontedTextView becomes its own label; in any other case the label may
        // stay null and the checks below skip it.
        if (keypadLabel == null && keypadButtonView instanceof ImageView) {
            // No text label, so the button itself is the image
            imageLabel = (ImageView) keypadButtonView;
        } else if (keypadButtonView instanceof FontedTextView) {
            keypadLabel = (FontedTextView) keypadButtonView; 
        }
        
        FontedTextView keypadAlphabetLabel = (FontedTextView) keypadButtonView.findViewById(R.id.button_alphabet_text);
        
        // Only the down event applies the pressed look; move events match neither branch and
        // change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mType == ButtonType.SLIDEY_BUTTON) {
                // Slide label push in animation based on device's API version
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    // Below API 11 the label moves between the two absolute offsets, while later
                    // versions move it from 0 by their difference; for example, offsets 4 and 10
                    // give 4→10 or 0→6, the same 6-pixel travel.
                    mLabelPushInAnimation = new TranslateAnimation(0f, 0f, KeypadFragment.START_OFFSET, KeypadFragment.END_OFFSET);
                } else {
                    mLabelPushInAnimation = new TranslateAnimation(0f, 0f, 0f, KeypadFragment.END_OFFSET - KeypadFragment.START_OFFSET);
                }
                mLabelPushInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                mLabelPushInAnimation.setDuration(100);
                // Fill-after holds the label at its pushed position after the 100 ms run, until
                // the release animation replaces it.
                mLabelPushInAnimation.setFillAfter(true);

                keypadLabel.startAnimation(mLabelPushInAnimation);
            }
            if (keypadLabel != null)
                keypadLabel.setTextColor(keypadButtonView.getResources().getColor(R.color.keypad_button_fg_pressed));
            if (imageLabel != null) 
                imageLabel.setColorFilter(keypadButtonView.getResources().getColor(R.color.keypad_button_fg_pressed));
            if (keypadBackground != null)
                keypadBackground.setBackgroundResource(mType == ButtonType.BOTTOM_BUTTON ? R.drawable.keypad_bottom_button_bg_pressed : R.drawable.keypad_button_bg_pressed);
            if (keypadAlphabetLabel != null)
                keypadAlphabetLabel.setTextColor(keypadButtonView.getResources().getColor(R.color.keypad_button_alphabet_pressed));

        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (mType == ButtonType.SLIDEY_BUTTON) {
                if (mLabelPushInAnimation != null) {
                    // Stops a push-in that may still be running, as on a tap shorter than 100 ms,
                    // before the reverse movement starts.
                    mLabelPushInAnimation.cancel();
                }
                Animation labelPushOutAnimation;
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    // Mirrors the push-in, running from the pushed offset back to the start under
                    // the same API split.
                    labelPushOutAnimation = new TranslateAnimation(0f, 0f, KeypadFragment.END_OFFSET, KeypadFragment.START_OFFSET);
                } else {
                    labelPushOutAnimation = new TranslateAnimation(0f, 0f, KeypadFragment.END_OFFSET - KeypadFragment.START_OFFSET, 0f);
                }
                labelPushOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                labelPushOutAnimation.setDuration(100);
                labelPushOutAnimation.setFillAfter(true);
                keypadLabel.startAnimation(labelPushOutAnimation);
            }
            if (keypadLabel != null)
                keypadLabel.setTextColor(keypadButtonView.getResources().getColor(R.color.keypad_button_fg_default));
            // Clearing the filter restores the image's own colours instead of applying a default
            // tint.
            if (imageLabel != null) 
                imageLabel.setColorFilter(null);
            // Bottom buttons have their own pair of drawables, and the delete button's background
            // was set to null above, so it is never changed.
            if (keypadBackground != null)
                keypadBackground.setBackgroundResource(mType == ButtonType.BOTTOM_BUTTON ? R.drawable.keypad_bottom_button_bg : R.drawable.keypad_button_bg);
            if (keypadAlphabetLabel != null)
                keypadAlphabetLabel.setTextColor(keypadButtonView.getResources().getColor(R.color.keypad_button_alphabet_default));
        }
        // Returning false leaves the event unconsumed, so the view's own click and touch handling
        // still runs.
        return false;
    }

}
