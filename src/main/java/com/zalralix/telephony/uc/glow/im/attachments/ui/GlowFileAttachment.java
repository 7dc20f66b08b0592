/*
 * Shows a file attachment as a file icon plus a name label and opens or downloads the file when
 * tapped. A remote attachment takes its name from the "contentFilename" metadata, a local URI from
 * ResourceUtilities, and both fall back to a generated name. On click a local URI opens at once; a
 * remote one opens its downloaded copy if the latest message knows one, otherwise the attachment
 * monitor starts. Opening prefers a MIME type derived from the file extension and retries a
 * content URI as a file URI when no app handles it.
 */
package com.zalralix.telephony.uc.glow.im.attachments.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.telephony.tools.media.IntentUtils;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.glow.im.Message;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.StringUtilities;

/**
 * Glow attachment that displays a file.
 * The metadata needs to contain {@see METADATA_FILENAME} in order to show a filename
 * displayed.
 *
 */
public class GlowFileAttachment extends GlowAttachmentLayout {
    public static final String LOG_TAG = "GlowFileAttachment";
    public static final String METADATA_FILENAME = "contentFilename";

    /* The view to display */
    private ImageView mView;
    /* The textview to display if an actual filename is known. */
    private TextView mFileNameView;
    /* The filename */
    private String mFileName;
    /* The underlying attachment, if any */
    private Message.Attachment mAttachment;
    /* The underlying uri, if any */
    private Uri mLocalUri;

    public GlowFileAttachment(Context context) {
        super(context);
        
        // Fallback name "file" followed by the current epoch milliseconds, kept when no usable
        // name is supplied later.
        mFileName =  "file" + System.currentTimeMillis();
    }

    @Override
    public void addAttachment(Message.Attachment attachment) {
        mAttachment = attachment;
        
        // The icon is added before the label, so it comes first in the row.
        setDefaultAttachmentThumbnail();
        
        setFileName(attachment.getContentMetaValueAsString(METADATA_FILENAME));
        setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.default_spacing));

        View.OnClickListener onClick = new View.OnClickListener() {
            public void onClick(View view) {
                onAttachmentClick();
            }
        };
        
        // Without a proxy the icon also gets its own listener and long-click, in addition to the
        // one set on the layout in setDefaultAttachmentThumbnail.
        if (mTouchProxy != null) {
            mTouchProxy.setOnClickListener(onClick);
        } else {
            mView.setOnClickListener(onClick);
            mView.setLongClickable(true);
        }
    }

    @Override
    public void addAttachment(Uri localUri) {
        // Once set, onAttachmentClick uses this URI ahead of any remote attachment.
        mLocalUri = localUri;
        
        setDefaultAttachmentThumbnail();
        String fname = ResourceUtilities.getShortFilename(getLayoutContext(),
                                                          mLocalUri,
                                                          null);
        setFileName(fname);
    }

    /**
     * A null or empty name keeps the current mFileName; each call adds a new label, which fills
     * the width left beside the icon through weight 1.
     */
    private void setFileName (String fname) {
        if (!TextUtils.isEmpty(fname)) {
           mFileName = fname;
        } 
        
        mFileNameView = new TextView(getLayoutContext());
        addView(mFileNameView);
        mFileNameView.setText(mFileName);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.weight = 1;
        mFileNameView.setLayoutParams(params);
    }
    
    /**
     * Create the default attachment thumbnail based on a file icon.
     */
    private void setDefaultAttachmentThumbnail() {
        mView = new ImageView(getLayoutContext());
        addView(mView);
        mView.setImageDrawable(getLayoutContext().getResources().getDrawable(R.drawable.ic_menu_file));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mView.setLayoutParams(params);
        View.OnClickListener onClick = new View.OnClickListener() {
            public void onClick(View view) {
                onAttachmentClick();
            }
        };
        
        if (mTouchProxy != null) {
            mTouchProxy.setOnClickListener(onClick);
        } else {
            setOnClickListener(onClick);
            setLongClickable(true);
        }
    }

    @Override
    public void recycle() {
    }

    private void triggerIntent(Uri uri, String mimetype) {
        // A type derived from the file extension overrides the caller's; when none is found, the
        // caller's value, which may be null, is used.
        String m = StringUtilities.getMimetypeFromFileExtension(uri.toString());
        if (m != null) {
            mimetype = m;
        }
        
        Log.i(LOG_TAG, "Opening file " + uri + " with mimetype " + mimetype);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimetype);
        
        if (IntentUtils.canHandleIntent(getLayoutContext(), intent)) {
            getLayoutContext().startActivity(intent);
        } else if ("content".equals(uri.getScheme())) {
            triggerIntent(Uri.parse("file:" + uri.getSchemeSpecificPart()), mimetype);
        } else {
            Toast.makeText(getLayoutContext(), getLayoutContext().getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onAttachmentClick() {
        // A local URI takes priority; its MIME type comes from the content resolver.
        if (mLocalUri != null) {
            Log.d(LOG_TAG, "onAttachmentClick() with local uri " + mLocalUri);
            String mimetype = this.getLayoutContext().getContentResolver().getType(mLocalUri);
            triggerIntent(mLocalUri, mimetype);            
        } else if (mAttachment == null) {
            Log.d(LOG_TAG, "onAttachmentClick() - nothing to download.");
        } else {
            String content = mAttachment.getContentUrl();
            if (content != null) {
                Uri uri = Uri.parse(content);
                
                Message msg = getLatestMessage();
                
                // A non-null local URI means the latest message has a downloaded copy of this
                // remote content.
                Uri localUri = msg.getLocalUriForRemoteUri(uri);
                if (localUri != null) {
                    triggerIntent(localUri, mAttachment.getContentMimetype());
                } else {
                    Log.d(LOG_TAG, "Download " + uri + " with mimetype " + mAttachment.getContentMimetype());
                    // Otherwise the download is started through the attachment monitor and nothing
                    // opens yet.
                    getGlowAttachmentMonitor().start();
                }
            } else {
                Log.e(LOG_TAG, "onAttachmentClick but no content uri to download.");
            } 
        }
    }
}
