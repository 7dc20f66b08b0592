/*
 * Shows a text-entry dialog with an optional title, header, footer, hint, initial text and button
 * labels, and reports the outcome to its host activity. newInstance puts only non-null strings
 * into the arguments; onCreateView reads them and keeps layout defaults for absent ones. onAttach
 * binds the activity as the OnEditListener, and each callback carries the fragment's tag so one
 * activity can tell several dialogs apart. Accept calls onSubmit and cancel calls onCancel; both
 * dismiss the dialog, which then leads to onFinish.
 */
package com.zalralix.telephony.uc.uielements;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.telephony.uc.R;

public class EditDialogFragment extends DialogFragment {
	
	public static final String ARG_ACCEPT = "accept";
	public static final String ARG_CANCEL = "cancel";
	public static final String ARG_TITLE = "title";
	public static final String ARG_HEADER = "header";
	public static final String ARG_FOOTER = "footer";
	public static final String ARG_EDIT_TEXT = "edit_text";
	public static final String ARG_EDIT_HINT = "edit_hint";
	public static final String ARG_EMPTY_TEXT = "empty_text";
	public static final String ARG_EMPTY_TEXT_ERROR_MSG = "empty_text_msg";
	
	private TextView mHeader;
	private TextView mFooter;
	private EditText mEdit;
	private Button mAccept;
	private Button mCancel;
	
	private String mTagName;
	private OnEditListener mListener;
	/**
	 * Defaults to allowing empty text; newInstance always stores the flag, so onCreateView
	 * overwrites this value.
	 */
	private boolean mAllowEmptyText = true;
	private String mEmptyTextErrorMsg;
	
	/**
	 * A null string leaves its key out of the bundle, so the matching view keeps its layout
	 * default.
	 */
	public static EditDialogFragment newInstance(String title, String header, String footer, String editText, String editHint, String accept, String cancel, boolean allowEmptyText, String emptyTextErrorMsg) {
		EditDialogFragment f = new EditDialogFragment();
		
		Bundle b = new Bundle();
		if(accept != null)
			b.putString(ARG_ACCEPT, accept);
		if(cancel != null)
			b.putString(ARG_CANCEL, cancel);
		if(title != null)
			b.putString(ARG_TITLE, title);
		if(header != null)
			b.putString(ARG_HEADER, header);
		if(footer != null)
			b.putString(ARG_FOOTER, footer);
		if(editText != null)
			b.putString(ARG_EDIT_TEXT, editText);
		if(editHint != null)
			b.putString(ARG_EDIT_HINT, editHint);
		if(emptyTextErrorMsg != null)
			b.putString(ARG_EMPTY_TEXT_ERROR_MSG, emptyTextErrorMsg);
		b.putBoolean(ARG_EMPTY_TEXT, allowEmptyText);
		
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tag given when the dialog was shown; it is passed to every listener callback.
		mTagName = this.getTag();
		
		View v = inflater.inflate(R.layout.edit_dialog, container);
		
		mHeader = (TextView) v.findViewById(R.id.edit_dialog_txt_header);
		mFooter = (TextView) v.findViewById(R.id.edit_dialog_txt_footer);
		mEdit = (EditText) v.findViewById(R.id.edit_dialog_edittext);
		mAccept = (Button) v.findViewById(R.id.edit_dialog_btn_ok);
		mCancel = (Button) v.findViewById(R.id.edit_dialog_btn_cancel);
		
		mAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text counts as empty only when its length is zero, so whitespace is accepted.
				// With empty text disallowed and no error message, the click does nothing.
				if(mAllowEmptyText || !TextUtils.isEmpty(mEdit.getText().toString())) {
				    mListener.onSubmit(mTagName, mEdit.getText().toString());
	                // dismissAllowingStateLoss lets the dialog close even after the activity's
	                // state has been saved.
	                dismissAllowingStateLoss();
				} else if(mEmptyTextErrorMsg != null) {
				    Toast.makeText(getActivity(), mEmptyTextErrorMsg, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onCancel(mTagName);
                dismissAllowingStateLoss();
            }
        });
		
		Bundle args = getArguments();
		
		// Arguments are null only when the fragment was built without newInstance; then all views
		// keep their layout defaults.
		if(args != null) {
    		// Without a title argument, the dialog's title area is removed.
    		if(args.containsKey(ARG_TITLE))
                getDialog().setTitle(args.getString(ARG_TITLE));
    		else
                getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    		
    		// The header and footer are made visible only when given; otherwise they keep the
    		// visibility set in the layout.
    		if(args.containsKey(ARG_HEADER)) {
    			mHeader.setVisibility(View.VISIBLE);
    			mHeader.setText(args.getString(ARG_HEADER));
    		}
    		
    		if(args.containsKey(ARG_FOOTER)) {
                mFooter.setVisibility(View.VISIBLE);
                mFooter.setText(args.getString(ARG_FOOTER));
            }
    		
    		if(args.containsKey(ARG_EDIT_HINT))
    			mEdit.setHint(args.getString(ARG_EDIT_HINT));
    		
            if(args.containsKey(ARG_EDIT_TEXT))
                mEdit.setText(args.getString(ARG_EDIT_TEXT));
    		
    		if(args.containsKey(ARG_ACCEPT))
    			mAccept.setText(args.getString(ARG_ACCEPT));
    		if(args.containsKey(ARG_CANCEL))
    			mCancel.setText(args.getString(ARG_CANCEL));
    		
    		if(args.containsKey(ARG_EMPTY_TEXT))
    		    mAllowEmptyText = args.getBoolean(ARG_EMPTY_TEXT);
    		
    		if(args.containsKey(ARG_EMPTY_TEXT_ERROR_MSG))
    		    mEmptyTextErrorMsg = args.getString(ARG_EMPTY_TEXT_ERROR_MSG);
		}
		return v;
	}
	
	@Override
    public void onDismiss(DialogInterface dialog) {
	    super.onDismiss(dialog);
	    
	    // A dismissal caused by a configuration change is skipped, as the dialog is recreated.
	    if(getActivity() != null && getActivity().isChangingConfigurations())
	        return;
	    
	    // onFinish runs on every other dismissal: after onSubmit or onCancel, and also for back
	    // press or an outside touch, which call neither.
	    mListener.onFinish(mTagName);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Any host activity must implement OnEditListener; otherwise attaching fails with a
			// RuntimeException naming the activity.
			mListener = (OnEditListener) activity;
		} catch(ClassCastException e) {
			throw new RuntimeException("Unable to bind to " + activity.getLocalClassName() + " because it does not implement the listener");
		}
	}
	
	
	/**
	 * onFinish runs after onSubmit or onCancel, and also on its own for dismissals that call
	 * neither.
	 */
	public interface OnEditListener {
		void onFinish(String tag);
		void onCancel(String tag);
		void onSubmit(String tag, String text);
	}
}
