/*
 * Holds one upload task as public fields that can be filled from a JSONObject or serialized back
 * to JSON, with attachments kept as a raw JSON array string. getAttrJar parses that string on each
 * call, and getAttrBeans turns each element into an AttachmentBean. toJSON writes the fields
 * through Gson under their field names, and toJSONObject re-parses that output, so its keys match
 * the ones the JSONObject constructor reads.
 */
package com.dravibex.iwop.models;

import com.google.gson.Gson;
import com.dravibex.iwop.general.JSONAble;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTaskBean implements JSONAble {

    public int taskId;
    public String url;
    public String ssoUrl;
    public String data;
    public String attachments;
    public int state;
    public long createDate;
    public String result;
    //记录最后一次的错误信息
    public String lastError;
    public long lastDate;
    public String userId;
    public String serverId;
    public int tenantId;

    public UploadTaskBean() {
    }

    /**
     * Each read uses an opt getter, so a missing key never throws: ints and longs become 0, and
     * strings become the empty string rather than null.
     */
    public UploadTaskBean(JSONObject jo) {
        this.taskId = jo.optInt("taskId");
        this.url = jo.optString("url");
        this.ssoUrl = jo.optString("ssoUrl");
        this.data = jo.optString("data");
        this.attachments = jo.optString("attachments");
        this.state = jo.optInt("state");
        this.createDate = jo.optLong("createDate");
        this.result = jo.optString("result");
        this.lastError = jo.optString("lastError");
        this.lastDate = jo.optLong("lastDate");
        this.userId = jo.optString("userId");
        this.serverId = jo.optString("serverId");
        this.tenantId = jo.optInt("tenantId");
    }

    /**
     * Returns null, not an empty list, when getAttrJar gives null. A non-object element reaches
     * the AttachmentBean constructor as the null that optJSONObject returns.
     */
    public List<AttachmentBean> getAttrBeans() {
        JSONArray jar = getAttrJar();
        if (jar != null) {
            List<AttachmentBean> list = new ArrayList<>();
            for (int i = 0; i < jar.length(); i++) {
                AttachmentBean bean = new AttachmentBean(jar.optJSONObject(i));
                list.add(bean);
            }
            return list;
        }
        return null;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Gives null when attachments is null or is not valid array text. For example, the empty
     * string that the JSONObject constructor stores for a missing key fails to parse here, so this
     * prints the stack trace and returns null.
     */
    public JSONArray getAttrJar() {
        if (this.attachments != null) {
            try {
                return new JSONArray(this.attachments);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String toJSON() {
        // A new Gson is made on each call, and with its default settings null fields are left out
        // of the output.
        return new Gson().toJson(this);
    }

    @Override
    public JSONObject toJSONObject() {
        // Never returns null: if the Gson text fails to parse, an empty JSONObject comes back.
        try {
            return new JSONObject(toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    @Override
    public String toString() {
        // Built by hand, unlike toJSON: taskId is quoted while state, the dates and tenantId are
        // bare numbers, and userId and serverId are left out.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"taskId\":\"");
        builder.append(this.taskId);
        builder.append("\", \"url\":\"");
        builder.append(this.url);
        builder.append("\", \"ssoUrl\":\"");
        builder.append(this.ssoUrl);
        builder.append("\", \"data\":\"");
        builder.append(this.data);
        builder.append("\", \"attachments\":\"");
        builder.append(this.attachments);
        builder.append("\", \"state\":");
        builder.append(this.state);
        builder.append(", \"createDate\":");
        builder.append(this.createDate);
        builder.append(", \"result\":\"");
        builder.append(this.result);
        builder.append("\", \"lastError\":\"");
        builder.append(this.lastError);
        builder.append("\", \"lastDate\":");
        builder.append(this.lastDate);
        builder.append(", \"tenantId\":");
        builder.append(this.tenantId);
        builder.append("}");
        return builder.toString();
    }
}
