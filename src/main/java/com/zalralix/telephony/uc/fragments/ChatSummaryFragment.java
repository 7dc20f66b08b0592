/*
 * Shows a list of chat summaries that a support CursorLoader reads from the content provider's
 * chat-summary URI, and hands each loaded cursor to ChatLogSummaryAdapter with the current SIP
 * username from LoginManager. The host activity must implement OnChatSummaryFragmentListener,
 * because onAttach casts the activity to that type and stores it. List clicks and long clicks pass
 * the tapped summary to that listener. The loader starts in onCreateView and restarts on every
 * resume and on refreshList calls made while resumed, so the query runs again each time the
 * fragment comes back to the foreground.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.adapters.ChatLogSummaryAdapter;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.glow.im.ChatLogEntrySummary;
import com.zalralix.telephony.uc.logging.Log;

public class ChatSummaryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String LOG_TAG = "ChatSummaryFragment";
	public static final String FRAGMENT_PREFS = "ChatSummaryFragmentPreferences";
	/**
	 * The loader is registered with the activity's LoaderManager, not the fragment's, so this id
	 * must not clash with any other loader the host activity runs.
	 */
	private static final int LOADER_ID_CHAT_SUMMARY = 5;

	private OnChatSummaryFragmentListener mListener;
	private ListView mListView;
	private ChatLogSummaryAdapter mListAdapter;

	public ChatSummaryFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chatlog, container, false);
		mListView = (ListView) view.findViewById(R.id.fragment_chatlog_list);

		mListAdapter = new ChatLogSummaryAdapter(getActivity());
		mListView.setAdapter(mListAdapter);

		// If the activity already holds a loader with this id, initLoader reuses it and its last
		// cursor instead of querying again.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID_CHAT_SUMMARY, null, this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				ChatLogEntrySummary cles = (ChatLogEntrySummary) mListAdapter.getItem(index);
				// A null item means the adapter has no entry at this position, so the listener is
				// not called.
				if (cles == null) {
					Log.e(LOG_TAG, "Index " + index + " does not match a chat log.");
				}
				else {
					mListener.onChatSummaryItemClick(cles);
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
				boolean result = false;
				ChatLogEntrySummary cles = (ChatLogEntrySummary) mListAdapter.getItem(index);
				if (cles == null) {
					Log.e(LOG_TAG, "Index " + index + " does not match a chat log.");
				}
				else {
					mListener.onChatSummaryItemLongClick(cles);
					// Returning true consumes the long press, so only a matched entry blocks the
					// normal press handling.
					result = true;
				}
				return result;
			}
		});

		return view;
	}

	public void refreshList(){
		final FragmentActivity activity = getActivity();
		if (activity == null)
			return;
		// A paused fragment is skipped because onResume restarts the loader anyway; runOnUiThread
		// lets callers on any thread ask for a refresh.
		if(isResumed()) {
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					activity.getSupportLoaderManager().restartLoader(LOADER_ID_CHAT_SUMMARY, null, ChatSummaryFragment.this);
				}});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_CHAT_SUMMARY, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (OnChatSummaryFragmentListener) activity;
		}
		catch (ClassCastException ex) {
			throw new ClassCastException(
					"The activity " + activity.getLocalClassName() + " does not implement the fragment callbacks.");
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selection and arguments stay null, so the loader returns every row the URI yields, in
		// the provider's default order.
		String selection = null;
		String[] selectionArgs = null;
		return new CursorLoader(getActivity(), UCContentProvider.CONTENT_URI_CHAT_SUMMARY_ENTRIES_BY_NUMBER,
		                        null, selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.i(LOG_TAG, "Loaded chat summary list: " + cursor.getCount() + " entries.");
		final Activity activity = getActivity();
		// The swap is skipped once the fragment has no activity, because the adapter belongs to a
		// view that is gone.
		if (activity != null) {
			mListAdapter.swapCursor(cursor, LoginManager.getInstance().getSipUsername());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Swapping in null drops the adapter's hold on the cursor, which the loader closes when it
		// resets.
		mListAdapter.swapCursor(null, LoginManager.getInstance().getSipUsername());
	}

	public interface OnChatSummaryFragmentListener {
		public void onChatSummaryItemClick(ChatLogEntrySummary chatSummary);
		public void onChatSummaryItemLongClick(ChatLogEntrySummary chatSummary);
	}

}
