/*
 * Base type for a social network link: a Type plus two string fields whose storage each subclass
 * provides. fromCursor walks rows with sn_type, sn_data and sn_data2 columns and builds one object
 * per row, choosing the subclass from the stored type ordinal.
 */
package com.zalralix.telephony.uc.socialnetwork;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public abstract class SocialNetwork {
    
    // Note, this is stored in the database as an integer, so do not change the order
    public enum Type {
        LINKED_IN,
        FACEBOOK,
        GOOGLE_PLUS,
    }
    
    private Type mType;
    
    public SocialNetwork(Type type) {
        mType = type;
    }
    
    public SocialNetwork(Cursor cursorEntry) {
        // The stored integer indexes Type.values(), so 1 maps to FACEBOOK; a value outside 0..2
        // throws ArrayIndexOutOfBoundsException.
        mType = Type.values()[cursorEntry.getInt(cursorEntry.getColumnIndex("sn_type"))];
        // These calls reach the subclass overrides before the subclass constructor body runs.
        setData(cursorEntry.getString(cursorEntry.getColumnIndex("sn_data")));
        setData2(cursorEntry.getString(cursorEntry.getColumnIndex("sn_data2")));
    }
    
    public void setType(Type type) {
        mType = type;
    }
    
    public Type getType() {
        return mType;
    }
    
    public static List<SocialNetwork> fromCursor(Cursor c) {
        List<SocialNetwork> list = new ArrayList<SocialNetwork>();
        
        final int iType = c.getColumnIndexOrThrow("sn_type");
        final Type[] types = Type.values();
        
        // moveToNext starts from the cursor's current position, so the cursor must sit before the
        // first row for every row to be read.
        while(c.moveToNext()) {
            final Type type = types[c.getInt(iType)];
            
            switch(type) {
                case FACEBOOK:
                    list.add(new FacebookNetwork(c));
                    break;
                case GOOGLE_PLUS:
                    // A row of either other type aborts the whole conversion with an exception, so
                    // no partial list is returned.
                    throw new RuntimeException("Google+ is not supported");
                case LINKED_IN:
                    throw new RuntimeException("Linked in is not supported");
            }
        }
        
        return list;
    }
    
    public abstract void setData2(String data2);
    public abstract String getData();
    public abstract void setData(String data1);
    public abstract String getData2();

}
