/*
 * Holds one app entry's settings, filled either from a JSON object or from an Android Parcel, and
 * can be written back to a Parcel or printed as JSON-like text. The JSON constructor supplies a
 * default for every missing key, and the Parcel constructor and writeToParcel must read and write
 * the fields in the same order.
 */
package com.dravibex.iwop.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class AppsBean implements Serializable, Parcelable {
    /**
     * 应用ID
     */
    public String mId;
    /**
     * 应用类型
     */
    public String type;
    /**
     * 图标地址
     */
    public String icon;
    /**
     * 地址
     */
    public String url;
    /**
     * 产品id?
     */
    public String productCode;
    public int order;
    /**
     * 名称
     */
    public String name;
    public String mSsoUrl;

    /**
     * Both flags default to false when the JSON key is missing.
     */
    public boolean mDisabled;
    public boolean mLocal;
    /**
     * These three stay null when their JSON keys are missing, unlike the string fields above,
     * which become empty strings.
     */
    public String mPackageUrl;
    public String mRequestRoot;
    public String mVersion;
    /**
     * Defaults to "web" when the JSON has no runMode key.
     */
    public String mRunMode;
    /**
     * Defaults to -1 when the JSON has no preJumpPriority key, while order defaults to 0.
     */
    public int mPreJumpPriority;

    public AppsBean() {
    }

    /**
     * Each field is read with an opt getter, so a missing key never throws and instead yields the
     * default passed in or the opt getter's own default ("", 0 or false).
     */
    public AppsBean(JSONObject jsonObject) {
        mId = jsonObject.optString("id");
        type = jsonObject.optString("type");
        icon = jsonObject.optString("icon");
        url = jsonObject.optString("url");
        productCode = jsonObject.optString("productCode");
        order = jsonObject.optInt("order");
        name = jsonObject.optString("name");
        mSsoUrl = jsonObject.optString("ssoUrl");
        mDisabled = jsonObject.optBoolean("disabled", false);
        mLocal = jsonObject.optBoolean("local", false);
        mPackageUrl = jsonObject.optString("packageUrl", null);
        mRequestRoot = jsonObject.optString("requestRoot", null);
        mVersion = jsonObject.optString("version", null);
        mRunMode = jsonObject.optString("runMode", "web");
        mPreJumpPriority = jsonObject.optInt("preJumpPriority", -1);
    }

    /**
     * Reads the fields back in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side only would shift every later value into the wrong field.
     */
    protected AppsBean(Parcel in) {
        mId = in.readString();
        type = in.readString();
        icon = in.readString();
        url = in.readString();
        productCode = in.readString();
        order = in.readInt();
        name = in.readString();
        mSsoUrl = in.readString();
        // Booleans travel as single bytes, and any nonzero byte reads back as true.
        mDisabled = in.readByte() != 0;
        mLocal = in.readByte() != 0;
        mPackageUrl = in.readString();
        mRequestRoot = in.readString();
        mVersion = in.readString();
        mRunMode = in.readString();
        mPreJumpPriority = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(type);
        dest.writeString(icon);
        dest.writeString(url);
        dest.writeString(productCode);
        dest.writeInt(order);
        dest.writeString(name);
        dest.writeString(mSsoUrl);
        // Writes each boolean as 1 or 0 so the Parcel constructor can read it back with readByte.
        dest.writeByte((byte) (mDisabled ? 1 : 0));
        dest.writeByte((byte) (mLocal ? 1 : 0));
        dest.writeString(mPackageUrl);
        dest.writeString(mRequestRoot);
        dest.writeString(mVersion);
        dest.writeString(mRunMode);
        dest.writeInt(mPreJumpPriority);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild AppsBean instances from a Parcel through the protected Parcel
     * constructor.
     */
    public static final Creator<AppsBean> CREATOR = new Creator<AppsBean>() {
        @Override
        public AppsBean createFromParcel(Parcel in) {
            return new AppsBean(in);
        }

        @Override
        public AppsBean[] newArray(int size) {
            return new AppsBean[size];
        }
    };

    @Override
    public String toString() {
        // Builds JSON-like text by plain concatenation, so values are not escaped and null strings
        // print as "null" inside quotes. order is written bare, while mPreJumpPriority is wrapped
        // in quotes, for example "mPreJumpPriority":"-1".
        return "{" + "\"mId\":" + "\"" + mId + "\", " + "\"type\":" + "\"" + type
                + "\", " + "\"icon\":" + "\"" + icon + "\", " + "\"url\":" + "\"" + url
                + "\", " + "\"productCode\":" + "\"" + productCode + "\", "
                + "\"order\":" + order + ", " + "\"name\":" + "\"" + name + "\", "
                + "\"mSsoUrl\":" + "\"" + mSsoUrl + "\", " + "\"mDisabled\":"
                + mDisabled + ", " + "\"mLocal\":" + mLocal + ", "
                + "\"mPackageUrl\":" + "\"" + mPackageUrl + "\", "
                + "\"mRequestRoot\":" + "\"" + mRequestRoot + "\", "
                + "\"mVersion\":" + "\"" + mVersion + "\", "
                + "\"mRunMode\":" + "\"" + mRunMode + "\", "
                + "\"mPreJumpPriority\":" + "\"" + mPreJumpPriority + "\""
                + "}";
    }
}
