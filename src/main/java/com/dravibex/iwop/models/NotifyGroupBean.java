/*
 * Summarizes one notification group (latest title and time, unread count, type, template, icon and
 * introduction), filled from JSON by hand or by Gson via the key annotations.
 */
package com.dravibex.iwop.models;

import com.google.gson.annotations.SerializedName;
import com.dravibex.iwop.general.JSONAble;

import java.io.Serializable;

import org.json.JSONObject;

public class NotifyGroupBean implements JSONAble, Serializable {

    @SerializedName("group")
    public int mGroup;
    @SerializedName("groupName")
    public String mGroupName;
    @SerializedName("lastTitle")
    public String mLastTitle;
    @SerializedName("lastTime")
    public long mLastTime;
    @SerializedName("unreadCount")
    public int mUnreadCount;
    @SerializedName("groupType")
    public String mGroupType;
    @SerializedName("template")
    public String mTemplate;
    @SerializedName("icon")
    public String mIcon;
    @SerializedName("introduction")
    public String mIntroduction;

    public NotifyGroupBean(JSONObject object) {
        mGroup = object.optInt("group");
        mGroupName = object.optString("groupName");
        mLastTitle = object.optString("lastTitle");
        mLastTime = object.optLong("lastTime");
        mUnreadCount = object.optInt("unreadCount");
        mGroupType = object.optString("groupType");
        mTemplate = object.optString("template");
        mIcon = object.optString("icon");
        mIntroduction = object.optString("introduction");
    }

    public NotifyGroupBean() {

    }

    /**
     * Both JSONAble methods return null, so this type cannot be written out through that
     * interface.
     */
    @Override
    public String toJSON() {
        return null;
    }

    @Override
    public JSONObject toJSONObject() {
        return null;
    }
}
