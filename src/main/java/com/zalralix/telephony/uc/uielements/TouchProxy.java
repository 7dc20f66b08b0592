/*
 * Holds at most one listener, and onClick reports whether it ran it, so the row can fall back to
 * its own handling when nothing is registered.
 */
package com.zalralix.telephony.uc.uielements;

import android.view.View;

/**
 * Lets a chat row hand its clicks to the attachment inside it: the attachment registers its click
 * listener here, and the list fires it when the row is clicked.
 */
public class TouchProxy {

    private View.OnClickListener mOnClickListener;

    public void setOnClickListener(View.OnClickListener listener) {
        // Passing null removes the listener, and onClick then returns false again.
        mOnClickListener = listener;
    }

    /**
     * @return Whether an attachment listener took the click.
     */
    public boolean onClick() {
        if (mOnClickListener == null) {
            return false;
        }
        // The listener receives null as its View, so it must not use its argument.
        mOnClickListener.onClick(null);
        return true;
    }

    /**
     * No attachment takes long clicks, so the row keeps them.
     *
     * @return false
     */
    public boolean onLongClick() {
        return false;
    }
}
