/*
 * Lets the user choose a point on a map and returns its latitude and longitude to the calling
 * activity. On creation it seeds a highlighted marker from the last cached GPS or network fix. It
 * then loads the map, showing an error dialog that finishes the activity if loading fails, and
 * subscribes to fine location updates. Those updates keep moving the marker until the user taps or
 * long-presses the map. Every path that adds a marker goes through setSelectedMarker, which keeps
 * one selected marker, while mUserPicked stops live fixes from overriding a manual choice. Updates
 * are requested again on resume and removed on pause, and the save menu item reports the marker's
 * position.
 */
package com.zalralix.telephony.uc.activity.attachments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.UCActionBarActivity;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.uielements.SpinnerOverlay;

/**
 * Registers itself as the location listener and as the map's click, long-click, marker-click and
 * drag listener, so all input ends up acting on the same mSelectedMarker field.
 */
public class LocationPickerActivity extends UCActionBarActivity implements LocationListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMapClickListener {

    private static final String LOG_TAG = "LocationPickerActivity";

    /**
     * Result keys for the two coordinates, put as doubles; they are only added when a marker
     * exists at save time, so callers must handle their absence.
     */
    public static final String EXTRA_RESULT_LATITUDE = "com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity.EXTRA_RESULT_LATITUDE";
    public static final String EXTRA_RESULT_LONGITUDE = "com.zalralix.telephony.uc.activity.attachments.LocationPickerActivity.EXTRA_RESULT_LONGITUDE";

    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;

    private LocationManager mLocationManager;
    private SpinnerOverlay mLoadingMessage;

    /**
     * The marker whose position is returned on save; it is shown in azure while selected, and
     * selecting a different one removes the old one from the map.
     */
    private Marker mSelectedMarker = null;
    /**
     * Set when the user taps or long-presses the map and never cleared; from then on
     * onLocationChanged no longer moves the marker or the camera.
     */
    private boolean mUserPicked = false;

    @Override
    protected void onUCCreate(Bundle savedInstanceState) {
        // On API levels below 11 the window title bar is removed; this must happen before
        // setContentView further down.
        if (Build.VERSION.SDK_INT < 11) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Intent i = getIntent();
        if (i == null) {
            Log.e(LOG_TAG, "Need an intent to select.");
            finish();

        } else {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (mLocationManager == null) {
                Log.e(LOG_TAG, "No location manager.");
                fail(-1, false);

            } else {

                // The GPS cache is read first and the network cache only when it holds nothing;
                // either result just seeds the initial marker and camera until live fixes arrive.
                Location cached = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (cached == null) {
                    Log.w(LOG_TAG, "Cannot get last known location from GPS cache, trying network...");
                    cached = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (cached == null) {
                        Log.w(LOG_TAG, "Cannot get last known location from network cache");
                    }
                }

                setContentView(R.layout.location_picker);

                mLoadingMessage = (SpinnerOverlay) findViewById(R.id.loading_overlay);
                mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_location_map);
                // getMap can return null when the map cannot be created, which the block below
                // checks against the Google Play services status.
                mMap = mMapFragment.getMap();

                if (mMap == null) {
                    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    Log.e(LOG_TAG, "Cannot load google map. Result code: " + resultCode);
                    // If the result is not SUCCESS then we show a dialog (if the
                    // issue is resolvable by the user), else we fail
                    if (resultCode != ConnectionResult.SUCCESS) {
                        fail(resultCode, true);
                        return;
                    } else {
                        // Services report SUCCESS, so the map is fetched once more; a second null
                        // still ends in fail.
                        mMap = mMapFragment.getMap();
                        if (mMap == null) {
                            fail(resultCode, true);
                            return;
                        }
                    }
                }

                mMap.setOnMapLongClickListener(this);
                mMap.setOnMapClickListener(this);
                mMap.setOnMarkerClickListener(this);
                mMap.setOnMarkerDragListener(this);

                // The cached fix becomes the selected azure marker titled Cached; it is not
                // draggable, and a later tap moves this same marker instead of creating a
                // draggable one.
                if (cached != null) {
                    LatLng coord = new LatLng(cached.getLatitude(), cached.getLongitude());
                    Marker marker = mMap
                            .addMarker(new MarkerOptions().title("Cached").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                                    .position(coord));
                    setSelectedMarker(marker);

                    // With a fix the camera centres on it at zoom level 13; without one it keeps
                    // its default target and only zooms in by one level.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, 13.0f));
                } else {
                    mMap.moveCamera(CameraUpdateFactory.zoomBy(1.0f));
                }

                // The searching spinner stays up until the first onLocationChanged callback hides
                // it.
                mLoadingMessage.show(R.string.chat_msg_location_searching);

                // Get location from GPS
                Criteria req = new Criteria();
                // Fine accuracy at high power lets the manager choose the provider; minTime 0 and
                // minDistance 100 mean fixes are delivered as often as available but only after
                // the device moves at least 100 metres.
                req.setAccuracy(Criteria.ACCURACY_FINE);
                req.setPowerRequirement(Criteria.POWER_HIGH);
                try {
                    mLocationManager.requestLocationUpdates(0L, 100f, req, this, null);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cannot requestLocationUpdates: " + e);
                    fail(-1, false);
                }
                // The update request above stays in place; the toast only tells the user that GPS
                // is switched off.
                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(this, getString(R.string.chat_msg_location_gps_disabled), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows an error dialog and finishes the activity once it is dismissed. Play services errors
     * get the library's resolution dialog (request code 1) when one exists; every other case,
     * including resultCode -1, falls back to a cancelable generic maps error alert with an OK
     * button.
     */
    public void fail(int resultCode, boolean fromGooglePlayServices) {
        Dialog dialog = null;
        if (fromGooglePlayServices) {
            // This will show a dialog if the resultCode is resolvable, else it
            // will return null
            dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);
        }
        if (dialog != null) {
            dialog.show();
        } else {

            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setMessage(getString(R.string.error_getting_maps));
            d.setCancelable(true);
            d.setPositiveButton(getString(R.string.ok), null);
            dialog = d.create();
            dialog.show();
        }

        // A dismiss listener also fires after a cancel, so the OK button, the back key and the
        // Play services dialog all end the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LocationPickerActivity.this.finish();
            }
        });
    }

    @Override
    protected void onUCResume() {
        // Skipped when creation stopped early and left no map or manager; the same criteria as in
        // onUCCreate are used, and a failure here is only logged rather than closing the activity.
        if (mLocationManager != null && mMap != null) {
            Criteria req = new Criteria();
            req.setAccuracy(Criteria.ACCURACY_FINE);
            req.setPowerRequirement(Criteria.POWER_HIGH);
            try {
                mLocationManager.requestLocationUpdates(0L, 100f, req, this, null);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot requestLocationUpdates: " + e);
            }
        }
    }

    @Override
    protected void onUCPause() {
        if (mLocationManager != null) {
            // Removing updates on pause stops location use while the activity is in the
            // background; onUCResume registers them again.
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The spinner is hidden on every fix, even after a manual pick, but the marker and camera
        // only follow fixes until mUserPicked is set.
        mLoadingMessage.hide();
        if (mUserPicked) {
            return;
        }
        Log.d(LOG_TAG, "Adding marker at: " + location.getLatitude() + ", " + location.getLongitude());
        LatLng coord = new LatLng(location.getLatitude(), location.getLongitude());
        // An existing marker, cached or from an earlier fix, is moved; otherwise a new one titled
        // with the provider name is created and selected.
        if (mSelectedMarker != null) {
            mSelectedMarker.setPosition(coord);
        } else {
            setSelectedMarker(mMap.addMarker(new MarkerOptions().position(coord).title(location.getProvider())));
        }
        mMap.animateCamera(CameraUpdateFactory.newLatLng(coord), 500, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_cancel_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        // Cancel finishes with RESULT_OK and an empty intent, so the caller can only tell it apart
        // by the missing coordinate extras.
        if (item.getItemId() == R.id.action_cancel) {
            Intent i = new Intent();
            setResult(Activity.RESULT_OK, i);
            finish();
        } else if (item.getItemId() == R.id.action_save) {
            Intent i = new Intent();
            // With no marker, save also returns an intent without coordinates.
            if (mSelectedMarker != null ) {
                i.putExtra(EXTRA_RESULT_LATITUDE, mSelectedMarker.getPosition().latitude);
                i.putExtra(EXTRA_RESULT_LONGITUDE, mSelectedMarker.getPosition().longitude);
            }
            setResult(Activity.RESULT_OK, i);
            finish();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only GPS being switched off is reported; other providers are ignored.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            Toast.makeText(this, getString(R.string.chat_msg_location_gps_disabled), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * A long-press and a plain tap both go through addMarker, so the two gestures behave the same.
     */
    @Override
    public void onMapLongClick(LatLng point) {
        addMarker(point);
    }

    @Override
    public void onMapClick(LatLng point) {
        addMarker(point);
    }

    /**
     * Marks the choice as manual, then moves the selected marker if there is one (it keeps its
     * title and draggability) or else creates a draggable one, and centres the camera on the
     * point.
     */
    private void addMarker(LatLng point) {
        Log.d(LOG_TAG, "Setting user marker at: " + point.latitude + ", " + point.longitude);
        mUserPicked = true;
        if (mSelectedMarker != null) {
            mSelectedMarker.setPosition(point);
        } else {
            setSelectedMarker(mMap.addMarker(new MarkerOptions().position(point).draggable(true).title("User defined")));
        }
        mMap.animateCamera(CameraUpdateFactory.newLatLng(point), 500, null);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        setSelectedMarker(marker);
        return true;
    }

    /**
     * Swaps the selection: a different previous marker is reset to the default red hue and removed
     * from the map, so only one marker added here stays visible, while selecting the current
     * marker again just reapplies azure. The argument must be non-null because it is dereferenced
     * below.
     */
    private void setSelectedMarker(Marker marker) {
        if (mSelectedMarker != null && !mSelectedMarker.equals(marker)) {
            // Reset the marker to red
            mSelectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(0.0f));
            mSelectedMarker.remove();
        }
        mSelectedMarker = marker;
        mSelectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // After a drag the camera recentres on the drop point; since only the selected marker
        // remains on the map, save returns this new position.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 500, null);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }
}
