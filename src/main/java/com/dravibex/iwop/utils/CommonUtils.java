/*
 * Small app helpers: launching activities, checking URLs and phone numbers, and stored
 * preferences. GlobalPreference is loaded lazily from serialized SharedPreferences into one cached
 * instance. Callers edit that instance and persist it with saveGlobalPreference. Per-app version
 * names live under app_version through SPUtils, and checkVersionName compares them numerically
 * part by part.
 */
package com.dravibex.iwop.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.activity.login.LoginActivity;

import java.io.Serializable;

import okhttp3.HttpUrl;

public class CommonUtils {
    private static final String SER_GLOBAL_PREFERENCE = "global_preference";
    private static final String SP_APP_VERSION = "app_version";

    /**
     * The one instance returned to every caller, filled by the first getGlobalPreference.
     */
    private static GlobalPreference mGlobalPreference;

    /**
     * Last account and phone typed on the login screens.
     */
    public static class GlobalPreference implements Serializable {
        private static final long serialVersionUID = 1L;

        public String account;
        public String phone;
    }

    public static boolean isBaseUrlValid(String url) {
        // HttpUrl.parse gives null for anything that is not a well-formed http or https URL, for
        // example a value with no scheme.
        return url != null && HttpUrl.parse(url) != null;
    }

    public static void entryLoginActivity(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public static void startActivity(Activity activity, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    /**
     * Loaded once; the fields are changed in place and written by saveGlobalPreference.
     */
    public static synchronized GlobalPreference getGlobalPreference() {
        // The method is synchronized, so concurrent first calls deserialize only once.
        if (mGlobalPreference == null) {
            Object obj = SerializationSpUtils.deserializationWithSP(ApplicationIWOP.getContext(), SER_GLOBAL_PREFERENCE);
            // Null or an object of any other type falls back to a new, empty preference.
            mGlobalPreference = obj instanceof GlobalPreference ? (GlobalPreference) obj : new GlobalPreference();
        }
        return mGlobalPreference;
    }

    public static void saveGlobalPreference() {
        // Writes the cached instance, so field edits are lost unless this is called.
        SerializationSpUtils.serializationWithSP(getGlobalPreference(), SER_GLOBAL_PREFERENCE);
    }

    /**
     * Mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isPhoneNumber(String phone) {
        // The whole string must match. 12345678901 passes, while a leading + or a 12-digit number
        // fails.
        return phone != null && phone.matches("^1\\d{10}$");
    }

    /**
     * Compares the installed version of an app with version, part by part: -1 when the installed
     * one is older or missing, 0 when equal, 1 when newer.
     */
    public static int checkVersionName(String appId, String version) {
        String local = getVersionName(appId);
        if (local == null) {
            return -1;
        }
        // A null requested version counts the installed one as newer.
        if (version == null) {
            return 1;
        }
        String[] localParts = local.split("\\.");
        String[] parts = version.split("\\.");
        // Missing parts count as 0, so 1.2 equals 1.2.0. Parts compare as numbers, so 1.10 is
        // newer than 1.9.
        for (int i = 0; i < Math.max(localParts.length, parts.length); i++) {
            int l = i < localParts.length ? parseInt(localParts[i]) : 0;
            int r = i < parts.length ? parseInt(parts[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    public static String getVersionName(String appId) {
        // Gives null when no version was ever saved for appId.
        return new SPUtils(ApplicationIWOP.getContext(), SP_APP_VERSION).getString(appId, null);
    }

    /**
     * A null version forgets the installed one.
     */
    public static void saveIversionName(String appId, String version) {
        new SPUtils(ApplicationIWOP.getContext(), SP_APP_VERSION).put(appId, version);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            // Non-numeric parts such as 3-beta count as 0.
            return 0;
        }
    }
}
