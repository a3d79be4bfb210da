/*
 * Holds a test page setting (type, URL, local file path, SSO URL and an SSO flag) read from JSON.
 * toJSONObject writes back the same five keys, so a parsed object round-trips.
 */
package com.dravibex.iwop.models;

import com.dravibex.iwop.general.JSONAble;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * "type": 2,
 * "url": "http://www.baidu.com",
 * "filePath": "file:///android_asset/loginTest.html"
 * }
 */
public class TestPageConfig implements Serializable, JSONAble {
    /**
     * Fixes the serialization id so serialized forms stay readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 252244L;

    /**
     * Also reads "ssoUrl" and "isSso", which the sample above lacks. When those keys are missing,
     * they become "" and false.
     */
    public TestPageConfig(JSONObject jsonObject) {
        mType = jsonObject.optInt("type");
        mUrl = jsonObject.optString("url");
        mFilePath = jsonObject.optString("filePath");
        mSsoUrl = jsonObject.optString("ssoUrl");
        mIsSso = jsonObject.optBoolean("isSso");
    }


    public int mType;
    public String mUrl;
    public String mFilePath;
    public String mSsoUrl;
    public boolean mIsSso;


    @Override
    public String toJSON() {
        return toJSONObject().toString();
    }

    @Override
    public JSONObject toJSONObject() {
        // On a JSONException, the keys already put are kept, and the partly filled object is
        // returned.
        JSONObject json = new JSONObject();
        try {
            json.put("type", mType)
                    .put("url", mUrl)
                    .put("filePath", mFilePath)
                    .put("ssoUrl", mSsoUrl)
                    .put("isSso", mIsSso);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
