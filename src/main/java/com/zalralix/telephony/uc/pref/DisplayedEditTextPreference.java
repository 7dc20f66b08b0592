/*
 * An EditTextPreference that shows its current text in a widget TextView to the right of the
 * title. onBindView fills the view from the stored text, and setText keeps it in step afterwards.
 */
package com.zalralix.telephony.uc.pref;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;

public class DisplayedEditTextPreference extends EditTextPreference {
    private static final String LOG_TAG = "DisplayedEditTextPreference";

    private TextView mCurrentValueTextView;

    public DisplayedEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DisplayedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DisplayedEditTextPreference(Context context) {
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
        // getText() returns the value already held by the preference, so the row shows it as soon
        // as it is bound.
        mCurrentValueTextView.setText(getText());
    }

    @Override
    public void setText(String text) {
        super.setText(text);

        // The view is null until the first bind, so an earlier setText only stores the value and
        // onBindView shows it later.
        if (mCurrentValueTextView != null) {
            mCurrentValueTextView.setText(text);
        }
    }
}
