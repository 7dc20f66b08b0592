/*
 * Feeds IntentSelector items into a list: setItems replaces the adapter's contents in one pass and
 * then triggers a redraw. getView inflates a new cell for each row, showing the name stored as a
 * string extra on the item's intent and the item's drawable.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.uielements.IntentSelector.IntentSelectorItem;

import java.util.List;

/**
 * Adapter class used by the IntentSelector class to represent the list of items.
 */
public class IntentSelectorAdapter extends ArrayAdapter<IntentSelectorItem> {

    Context mContext;
    LayoutInflater mInflater;

    public IntentSelectorAdapter(Context c) {
        super(c, 0, 0);
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
    }
    
    public void setItems(List<IntentSelectorItem> items) {
        clear();
        for (IntentSelectorItem item : items) {
            add(item);
        }
        notifyDataSetChanged();
    }
    
    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an id only identifies a row until setItems replaces the
        // list.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IntentSelectorItem item = getItem(position);

        // A fresh cell is inflated on every call instead of reusing convertView, so no row ever
        // shows another row's title or image.
        View view = mInflater.inflate(R.layout.intent_selector_cell, null);

        TextView tv = (TextView) view.findViewById(R.id.intent_selector_cell_title);
        tv.setText(item.getIntent().getStringExtra("com.zalralix.telephony.uc.intent_selector_item_name"));

        ImageView iv = (ImageView) view.findViewById(R.id.intent_selector_cell_image);
        iv.setImageDrawable(item.getDrawable());

        return view;
    }

}
