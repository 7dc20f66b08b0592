// Stand-in for Play services maps SupportMapFragment (renderer): a plain view with the markers as dots, no tiles; taps become map clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

    private MapView mView;
    private final GoogleMap mMap = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            if (mView != null) {
                mView.invalidate();
            }
        }
    });

    public final GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new MapView(inflater.getContext());
        return mView;
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    /** Web Mercator around the camera target: screen pixels to and from positions. */
    private class MapView extends View {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector mGestures;

        MapView(Context context) {
            super(context);
            setBackgroundColor(0xFFE8E4D8);
            mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    Marker marker = markerAt(e.getX(), e.getY());
                    if (marker != null && mMap.mOnMarkerClickListener != null && mMap.mOnMarkerClickListener.onMarkerClick(marker)) {
                        return true;
                    }
                    // A tap on a marker whose listener returns false, or that has no listener,
                    // also becomes a map click here; the real map instead centres on the marker
                    // and opens its info window.
                    if (mMap.mOnMapClickListener != null) {
                        mMap.mOnMapClickListener.onMapClick(toLatLng(e.getX(), e.getY()));
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (mMap.mOnMapLongClickListener != null) {
                        mMap.mOnMapLongClickListener.onMapLongClick(toLatLng(e.getX(), e.getY()));
                    }
                }
            });
        }

        private double worldSize() {
            return 256 * Math.pow(2, mMap.mZoom) * getResources().getDisplayMetrics().density;
        }

        private double worldX(LatLng p) {
            return (p.longitude + 180) / 360 * worldSize();
        }

        private double worldY(LatLng p) {
            double sin = Math.sin(Math.toRadians(p.latitude));
            sin = Math.max(-0.9999, Math.min(0.9999, sin));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
        }

        LatLng toLatLng(float x, float y) {
            double size = worldSize();
            double wx = worldX(mMap.mTarget) + x - getWidth() / 2.0;
            double wy = worldY(mMap.mTarget) + y - getHeight() / 2.0;
            double lng = wx / size * 360 - 180;
            lng = ((lng + 180) % 360 + 360) % 360 - 180;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * wy / size)));
            return new LatLng(lat, lng);
        }

        private float screenX(LatLng p) {
            return (float) (worldX(p) - worldX(mMap.mTarget) + getWidth() / 2.0);
        }

        private float screenY(LatLng p) {
            return (float) (worldY(p) - worldY(mMap.mTarget) + getHeight() / 2.0);
        }

        private Marker markerAt(float x, float y) {
            float radius = 24 * getResources().getDisplayMetrics().density;
            for (Marker marker : mMap.mMarkers) {
                if (Math.hypot(screenX(marker.getPosition()) - x, screenY(marker.getPosition()) - y) < radius) {
                    return marker;
                }
            }
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only taps and long presses are handled, so drags and pinches neither pan nor zoom
            // this map, unlike the real one.
            return mGestures.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = 8 * getResources().getDisplayMetrics().density;
            for (Marker marker : mMap.mMarkers) {
                mPaint.setColor(marker.getColor());
                canvas.drawCircle(screenX(marker.getPosition()), screenY(marker.getPosition()), radius, mPaint);
            }
            mPaint.setColor(Color.DKGRAY);
            mPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
            // The real map draws no such text; this stub writes the camera target and zoom in the
            // corner.
            canvas.drawText(String.format("%.5f, %.5f  zoom %.0f", mMap.mTarget.latitude, mMap.mTarget.longitude, mMap.mZoom), radius, getHeight() - radius, mPaint);
        }
    }
}
