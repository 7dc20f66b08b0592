/*
 * Shows a location attachment as a thumbnail image that the image loader produces for a
 * "geo:lat,lng" uri, or as a line of text when the coordinates can't be read. Coordinates come
 * from the "latitude"/"longitude" content metadata of a received message, or from the "lat,lng"
 * scheme-specific part of a local uri. Both paths go through setLocation, which stores the
 * coordinates so onAttachmentClick can hand them to the location screen.
 */
package com.zalralix.telephony.uc.glow.im.attachments.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.attachments.LocationActivity;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;
import com.zalralix.telephony.uc.logging.Log;

public class GlowLocationAttachment extends GlowAttachmentLayout {

    private ImageView mThumb;
    /**
     * Set only in setLocation, and read by onAttachmentClick.
     */
    private double mLat, mLong;
    public final static String LOG_TAG = "GlowLocationAttachment";
    public final static String LATITUDE = "latitude", LONGITUDE = "longitude";

    public GlowLocationAttachment(Context context) {
        super(context);
    }


    @Override
    public void addAttachment(Message.Attachment att) {
        try {
            double lat = att.getContentMetaValueAsDouble(LATITUDE);
            double lng = att.getContentMetaValueAsDouble(LONGITUDE);
            setLocation(lat, lng);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG,"Location attachment has an invalid lat/lng: " + att);
            setInvalidLocation();
        }
    }

    @Override
    public void addAttachment(Uri localUri) {
        // For "geo:12.5,-3.25" this yields "12.5,-3.25". Splitting with limit -1 keeps trailing
        // empty parts, so "12.5," gives an empty second part that fails to parse and shows the
        // invalid text. Any parts beyond the second are ignored.
        String location = localUri.getSchemeSpecificPart();
        try {
            if ( location.contains(",") ) {
                String[] parts = location.split(",", -1);
                double lat = Double.parseDouble(parts[0]);
                double lng = Double.parseDouble(parts[1]);
                setLocation(lat, lng);
            } else {
                setInvalidLocation();
            }
        } catch (NumberFormatException e) {
            setInvalidLocation();
        }
    }

    /**
     * Fallback shown in white text; it gets no click listener, so tapping it does nothing.
     */
    private void setInvalidLocation() {
        TextView v = new TextView(getLayoutContext());
        v.setText("Location: Invalid longitude/latitude");
        v.setTextColor(Color.WHITE);
        addView(v);
    }

    private void setLocation( double lat, double lng ) {
        // The geo uri built from the two doubles is the key for both the memory-cache lookup and
        // the asynchronous load.
        Uri geoUri = Uri.parse("geo:" + lat + "," + lng);
        mLat = lat;
        mLong = lng;
        mThumb = new ImageView(getLayoutContext());
        mThumb.setMinimumHeight(512);
        mThumb.setMinimumWidth(512);
        mThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lp,lp2;

        // In fill-space mode the thumbnail shares horizontal space through width 0 and weight 1,
        // while this layout matches the parent. Otherwise the thumbnail fills the layout, and the
        // layout's height is fixed to the chat_attachment_thumbnail_size dimension.
        if (shouldFillSpace()) {
            lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            lp.weight = 1f;
            mThumb.setLayoutParams(lp);
            lp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp2.gravity = Gravity.CENTER;
            setLayoutParams(lp2);
        } else {
            lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mThumb.setLayoutParams(lp);
            int height = getResources().getDimensionPixelSize(R.dimen.chat_attachment_thumbnail_size);
            lp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            setLayoutParams(lp2);
        }
        addView(mThumb);
        // A memory-cache hit is shown at once; otherwise the load is asynchronous, and a null
        // bitmap leaves the thumbnail empty.
        Bitmap cachedBitmap = getImageLoader().requestBitmapSyncMemory(geoUri);
        if (cachedBitmap != null) {
            mThumb.setImageBitmap(cachedBitmap);
        } else {
            getImageLoader().requestAsync(geoUri, null, new ImageLoaderCallback.BitmapCallback() {
                @Override
                public void onLoaded(Uri uri, Bitmap bitmap, Object data) {
                    if (bitmap != null) {
                        mThumb.setImageBitmap(bitmap);
                    }
                }
            });
        }
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                onAttachmentClick();
            }
        };
        // Taps go to the base class's touch proxy when it exists; otherwise they go to the
        // thumbnail, which is also made long-clickable.
        if ( mTouchProxy != null ) {
            mTouchProxy.setOnClickListener( listener );
        } else {
            mThumb.setOnClickListener(listener);
            mThumb.setLongClickable(true);
        }
    }

    @Override
    public void onAttachmentClick() {
        // The stored coordinates are passed as the "lat" and "long" extras.
        Intent intent = new Intent( getLayoutContext(), LocationActivity.class );
        intent.putExtra( "lat", mLat );
        intent.putExtra( "long", mLong );
        ApplicationManager.getInstance().triggerIntent(intent, true);
    }

    @Override
    public void recycle() {
    }
}
