/*
 * The test enables a simulated GPS provider with a fix, opens LocationPickerActivity, then feeds
 * it a live fix and two map taps and saves. It checks that the result holds the coordinates of the
 * last tap. A second picker, opened with GPS off and no last known fix, saves with RESULT_OK but
 * puts no latitude extra in the result. The helper fix builds the timestamped GPS Locations both
 * cases use.
 */
package com.zalralix.telephony.uc.activity.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 10, sending a location: the picker returns the point the user set on the map. */
@RunWith(AppTestRunner.class)
public class LocationPickerActivityTest {

    @Test
    public void savesThePointTheUserSetAndNothingWithoutAMarker() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This fix becomes the provider's last known location, which is available to the picker as
        // soon as it opens.
        shadowOf(locations).simulateLocation(fix(1.29, 103.85));

        // A cached fix and a live one place the marker; the user's taps then move that one marker.
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, new Intent()).setup().get();
        // The live fix is delivered by calling the listener method directly, not through the
        // location manager.
        picker.onLocationChanged(fix(1.30, 103.86));
        picker.onMapClick(new LatLng(51.5, -0.12));
        // A long press comes after a plain tap, and the result shows that the later of the two
        // moves the marker: 48.85, 2.35.
        picker.onMapLongClick(new LatLng(48.85, 2.35));
        shadowOf(picker).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The extras are read with a default of 0 and compared within 1e-9.
        assertEquals(48.85, result.getDoubleExtra(LocationPickerActivity.EXTRA_RESULT_LATITUDE, 0), 1e-9);
        assertEquals(2.35, result.getDoubleExtra(LocationPickerActivity.EXTRA_RESULT_LONGITUDE, 0), 1e-9);

        // With no fix and no tap, saving returns no coordinates, just as cancelling does.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Clearing the cached fix and turning the provider off leave the second picker nothing to
        // place a marker from.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        LocationPickerActivity empty = Robolectric.buildActivity(LocationPickerActivity.class, new Intent()).setup().get();
        shadowOf(empty).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());
        assertFalse(shadowOf(empty).getResultIntent().hasExtra(LocationPickerActivity.EXTRA_RESULT_LATITUDE));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A Location's time is 0 unless set, so each fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
