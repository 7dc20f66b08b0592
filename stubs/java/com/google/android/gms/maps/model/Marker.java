// Stand-in for Play services maps Marker (renderer): a marker on the stand-in map, kept in its list until removed.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.List;

public final class Marker {

    private final List<Marker> mMarkers;
    private final Runnable mOnChange;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    /** Made by GoogleMap.addMarker, which adds it to the map's list; onChange redraws the map. */
    public Marker(MarkerOptions options, List<Marker> markers, Runnable onChange) {
        mMarkers = markers;
        mOnChange = onChange;
        // The title and draggable flag from the options are dropped here, while the real marker
        // keeps both.
        mPosition = options.mPosition;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mOnChange.run();
    }

    public void remove() {
        mMarkers.remove(this);
        mOnChange.run();
    }

    /** The colour the map draws this marker in. */
    public int getColor() {
        return Color.HSVToColor(new float[] {mIcon.mHue, 1f, 0.9f});
    }
}
