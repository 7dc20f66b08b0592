/*
 * Builds the overflow menu's content as a vertical list of text rows inside the popup that
 * OverflowMenuWindow sets up. Each addOverflowItem call appends one row with the item's text and
 * its icon on the left. A row's click handler closes the popup, then hands the item's display
 * string to the item's listener.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The top bar's overflow menu: one row per item, in the order added. A click on a row dismisses
 * the menu and tells the item's listener.
 */
public class OverflowMenu extends OverflowMenuWindow {

    private final LinearLayout mItems;

    public OverflowMenu(Context context) {
        super(context);
        mItems = new LinearLayout(context);
        mItems.setOrientation(LinearLayout.VERTICAL);
        setContentView(mItems);
    }

    public void addOverflowItem(final OverflowMenuItem item) {
        // 12 dp converted to pixels; rows get twice this on the left and right.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
        TextView row = new TextView(mContext);
        row.setText(item.getDisplayString());
        row.setTextColor(Color.BLACK);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding * 2, padding, padding * 2, padding);
        // The icon sits to the left of the text; a null icon leaves the row without one.
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        row.setCompoundDrawablePadding(padding);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the menu closes whatever the listener does; an item with no
                // listener just closes the menu.
                dismiss();
                if (item.getListener() != null) {
                    item.getListener().onItemClick(item.getDisplayString());
                }
            }
        });
        mItems.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
