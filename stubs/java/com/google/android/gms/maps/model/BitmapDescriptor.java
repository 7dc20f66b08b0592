// Stand-in for Play services maps BitmapDescriptor (renderer): a marker icon, kept as its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }
}
