/*
 * Wraps one private SharedPreferences file with typed reads and a single put that picks the editor
 * call from the value's type.
 */
package com.dravibex.iwop.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One SharedPreferences file.
 */
public class SPUtils {
    private final SharedPreferences mSP;

    public SPUtils(Context context, String spName) {
        mSP = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return mSP.getString(key, def);
    }

    public int getInt(String key, int def) {
        return mSP.getInt(key, def);
    }

    /**
     * Returns a copy, so the caller may change it and put it back.
     */
    public Set<String> getSet(String key, Set<String> def) {
        // Read with a null default so that def itself is returned, uncopied, when the key is
        // missing.
        Set<String> set = mSP.getStringSet(key, null);
        return set == null ? def : new HashSet<>(set);
    }

    /**
     * Stores a String, an Integer or a Set of Strings; null removes the key.
     */
    @SuppressWarnings("unchecked")
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = mSP.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Set) {
            // Copied so later changes to the caller's set do not touch what was stored.
            editor.putStringSet(key, new HashSet<>((Set<String>) value));
        } else {
            editor.putString(key, value.toString());
        }
        // apply updates memory at once and writes to disk in the background, with no success
        // result.
        editor.apply();
    }

    public void remove(String key) {
        mSP.edit().remove(key).apply();
    }

    public Map<String, ?> getAll() {
        return mSP.getAll();
    }

    public void clearAllData() {
        mSP.edit().clear().apply();
    }
}
