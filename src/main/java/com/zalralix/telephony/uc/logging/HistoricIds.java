/*
 * Stores string key/value pairs in a private SharedPreferences file so they can be read back later
 * as text, and empties that file when it grows too large. Each log call writes one pair, clearing
 * the whole store first if it already holds more than the limit. collect turns every stored pair
 * into a line, and clear wipes the store.
 */
package com.zalralix.telephony.uc.logging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Keeps a small key/value record of ids that may become out of date, so they
 * can be collected later. The store is cleared once it grows past its limit.
 */
public class HistoricIds {

    private static final String LOG_TAG = "HistoricIds";
    private static final String HISTORIC_IDS_SHARED_PREFERENCES_NAME = "historic_ids_shared_prefs";
    private static final int MAX_ENTRIES = 100;

    public static void log(Context c, String key, String value) {
        SharedPreferences sp = c.getSharedPreferences(HISTORIC_IDS_SHARED_PREFERENCES_NAME, 0);
        Map<String, ?> all = sp.getAll();
        // The size is checked before the write, so the store can reach 101 keys: at 100 keys the
        // next write makes 101, and the write after that clears everything and leaves 1.
        if (all != null && all.keySet().size() > MAX_ENTRIES) {
            Log.d(LOG_TAG, "Purging entries. Size: " + all.size());
            clear(c);
        }
        sp.edit().putString(key, value).commit();
    }

    public static String collect(Context c) {
        SharedPreferences sp = c.getSharedPreferences(HISTORIC_IDS_SHARED_PREFERENCES_NAME, 0);
        StringBuilder sb = new StringBuilder();
        Map<String, ?> all = sp.getAll();
        if (all == null) {
            return "";
        } else {
            // Lines come out in the order the map returns its keys, which can differ from the
            // order of the writes.
            for (String key : all.keySet()) {
                sb.append(key).append(" -> ").append(all.get(key)).append("\n");
            }
        }
        return sb.toString();
    }

    public static void clear(Context c) {
        Log.d(LOG_TAG, "clear historic logs");
        SharedPreferences sp = c.getSharedPreferences(HISTORIC_IDS_SHARED_PREFERENCES_NAME, 0);
        sp.edit().clear().commit();
    }

}
