/*
 * Lists call log summaries from the app's content provider and reports taps and long-presses on
 * them to the host activity. Rows come from a CursorLoader held by the activity's loader manager;
 * each finished load swaps the new cursor into the list adapter, and a reset swaps in null. The
 * loader is started when the view is created and restarted on resume and whenever refreshList is
 * called, so the list re-queries the provider. Item clicks look up the entry through the adapter
 * and pass it to the listener set in onAttach.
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
import com.zalralix.telephony.uc.adapters.CallLogSummaryAdapter;
import com.zalralix.telephony.uc.calllogs.CallLogEntrySummary;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.logging.Log;

public class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView mListView;
    private CallLogSummaryAdapter mListAdapter;
    private OnCallLogFragmentListener mListener;

    public static final String FRAGMENT_PREFS = "CallLogFragmentPreferences";
    public static final int LOADER_ID_CALL_LOG_SUMMARY = 4;
    public static final String LOG_TAG = "CallLogFragment";

    public interface OnCallLogFragmentListener {
        public void onCallLogItemClick(CallLogEntrySummary log);
        public void onCallLogItemLongClick(CallLogEntrySummary log);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calllog, container, false);

        mListView = (ListView) view.findViewById(R.id.fragment_calllog_list);

        mListAdapter = new CallLogSummaryAdapter(getActivity());
        mListView.setAdapter(mListAdapter);

        Log.d(LOG_TAG, "initLoader in onCreateView");
        getActivity().getSupportLoaderManager().initLoader(0, null, this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps on positions that give no entry are logged and never reach the listener, so
                // the listener only ever gets a non-null entry.
                CallLogEntrySummary callLogEntry = (CallLogEntrySummary) mListAdapter.getItem(position);

                if (callLogEntry == null)
                    Log.e(LOG_TAG, "Index " + position + " does not match a call log.");
                else
                    mListener.onCallLogItemClick(callLogEntry);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                boolean consumed;
                CallLogEntrySummary callLogEntry = (CallLogEntrySummary) mListAdapter.getItem(position);

                if (callLogEntry == null) {
                    Log.e(LOG_TAG, "Index " + position + " does not match a call log.");
                    consumed = false;
                }
                else {
                    mListener.onCallLogItemLongClick(callLogEntry);
                    consumed = true;
                }

                // False for a position with no entry, so the long-press is reported as not
                // handled.
                return consumed;
            }

        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries every time the fragment resumes, so entries added while it was in the
        // background show up.
        getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_CALL_LOG_SUMMARY, null, this);
    }

    /**
     * Can be called from any thread: it is a no-op while the fragment is detached or not resumed,
     * and the restart itself is posted to the UI thread.
     */
    public void refreshList() {
        final FragmentActivity activity = getActivity();

        if (activity == null || !isResumed())
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getSupportLoaderManager().restartLoader(LOADER_ID_CALL_LOG_SUMMARY, null, CallLogFragment.this);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnCallLogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("The activity " + activity.getLocalClassName() + " does not implement the fragment callbacks.");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Queries the whole call log summary URI with no projection, selection or sort order, so
        // the provider decides the columns and row order.
        return new CursorLoader(getActivity(), UCContentProvider.CONTENT_URI_CALL_LOG_SUMMARY, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(LOG_TAG, "Loaded call log summary list: " + data.getCount() + " entries.");

        FragmentActivity activity = getActivity();

        // A load can finish after the activity or view has gone, so the cursor is only handed over
        // when both still exist.
        if (activity == null || mListAdapter == null)
            return;

        mListAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mListAdapter == null)
            return;

        // Swapping in null clears the adapter's cursor before the loader releases the old one, so
        // the list never reads a closed cursor.
        mListAdapter.swapCursor(null);
    }
}
