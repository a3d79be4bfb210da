package com.dravibex.iwop.handler;

import com.aliyun.sls.android.sdk.model.Log;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stored log rows to log-service entries.
 */
public class SLSHandler {

    /**
     * One content per key of the row.
     */
    public static Log getLog(JSONObject log) {
        Log slsLog = new Log();
        Iterator<String> keys = log.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            slsLog.PutContent(key, log.optString(key));
        }
        return slsLog;
    }
}
