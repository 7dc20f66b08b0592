/*
 * Backs IKeyValueStorage with a private SharedPreferences file named by namespace and opened from
 * the application context. Every write is committed synchronously, and a null Boolean removes its
 * key.
 */
package com.zalralix.telephony.uc.ucapi.login.v2;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsStorage implements IKeyValueStorage {

    private SharedPreferences mSharedPreferences;

    public SharedPrefsStorage(Context context, String namespace) {
        mSharedPreferences = context.getApplicationContext().getSharedPreferences(namespace,
                Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    @Override
    public String getString(String key, String defaultVal) {
        // If the key holds another type, the ClassCastException is swallowed and null comes back
        // instead of defaultVal.
        String val = null;
        try {
            val = mSharedPreferences.getString(key, defaultVal);
        } catch (ClassCastException e) {
        }
        return val;
    }

    @Override
    public int getInt(String key) {
        return getInt(key, 0);
    }

    @Override
    public int getInt(String key, int defaultVal) {
        // The same holds for ints: a type clash yields 0, not defaultVal.
        int val = 0;
        try {
            val = mSharedPreferences.getInt(key, defaultVal);
        } catch (ClassCastException e) {
        }
        return val;
    }

    @Override
    public void setString(String key, String value) {
        mSharedPreferences.edit().putString(key, value).commit();
    }

    @Override
    public void setInt(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).commit();
    }

    @Override
    public Boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultVal) {
        // A type clash here returns null rather than defaultVal.
        Boolean val = null;
        try {
            val = mSharedPreferences.getBoolean(key, defaultVal);
        } catch (ClassCastException e) {
        }
        return val;
    }

    @Override
    public void setBoolean(String key, Boolean value) {
        // Removing the key makes later reads fall back to their default; for example, clearAll's
        // null new-user flag makes isNewUser read false.
        if (value == null) {
            mSharedPreferences.edit().remove(key).commit();
        } else {
            mSharedPreferences.edit().putBoolean(key, value).commit();
        }
    }

}
