// Stand-in for Play services maps GoogleMap (renderer): keeps its markers and camera, and turns taps on its plain view into map positions.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final List<Marker> mMarkers = new ArrayList<Marker>();
    LatLng mTarget = new LatLng(0, 0);
    float mZoom = 2f;
    OnMapClickListener mOnMapClickListener;
    OnMapLongClickListener mOnMapLongClickListener;
    OnMarkerClickListener mOnMarkerClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;
    private final Runnable mOnChange;

    GoogleMap(Runnable onChange) {
        mOnChange = onChange;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mOnChange);
        mMarkers.add(marker);
        mOnChange.run();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mTarget != null) {
            mTarget = update.mTarget;
        }
        mZoom = Math.max(0f, Math.min(21f, (update.mZoom != null ? update.mZoom : mZoom) + update.mZoomBy));
        mOnChange.run();
    }

    /** There is no animation: the camera moves at once and the callback, if any, finishes. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        // Stored but never called, since this stub has no marker dragging, unlike the real map,
        // which reports drags of draggable markers.
        mOnMarkerDragListener = listener;
    }
}
