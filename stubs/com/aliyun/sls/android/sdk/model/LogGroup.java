// Stand-in for the Aliyun log service log group: topic, source and logs as a JSON object string.
package com.aliyun.sls.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LogGroup {
    private final String mTopic;
    private final String mSource;
    private final List<Log> mLogs = new ArrayList<>();

    public LogGroup() {
        this("", "");
    }

    public LogGroup(String topic, String source) {
        mTopic = topic;
        mSource = source;
    }

    public void PutLog(Log log) {
        mLogs.add(log);
    }

    public String LogGroupToJsonString() {
        JSONObject json = new JSONObject();
        JSONArray logs = new JSONArray();
        try {
            json.put("__topic__", mTopic);
            json.put("__source__", mSource);
            for (Log log : mLogs) {
                logs.put(new JSONObject(log.GetContent()));
            }
            json.put("__logs__", logs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
