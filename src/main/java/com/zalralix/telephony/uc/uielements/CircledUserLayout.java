/*
 * Shows a contact as a circular avatar built from six children, which it expects in a fixed order:
 * photo, selected overlay, ring, presence dot, unread badge and fade overlay. It stacks them
 * centred in a square whose side is the smaller of its width and height. onLayout caches the
 * children, records that side as mDiameter and calls updateDrawables. updateDrawables picks a
 * photo, add-user icon or placeholder, a ring and a presence dot, each in a size chosen by
 * comparing mDiameter with density-scaled thresholds. setUser, setImageUri and setRingStyle also
 * call updateDrawables, but it does nothing until a layout has assigned the children. A presence
 * listener registered at construction redraws the dot when the shown contact's presence changes.
 */
package com.zalralix.telephony.uc.uielements;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.contacts.PresenceManager;
import com.zalralix.telephony.uc.contacts.UnifiedContact;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;

/**
 * <p>
 * Groups a number of views together and adorns them with decoration. 
 * </p>
 *
 */
public class CircledUserLayout extends ViewGroup {

    public final static String LOG_TAG = "CircledUserLayout";
    
    /**
     * Thumbnail loader used by updateDrawables, first for a synchronous cached lookup and then, on
     * a miss, for an asynchronous request.
     */
    private ImageLoader mLoader;
    /**
     * Pixels per density-independent pixel, for example 2.0 on a density-2 display; read only in
     * initViews to scale the size thresholds.
     */
    private float mPixelsPerDip;
    
    /**
     * Smaller side of the view from the last changed layout; it stays 0 before the first layout,
     * so any drawables chosen before then are the smallest variants.
     */
    private int mDiameter;
    
    /**
     * Pixel thresholds compared against mDiameter: above SIZE_MEDIUM selects the big drawables,
     * above SIZE_SMALL the normal ones, anything else the small ones.
     */
    private int SIZE_BIG;
    private int SIZE_MEDIUM;
    private int SIZE_SMALL;
    
    /**
     * Constructs circled user layout programatically.
     * @param context
     */
    public CircledUserLayout(Context context) {
        super(context);
        initViews(context);
    }
    
    /**
     * Constructs circled user layout programatically. Likely called by view inflation.
     * @param context
     * @param attrs
     */
    public CircledUserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);      
        initViews(context);
    }

    /**
     * Constructs circled user layout programatically. Likely called by view inflation.
     * @param context
     * @param attrs
     */
    public CircledUserLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);        
        initViews(context);
    }

    private PresenceManager.OnPresenceUpdateListener mOnPresenceUpdateListener;
    
    private void initViews(Context context) {
        /*
         * Create a default image loader
         */
        mLoader = new ImageLoader(context);
        mLoader.setThumbnail(true);
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converting 1 dip yields the display's density factor, which scales the thresholds below.
        mPixelsPerDip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        
        SIZE_BIG = (int) (173.0 * mPixelsPerDip);
        SIZE_MEDIUM = (int) (207 / 2.0 * mPixelsPerDip);
        SIZE_SMALL = (int) (128 / 2 * mPixelsPerDip);
        
        mOnPresenceUpdateListener = new PresenceManager.OnPresenceUpdateListener() {
            @Override
            public void onPresenceChanged(String contactId, UnifiedContact.Presence presence) {
                // Copies the fields into locals so the null checks and the redraw below use the
                // same references.
                UnifiedContact uc = mUser;
                ImageView statusImage = mStatusImage;

                if(uc == null || statusImage == null)
                    return;
                
                if(!contactId.equals(uc.getContactId()))
                    return;
                
                Log.d(LOG_TAG, "Presence for cid " + contactId + " updated to " + presence);
                                
                // Stores the new presence on the contact object, so a later updateDrawables shows
                // the same state as this immediate redraw.
                uc.setPresence(presence);           
                setPresence(uc, statusImage);
            }
        };
        
        // Each instance registers its listener once, in whichever constructor runs.
        PresenceManager.getInstance().registerListener(mOnPresenceUpdateListener);
    }
    
    private boolean mIsAddUserLayout = false;
    
    /**
     * Sets whether or not this is the 'add user' ('+') layout. 
     * 
     * If so, and no cached image is available, the layout shows the
     * 'add user' image instead of a placeholder.
     * 
     * @param isAddUserLayout
     */
    public void setIsAddUserLayout(boolean isAddUserLayout) {
        // Takes effect on the next updateDrawables call; this setter does not trigger one itself.
        mIsAddUserLayout = isAddUserLayout;
    }
    
    /**
     * An enum indicating what background should be shown behind the user image. 
     */
    public enum RingStyle {
        BLANK,
        APP,
        NETWORK,
        APP_AND_NETWORK, 
        GROUP
    }
    
    /**
     * Null means updateDrawables derives the ring style from the user's network code and UC
     * status.
     */
    private RingStyle mRingStyle = null;
    
    /**
     * If set, this overrides the default non-user circle image style. 
     * @param ringStyle
     */
    public void setRingStyle(RingStyle ringStyle) {
        // Before the first layout this redraw does nothing; the style is still applied when
        // onLayout calls updateDrawables.
        mRingStyle = ringStyle;
        updateDrawables();
    }
    
    private UnifiedContact mUser;
    /**
     * Image to show: set from the user's picture URL by setUser or overridden by setImageUri, and
     * passed as the async request's data so late results can be recognised.
     */
    private String mImageUri;
    
    /**
     * Children cached by index in onLayout; they stay null until the first changed layout.
     */
    private ImageView mImage;
    private ImageView mSelectedImage;
    private ImageView mCircledImage;
    private ImageView mStatusImage;
    private TextView mUnreadBadge;
    private View mFade;
    
    /**
     * Override the image found by the set UC, if any, with a specific URI.
     * @param uri
     */
    public void setImageUri(String uri) {
        // A later setUser call replaces this override with the new user's picture URL.
        mImageUri = uri;
        updateDrawables();
    }
    
    /**
     * Makes the view square when one axis is unconstrained: that axis takes the other axis's spec
     * size. For example, width EXACTLY 300 and height UNSPECIFIED measures 300x300. AT_MOST and
     * EXACTLY sizes are used as given, and children are not measured because onLayout positions
     * them directly.
     */
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mw = MeasureSpec.getMode(widthMeasureSpec);
        int mh = MeasureSpec.getMode(heightMeasureSpec);
        
        int sw = MeasureSpec.getSize(widthMeasureSpec);
        int sh = MeasureSpec.getSize(heightMeasureSpec);
        
        int w = sw;
        int h = sh;
        
        if(mw == MeasureSpec.UNSPECIFIED && mh == MeasureSpec.UNSPECIFIED) {
            throw new IllegalArgumentException("Layout must be constrained on at least one axis");
        } else if(mw == MeasureSpec.UNSPECIFIED) {
            w = sh;
        } else if(mh == MeasureSpec.UNSPECIFIED) {
            h = sw;
        }
        
        if(mw != MeasureSpec.EXACTLY) {
            sw = w;
        }
        
        if(mh != MeasureSpec.EXACTLY) {
            sh = h;
        }
        
        setMeasuredDimension(sw, sh);
    }
    
    /**
     * Must only be called after the first layout, because mFade is assigned in onLayout.
     */
    public void fade(boolean fade) {
        mFade.setVisibility(fade ? VISIBLE : INVISIBLE);
    }
    
    /**
     * Sets the underlying user for this layout
     * @param user
     */
    public void setUser(UnifiedContact user) {
        // A null user clears the image URI, which yields a placeholder, a BLANK ring and a hidden
        // presence dot.
        mUser = user;
        mImageUri = mUser == null ? null : mUser.getPictureURL();
        updateDrawables();
    }
    
    /**
     * Runs only once onLayout has assigned the children. It sets the photo, then the ring, then
     * the presence dot, each sized from mDiameter.
     */
    private void updateDrawables() {
        if(mImage != null) {
            Bitmap bitmap = null;
            
            if(mImageUri != null) {
                // When this synchronous lookup returns a bitmap, no asynchronous request is made.
                bitmap = mLoader.requestBitmapSyncMemory(Uri.parse(mImageUri));
            }
            
            if(bitmap != null) {
                mImage.setImageBitmap(bitmap);
            } else {
                // The add-user icon replaces the placeholder only when no cached bitmap was found,
                // and it has just two size variants.
                if(mIsAddUserLayout) {
                    final int icon;
                    
                    if(mDiameter > SIZE_SMALL) {
                        icon = R.drawable.add_user;
                    } else {
                        icon = R.drawable.add_user_small;
                    }
                    
                    mImage.setImageResource(icon);
                } else {                    
                    final int placeholderId;
                    
                    if(mDiameter > SIZE_MEDIUM) {
                        placeholderId = R.drawable.placeholder_big;
                    } else if(mDiameter > SIZE_SMALL) {
                        placeholderId = R.drawable.placeholder;
                    } else {
                        placeholderId = R.drawable.placeholder_small;
                    }
                    
                    mImage.setImageResource(placeholderId);             
                    // The placeholder stays visible until the asynchronous load delivers a bitmap.
                    if(mImageUri != null) {
                        mLoader.requestAsync(Uri.parse(mImageUri), mImageUri, new ImageLoaderCallback.BitmapCallback() {                       
                            @Override
                            public void onLoaded(Uri uri, Bitmap bitmap, Object data) {
                                // The URI passed as request data is compared with the current
                                // mImageUri. This drops a result when a different image was set
                                // after the request, for example when the view is reused in a
                                // list.
                                boolean isValidImageForThisView = ((String) data).equals(mImageUri);
                                if(bitmap != null && isValidImageForThisView) {
                                    mImage.setImageBitmap(bitmap);
                                }
                                
                                if(!isValidImageForThisView) {
                                    Log.v(LOG_TAG, "Not setting image for contact, view has already been recycled.");
                                }
                            }
                        });
                    }
                }
            }

            if(mCircledImage != null) {
                RingStyle style;
                
                // An explicit ring style wins; otherwise it follows the user.
                if(mRingStyle != null) {
                    style = mRingStyle;
                } else {
                    if(mUser != null) {
                        // A network code equal to Branding.NETWORK_CODE gives APP_AND_NETWORK for
                        // UC users and NETWORK otherwise. Without that code, UC users get APP and
                        // all others BLANK.
                        if(mUser.getNetworkCode() != null && 
                           mUser.getNetworkCode().equals(Branding.NETWORK_CODE)) {
                            if(mUser.isUcUser()) {
                                style = RingStyle.APP_AND_NETWORK;
                            } else {
                                style = RingStyle.NETWORK;
                            }
                        } else if(mUser.isUcUser()) {
                            style = RingStyle.APP;
                        } else {
                            style = RingStyle.BLANK;
                        }
                    } else {
                        style = RingStyle.BLANK;
                    }
                }
                
                final int image;
                
                switch(style) {
                case APP_AND_NETWORK:
                    if(mDiameter > SIZE_MEDIUM) {
                        image = R.drawable.contact_app_network_big;
                    } else if(mDiameter > SIZE_SMALL) {
                        image = R.drawable.contact_app_network;
                    } else {
                        image = R.drawable.contact_app_network_small;
                    }
                    
                    break;
                    
                case NETWORK:
                    if(mDiameter > SIZE_MEDIUM) {
                        image = R.drawable.contact_network_big;
                    }  else if(mDiameter > SIZE_SMALL) {
                        image = R.drawable.contact_network;
                    }  else {
                        image = R.drawable.contact_network_small;
                    }
                    
                    break;
                    
                case APP:
                    if(mDiameter > SIZE_MEDIUM) {
                        image = R.drawable.contact_app_big;
                    } else if(mDiameter > SIZE_SMALL) {
                        image = R.drawable.contact_app;
                    } else {
                        image = R.drawable.contact_app;
                    }
                        
                    break;
                    
                case BLANK:
                    if(mDiameter > SIZE_MEDIUM) {
                        image = R.drawable.contact_none_big;
                    } else if(mDiameter > SIZE_SMALL) {
                        image = R.drawable.contact_none;
                    } else {
                        image = R.drawable.contact_none_small;
                    }
                    
                    break;
                    
                case GROUP:
                    if(mDiameter > SIZE_MEDIUM) {
                        image = R.drawable.contact_app_group_big;
                    } else if(mDiameter > SIZE_SMALL) {
                        image = R.drawable.contact_app_group;
                    } else {
                        image = R.drawable.contact_app_group_small;
                    }
                    
                    break;

                // Reached only if a RingStyle constant exists that has no case above.
                default:
                    throw new RuntimeException("Unknown ring style: " + style);
                }
                
                mCircledImage.setImageResource(image);
            }
            
            if(mStatusImage != null) {
                // The presence dot is shown only for non-null UC users; for everyone else it is
                // hidden but keeps its layout space.
                if(mUser == null || !mUser.isUcUser()) {
                    mStatusImage.setVisibility(View.INVISIBLE);
                } else {
                    mStatusImage.setVisibility(View.VISIBLE);
                    setPresence(mUser, mStatusImage);
                }
            } else {
                Log.w(LOG_TAG, "Null status image for user " + mUser);
            }
        }
    }
    
    /**
     * An ONLINE presence selects the online drawables and any other presence the offline ones.
     * uc.getPresence() must not be null, because equals is called on it.
     */
    private void setPresence(UnifiedContact uc, ImageView statusImage) {
        final int image;
        
        if(uc.getPresence().equals(UnifiedContact.Presence.ONLINE)) {
            if(mDiameter > SIZE_MEDIUM) {
                image = R.drawable.user_online_big;
            } else if(mDiameter > SIZE_SMALL) {
                image = R.drawable.user_online;
            } else {
                image = R.drawable.user_online_small;
            }
        } else {
            if(mDiameter > SIZE_MEDIUM) {
                image = R.drawable.user_offline_big;
            }  else if(mDiameter > SIZE_SMALL) {
                image = R.drawable.user_offline;
            }  else {
                image = R.drawable.user_offline_small;
            }
        }
                
        statusImage.setImageResource(image);     
    }
    
    /**
     * Works only when the bounds changed, fetching the children by index, so the child order and
     * types must match the casts. For w=300 and h=200: the diameter is 200; ring and fade take
     * (50,0,250,200); the photo side is 200*144/207 = 139, giving (80,30,219,169); the dot side is
     * 15, pushed down 86; the badge is 53x43, moved by -69 and -77 (integer division truncates
     * toward zero) to left 54, top 1.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(changed) {
            int w = r - l;
            int h = b - t;
            
            mDiameter = w > h ? h : w;
                        
            mImage = (ImageView) getChildAt(0);
            mSelectedImage = (ImageView) getChildAt(1);
            mCircledImage = (ImageView) getChildAt(2);
            mStatusImage = (ImageView) getChildAt(3);
            mUnreadBadge = (TextView) getChildAt(4);
            mFade = getChildAt(5);
            
            // Runs after mDiameter and the children are set, so the drawable sizes match the new
            // bounds.
            updateDrawables();            
            
            // max circle bounds
            mCircledImage.layout((w - mDiameter) / 2,
                                 (h - mDiameter) / 2,
                                 (w + mDiameter) / 2,
                                 (h + mDiameter) / 2);
            
            mFade.layout((w - mDiameter) / 2,
                         (h - mDiameter) / 2,
                         (w + mDiameter) / 2,
                         (h + mDiameter) / 2);
            
            // image bounds
            int sz = mDiameter * 144 / 207;
            
            mImage.layout((w - sz) / 2,
                          (h - sz) / 2, 
                          (w + sz) / 2, 
                          (h + sz) / 2);
            
            mSelectedImage.layout((w - sz) / 2,
                                  (h - sz) / 2, 
                                  (w + sz) / 2, 
                                  (h + sz) / 2);
            
            // status bounds
            sz = mDiameter * 16 / 207;
            int statusOffset = mDiameter * 90 / 207;
            
            mStatusImage.layout((w - sz) / 2,
                                (h - sz) / 2 + statusOffset,
                                (w + sz) / 2,
                                (h + sz) / 2 + statusOffset);
            
            // unread bounds
            int unreadW = mDiameter * 55 / 207; 
            int unreadH = mDiameter * 45 / 207;
            int unreadLeftOffset = mDiameter * -72 / 207;
            int unreadTopOffset = mDiameter * -80 / 207;
            
            mUnreadBadge.layout((w - unreadW) / 2 + unreadLeftOffset,
                                (h - unreadH) / 2 + unreadTopOffset,
                                (w + unreadW) / 2 + unreadLeftOffset,
                                (h + unreadH) / 2 + unreadTopOffset);
        }
    }
}
