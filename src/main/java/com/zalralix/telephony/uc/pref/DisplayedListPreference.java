/*
 * A ListPreference that shows the label of its chosen entry in a widget TextView beside the title.
 * The label is refreshed on bind and whenever a new index is set.
 */
package com.zalralix.telephony.uc.pref;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;

public class DisplayedListPreference extends ListPreference {
    private static final String LOG_TAG = "DisplayedListPreference";

    private TextView mCurrentValueTextView;

    public DisplayedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DisplayedListPreference(Context context) {
        super(context);
        init();
    }

    private void init() {
        setWidgetLayoutResource(R.layout.text_pref_widget);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // view conversion is being done by the parent class, so just assume
        // the find will return a valid result
        mCurrentValueTextView = (TextView) view.findViewById(R.id.textview_name);
        // getEntry() gives the human-readable label, not the stored value, and may be null when no
        // value matches.
        mCurrentValueTextView.setText(getEntry());
    }

    @Override
    public void setValueIndex(int index) {
        super.setValueIndex(index);

        // This is skipped before the first bind, because onBindView reads the entry itself.
        if (mCurrentValueTextView != null) {
            mCurrentValueTextView.setText(getEntry());
        }
    }
}
