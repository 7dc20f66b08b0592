/*
 * A TextView that applies the typeface from UIUtilities.getTypeface in every constructor, so it
 * gets the font both when inflated from XML and when built in code.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalralix.telephony.uc.util.UIUtilities;

/**
 * A TextView in the app's own font (the one UIUtilities.loadTypeface loads from Branding.FONT);
 * without it, the default font.
 */
public class FontedTextView extends TextView {

    public FontedTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public FontedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public FontedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    private void applyTypeface() {
        Typeface typeface = UIUtilities.getTypeface();
        // With no typeface available, the view keeps its default font.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
