/*
 * Groups item views under header views and arranges each group into rows of a fixed column count.
 * appendView only records items in a LinkedHashMap keyed by header, which keeps the order in which
 * headers were first appended. configure then rebuilds the children from scratch and empties the
 * record, so each configure shows just what was appended since the previous one. Column count and
 * row padding take effect at configure time.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A vertical grid of sections: each section header is followed by its items, laid out a fixed
 * number per row. Items are collected with appendView and laid out by configure.
 */
public class TableGrid extends LinearLayout {

    private int mNumColumns = 1;
    private int mPaddingBetweenRows = 0;
    /**
     * Keyed by the header view itself; View does not override equals, so only the same header
     * instance joins an existing section.
     */
    private final Map<View, List<View>> mSections = new LinkedHashMap<View, List<View>>();

    public TableGrid(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public TableGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setNumColumns(int numColumns) {
        // At least one column, so configure's row loop always advances.
        mNumColumns = Math.max(1, numColumns);
    }

    public void setPaddingBetweenRows(int px) {
        mPaddingBetweenRows = px;
    }

    /**
     * Adds an item under a section header; items given the same header view share its section.
     */
    public void appendView(View sectionHeader, View item) {
        List<View> items = mSections.get(sectionHeader);
        if (items == null) {
            items = new ArrayList<View>();
            mSections.put(sectionHeader, items);
        }
        items.add(item);
    }

    /**
     * Replaces what the grid shows with the sections appended since the last call.
     */
    public void configure() {
        // Everything shown before is dropped, headers and items alike.
        removeAllViews();
        Context context = getContext();
        for (Map.Entry<View, List<View>> section : mSections.entrySet()) {
            addView(detach(section.getKey()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            List<View> items = section.getValue();
            // Example: with 3 columns, 7 items make rows of 3, 3 and 1.
            for (int start = 0; start < items.size(); start += mNumColumns) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                row.setPadding(0, 0, 0, mPaddingBetweenRows);
                // The weight sum equals the column count and each item weighs 1, so a short last
                // row keeps its column widths instead of stretching; a lone seventh item takes one
                // third.
                row.setWeightSum(mNumColumns);
                for (int i = start; i < start + mNumColumns && i < items.size(); i++) {
                    row.addView(detach(items.get(i)), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
                }
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
        // A second configure without new appends leaves the grid empty.
        mSections.clear();
    }

    private static View detach(View view) {
        // A view can have only one parent, so a view being added is first removed from its current
        // one, such as a row built by the previous configure.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
