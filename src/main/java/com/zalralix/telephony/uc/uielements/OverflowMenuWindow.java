/*
 * A popup base class for the overflow menu: it wraps its content, takes focus and drops down below
 * an anchor view. Subclasses supply the content and use mContext to build it.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup that drops down under the view it is shown for and closes on a touch outside it.
 */
public class OverflowMenuWindow extends PopupWindow {

    protected final Context mContext;

    public OverflowMenuWindow(Context context) {
        super(context);
        mContext = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup receives key input, which lets the back key close it.
        setFocusable(true);
        setOutsideTouchable(true);
        // A background is what lets a touch outside the window dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
