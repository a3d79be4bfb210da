/*
 * Types that render themselves as a JSON string or as a JSONObject.
 */
package com.dravibex.iwop.general;

import org.json.JSONObject;

public interface JSONAble {
    String toJSON();

    JSONObject toJSONObject();
}
