/*
 * Formats a millisecond time as short display text by comparing its calendar year and day of year
 * with the current time in the default time zone.
 */
package com.dravibex.iwop.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Short time text of a millisecond time: "HH:mm" today, "昨天" yesterday, "MM-dd" this year,
     * "yyyy-MM-dd" before; "" for 0.
     */
    public static String getTimeFormatText(long millis) {
        // Negative times also give "", not only 0.
        if (millis <= 0) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        String pattern;
        if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd";
        } else {
            // Within one year only, so a time on the last day of the previous year, seen on the
            // first day of this year, takes the year branch above and prints the full date rather
            // than "昨天"; a later day this year gives a negative difference and falls to "MM-dd".
            int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                pattern = "HH:mm";
            } else if (days == 1) {
                return "昨天";
            } else {
                pattern = "MM-dd";
            }
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
