package com.zalralix.telephony.uc.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.UCActionBarActivity;
import com.zalralix.telephony.uc.fragments.SmartCallFragment;

/**
 * Activity to host the smart calling fragment
 * 
 *
 */
@SuppressWarnings("deprecation")
public class SmartCallActivity extends UCActionBarActivity {
    private SmartCallFragment  mFragment;
    
    @Override
    protected void onUCCreate(Bundle savedInstanceState) {
        //for OS < Honeycomb...
        if(Build.VERSION.SDK_INT < 11) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.smartcall);
        
        mFragment  = (SmartCallFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment1);
    }
    
    @Override
    public void onBackPressed() {
        // Exit the activity once the fragment has verified its settings.
        mFragment.verifySettingsAndExit(new SmartCallFragment.OnExitCallback() {

            @Override
            public void onExit() {
                // Qualified super call, so the default back handling runs instead of re-entering
                // this override.
                SmartCallActivity.super.onBackPressed();
            }
        });
        
    }

    @Override
    protected void onUCResume() {
        //nothing to do
    }

    @Override
    protected void onUCPause() {
        //nothing to do
    }
}
