/*
 * Shows a fixed grid of 40 sticker images: init() looks up the drawables named sticker_1 to
 * sticker_40 by name, loads their resource ids into an adapter and refreshes the grid once. The
 * grid has no content until init() is called; later calls return false and change nothing.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalralix.telephony.uc.R;

public class EmoticonGridView extends GridView {
    public static final int EMOTICON_COUNT = 40;

    /**
     * Set in init() before any item is added, so every cell the adapter builds uses the loaded
     * size.
     */
    private static int EMOTICON_SIZE;

    private EmoticonAdapter mAdapter;

    private boolean mIsInitialised = false;

    public EmoticonGridView(Context context) {
        super(context);
    }

    public EmoticonGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoticonGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean init() {
        if(mIsInitialised) {
            return false;
        }

        mAdapter = new EmoticonAdapter(getContext());
        // With notification off, the 40 add() calls below cause no refresh; the single
        // notifyDataSetChanged() after the loop does it.
        mAdapter.setNotifyOnChange(false);
        setAdapter(mAdapter);

        EMOTICON_SIZE = getContext().getResources().getDimensionPixelSize(R.dimen.emoticon_size);

        for(int i = 1; i <= EMOTICON_COUNT; i++) {
            // getIdentifier returns 0 when no drawable has that name, and that 0 is still added as
            // an item.
            int resId = getResources().getIdentifier("sticker_" + i, "drawable", getContext().getPackageName());
            mAdapter.add(resId);
        }

        mAdapter.notifyDataSetChanged();

        mIsInitialised = true;

        return true;

    }

    /**
     * Items are drawable resource ids; each cell is an EMOTICON_SIZE square ImageView, reused when
     * the grid passes in a recycled view.
     */
    private class EmoticonAdapter extends ArrayAdapter<Integer> {

        public EmoticonAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView;

            if (convertView == null) {
                imageView = new ImageView(getContext());
                imageView.setLayoutParams(new AbsListView.LayoutParams(EMOTICON_SIZE, EMOTICON_SIZE));
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(getItem(position));

            return imageView;
        }


    }
}
