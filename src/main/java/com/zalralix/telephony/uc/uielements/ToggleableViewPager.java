/*
 * Adds nothing to ViewPager: both constructors pass straight through, and the attribute one is the
 * one layout inflation calls.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main lists' pager.
 */
public class ToggleableViewPager extends ViewPager {

    public ToggleableViewPager(Context context) {
        super(context);
    }

    public ToggleableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
