/*
 * Shows one marker on a Google Maps fragment at a latitude and longitude passed in the Intent.
 * onUCCreate checks the coordinates, then gets the GoogleMap from the layout's SupportMapFragment.
 * If no map is returned, it checks Google Play services, retries once and reports problems through
 * fail. Once a map is obtained, it adds a "Location" marker, jumps to zoom 10 and animates to zoom
 * 15.
 */
package com.zalralix.telephony.uc.activity.attachments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.UCFragmentActivity;
import com.zalralix.telephony.uc.logging.Log;

public class LocationActivity extends UCFragmentActivity {

    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE = "long";

    private static final String LOG_TAG = "LocationActivity";

    private LatLng mPosition;
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;

    @Override
    public void onUCCreate(Bundle savedInstanceState) {

        Intent thisIntent = getIntent();
        if (thisIntent==null) {
            Log.e(LOG_TAG, "Need an intent to view.");
            finish();
            return;
        }

        // -1 stands for a missing extra, and the check rejects only when both equal -1. For
        // example, lat=51.5 with no longitude extra passes and is shown with lng=-1.
        double lat = thisIntent.getDoubleExtra(KEY_LATITUDE, -1);
        double lng = thisIntent.getDoubleExtra(KEY_LONGITUDE, -1);

        if (lat==-1 && lng==-1) {
            Log.e(LOG_TAG, "No longitude/latitude to view.");
            finish();
            return;
        }

        mPosition = new LatLng(lat, lng);

        // The layout is inflated only after the coordinates pass, so an invalid Intent finishes
        // without building the map.
        setContentView(R.layout.map);

        mMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // getMap() can return null, for example when Google Play services is missing or out of
        // date.
        mMap = mMapFragment.getMap();
        if (mMap==null) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            Log.e(LOG_TAG, "Cannot load google map. Result code: "+resultCode);
            if (resultCode!=ConnectionResult.SUCCESS) {
                // On failure the activity is not finished: it stays open behind the error dialog.
                fail(resultCode);
                return;
            }

            // Play services are available, so try once more to get the map.
            mMap = mMapFragment.getMap();
            if (mMap==null) {
                fail(resultCode);
                return;
            }
        }

        mMap.addMarker(new MarkerOptions().position(mPosition).title("Location"));
        // The camera first jumps to zoom 10 at the position, then animates to zoom 15 over 2000 ms
        // with no completion callback.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, 10f));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15f), 2000, null);

        Log.d(LOG_TAG, "Loaded lat="+lat+" lng="+lng);
    }

    public void fail(int resultCode) {
        Log.e(LOG_TAG, "Failed with result code "+resultCode);
        // getErrorDialog returns null for codes it has no dialog for, including SUCCESS, which is
        // what the retry path passes. The generic alert below covers that case. The 1 is the
        // request code for any activity the dialog launches.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);
        if (dialog != null)
            dialog.show();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.error_getting_maps));
            builder.setCancelable(true);
            // A null listener means the OK button just dismisses the alert.
            builder.setPositiveButton(getString(R.string.ok), null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onUCResume() {

    }

    @Override
    protected void onUCPause() {

    }
}
