/*
 * Preference that stores an image as a URI string and lets the user pick or clear it in a dialog.
 * Each time the dialog is bound, the persisted string is loaded into mValue and shown as a
 * preview; the clear button and setValue() change only mValue and the preview, and only the
 * positive button writes mValue back with persistString. What a tap on the image does is left to
 * the listener passed to setOnImageClickListener.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.util.ResourceUtilities;

public class ImagePreference extends DialogPreference {
    /**
     * Size passed to ResourceUtilities.resolveBitmapFromUri when decoding the preview bitmap.
     */
    private static final int IMAGE_SIZE = 400;

    /**
     * Pending value shown in the open dialog; null means no image.
     */
    private String mValue;
    private ImageView mImageView;
    private View.OnClickListener mImageClickListener;

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.pref_image_preference);
        setNegativeButtonText(R.string.cancel);
        setPositiveButtonText(R.string.ok);
        setDefaultValue(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button dismisses without persisting, so changes made since the dialog
        // opened are discarded.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            persistString(mValue);
            dialog.dismiss();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            dialog.dismiss();
            break;
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mImageView = (ImageView) view.findViewById(R.id.imageview_image);
        // Reloads the stored URI each time the dialog opens, replacing any pending value;
        // mImageView has to be found first because setValue draws into it.
        setValue(getPersistedString(null));
        mImageView.setOnClickListener(mImageClickListener);

        View noneButton = view.findViewById(R.id.button_clear);
        noneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setValue(null);
            }

        });
    }

    /**
     * Uses mImageView, so it only works once the dialog view has been bound. A non-null value is
     * parsed as a URI and decoded into a bitmap for the preview.
     */
    public void setValue(String value) {
        mValue = value;
        if (mValue == null) {
            mImageView.setImageDrawable(null);
        } else {
            Uri imgURI = Uri.parse(mValue);
            Bitmap bitmap = ResourceUtilities.resolveBitmapFromUri(getContext(), imgURI, IMAGE_SIZE);
            mImageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
        }
    }

    /**
     * Kept in a field so that a listener set before the dialog exists is attached later in
     * onBindDialogView.
     */
    public void setOnImageClickListener(View.OnClickListener listener) {
        mImageClickListener = listener;
        if (mImageView != null) {
            mImageView.setOnClickListener(mImageClickListener);
        }
    }

}
