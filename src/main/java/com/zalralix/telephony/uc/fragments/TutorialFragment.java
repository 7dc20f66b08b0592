/*
 * Builds one page of a tutorial pager from the arguments set by newInstance. The page key picks
 * the title, description and image resources by name. The page number and total decide which dot
 * is lit and whether the final "pronto" section with a restart link appears. The host activity
 * must implement TutorialFragmentCallback, which onAttach enforces, and the restart link calls its
 * gotoBeginning; the close button finishes the activity.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.util.UIUtilities;

/**
 * A fragment for showing a tutorial page.
 *
 */
public class TutorialFragment extends Fragment {

	public static final String LOG_TAG = "TutorialFragment";
	
	/**
	 * Keys shared by newInstance and onCreateView; a missing key leaves its field at the default,
	 * 0 or null.
	 */
	private static final String PAGE_NUMBER = "page_number";
	private static final String PAGE_KEY = "page_key";
	private static final String TOTAL_PAGES = "total_pages";
	
	private View mRootView;
	private int mPageNumber;
	private int mTotalPages;
	private String mPageKey;
	
	public static interface TutorialFragmentCallback {
		public void gotoBeginning();
	}
	
	private TutorialFragmentCallback mCallback;

	/**
	 * Values go into the arguments bundle rather than fields, so they are still there when Android
	 * recreates the fragment; for example newInstance(2, 3, "calls") builds the last of three
	 * pages.
	 */
	public static TutorialFragment newInstance(int pageNumber, int totalPages, String pageKey) {
		Bundle tutorialInputArgs = new Bundle();
		tutorialInputArgs.putInt(PAGE_NUMBER, pageNumber);
		tutorialInputArgs.putInt(TOTAL_PAGES, totalPages);
		tutorialInputArgs.putString(PAGE_KEY, pageKey);
		
		TutorialFragment f = new TutorialFragment();	
		f.setArguments(tutorialInputArgs);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
		
		if (getArguments() != null) {
			Bundle args = getArguments();
			if (args.containsKey(PAGE_NUMBER)) {
				mPageNumber = args.getInt(PAGE_NUMBER);
			}
			if (args.containsKey(TOTAL_PAGES)) {
				mTotalPages = args.getInt(TOTAL_PAGES);
			}
			if (args.containsKey(PAGE_KEY)) {
				mPageKey = args.getString(PAGE_KEY);
			}
		}
		Log.i(LOG_TAG, "Looking up IDs for page " + mPageNumber + ", name " + mPageKey);

		final ImageButton close = (ImageButton) mRootView.findViewById(R.id.tutorial_close);
		close.setColorFilter(getResources().getColor(R.color.tutorial_close_button));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		
		// Tints the button while pressed and restores the tint on release; returning false lets
		// the click listener still get the event.
		close.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					close.setColorFilter(getResources().getColor(R.color.tutorial_close_button_pressed));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					close.setColorFilter(getResources().getColor(R.color.tutorial_close_button));
				}
				return false;
			}
		});
		
		// Resource names are built from the key, so key "calls" looks up the strings
		// tutorial_title_calls and tutorial_description_calls and the drawable tutorial_calls;
		// getIdentifier returns 0 when no resource has that name.
		final int titleId = getResources().getIdentifier("tutorial_title_" + mPageKey, "string", getActivity().getPackageName()); 
		final int descriptionId = getResources().getIdentifier("tutorial_description_" + mPageKey, "string", getActivity().getPackageName());
		final int imageId = getResources().getIdentifier("tutorial_" + mPageKey, "drawable", getActivity().getPackageName());
		
		TextView heading = (TextView)mRootView.findViewById(R.id.tutorial_heading);
		heading.setText(getResources().getString(titleId));
		TextView description = (TextView)mRootView.findViewById(R.id.tutorial_description);
		description.setText(getResources().getString(descriptionId));		
		ImageView picture = (ImageView)mRootView.findViewById(R.id.tutorial_image);
		picture.setImageDrawable(getResources().getDrawable(imageId));
		
		// Add the dots.
		int padding = getActivity().getResources().getDimensionPixelOffset(R.dimen.view_pager_dot_padding);
		ViewGroup layout = (ViewGroup)mRootView.findViewById(R.id.tutorial_dots);
		// Adds one dot per page, with pages counted from zero: for 3 pages on page 1, the second
		// dot is on and the other two are off.
		for (int i = 0; i < mTotalPages; ++i) {
			ImageView image = new ImageView(getActivity());
			image.setImageResource(i == mPageNumber ? R.drawable.tutorial_dot_on : R.drawable.tutorial_dot_off);
			image.setPadding(padding, 0, padding, 0);
			layout.addView(image);
		}

		// Add the "pronto" text and return to tutorial option.
		if (mPageNumber == (mTotalPages - 1)) {
			mRootView.findViewById(R.id.tutorial_pronto_wrapper).setVisibility(View.VISIBLE);
			TextView tutorialAgainView = (TextView) mRootView.findViewById(R.id.tutorial_again);
			tutorialAgainView.setVisibility(View.VISIBLE);
			
			String tutorialAgainString = (String) getResources().getText(R.string.tutorial_again);
			
			UIUtilities.insertHypertextLink(tutorialAgainView, tutorialAgainString, new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// Returns to the first page through the host activity, which onAttach stored
					// as the callback.
					if (mCallback != null) {
						mCallback.gotoBeginning();
					}
				}
			});
		}
		return mRootView;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes a host without the interface fail at attach time, with a message naming
        // that activity.
        try {
        	mCallback = (TutorialFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("The activity " + activity.getLocalClassName() + " does not implement the fragment callbacks.");
        }
    }
	
}
