package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.contacts.PhoneNumber;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.util.List;

/**
 * This class is an array adapter for phone numbers. It is used only for display phone numbers in
 * different textviews.
 */
public class PhoneNumberAdapter extends ArrayAdapter<PhoneNumber> {
    private static final String LOG_TAG = "PhoneNumberAdapter";
    /**
     * When true, displayed text comes from UserActionUtilities.patchUpNumber instead of the raw
     * textual number.
     */
    private boolean mNeedsPatchingUp;

    /**
	 * Constructor for PhoneNumberAdapter.
	 * @param context
	 *            Context of the app.
	 * @param needsPatchingUp
	 *            If the number needs patching up, {@link UserActionUtilities#patchUpNumber(Context, PhoneNumber)}
	 */
    public PhoneNumberAdapter(final Context context, boolean needsPatchingUp) {
        super(context, 0);
        mNeedsPatchingUp = needsPatchingUp;
        Log.d(LOG_TAG, "PhoneNumberAdapter - patches:" + mNeedsPatchingUp);
    }

    /**
	 * Helper method for adding a batch of phone numbers to this adapter. If <code>null</code> is
	 * passed in no error is thrown.
	 * @param numbers
	 *            A list of phone numbers to be added.
	 */
    public void addAllNumbers(final List<PhoneNumber> numbers) {
        if (numbers != null) {
            for (final PhoneNumber p : numbers) {
                this.add(p);
            }
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        TextView result;
        // Views are built and styled only when nothing is recycled. A recycled convertView is
        // assumed to be a TextView created here.
        if (convertView == null) {
            result = new TextView(this.getContext());
            // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels. The
            // default unit would scale the size a second time.
            result.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                this.getContext().getResources().getDimensionPixelSize(R.dimen.text_size_medium));

            int padding = this.getContext().getResources().getDimensionPixelOffset(R.dimen.default_spacing);
            result.setPadding(padding, padding, padding, padding);
            result.setCompoundDrawablePadding(padding);
        } else {
            result = (TextView) convertView;
        }

        PhoneNumber number = this.getItem(position);
        String textualNumber;
        if (mNeedsPatchingUp) {
            textualNumber = UserActionUtilities.patchUpNumber(getContext(), number);
        } else {
            textualNumber = number.getTextualNumber();
        }
        result.setText(textualNumber);

        // A number counts as a network user when its network string is non-empty.
        boolean isActiveNetworkUser = !TextUtils.isEmpty(number.getNetwork());
        boolean isActiveUcUser = number.isUcUserActive();
        int drawableRes;
        // The icon follows the two flags: both give filter_app_network_off, network only gives
        // filter_network_off, UC only gives filter_app_off, and neither gives filter_none_off.
        if (isActiveNetworkUser && isActiveUcUser) {
            drawableRes = R.drawable.filter_app_network_off;
        } else if (isActiveNetworkUser) {
            drawableRes = R.drawable.filter_network_off;
        } else if (isActiveUcUser) {
            drawableRes = R.drawable.filter_app_off;
        } else {
            drawableRes = R.drawable.filter_none_off;
        }
        // The icon is set on every bind so a recycled view never keeps the previous number's icon.
        result.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);

        return result;
    }
}
