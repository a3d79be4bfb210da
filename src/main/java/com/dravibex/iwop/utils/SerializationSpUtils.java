/*
 * Stores Serializable objects as text in SharedPreferences: Java serialization, then Base64
 * without line breaks, then a string value under a key. The write, clear and remove calls go
 * through SharedPreferencesUtils.getSP, so SharedPreferencesUtils.init must have run first; the
 * reads take a Context directly. decode reverses the encoding for single reads and for getAll.
 */
package com.dravibex.iwop.utils;

import android.content.Context;
import android.util.Base64;

import com.generallibrary.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable objects kept Base64-encoded in SharedPreferences, one file per spName.
 */
public class SerializationSpUtils {
    /**
     * Key used by the two-argument overloads.
     */
    private static final String KEY_DEFAULT = "default";

    public static boolean serializationWithSP(Object obj, String spName) {
        return serializationWithSP(obj, spName, KEY_DEFAULT);
    }

    public static boolean serializationWithSP(Object obj, String spName, String key) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // Closing flushes the buffered object data; toByteArray before this could miss the end
            // of the stream.
            oos.close();
            String value = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            // commit writes synchronously and returns whether it succeeded, which becomes the
            // method's result.
            return SharedPreferencesUtils.getSP(spName).edit().putString(key, value).commit();
        } catch (Exception e) {
            Logger.e(1, "serialization error:" + e);
            // Any failure, such as an object that is not Serializable, stores nothing and returns
            // false.
            return false;
        }
    }

    public static Object deserializationWithSP(Context context, String spName) {
        return deserializationWithSP(context, spName, KEY_DEFAULT);
    }

    /**
     * Returns null when nothing is stored or the value can't be read back.
     */
    public static Object deserializationWithSP(Context context, String spName, String key) {
        String value = context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(key, null);
        return value == null ? null : decode(value);
    }

    public static void clear(String spName) {
        // Clears the whole file, including keys not written by this class.
        SharedPreferencesUtils.getSP(spName).edit().clear().commit();
    }

    public static void remove(String spName, String key) {
        SharedPreferencesUtils.getSP(spName).edit().remove(key).commit();
    }

    /**
     * Every stored object of the file, deserialized, by key.
     */
    public static Map<String, ?> getAll(String spName) {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : SharedPreferencesUtils.getSP(spName).getAll().entrySet()) {
            // Non-string values are skipped; a string that fails to decode is still put under its
            // key with null.
            if (entry.getValue() instanceof String) {
                all.put(entry.getKey(), decode((String) entry.getValue()));
            }
        }
        return all;
    }

    private static Object decode(String value) {
        try {
            // NO_WRAP matches the encoding used when storing.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            Object obj = ois.readObject();
            ois.close();
            return obj;
        } catch (Exception e) {
            Logger.e(1, "deserialization error:" + e);
            return null;
        }
    }
}
