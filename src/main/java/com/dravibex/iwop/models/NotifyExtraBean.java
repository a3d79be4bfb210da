/*
 * Carries the extra fields attached to a notification (group, group name, URL, message id, tenant
 * and group type), built from arguments, JSON or a Parcel. The JSONAble methods here return null,
 * so this type cannot be serialized through that interface.
 */
package com.dravibex.iwop.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravibex.iwop.general.JSONAble;

import java.io.Serializable;

import org.json.JSONObject;

public class NotifyExtraBean implements Serializable, JSONAble, Parcelable {
    public int mGroup;
    public String mGroupName;
    public String mUrl;
    public String mMsgId;
    public int mTenantId;
    public String mGroupType;

    public NotifyExtraBean() {
    }

    /**
     * Leaves mGroupType null, whereas the JSON constructor never leaves it null.
     */
    public NotifyExtraBean(int group, String groupName, String url, String msgId, int tenantId) {
        this.mGroup = group;
        this.mGroupName = groupName;
        this.mUrl = url;
        this.mMsgId = msgId;
        this.mTenantId = tenantId;
    }

    /**
     * Missing keys give 0 for the numbers and "" for the strings.
     */
    public NotifyExtraBean(JSONObject json) {
        this.mGroup = json.optInt("group");
        this.mGroupName = json.optString("groupName");
        this.mUrl = json.optString("url");
        this.mMsgId = json.optString("msgId");
        this.mTenantId = json.optInt("tenantId");
        this.mGroupType = json.optString("groupType");
    }

    /**
     * Returns null rather than JSON, and toJSONObject does the same.
     */
    @Override
    public String toJSON() {
        return null;
    }

    @Override
    public JSONObject toJSONObject() {
        return null;
    }

    /**
     * Must read in the same order writeToParcel writes: group, groupName, url, msgId, tenantId,
     * groupType.
     */
    protected NotifyExtraBean(Parcel in) {
        mGroup = in.readInt();
        mGroupName = in.readString();
        mUrl = in.readString();
        mMsgId = in.readString();
        mTenantId = in.readInt();
        mGroupType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mGroup);
        dest.writeString(mGroupName);
        dest.writeString(mUrl);
        dest.writeString(mMsgId);
        dest.writeInt(mTenantId);
        dest.writeString(mGroupType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotifyExtraBean> CREATOR = new Creator<NotifyExtraBean>() {
        @Override
        public NotifyExtraBean createFromParcel(Parcel in) {
            return new NotifyExtraBean(in);
        }

        @Override
        public NotifyExtraBean[] newArray(int size) {
            return new NotifyExtraBean[size];
        }
    };

    @Override
    public String toString() {
        // mGroupType is printed without quotes, unlike the other strings, so the text is not valid
        // JSON when the group type is a word.
        return '{'+
                "\"mGroup\":" + mGroup + ", "+
                "\"mGroupName\":" + "\"" + mGroupName + '\"'  + ", " +
                "\"mUrl\":" + "\"" + mUrl + '\"'  + ", " +
                "\"mMsgId\":" + "\""+ mMsgId + '\"' + ", " +
                "\"mTenantId\":" + mTenantId + ", " +
                "\"mGroupType\":" + mGroupType +
                '}';
    }
}
