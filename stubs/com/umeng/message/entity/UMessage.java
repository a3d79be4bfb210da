// Stand-in for the Umeng push message: built from the JSON a push carries.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {
    public String msg_id;
    public String display_type;
    public String title;
    public String text;
    public String after_open;
    public String custom;
    private final String mRaw;

    public UMessage(JSONObject json) throws JSONException {
        mRaw = json.toString();
        msg_id = json.optString("msg_id");
        display_type = json.optString("display_type", "notification");
        JSONObject body = json.getJSONObject("body");
        title = body.optString("title");
        text = body.optString("text");
        after_open = body.optString("after_open");
        custom = body.optString("custom", null);
    }

    @Override
    public String toString() {
        return mRaw;
    }
}
