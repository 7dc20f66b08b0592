/*
 * Builds a chooser dialog from a caller-supplied list of intent items. The constructor drops each
 * item whose intent no activity can handle and fills in a missing icon, either from the picture
 * resource id extra or from the first matching activity's icon. getDialog() returns a
 * DialogFragment that lists the remaining items through IntentSelectorAdapter and, on a tap, runs
 * that item's click listener and dismisses itself. Items must carry a name extra; both item
 * constructors reject an intent without one.
 */
package com.zalralix.telephony.uc.uielements;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.adapters.IntentSelectorAdapter;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.logging.Log;

import java.util.ArrayList;
import java.util.List;

public class IntentSelector {

	/**
	 * The caller's list is filtered in place, so removals are visible to the caller too; a null
	 * list is replaced by an empty one.
	 */
	private List<IntentSelectorItem> mItems;

	private Context mContext;

	private PackageManager mPackageManager;

	private static final String LOG_TAG = "IntentSelector";

	public IntentSelector(Context context, List<IntentSelectorItem> items) {

		mItems = items;

		if (mItems == null) {
			mItems = new ArrayList<IntentSelectorItem>();
		}

		mContext = context;
		mPackageManager = mContext.getPackageManager();

		filterIntents();
	}

	public List<IntentSelectorItem> getItems() {
		return mItems;
	}

	/**
	 * Walks by index and steps i back after a removal so the element shifted into slot i is
	 * checked as well: removing b from [a, b, c] moves c to index 1, which is checked next.
	 */
	private void filterIntents() {
		for(int i = 0; i < mItems.size(); i++) {
			IntentSelectorItem item = mItems.get(i);
			if(!canHandleIntent(mContext, item.getIntent())) {
				Log.e(LOG_TAG, "Cannot handle " + item.getIntent().getAction());
				mItems.remove(i);
				i--;
			} else {
				if (item.getDrawable() == null) {
					item.setDrawable(getIconIdForIntent(item.getIntent()));
				}
			}
		}
	}

	/**
	 * Icon order: the resource id extra wins; otherwise the first activity matching with
	 * MATCH_DEFAULT_ONLY, then the first matching with no flags. Throws if neither query finds an
	 * activity; filterIntents only calls this after canHandleIntent found one with the same
	 * no-flag query.
	 */
	private Drawable getIconIdForIntent(Intent intent) {
		// First see if the intent specified the icon
		Drawable drawable;

		if (intent.hasExtra(IntentSelectorItem.EXTRA_INTENT_PICTURE_RESOURCE_ID)) {
			// The -1 default is never used here, since the extra's presence was just checked.
			drawable = mContext.getResources().getDrawable(intent.getIntExtra(IntentSelectorItem.EXTRA_INTENT_PICTURE_RESOURCE_ID, -1));
		} else {
			// Lookup the image from the package manager
			List<ResolveInfo> resolveList = mPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveList != null && resolveList.size() > 0) {
				ResolveInfo info = resolveList.get(0);
				drawable = info.loadIcon(mPackageManager);
			} else {
				resolveList = mPackageManager.queryIntentActivities(intent, 0);
				if (resolveList != null && resolveList.size() > 0) {
					ResolveInfo info = resolveList.get(0);
					drawable = info.loadIcon(mPackageManager);
				} else {
					throw new RuntimeException("Invalid intent. Intent: " + intent);
				}
			}
		}

		return drawable;
	}


	/**
	 * True when at least one activity matches the intent with no query flags.
	 */
	private boolean canHandleIntent(Context context, Intent intent){
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
		return resolveInfos.size() > 0;
	}


	/**
	 * Each call makes a new fragment holding this selector; the fragment reads the items only when
	 * its view is created.
	 */
	public IntentSelectorDialog getDialog() {
		IntentSelectorDialog intentSelectorDialog = new IntentSelectorDialog();
		intentSelectorDialog.setSelector(this);
		return intentSelectorDialog;
	}

	/**
	 * mSelector is set only through setSelector and not saved in the fragment's arguments, so it
	 * has to be set before onCreateView runs.
	 */
	public static class IntentSelectorDialog extends DialogFragment implements AdapterView.OnItemClickListener {

		private static final String LOG_TAG = "IntentSelectorDialog";

		private ListView mList;
		private IntentSelectorAdapter mIntentSelectorAdapter;
		private IntentSelector mSelector;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			// requestFeature must come before the dialog's content view is set, so it is called
			// here while the dialog is still empty.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// Register the dialog with the rage shake bug reporting tool
			RageShake.getInstance().registerDialog(dialog);

			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.fragment_intent_selector, container);

			mList = (ListView) view.findViewById(R.id.fragment_intent_selector_list);
			mIntentSelectorAdapter = new IntentSelectorAdapter(getActivity());
			mIntentSelectorAdapter.setItems(mSelector.getItems());
			mList.setAdapter(mIntentSelectorAdapter);
			mList.setOnItemClickListener(this);

			return view;
		}

		public void setSelector(IntentSelector selector) {
			mSelector = selector;
		}

		@Override
		public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
			// A position outside the adapter's range is logged and leaves the dialog open; a valid
			// tap dismisses the dialog even when the item is null.
			if(pos < mIntentSelectorAdapter.getCount() && pos >= 0) {
				IntentSelectorItem item = mIntentSelectorAdapter.getItem(pos);
				if(item != null) {
					item.getOnClickListener().onClick(view);
				}
				dismiss();
			} else {
				Log.w(LOG_TAG, "Invalid position selected: " + pos + " count:" + mIntentSelectorAdapter.getCount());
			}
		}
	}

	public static class IntentSelectorItem {

		/**
		 * Extra keys stored on the item's intent: the name is required, and the picture id, when
		 * present, takes priority over the package manager icon lookup.
		 */
		public static final String EXTRA_INTENT_PICTURE_RESOURCE_ID = "com.zalralix.telephony.uc.intent_selector_item_pic_res_id";
		public static final String EXTRA_INTENT_NAME = "com.zalralix.telephony.uc.intent_selector_item_name";

		private Intent mIntent;
		private View.OnClickListener mListener;
		private Drawable mDrawable;

		public IntentSelectorItem(Intent intent, View.OnClickListener listener) {
			mIntent = intent;
			mListener = listener;
			if (mIntent == null || !mIntent.hasExtra(EXTRA_INTENT_NAME)) {
				throw new IllegalArgumentException("Intent is missing a valid name");
			}
		}

		/**
		 * Writes the name and, when resId is positive, the picture id into the given intent before
		 * the check, so the check passes; a resId of 0 or below leaves the icon to the package
		 * manager lookup.
		 */
		public IntentSelectorItem(Intent intent, String name, int resId, View.OnClickListener listener) {
			intent.putExtra(EXTRA_INTENT_NAME, name);
			if (resId > 0) {
				intent.putExtra(EXTRA_INTENT_PICTURE_RESOURCE_ID, resId);
			}
			mIntent = intent;
			mListener = listener;
			if (mIntent == null || !mIntent.hasExtra(EXTRA_INTENT_NAME)) {
				throw new IllegalArgumentException("Intent is missing a valid name");
			}

		}


		/**
		 * Null until filterIntents fills it in, unless the caller set one beforehand.
		 */
		public Drawable getDrawable() {
			return mDrawable;
		}

		public void setDrawable(Drawable drawable) {
			mDrawable = drawable;
		}

		public Intent getIntent() {
			return mIntent;
		}

		public View.OnClickListener getOnClickListener() {
			return mListener;
		}
	}
}
