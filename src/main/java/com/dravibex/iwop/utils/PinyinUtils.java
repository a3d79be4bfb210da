package com.dravibex.iwop.utils;

import java.nio.charset.Charset;

public class PinyinUtils {
    // First GB2312 code of each initial among the level-1 hanzi (sorted by pinyin); the last
    // value ends the range.
    private static final int[] BOUNDS = {45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119,
            49062, 49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52980, 53689,
            54481, 55290};
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /**
     * Upper-case first letter of the name: the letter itself, or the pinyin initial of a common
     * hanzi; "#" for anything else, "" for an empty name.
     */
    public static String getPingYinFirstLetter(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        char c = name.charAt(0);
        if (c < 128) {
            return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
        }
        byte[] bytes = String.valueOf(c).getBytes(Charset.forName("GB2312"));
        if (bytes.length == 2) {
            int code = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff);
            for (int i = 0; i < LETTERS.length(); i++) {
                if (code >= BOUNDS[i] && code < BOUNDS[i + 1]) {
                    return String.valueOf(LETTERS.charAt(i));
                }
            }
        }
        return "#";
    }
}
