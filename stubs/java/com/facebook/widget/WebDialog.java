// Stand-in for the Facebook SDK 3.x WebDialog (sign-in service): a plain dialog that shows what would be posted, contacts nothing, and reports a cancel when closed.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context, String action, Bundle parameters, final OnCompleteListener listener) {
        super(context);
        setTitle("Facebook");
        // A TextView shows the action and parameters here; the real dialog loads its web page in a
        // WebView.
        TextView text = new TextView(context);
        text.setText(action + " " + parameters);
        setContentView(text);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog"));
                }
            }
        });
    }

    public static class BuilderBase<CONCRETE extends BuilderBase<?>> {
        private final Context mContext;
        private final String mAction;
        private final Bundle mParameters;
        private OnCompleteListener mListener;

        /**
         * The session is ignored here; the real builder takes the app id and access token from it.
         */
        protected BuilderBase(Context context, Session session, String action, Bundle parameters) {
            mContext = context;
            mAction = action;
            mParameters = parameters != null ? parameters : new Bundle();
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return (CONCRETE) this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mAction, mParameters, mListener);
        }
    }

    public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "feed", parameters);
        }
    }
}
