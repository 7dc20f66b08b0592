/*
 * Shows a fixed series of help pages in a ViewPager, one TutorialFragment per entry in mIndex. The
 * inner adapter builds each page from its position, the total page count and its mIndex entry.
 * Fragments can call gotoBeginning to scroll back to the first page. onProntoClick, a view click
 * handler, closes the tutorial.
 */
package com.zalralix.telephony.uc.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.fragments.TutorialFragment;

/**
 * Shows a set of help images and explanation
 */
public class TutorialActivity extends UCFragmentActivity implements TutorialFragment.TutorialFragmentCallback {
    private ViewPager                        mPager;
    private TutorialFragmentStatePagerAdapter  mAdapter;
    /**
     * Each entry becomes one page, and the entry is passed to that page's fragment, so this array
     * alone sets how many pages there are and what each one shows.
     */
    private String[]                         mIndex = new String[] { "1_1", "3_3", "4" };
    
    @Override
    protected void onUCCreate(Bundle savedInstanceState) {
        //disable the title bar on < honeycomb
        if(Build.VERSION.SDK_INT < 11) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.tutorial);
        
        mAdapter = new TutorialFragmentStatePagerAdapter(getSupportFragmentManager());
        mPager   = (ViewPager) findViewById(R.id.tutorial_pager);
        
        mPager.setAdapter(mAdapter);
        // With three pages and a limit of two on each side of the current page, all pages stay in
        // memory once they have been created.
        mPager.setOffscreenPageLimit(2);
    }
    
    public void jumpToPage(int pageNumber) {
        // The true argument makes the pager scroll smoothly to the page instead of jumping there.
        mPager.setCurrentItem(pageNumber, true);
    }
    
    @Override
    public void onUCPause() {
        
    }

    @Override
    public void onUCResume() {
        
    }
    
    /**
     * Click handler that closes the tutorial
     * 
     * @param view
     */
    public void onProntoClick(View view) {
        finish();
    }
    
    @Override
    public void gotoBeginning() {
        jumpToPage(0);
    }
    
    /**
     * Determines how many fragments, and what to put in each one
     *
     */
    private class TutorialFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        public TutorialFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mIndex.length;
        }
        
        @Override
        public String getPageTitle(int pos) {
            return getString(R.string.settings_tutorial);
        }
        
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_UNCHANGED tells the pager to keep its existing fragments when the
            // data set changes, which fits because mIndex never changes.
            return POSITION_UNCHANGED;
        }
        
        @Override
        public Fragment getItem(int position) {
            TutorialFragment tf = TutorialFragment.newInstance(position, mIndex.length, mIndex[position]);
            return tf;
        }
    }
}
