/*
 * Decodes Base64 with Android's DEFAULT flags, and malformed input throws
 * IllegalArgumentException.
 */
package com.dravibex.iwop.utils;

import android.util.Base64;

public class Base64Helper {

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
