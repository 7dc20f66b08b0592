/*
 * Typed key-value get/set contract for int, String and Boolean. Each getter comes with and without
 * a default, and what the no-default form returns for a missing key is up to the implementation.
 */
package com.zalralix.telephony.uc.ucapi.login.v2;

public interface IKeyValueStorage {
    public void setInt(String key, int value);
    public void setString(String key, String value);
    public void setBoolean(String key, Boolean value);

    public int getInt(String key);
    public int getInt(String key, int defaultValue);
    public String getString(String key);
    public String getString(String key, String defaultValue);
    public Boolean getBoolean(String key);
    public Boolean getBoolean(String key, Boolean defaultValue);
}
