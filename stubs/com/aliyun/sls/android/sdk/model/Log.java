// Stand-in for the Aliyun log service log entry: key/value contents plus "__time__" (seconds).
package com.aliyun.sls.android.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    private final Map<String, Object> mContent = new LinkedHashMap<>();

    public Log() {
        PutTime((int) (System.currentTimeMillis() / 1000));
    }

    public void PutContent(String key, String value) {
        mContent.put(key, value);
    }

    public void PutTime(int time) {
        mContent.put("__time__", time);
    }

    public Map<String, Object> GetContent() {
        return mContent;
    }
}
