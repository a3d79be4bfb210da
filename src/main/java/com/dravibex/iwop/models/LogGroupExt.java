/*
 * Extends the SLS SDK log group so its JSON form carries a "__tags__" object holding the optional
 * device brand and model given at construction.
 */
package com.dravibex.iwop.models;

import com.aliyun.sls.android.sdk.model.LogGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class LogGroupExt extends LogGroup {
    protected String mBrand;
    protected String mDevice;

    public LogGroupExt() {
        super();
    }

    public LogGroupExt(String topic, String source) {
        super(topic, source);
    }

    public LogGroupExt(String topic, String source, String brand, String device) {
        super(topic, source);
        this.mBrand = brand;
        this.mDevice = device;
    }

    @Override
    public String LogGroupToJsonString() {
        String jsonString = super.LogGroupToJsonString();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            JSONObject tagsObject = new JSONObject();
            if (mBrand != null) {
                tagsObject.put("brand", mBrand);
            }
            if (mDevice != null) {
                tagsObject.put("device", mDevice);
            }
            jsonObject.put("__tags__", tagsObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject == null ? "{}" : jsonObject.toString();
    }
}
