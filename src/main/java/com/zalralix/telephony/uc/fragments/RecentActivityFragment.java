/*
 * Shows recent call-log and chat summaries merged into one pull-to-refresh list. Two CursorLoaders
 * on the host activity's loader manager feed one shared adapter. Clicks and long clicks are
 * shifted past the list header and passed to the host activity by entry type; the activity must
 * implement the listener interface, which onAttach checks. Pulling to refresh forces the "GLOW_IM"
 * connection to reconnect, and the spinner stops on a local broadcast or after a timeout. onPause
 * records the highlighted-entry count, and loads finishing soon after onResume compare against it
 * to decide whether to scroll to the top.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.adapters.EventSummaryAdapter;
import com.zalralix.telephony.uc.calllogs.CallLogEntrySummary;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.contacts.EventSummary;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.glow.im.ChatLogEntrySummary;
import com.zalralix.telephony.uc.logging.Log;

import java.util.List;

public class RecentActivityFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String LOG_TAG = "RecentActivityFragment";
	/**
	 * These ids pick the query in onCreateLoader and the branch in onLoadFinished. The loaders
	 * live on the activity's support LoaderManager, not the fragment's, so the ids must not clash
	 * with other loaders that activity uses.
	 */
	public static final int LOADER_ID_RECENT_ACTIVITY_CALL_LOG = 400;
	public static final int LOADER_ID_RECENT_ACTIVITY_CHAT_LOG = 401;
	private static final int MINIMUM_REFRESH_DELAY = 500;
	/**
	 * 15 * 1000 = 15000 ms, the longest the refresh spinner stays up when no broadcast arrives.
	 */
	private static final int REFRESH_TIMEOUT_MS = 15*1000;
	private EventSummaryAdapter mListAdapter;
	private PullToRefreshListView mListView;
	private OnRecentActivityFragmentListener mListener;
	/**
	 * True for JUST_RESUMED_TIMEOUT_MS (1500 ms) after each onResume; only in that window does a
	 * rise in highlighted entries scroll the list to the top.
	 */
	private boolean mJustResumed=false;
	private static final int JUST_RESUMED_TIMEOUT_MS=1500;
	/**
	 * The number of adapter entries whose shouldAlert() is true, as of the last pause or the last
	 * finished load.
	 */
	private int mHighlightedItemsCount=0;
	private Handler mHandler;
	/**
	 * Each flag comes from the latest load of its loader. Both start false, so onNoRecentActivity
	 * fires only after both loaders have reported an empty cursor.
	 */
	private boolean mNoCalls = false;
	private boolean mNoMessages = false;
	/**
	 * Set when a pull starts and cleared by the receiver or the timeout; the timeout acts only
	 * while it is still set.
	 */
	private boolean mIsRefreshing = false;
	private Object mIsRefreshingLock = new Object();
	private long mRefreshStarted = 0;
	/**
	 * The host activity implements this; every list click and refresh event goes through it.
	 */
	public interface OnRecentActivityFragmentListener {
		void onRecentActivityCallLogSummaryItemClick(CallLogEntrySummary callLogEntry);
		void onRecentActivityCallLogSummaryItemLongClick(CallLogEntrySummary callLogEntry);
		void onRecentActivityChatSummaryItemClick(ChatLogEntrySummary chatLogEntry);
		void onRecentActivityChatSummaryItemLongClick(ChatLogEntrySummary chatLogEntry);
		void onNoRecentActivity();
		void onRecentActivityStartedRefresh();
		void onRecentActivityFinishedRefresh();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_recent_activity, container, false);
		mListView = (PullToRefreshListView) fragmentView.findViewById(R.id.fragment_recent_activity_list);
		mListView.getLoadingLayoutProxy().setLoadingDrawable(getActivity().getResources().getDrawable(R.drawable.spinner));
		mListAdapter = new EventSummaryAdapter(getActivity());
		// Automatic change notification is off, so onLoaderReset calls notifyDataSetChanged itself
		// after clearing.
		mListAdapter.setNotifyOnChange(false);
		mListView.setAdapter(mListAdapter);
		// initLoader reuses a loader that already exists with this id, or else builds one through
		// onCreateLoader; results arrive in onLoadFinished.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID_RECENT_ACTIVITY_CALL_LOG, null, this);
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID_RECENT_ACTIVITY_CHAT_LOG, null, this);
		mHandler = new Handler();
		mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// subtract 1 because we have the header
				int actualPosition = position - 1;
				// With the header at position 0, a tap on position 1 maps to adapter index 0; a
				// tap on the header gives -1 and falls to the log below.
				if(actualPosition >= 0 && actualPosition < mListAdapter.getCount()) {
					EventSummary eventSummary = (EventSummary) mListAdapter.getItem(actualPosition);
					if(eventSummary == null) {
						Log.e(LOG_TAG, "click Actual Index " + actualPosition + " does not match an event");
					} else if(eventSummary instanceof CallLogEntrySummary) {
						mListener.onRecentActivityCallLogSummaryItemClick((CallLogEntrySummary) eventSummary);
					} else if(eventSummary instanceof ChatLogEntrySummary) {
						mListener.onRecentActivityChatSummaryItemClick((ChatLogEntrySummary) eventSummary);
					} else {
						// A summary of any other subtype is a programming error, so it throws
						// instead of being ignored.
						throw new RuntimeException("Event: " + eventSummary + " has an unknown type: " + eventSummary.getClass().getName());
					}
				} else {
					Log.e(LOG_TAG, "onItemClick Index " + position);
				}
			}
		});
		mListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean handled = false;
				// subtract 1 because we have the header
				int actualPosition = position - 1;
				if(actualPosition >= 0 && actualPosition < mListAdapter.getCount()) {
					EventSummary eventSummary = (EventSummary) mListAdapter.getItem(actualPosition);
					if(eventSummary == null) {
						Log.e(LOG_TAG, "longClick Actual Index " + actualPosition + " does not match an event");
					} else {
						if(eventSummary instanceof CallLogEntrySummary) {
							mListener.onRecentActivityCallLogSummaryItemLongClick((CallLogEntrySummary) eventSummary);
						} else if(eventSummary instanceof ChatLogEntrySummary) {
							mListener.onRecentActivityChatSummaryItemLongClick((ChatLogEntrySummary) eventSummary);
						} else {
							throw new RuntimeException("Event: " + eventSummary + " has an unknown type: " + eventSummary.getClass().getName());
						}
						// Only a resolved entry consumes the long press; otherwise false is
						// returned and the list treats it as unhandled.
						handled = true;
					}
				} else {
					Log.e(LOG_TAG, "onItemLongClick Index " + position);
				}
				return handled;
			}
		});
		// Set a listener to be invoked when the list should be refreshed.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		    @Override
		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		        Log.d(LOG_TAG, "onRefresh...");
		        // Created on the UI thread, so the timeout runnable also runs there and can touch
		        // mListView.
		        final Handler timeoutHandler = new Handler();
		    	mIsRefreshing = true;

		    	IntentFilter filter = new IntentFilter("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_CONNECTED");
		    	filter.addAction("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_PERFORMING_SYNC");
				final BroadcastReceiver receiver = new BroadcastReceiver() {
				    @Override
				    public void onReceive(final Context context, final Intent intent) {
			    		// Either action ends the refresh; only the sync action also shows a toast.
			    		// The receiver unregisters itself, so one pull handles at most one
			    		// broadcast.
			    		mIsRefreshing = false;
		            	mListView.onRefreshComplete();
		                if ("com.zalralix.telephony.uc.connections.GlowConnection.GLOW_IM_PERFORMING_SYNC".equals(intent.getAction())) {
		                    Toast.makeText(UCApplication.getContext(), context.getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
		                }
				        LocalBroadcastManager.getInstance(UCApplication.getContext()).unregisterReceiver(this);
				    }
				};

				// this will cause our receiver to get an intent when our glow
				// connection authenticates
				LocalBroadcastManager.getInstance(UCApplication.getContext()).registerReceiver(receiver, filter);
				// force glow reconnect
				ConnectionManager.getInstance().getConnection("GLOW_IM").reconnect();
				// this will cause a PullToRefreshBase$State.RESET if the broadcast is never
				// sent from the above reconnect.
				timeoutHandler .postDelayed(new Runnable() {
			        @Override
			        public void run() {
		    			// If the receiver already ran, the flag is false and nothing happens;
		    			// otherwise the timeout unregisters the receiver so a late broadcast
		    			// cannot stop a later refresh.
		    			if (mIsRefreshing) {
						    LocalBroadcastManager.getInstance(UCApplication.getContext()).unregisterReceiver(receiver);
		    				mIsRefreshing = false;
		    				mListView.onRefreshComplete();
		    			}

					}
				}, REFRESH_TIMEOUT_MS);
		    }
		});
		
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			new Runnable() {
				@Override
				public void run(){
					synchronized(mIsRefreshingLock) {
                        mRefreshStarted = 0;
                    	mIsRefreshing = false;
					}
					mListener.onRecentActivityFinishedRefresh();
				}
			};
		}

		return fragmentView;
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saved here so the first load after resuming can tell whether new highlighted entries
		// appeared while paused.
		mHighlightedItemsCount = getHighlightedItemsCount();
	}
	@Override
	public void onResume() {
		super.onResume();
		// restartLoader discards the previous query and runs it again, so changes made while
		// paused show up.
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_RECENT_ACTIVITY_CALL_LOG, null, this);
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_RECENT_ACTIVITY_CHAT_LOG, null, this);
		mJustResumed=true;
		// Ends the just-resumed window after 1500 ms.
		mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mJustResumed=false;
					}
				}, JUST_RESUMED_TIMEOUT_MS);
	}
	/**
	 * Can be called from any thread. It does nothing while the fragment is detached or not
	 * resumed, and otherwise restarts both loaders on the UI thread.
	 */
	public void refreshList() {
		final FragmentActivity activity = getActivity();
		if(activity != null && isResumed())
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.getSupportLoaderManager().restartLoader(LOADER_ID_RECENT_ACTIVITY_CALL_LOG, null, RecentActivityFragment.this);
					activity.getSupportLoaderManager().restartLoader(LOADER_ID_RECENT_ACTIVITY_CHAT_LOG, null, RecentActivityFragment.this);
				}
			});
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here, with the activity's name in
			// the message.
			mListener = (OnRecentActivityFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("The activity " + activity.getLocalClassName() + " does not implement the fragment callbacks.");
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader;
		// Both loaders query the whole content URI with no projection, selection or sort order, so
		// filtering and ordering come from the provider.
		if(id == LOADER_ID_RECENT_ACTIVITY_CALL_LOG) {
			loader = new CursorLoader(
					getActivity(),
					UCContentProvider.CONTENT_URI_CALL_LOG_SUMMARY,
					null,
					null,
					null,
					null);
		} else if(id == LOADER_ID_RECENT_ACTIVITY_CHAT_LOG) {
			loader = new CursorLoader(
					getActivity(),
					UCContentProvider.CONTENT_URI_CHAT_SUMMARY_ENTRIES_BY_NUMBER,
					null,
					null,
					null,
					null);
		} else {
			// Any id other than the two constants is rejected.
			throw new RuntimeException("Unknown loader id " + id);
		}
		return loader;
	}
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 * Gets called whenever the cursor changes
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(loader.getId() == LOADER_ID_RECENT_ACTIVITY_CALL_LOG) {
			Log.i(LOG_TAG, "Loaded call log summary list: " + cursor.getCount() + " entries.");
			Activity activity = getActivity();
			if(activity != null && mListAdapter != null) {
				// The whole cursor is converted into summaries and handed to the adapter. This is
				// skipped while detached or before the adapter exists, but the empty flag below is
				// still updated.
				List<CallLogEntrySummary> count = CallLogEntrySummary.fromCursor(cursor);
				mListAdapter.addCallEvents(count);
			}
			mNoCalls  = (cursor.getCount() == 0);
		} else if(loader.getId() == LOADER_ID_RECENT_ACTIVITY_CHAT_LOG) {
			Log.i(LOG_TAG, "Loaded chat log summary list: " + cursor.getCount() + " entries.");
			Activity activity = getActivity();
			if(activity != null && mListAdapter != null) {
				List<ChatLogEntrySummary> count = ChatLogEntrySummary.fromCursor(cursor);
				mListAdapter.addChatEvents(count);
			}
			mNoMessages  = (cursor.getCount() == 0);
		}
		// Example: two highlighted entries were recorded on pause, and a load within 1.5 s of
		// resuming yields three, so the list jumps to the first row. Outside that window the count
		// is updated without scrolling.
		int newHighlightCount = getHighlightedItemsCount();
		if (mJustResumed && newHighlightCount > mHighlightedItemsCount) {
			mListView.getRefreshableView().setSelection(0);
		}
		mHighlightedItemsCount=newHighlightCount;
		// This fires on every load that finishes while both sources are empty, not just once.
		if(mNoCalls && mNoMessages) {
			mListener.onNoRecentActivity();
		}
	}
	/**
	 * Walks the whole adapter on each call and counts the summaries that report shouldAlert().
	 */
	private int getHighlightedItemsCount() {
		int count=0;
		for(int i=0; i<mListAdapter.getCount(); i++) {
			EventSummary summary = (EventSummary) mListAdapter.getItem(i);
			if(summary.shouldAlert()) {
				count++;
			}
		}
		return count;
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter is null if no view was ever created. After clear() it notifies explicitly
		// because automatic notification was turned off in onCreateView.
		if(mListAdapter != null) {
			mListAdapter.clear();
			mListAdapter.notifyDataSetChanged();
		}
	}
}
