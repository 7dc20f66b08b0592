/*
 * Obtains one latitude and longitude fix for a listener by trying sources in turn: live GPS
 * updates, then network updates, then the last known GPS or network location. requestLocation
 * starts with GPS, and each source gets a main-looper timeout that calls run(). A timeout, a
 * disabled or out-of-service provider, or a negative accuracy is reported through onFailed, which
 * moves on to the next source via next(). On each switch finish() cancels the timer and the
 * location updates. The busy flag is cleared and onLocationObtainFailed called only when the chain
 * runs out or the request is cancelled. Success and final failure both send a timing event
 * measured from the first request.
 */
package com.zalralix.telephony.uc.glow.im.attachments;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;

public class LocationObtainer implements LocationListener, Runnable {

    private static final String LOG_TAG = "LocationObtainer";

    /**
     * Codes passed to the listener's onFailed together with the failing source; each reports one
     * step of the chain, not the end of the request.
     */
    public static final int CODE_PROVIDER_DISABLED = 1;
    public static final int CODE_TIMEOUT = 2;
    public static final int CODE_POOR_ACCURACY = 3;
    public static final int CODE_OUT_OF_SERVICE = 4;
    public static final int CODE_STOPPED = 5;
    public static final int CODE_DEVICE_NOT_SUPPORTED = 6;

    /**
     * Wait before run() fires for each source: 30 s for GPS, 10 s for network, and 5 s for CACHED
     * or any other source.
     */
    private static final int GPS_TIMEOUT_MS = 30000;
    private static final int NETWORK_TIMEOUT_MS = 10000;
    private static final int DEFAULT_TIMEOUT_MS = 5000;

    public static enum Source { UNKNOWN, NETWORK, GPS, CACHED };

    private Context mContext;
    private Handler mHandler;
    private Source mSource = Source.UNKNOWN;
    /**
     * True from requestLocation until a success or a finish(true); while set, further
     * requestLocation calls are ignored.
     */
    private boolean mRequesting = false;
    /**
     * System.nanoTime() taken at requestLocation; both timing reports measure from it.
     */
    private long mInitialRequestNs = 0;

    /**
     * onFailed can fire several times per request, once per failed step; onLocationObtained or
     * onLocationObtainFailed ends the request.
     */
    public interface LocationObtainerListener {
        void onLocationObtained(double latitude, double longitude);
        void onLocationObtainFailed();
        void onFailed(Source source, int code);
    }

    private LocationObtainerListener mLocationObtainerListener;

    public LocationObtainer(Context context) {
        mContext = context;
        // Bound to the main looper, so the timeout in run() always executes on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public Source getSource() {
        return mSource;
    }

    /**
     * Stops the current source without reporting failure and starts the given one; the busy flag,
     * listener and start time are kept.
     */
    public void swapToSource(Source source) {
        finish(false);
        request(source);
    }

    /**
     * Advances along GPS, NETWORK and CACHED; from CACHED there is no next source, so this ends
     * the request with onLocationObtainFailed.
     */
    public void swapToNextSource() {
        finish(false);
        next(mSource);
    }

    /**
     * Cancelling counts as failure: the listener receives onLocationObtainFailed and the busy flag
     * is cleared.
     */
    public void cancelRequest() {
        finish(true);
    }

    public void requestLocation(LocationObtainerListener l) {
        if(mRequesting) {
            Log.d(LOG_TAG, "Already requesting a location...");
        }
        else {
            mRequesting = true;
            mLocationObtainerListener = l;
            mInitialRequestNs = System.nanoTime();

            request(Source.GPS);
        }
    }

    private void request(Source source) {
        Log.d(LOG_TAG, "request using " + source);
        mSource = source;

        int timeout = DEFAULT_TIMEOUT_MS;
        String provider = null;

        // CACHED and UNKNOWN have no provider to subscribe to and keep the 5 s default timeout.
        switch(source) {
            case NETWORK:
                timeout = NETWORK_TIMEOUT_MS;
                provider = LocationManager.NETWORK_PROVIDER;
                break;
            case GPS:
                timeout = GPS_TIMEOUT_MS;
                provider = LocationManager.GPS_PROVIDER;
                break;
            default:
                timeout = DEFAULT_TIMEOUT_MS;
                break;
        }

        LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Log.e(LOG_TAG, "No location manager.");
            onFailed(mSource, CODE_DEVICE_NOT_SUPPORTED);
            finish(true);
        }
        else {
            // Any pending timeout is removed before a new one is posted, so only one timer is
            // outstanding.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, timeout);

            // if there's a specific provider to query, query it
            if (provider != null) {
                // With a minimum time and distance of zero, the first update delivered to
                // onLocationChanged can settle the request.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
            // otherwise if it's checking the cache, use the last known location
            else if (source == Source.CACHED) {
                // The GPS cache is preferred and the network cache is the fallback; a usable hit
                // finishes at once, and finish() in onSuccess removes the timer posted above.
                Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnown == null) {
                    Log.d(LOG_TAG, "CACHED: Cannot get GPS cache, trying network...");
                    lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (lastKnown != null) {
                    onSuccess(Source.CACHED, lastKnown);
                }
                else {
                    // With no cached fix, next() finds no source after CACHED and ends the request
                    // with failure.
                    onFailed(Source.CACHED, CODE_OUT_OF_SERVICE);
                }
            }
            else {
                Log.e(LOG_TAG, "Unknown source " + source + " - cannot make request.");
                finish(true);
            }
        }
    }

    private void onSuccess(Source source, Location loc) {
        Log.d(LOG_TAG, "onSuccess " +
            "ACC:" + loc.getAccuracy() +
            " LAT:" + loc.getLatitude() +
            " LNG:" + loc.getLongitude() +
            " PROVIDER:" + loc.getProvider());

        // A negative accuracy is treated as unusable and reported as CODE_POOR_ACCURACY.
        if (loc.getAccuracy() < 0) {
            Log.e(LOG_TAG, "Got location but poor accuracy, discarding. Source=" + source);
            onFailed(source, CODE_POOR_ACCURACY);

            // continue on, swap to the next source if possible
            next(source);
        }
        else {
            Log.i(LOG_TAG, "Obtained location lat:" + loc.getLatitude() + " lng:" + loc.getLongitude());
            // Elapsed nanoseconds become milliseconds; 2,500,000,000 ns / 1000 / 1000 gives 2500
            // ms.
            long timeMs = (System.nanoTime() - mInitialRequestNs) / 1000 / 1000;
            EasyTrackerUtils.sendTiming(mContext, "Chat", "Find location", "Success. Provider:" + loc.getProvider(), timeMs);
            mLocationObtainerListener.onLocationObtained(loc.getLatitude(), loc.getLongitude());
            // finish(false) stops the timer and updates without a failure callback, and the flag
            // is then cleared so a new request can start.
            finish(false);
            mRequesting = false;
        }
    }

    private void onFailed(Source source, int code) {
        Log.e(LOG_TAG, "onFailed " + source + " code: " + code);
        mLocationObtainerListener.onFailed(source, code);

        // check to see if it's possible to continue
        next(source);
    }

    /**
     * Tears down the current source before switching; a null next source (after CACHED or UNKNOWN)
     * ends the request with failure.
     */
    private void next(Source source) {
        finish(false);

        Source nextSource = getNextSource(source);
        if (nextSource != null) {
            request(nextSource);
        }
        else {
            finish(true);
        }
    }

    private Source getNextSource(Source source) {
        Source nextSource = null;

        switch(source) {
            case NETWORK:
                nextSource = Source.CACHED;
                break;
            case GPS:
                nextSource = Source.NETWORK;
                break;
            default:
                nextSource = null;
                break;
        }

        return nextSource;
    }

    /**
     * Returns the source swapToNextSource would switch to from the current one, or null at CACHED
     * or UNKNOWN.
     */
    public Source getNextSource() {
        return getNextSource(mSource);
    }

    /**
     * Runs on every switch: it cancels the timer and removes this listener's location updates, and
     * only with invokeFail true does it end the request and notify failure.
     */
    private void finish(boolean invokeFail) {
        mHandler.removeCallbacks(this);

        LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        if (invokeFail) {
            mRequesting = false;
            Log.e(LOG_TAG, "onLocationObtainFailed()");
            long timeMs = (System.nanoTime() - mInitialRequestNs) / 1000 / 1000;
            EasyTrackerUtils.sendTiming(mContext, "Chat", "Find location", "Fail.", timeMs);
            mLocationObtainerListener.onLocationObtainFailed();
        }
    }

    // ------------------------- //
    // LocationListener Methods
    // ------------------------- //

    @Override
    public void onLocationChanged(Location loc) {
        Log.d(LOG_TAG, "onLocationChanged " +
            "ACC:" + loc.getAccuracy() +
            " LAT:" + loc.getLatitude() +
            " LNG:" + loc.getLongitude() +
                " PROVIDER:" + loc.getProvider());

        // Fixes from providers other than GPS and network are tagged UNKNOWN and are still
        // accepted if their accuracy is not negative.
        Source source = Source.UNKNOWN;

        if (LocationManager.GPS_PROVIDER.equals(loc.getProvider())) {
            source = Source.GPS;
        }
        else if (LocationManager.NETWORK_PROVIDER.equals(loc.getProvider())) {
            source = Source.NETWORK;
        }

        onSuccess(source, loc);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(LOG_TAG, "onProviderDisabled " + provider);
        // Reports whichever provider was disabled, not only the one being queried, and onFailed
        // advances from that provider's place in the chain.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            onFailed(Source.GPS, CODE_PROVIDER_DISABLED);
        }
        else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            onFailed(Source.NETWORK, CODE_PROVIDER_DISABLED);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(LOG_TAG, "onProviderEnabled " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(LOG_TAG, "onStatusChanged " + provider + " STATUS: " + status);

        // Only OUT_OF_SERVICE counts as a failure; other statuses are just logged.
        if (status == LocationProvider.OUT_OF_SERVICE) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                onFailed(Source.GPS, CODE_OUT_OF_SERVICE);
            }
            else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                onFailed(Source.NETWORK, CODE_OUT_OF_SERVICE);
            }
        }
    }

    @Override
    public void run() {
        // The current source timed out: report CODE_TIMEOUT, and onFailed moves to the next
        // source.
        Log.d(LOG_TAG, "Timeout expired for " + getSource());
        onFailed(getSource(), CODE_TIMEOUT);
   }
}
