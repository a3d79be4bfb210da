// Stand-in for the general library's DifDateUtils: formats a timestamp (milliseconds) with a SimpleDateFormat pattern.
package com.generallibrary.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DifDateUtils {

    public static String unixTimestampToDate(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
