/*
 * Static helpers that build intents and check, through PhoneInfoUtilities, whether some component
 * can handle one.
 */
package com.zalralix.telephony.tools.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalralix.telephony.uc.util.PhoneInfoUtilities;

public class IntentUtils
{
    private IntentUtils()
    {
    }

    /**
     * Creates an intent for the action; data and mimeType may each be null.
     */
    public static Intent createIntent(String action, Uri data, String mimeType)
    {
        Intent intent = new Intent(action);
        if(data != null && mimeType != null)
        {
            // setData and setType each clear the other, so when both are given they must be set
            // together through setDataAndType.
            intent.setDataAndType(data, mimeType);
        }
        else if(data != null)
        {
            intent.setData(data);
        }
        else if(mimeType != null)
        {
            intent.setType(mimeType);
        }
        return intent;
    }

    public static boolean canHandleIntent(Context context, Intent intent)
    {
        return PhoneInfoUtilities.canHandleIntent(context, intent);
    }
}
