/*
 * Hosts preferences inside a support-library fragment. onCreate builds a PreferenceManagerCompat,
 * onCreateView makes the ListView, and addPreferencesFromResource inflates XML into the manager's
 * screen. Binding the screen to the list needs both to exist. A resource added before
 * onActivityCreated is therefore bound there, and one added later is bound by a post to the main
 * thread. Hierarchy state is saved under PREFERENCES_TAG and restored after that first bind, and
 * stop, destroy and activity results are forwarded to the manager.
 */
package com.zalralix.telephony.uc.compat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalralix.telephony.uc.logging.Log;

/**
 * A support-library Fragment that shows a preference hierarchy from XML in a list, as the
 * framework's PreferenceFragment does, through PreferenceManagerCompat.
 */
public class PreferenceFragmentCompat extends Fragment {

    private static final String LOG_TAG = "PreferenceFragmentCompat";
    private static final String PREFERENCES_TAG = "android:preferences";
    /**
     * Handed to the PreferenceManagerCompat constructor; the manager's activity results come back
     * through onActivityResult.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManagerCompat mPreferenceManager;
    private ListView mList;
    /**
     * Set once the manager accepts a non-null screen, so that onActivityCreated knows there is
     * something to bind.
     */
    private boolean mHavePrefs;
    /**
     * True from onActivityCreated on; before that, adding preferences only sets mHavePrefs and the
     * bind waits for onActivityCreated.
     */
    private boolean mInitDone;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable, so a pending bind can be cancelled by identity in onDestroyView and in
     * addPreferencesFromResource.
     */
    private final Runnable mBindPreferences = new Runnable() {
        @Override
        public void run() {
            bindPreferences();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mPreferenceManager = new PreferenceManagerCompat(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so the fragment does not go on with a null
            // manager that every later lifecycle call would use.
            throw new IllegalStateException("Cannot create a PreferenceManager", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A <fragment> tag gives this view the tag's id, so the list is kept rather than looked up.
        mList = new ListView(getActivity());
        // Gives the list the framework list id, so it can be found as android.R.id.list.
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        // Set only after the direct bind above, so calls to addPreferencesFromResource from now on
        // post their own bind.
        mInitDone = true;
        if (savedInstanceState != null) {
            Bundle container = savedInstanceState.getBundle(PREFERENCES_TAG);
            PreferenceScreen screen = getPreferenceScreen();
            // Restoring needs a screen, which exists only if preferences were added before this
            // point; otherwise the saved bundle is ignored.
            if (container != null && screen != null) {
                screen.restoreHierarchyState(container);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mPreferenceManager.dispatchActivityStop();
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending bind, which would otherwise run after mList is cleared and only log a
        // warning.
        mHandler.removeCallbacks(mBindPreferences);
        mList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPreferenceManager.dispatchActivityDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            Bundle container = new Bundle();
            screen.saveHierarchyState(container);
            outState.putBundle(PREFERENCES_TAG, container);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPreferenceManager.dispatchActivityResult(requestCode, resultCode, data);
    }

    public PreferenceManagerCompat getPreferenceManager() {
        return mPreferenceManager;
    }

    private PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager.getPreferenceScreen();
    }

    /**
     * Inflates the XML hierarchy and adds it to the preferences shown.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // Passes the current screen as the root to inflate into, so a later resource adds to the
        // same hierarchy.
        PreferenceScreen screen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId, getPreferenceScreen());
        // A bind is arranged only when setPreferences returns true and the screen is non-null.
        if (mPreferenceManager.setPreferences(screen) && screen != null) {
            mHavePrefs = true;
            if (mInitDone) {
                // Removing before posting keeps at most one bind pending, however many resources
                // are added in a row.
                mHandler.removeCallbacks(mBindPreferences);
                mHandler.post(mBindPreferences);
            }
        }
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager.getManager().findPreference(key);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && mList != null) {
            screen.bind(mList);
        } else {
            Log.w(LOG_TAG, "Nothing to bind: screen " + screen + ", list " + mList);
        }
    }
}
