/*
 * Shows a grid dialog of thumbnails for the supplied image URIs, followed by optional gallery and
 * camera tiles. Tapping any tile reports it to the listener with the fragment's tag and then
 * dismisses the dialog. Placeholder bitmaps appear first, and each thumbnail that finishes loading
 * asynchronously replaces its slot and rebuilds the whole adapter. The gallery and camera
 * positions are recomputed on every rebuild. Both the click handler and the cell adapter use those
 * positions.
 */
package com.zalralix.telephony.uc.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a dialog which can be used to pick photos.
 */
public class PhotoPickerDialogFragment extends DialogFragment {

    /**
     * The listener is taken from the activity in onAttach unless setListener already supplied one.
     * Every call receives the fragment's tag.
     */
    public interface PhotoSelectionListener {
        public void onPhotoPickerItemSelected(String tag, Uri uri, int pos);

        public void onGalleryItemSelected(String tag);

        public void onCameraItemSelected(String tag);
    }

    public static int NUM_COLUMNS = 3;

    public static final String ARG_PHOTO_URIS = "com.zalralix.telephony.uc.fragments.PhotoPickerDialogFragment.photo_uris";
    public static final String ARG_CAN_CHOOSE_GALLERY = "com.zalralix.telephony.uc.fragments.PhotoPickerDialogFragment.can_gallery";
    public static final String ARG_CAN_CHOOSE_CAMERA = "com.zalralix.telephony.uc.fragments.PhotoPickerDialogFragment.can_camera";
    private GridView mPhotoGridView;
    private PhotoSelectionListener mListener;
    private PhotoChoiceGridAdapter mAdapter;
    private boolean mCanChooseFromGallery = true;
    private boolean mCanTakePhoto = true;
    private String[] mUris = null;
    /**
     * -1 means that tile is absent. No grid position is -1, so the click and scale-type checks
     * then never match it.
     */
    private int mGalleryPos = -1;
    private int mCameraPos = -1;
    private String mTag = null;

    /**
     * URIs travel through the bundle as strings. A null or empty array leaves the key absent,
     * which later selects the grid with no photos. Both flags are always stored.
     */
    public static PhotoPickerDialogFragment newInstance(
            boolean canPickFromGallery, boolean canTakePhoto, Uri[] imageUris) {
        Bundle args = new Bundle();

        if (imageUris != null && imageUris.length > 0) {
            String[] strUris = new String[imageUris.length];
            for (int i = 0; i < imageUris.length; i++) {
                Uri u = imageUris[i];
                strUris[i] = u.toString();
            }
            args.putStringArray(ARG_PHOTO_URIS, strUris);
        }
        args.putBoolean(ARG_CAN_CHOOSE_CAMERA, canTakePhoto);
        args.putBoolean(ARG_CAN_CHOOSE_GALLERY, canPickFromGallery);

        PhotoPickerDialogFragment frag = new PhotoPickerDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mTag = getTag();

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_PHOTO_URIS)) {
                mUris = args.getStringArray(ARG_PHOTO_URIS);
            }
            // Both options default to true when the key is missing.
            mCanTakePhoto = args.getBoolean(ARG_CAN_CHOOSE_CAMERA, true);
            mCanChooseFromGallery = args
                    .getBoolean(ARG_CAN_CHOOSE_GALLERY, true);
        }

        mPhotoGridView = new GridView(getActivity());
        mPhotoGridView.setNumColumns(NUM_COLUMNS);
        mPhotoGridView.setBackgroundResource(R.color.main_body_background);

        mPhotoGridView.setSelector(android.R.color.transparent);

        mAdapter = new PhotoChoiceGridAdapter(getActivity());

        mPhotoGridView.setAdapter(mAdapter);

        if (mUris != null) {
            setUris();
        } else {
            initImages();
        }

        mPhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                // The special tiles are checked before photo positions, since they sit after the
                // photos. For example, with 2 URIs and both options on, positions 0 and 1 are
                // photos, 2 is gallery and 3 is camera.
                if (position == mGalleryPos) {
                    mListener.onGalleryItemSelected(mTag);
                } else if (position == mCameraPos) {
                    mListener.onCameraItemSelected(mTag);
                } else {
                    Uri u = null;
                    // Guards the lookup, so any other position reports a null Uri together with
                    // its position.
                    if (mUris != null && position < mUris.length) {
                        u = Uri.parse(mUris[position]);
                    }
                    mListener.onPhotoPickerItemSelected(mTag, u, position);
                }
                // Every tap dismisses the dialog, whichever tile was chosen.
                dismiss();
            }
        });

        builder.setView(mPhotoGridView);

        Dialog d = builder.create();
        RageShake.getInstance().registerDialog(d);
        return d;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener set through setListener before attach takes precedence, and the activity is
        // then not required to implement the interface.
        if (mListener == null) {
            try {
                mListener = (PhotoSelectionListener) activity;
            } catch (ClassCastException e) {
                throw new RuntimeException("Unable to bind activity "
                        + activity.getLocalClassName()
                        + " as a listener for this fragment.");
            }
        }
    }

    public void setListener(PhotoSelectionListener listener) {
        this.mListener = listener;
    }

    private void setUris() {
        if (mUris != null) {
            // The same decoded placeholder bitmap fills every slot, so the grid shows one cell per
            // URI before any thumbnail arrives.
            Bitmap ph = BitmapFactory.decodeResource(getActivity()
                    .getResources(), R.drawable.placeholder_small);
            final List<Bitmap> phs = new ArrayList<Bitmap>();
            int i = 0;
            for (i = 0; i < mUris.length; i++) {
                phs.add(ph);
            }
            setImages(phs);

            ImageLoader loader = ImageLoader
                    .createThumbnailLoader(getActivity());
            for (i = 0; i < mUris.length; i++) {
                Uri u = Uri.parse(mUris[i]);
                final int pos = i;
                // pos is captured per request, so each callback replaces only its own slot. A null
                // bitmap leaves the placeholder in place.
                loader.requestAsync(u, null, new ImageLoaderCallback.BitmapCallback() {
                    @Override
                    public void onLoaded(final Uri uri, Bitmap bitmap,
                            Object data) {
                        if (bitmap != null) {
                            // Locking on phs serialises the slot update with the rebuild of the
                            // adapter from that list.
                            synchronized (phs) {
                                phs.set(pos, bitmap);
                                setImages(phs);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the adapter, adds the given images, then appends the gallery and camera tiles. Their
     * positions are recorded just before each add, so they equal the image count and the image
     * count plus one, or 0 and 1 when images is null.
     */
    public void setImages(List<Bitmap> images) {
        mAdapter.clear();
        if (images != null) {
            for (Bitmap bm : images) {
                mAdapter.add(bm);
            }
        }

        Resources resources = UCApplication.getContext().getResources();

        if (mCanChooseFromGallery) {
            mGalleryPos = mAdapter.getCount();
            mAdapter.add(BitmapFactory.decodeResource(resources, R.drawable.ic_menu_gallery));
        }
        if (mCanTakePhoto) {
            mCameraPos = mAdapter.getCount();
            mAdapter.add(BitmapFactory.decodeResource(resources, R.drawable.ic_menu_camera));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void initImages() {
        setImages(null);
    }

    private class PhotoChoiceGridAdapter extends ArrayAdapter<Bitmap> {

        private LayoutInflater mInflater;

        public PhotoChoiceGridAdapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
            // Adds do not notify individually, which is why setImages calls notifyDataSetChanged
            // once at the end.
            setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                v = mInflater.inflate(R.layout.photo_choice_item, null);
            }

            ImageView imageView = (ImageView) v
                    .findViewById(R.id.imageview_photo);

            // Gallery and camera icons are fitted whole into their cell, while photo thumbnails
            // are cropped to fill it.
            if (position == mCameraPos || position == mGalleryPos) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            imageView.setImageBitmap(getItem(position));

            return v;
        }
    }
}
