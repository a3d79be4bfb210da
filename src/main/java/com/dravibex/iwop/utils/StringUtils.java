/*
 * Small string helpers: random text and trimming file names and URLs.
 */
package com.dravibex.iwop.utils;

import java.security.SecureRandom;

public class StringUtils {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared generator for all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * len random ASCII letters and digits.
     */
    public static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // Each character is drawn uniformly from the 62 above; len 0 gives "", and a negative
            // len makes the StringBuilder constructor throw.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The name without its last extension: "a.b.zip" → "a.b".
     */
    public static String removeSuffix(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".bashrc" stays ".bashrc", while "a." gives "a".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Drops a query or fragment: "a.pdf?x=1" → "a.pdf".
     */
    public static String getFileNameInUrl(String name) {
        int end = name.length();
        int query = name.indexOf('?');
        int fragment = name.indexOf('#');
        if (query >= 0) end = query;
        // Whichever of ? and # comes first ends the name: "a#b?c" gives "a".
        if (fragment >= 0 && fragment < end) end = fragment;
        return name.substring(0, end);
    }
}
