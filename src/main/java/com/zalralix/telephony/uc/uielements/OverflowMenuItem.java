/*
 * Holds one overflow menu entry: its label and listener are fixed at construction, and its icon
 * stays null until it is set.
 */
package com.zalralix.telephony.uc.uielements;

import android.graphics.drawable.Drawable;

import com.zalralix.telephony.uc.fragments.TopBarFragment;

public class OverflowMenuItem {

    private Drawable mIcon = null;
    private TopBarFragment.OnTopBarFragmentOverflowMenuItemListener mListener = null;
    private String mDisplayString = null;

    public OverflowMenuItem(String displayString, TopBarFragment.OnTopBarFragmentOverflowMenuItemListener listener) {
        mListener = listener;
        mDisplayString = displayString;
    }

    public void setIcon(Drawable iconId) {
        mIcon = iconId;
    }

    public Drawable getIcon() {
        return mIcon;
    };

    public String getDisplayString() {
        return mDisplayString;
    }

    public TopBarFragment.OnTopBarFragmentOverflowMenuItemListener getListener() {
        return mListener;
    }
}
