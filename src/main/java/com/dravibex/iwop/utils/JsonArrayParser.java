/*
 * Converts between org.json arrays and Java lists, with the per-item work supplied by the caller
 * through the two callback interfaces.
 */
package com.dravibex.iwop.utils;

import com.generallibrary.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON arrays into lists and back.
 */
public class JsonArrayParser<T> {

    /**
     * Builds one item from one JSON object; called once per object element.
     */
    public interface JsonObjectParseIt<T> {
        T parasJsonObject(JSONObject jb);
    }

    /**
     * Writes the fields of one item into an empty JSON object supplied by the caller.
     */
    public interface Wrapper<T> {
        void wrap(T item, JSONObject jsonObject) throws JSONException;
    }

    /**
     * One object per JSON object element; never null (empty for a null array).
     */
    public List<T> parasToObjects(JSONArray array, JsonObjectParseIt<T> parseIt) {
        List<T> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects give null here and are skipped, so the list can be
            // shorter than the array.
            JSONObject jb = array.optJSONObject(i);
            if (jb != null) {
                list.add(parseIt.parasJsonObject(jb));
            }
        }
        return list;
    }

    public List<String> parasToStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // Every element becomes text, so the list always has the array's length.
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * One JSON object per item, filled by wrapper.
     */
    public JSONArray wrapToJSONArray(List<T> list, Wrapper<T> wrapper) {
        JSONArray array = new JSONArray();
        if (list == null) {
            return array;
        }
        for (T item : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                wrapper.wrap(item, jsonObject);
            } catch (JSONException e) {
                Logger.e(1, "wrap error:" + e);
            }
            array.put(jsonObject);
        }
        return array;
    }
}
