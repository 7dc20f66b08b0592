package com.zalralix.telephony.uc.cache;

import android.content.Context;

/**
 * Carries one cache request: the item to load, its context, the optional callback and the result
 * object.
 */
public class CacheableContext {

    public static final String LOG_TAG = "CacheableContext";

    //should be implemented by any object that can be cache supported
    public interface Loadable {
        enum ResourceType {FACEBOOK, GAL, DEVICE}; //this could be from GAL or Facebook etc.

        public String getPictureURL();
        public ResourceType getResourceType();
        public boolean isResourceEncrypted();
    }

    //the requesting callback should be able to set on accordingly such as an image view as well as on cache completion
    //if the user needs more from the return value, he can loop back on the obtained object with getters in his implementation of the interface
    public interface PostCacheCallback {
        public void onObtainResource(Loadable resouce, Context context, Object object);
    }

    private Loadable mLoadable;
    private boolean mHighResolution = false;
    private Context mContext;
    private boolean mIsCached = false;
    private Object mObject;
    private PostCacheCallback mSetable;

    public CacheableContext(Loadable loadable, PostCacheCallback setable, Context context) {
        this.mLoadable = loadable;
        this.mSetable = setable;
        this.mContext = context;
    }

    /**
     * Leaves the callback null, so getSetable returns null for requests built this way.
     */
    public CacheableContext(Loadable loadable, Context context) {
        this.mLoadable = loadable;
        this.mContext = context;
        this.mSetable = null;
    }

    /**
     * Only records what the caller reports; nothing in this class checks the cache.
     */
    public void setAlreadyCached(boolean cached) {
        this.mIsCached = cached;
    }

    public boolean isAlreadyCached() {
        return this.mIsCached;
    }

    public void requestHighResolution() {
        this.mHighResolution = true;
    }

    public boolean isHighResolution() {
        return this.mHighResolution;
    }

    public Loadable getLoadable() {
        return this.mLoadable;
    }

    public void setObject(Object object) {
        this.mObject = object;
    }

    public Object getObject() {
        return this.mObject;
    }

    public PostCacheCallback getSetable() {
        return this.mSetable;
    }

    public Context getContext() {
        return this.mContext;
    }

    /**
     * Goes through the loadable, so a null loadable throws NullPointerException here.
     */
    public String getPath() {
        return this.mLoadable.getPictureURL();
    }
}
