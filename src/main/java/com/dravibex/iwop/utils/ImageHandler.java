/*
 * Turns a bitmap into text a web page can use directly as an image source.
 */
package com.dravibex.iwop.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageHandler {

    /**
     * The bitmap as a JPEG data URL ("data:image/jpeg;base64,...").
     */
    public static String BitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80 of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // NO_WRAP keeps the data URL on a single line.
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
