/*
 * Shows a sticker as a drawable bundled with the app, found by name. A received message supplies
 * the name in its "sticker" content metadata, which is wrapped as "sticker:<name>", while a local
 * uri is used as it stands. Both reach showSticker, which turns the name into a drawable id and
 * sizes the view from that drawable. Stickers have no tap action.
 */
package com.zalralix.telephony.uc.glow.im.attachments.ui;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.ImageView;

import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.ResourceUtilities;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class GlowStickerAttachment extends GlowAttachmentLayout {

    public final static String LOG_TAG = "GlowStickerAttachment";
    private ImageView mView;

    private static HashMap<String, Rect> sCachedRects = new HashMap<String, Rect>();

    public GlowStickerAttachment(Context context) {
        super(context);
    }

    @Override
    public void onAttachmentClick() {
    }

    @Override
    public void addAttachment(Message.Attachment att) {
        String sticker = att.getContentMetaValueAsString("sticker");
        // Without a sticker name nothing is added, not even an empty view.
        if ( null == sticker ) {
            Log.e(LOG_TAG, "Can't add attachment with null sticker field...");
            return;
        }
        showSticker( Uri.parse( "sticker:"+sticker ) );
    }

    @Override
    public void addAttachment(final Uri localUri) {
        showSticker(localUri);
    }

    private void showSticker( Uri stickerUri ) {
        try {
            mView = new ImageView(getLayoutContext());
            mView.setAdjustViewBounds(true);
            // The view is added before the lookup, so an unknown name or a FileNotFoundException
            // leaves an empty view in the layout.
            addView(mView);
            String st = stickerUri.getSchemeSpecificPart();
            // "sticker:smile.png" gives "smile", which is looked up as a drawable name; every
            // ".png" in the name is removed, and a lookup result of 0 means no such drawable.
            String name = st.replace(".png","");
            int id = getLayoutContext().getResources().getIdentifier(name, "drawable", getLayoutContext().getPackageName());
            if ( 0 == id ) {
                Log.e( LOG_TAG, "Can't find resource to display sticker: "+stickerUri);
                return;
            }
            // An android.resource uri for the id lets ResourceUtilities measure the drawable
            // within the loader's maximum size; if that returns null, no minimum size is set.
            Uri uri = Uri.parse("android.resource://"+getLayoutContext().getPackageName()+"/"+id);
            Rect thumbDimensions = ResourceUtilities.getRectFromUri(getLayoutContext(), uri, getImageLoader().getMaxImageSize());
            if ( null != thumbDimensions ) {
                thumbDimensions = adjustAttachmentSizeForView(thumbDimensions, mView);
                mView.setMinimumHeight(thumbDimensions.height());
                mView.setMinimumWidth(thumbDimensions.width());
            }
            mView.setImageResource(id);
        } catch (FileNotFoundException e) {
        }

    }

    @Override
    public void recycle() {
    }

}
