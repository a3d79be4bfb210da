// Stand-in for the general library's Logger: joins its arguments and logs them through android.util.Log.
package com.generallibrary.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void i(Object... msgs) {
        log(Log.INFO, msgs);
    }

    public static void d(Object... msgs) {
        log(Log.DEBUG, msgs);
    }

    public static void w(Object... msgs) {
        log(Log.WARN, msgs);
    }

    public static void e(Object... msgs) {
        log(Log.ERROR, msgs);
    }

    public static void line(String title, String code) {
        log(Log.INFO, "==================== " + title + " [" + code + "] ====================");
    }

    private static void log(int priority, Object... msgs) {
        try {
            StringBuilder sb = new StringBuilder();
            join(sb, msgs);
            Log.println(priority, TAG, sb.toString());
        } catch (Throwable ignored) {
            // logging never breaks the caller
        }
    }

    private static void join(StringBuilder sb, Object[] msgs) {
        if (msgs == null) {
            sb.append("null");
            return;
        }
        for (Object m : msgs) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (m instanceof Object[]) {
                join(sb, (Object[]) m);
            } else {
                sb.append(m);
            }
        }
    }
}
