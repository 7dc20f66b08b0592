/*
 * Shows image URIs as square Gallery thumbnails sized at 100dp. Each cell takes the bitmap from
 * the loader's memory cache when it is there. Otherwise it clears the image and requests an
 * asynchronous load, tagging the view with its URI so that a late result is applied only if the
 * view still shows that URI.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;

public class ImageAdapter extends ArrayAdapter<Uri>
{
	private static final int GALLERY_THUMBNAIL_SIZE_DP = 100;

	private ImageLoader mImageLoader;

	private int mThumbnailSizePx;

	public ImageAdapter(Context context)
	{
		super(context, 0);

		mImageLoader = ImageLoader.createThumbnailLoader(context);
		// Converts dp to pixels at the screen density; at a density of 2.0 this gives 200 px, and
		// the cast truncates any fraction.
		mThumbnailSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GALLERY_THUMBNAIL_SIZE_DP, context.getResources().getDisplayMetrics());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ImageView view;
		if (convertView == null)
		{
			view = new ImageView(getContext());
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setLayoutParams(new Gallery.LayoutParams(mThumbnailSizePx, mThumbnailSizePx));
		}
		else
			view = (ImageView) convertView;		

		final Uri uri = getItem(position);
		// The tag records which URI the possibly recycled view currently shows, for the check in
		// the callback.
		view.setTag(uri);
		Bitmap cachedBitmap = mImageLoader.requestBitmapSyncMemory(uri);
		if (cachedBitmap != null)
			view.setImageBitmap(cachedBitmap);
		else
		{
			// Clears the old bitmap so a recycled view does not show the previous image while this
			// one loads.
			view.setImageDrawable(null);
			mImageLoader.requestAsync(uri, null, new ImageLoaderCallback.BitmapCallback()
			{
				@Override
				public void onLoaded(Uri uri, Bitmap bitmap, Object data)
				{
					// By then the view may have been reused for another URI, so the bitmap is
					// applied only when the tag still matches.
					if (bitmap != null && uri.equals(view.getTag()))
						view.setImageBitmap(bitmap);	
				}
			});	
		}

		return view;
	}


}
