/*
 * Shows the contact list's users as grid cells with normal-size images, and supplies the sticky
 * grid's header. Every position reports the same header id, so all cells fall under the one
 * inherited header view.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.zalralix.telephony.uc.util.UIUtilities;

/**
 * The contact list's users as grid cells, under the filter bar as the grid's one header.
 */
public class UserListGridAdapter extends UserListAdapter implements StickyGridHeadersSimpleAdapter {

    private static final long HEADER_ID = 0;

    public UserListGridAdapter(Context context, View header) {
        super(context, header);
    }

    @Override
    protected UIUtilities.ImageSize getUserImageSize() {
        return UIUtilities.ImageSize.NORMAL;
    }

    @Override
    public long getHeaderId(int position) {
        return HEADER_ID;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The same mHeader instance is returned on every call and convertView is ignored, so the
        // header is never recycled or rebuilt.
        return mHeader;
    }
}
