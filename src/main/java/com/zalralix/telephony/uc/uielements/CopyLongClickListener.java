/*
 * Copies a string fixed at construction to the clipboard on a long click, using the older
 * text-only ClipboardManager, then confirms with a short toast.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.zalralix.telephony.uc.R;

public class CopyLongClickListener implements View.OnLongClickListener {

    private String mCopiableData;
    
    public CopyLongClickListener(String dataToCopy) {
        mCopiableData = dataToCopy;
    }
    
    @Override
    public boolean onLongClick(View v) {
        ClipboardManager cm = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(mCopiableData);
        Toast.makeText(v.getContext(), v.getContext().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
        // Returning true marks the long click as consumed.
        return true;
    }

}
