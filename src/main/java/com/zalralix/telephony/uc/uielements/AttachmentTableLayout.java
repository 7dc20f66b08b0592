package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TableLayout;

import com.zalralix.telephony.uc.R;

/**
 * Used to add a layout for attachments to a container
 */
public class AttachmentTableLayout extends TableLayout {
    private boolean mIsInitialised = false;
    
    public AttachmentTableLayout(Context context) {
        super(context);
    }

    public AttachmentTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * @return true if this call inflated the layout, false if it was already initialised
     */
    public boolean initViews() {
        boolean ret = false;
        if (mIsInitialised) {
            ret = false;
        } else {
            LayoutInflater.from(this.getContext()).inflate(R.layout.attachment_layout, this, true);
            ret = true;
            mIsInitialised = true;
        }
        return ret;
    }
}
