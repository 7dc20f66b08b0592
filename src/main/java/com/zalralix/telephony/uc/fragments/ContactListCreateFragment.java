/*
 * Inflates a layout with one add button and reports each press to the host activity through
 * OnContactListCreateFragmentListener. onAttach casts the activity to that interface, so attaching
 * to an activity that does not implement it throws ClassCastException.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalralix.telephony.uc.R;

public class ContactListCreateFragment extends Fragment {

	public static final String LOG_TAG = "ContactListCreateFragment";

	private OnContactListCreateFragmentListener mListener;

	private View mRootView;

	/**
	 * The factory passes no arguments, so every instance is the same.
	 */
	public static ContactListCreateFragment newInstance() {
		ContactListCreateFragment f = new ContactListCreateFragment();
		return f;
	}

	public ContactListCreateFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnContactListCreateFragmentListener) activity;
		} catch (ClassCastException ex) {
			// A new exception replaces the cast error so that it names the activity class.
			throw new ClassCastException(
					"The activity " + activity.getLocalClassName() + " does not implement the fragment callbacks.");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.add_new_group, container, false);
		ImageButton addButton = (ImageButton) mRootView.findViewById(R.id.add_list_button);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The press is dropped while no listener is stored, which is the case if onAttach
				// has not yet run.
				if (mListener != null) {
					mListener.onNewContactListClick();
				}
			}
		});

		return mRootView;
	}

	// This interface must be implemented by activities that contain this
	// fragment. It communicates events to the activity.
	public interface OnContactListCreateFragmentListener {
		public void onNewContactListClick();
	}

}
