/*
 * Splits a list into consecutive chunks. For example, 5 elements with size 2 give [a,b], [c,d],
 * [e]. Each chunk is an independent ArrayList copy.
 */
package com.dravibex.iwop.utils;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {

    /**
     * Consecutive parts of at most size elements.
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return parts;
    }
}
