package com.dravibex.iwop.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the application context for the static preference helpers. init runs in
 * Application.onCreate.
 */
public class SharedPreferencesUtils {
    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    static SharedPreferences getSP(String spName) {
        return mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }
}
