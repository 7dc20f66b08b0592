/*
 * Keeps a pager's fragments in two maps keyed by getItemId: one for live fragments and one for the
 * saved states of destroyed ones. ViewPager calls startUpdate, then instantiateItem and
 * destroyItem, which queue adds and removes in a single FragmentTransaction, and then
 * finishUpdate, which commits it at once. setPrimaryItem moves the menu and user-visible hints to
 * the current page. saveState and restoreState write both maps into a Bundle under keys made of
 * "s" or "f" followed by the id.
 */
package com.zalralix.telephony.uc.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A pager adapter of fragments that, like the support FragmentStatePagerAdapter, keeps only the
 * fragments near the current page and saves the state of the others. Fragments and saved states
 * are kept by {@link #getItemId(int)} rather than by position, so a page keeps its fragment when
 * pages are inserted, removed or moved, and a page reported as POSITION_NONE is dropped with its
 * state.
 */
public abstract class NewFragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    /**
     * Opened lazily by the first add or remove in an update, then committed and reset to null in
     * finishUpdate.
     */
    private FragmentTransaction mCurTransaction = null;

    private final Map<Long, Fragment> mFragments = new HashMap<Long, Fragment>();
    private final Map<Long, Fragment.SavedState> mSavedState = new HashMap<Long, Fragment.SavedState>();
    /**
     * The page whose fragment has its menu and visible hint turned on; null when there is none.
     */
    private Fragment mCurrentPrimaryItem = null;

    public NewFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Creates the fragment for a page that has none.
     */
    public abstract Fragment getItem(int position);

    /**
     * A stable id for the page at the position. By default the position itself.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * @return The fragment made for the page at the position, or null if it has none now.
     */
    public Object getExistingFragment(int position) {
        return mFragments.get(getItemId(position));
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            // Fragments are added to the container by its id, so a pager without an id cannot hold
            // them.
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long id = getItemId(position);
        Fragment fragment = mFragments.get(id);
        // A live fragment for the id is returned as it is, which lets a moved page keep its
        // fragment instead of getting a new one.
        if (fragment != null) {
            return fragment;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        Fragment.SavedState state = mSavedState.get(id);
        if (state != null) {
            // A page recreated after being destroyed gets back the state that destroyItem saved or
            // restoreState read from the bundle.
            fragment.setInitialSavedState(state);
        }
        // New pages start hidden; setPrimaryItem makes them visible when they become current.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(id, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // The id is found by identity in mFragments rather than from the position, because the
        // page may have moved; it is null if the fragment is not tracked, and then the fragment is
        // only removed.
        Long id = idOf(fragment);
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        if (id != null) {
            mFragments.remove(id);
            if (getItemPosition(object) == POSITION_NONE) {
                // The page is gone, so is its state.
                mSavedState.remove(id);
            } else if (fragment.isAdded()) {
                // A page that still exists keeps its state for the next instantiateItem; only a
                // fragment that is added can have its state saved.
                mSavedState.put(id, mFragmentManager.saveFragmentInstanceState(fragment));
            }
        }
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
        mCurTransaction.remove(fragment);
    }

    private Long idOf(Fragment fragment) {
        // A linear scan over the live fragments, comparing them by identity.
        for (Map.Entry<Long, Fragment> entry : mFragments.entrySet()) {
            if (entry.getValue() == fragment) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitNowAllowingStateLoss runs the adds and removes at once, so the fragments'
            // views exist for isViewFromObject, and it does not throw after the activity's state
            // has been saved.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        for (Map.Entry<Long, Fragment.SavedState> entry : mSavedState.entrySet()) {
            // Example: a saved state for id 7 goes under "s7" and a live fragment with id 7 under
            // "f7"; restoreState strips the first letter to parse the id back.
            state.putParcelable("s" + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Long, Fragment> entry : mFragments.entrySet()) {
            // Only fragments that are added can be put into the bundle through the
            // FragmentManager.
            if (entry.getValue().isAdded()) {
                mFragmentManager.putFragment(state, "f" + entry.getKey(), entry.getValue());
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        // The bundle's contents replace both maps entirely.
        mSavedState.clear();
        mFragments.clear();
        for (String key : bundle.keySet()) {
            // Keys must have the form saveState writes, a letter followed by the id;
            // Long.parseLong throws NumberFormatException for any other key.
            long id = Long.parseLong(key.substring(1));
            if (key.startsWith("s")) {
                mSavedState.put(id, (Fragment.SavedState) bundle.getParcelable(key));
            } else if (key.startsWith("f")) {
                Fragment fragment = mFragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    // Restored fragments start hidden until setPrimaryItem picks the current one.
                    fragment.setMenuVisibility(false);
                    mFragments.put(id, fragment);
                }
            }
        }
    }
}
