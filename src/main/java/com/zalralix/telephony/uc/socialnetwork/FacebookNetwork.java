/*
 * Facebook entry of the social network model: the Facebook id is held as the first data field and
 * a type string as the second, set either from constructor arguments or from a database row read
 * by the base class.
 */
package com.zalralix.telephony.uc.socialnetwork;

import android.database.Cursor;

public class FacebookNetwork extends SocialNetwork {
    
    public static final String FACEBOOK_ID = "fb_id";
    
    private String mData1;
    private String mData2;

    public FacebookNetwork(Cursor cursorEntry) {
        // The base constructor calls setData and setData2 here; because mData1 and mData2 have no
        // initializers, the values it assigns are kept.
        super(cursorEntry);
    }

    public FacebookNetwork(String fbId, String type) {
        super(Type.FACEBOOK);
        setData(fbId);
        setData2(type);
    }
    
    public String getFacebookId() {
        return getData();
    }
    
    public String getProfilePage() {
        // The link is built from the stored id; a null id gives a URL ending in "null".
        return "http://www.facebook.com/profile.php?id=" + getFacebookId();
    }

    @Override
    public void setData2(String data2) {
        mData2 = data2;
    }

    @Override
    public String getData() {
        return mData1;
    }

    @Override
    public void setData(String data) {
        mData1 = data;
    }

    @Override
    public String getData2() {
        return mData2;
    }

}
