/*
 * Holds a user's profile and the platforms bound to the account, built from a server JSONObject
 * and passed between Android components as a Parcelable; the class is also Serializable. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. The bound
 * platforms live in mBindInfoList, which stays null until a non-empty bindInfos array, setBindInfo
 * or addBindInfo creates it. removeBindInfo and isContainsPlatform treat a null list as empty.
 */
package com.dravibex.iwop.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述： 用户信息
 */
public class UserBean implements Serializable, Parcelable {

    private static final long serialVersionUID = 545L;
    public String mId;
    public String mPhone;
    public String mLoginId;
    public String mHeadImgUrl;
    public long mTenantId;
    public boolean mIsReset;
    public String userName;
    public List<BindInfo> mBindInfoList;

    /**
     * The JSON keys differ from the field names (id, name, headImageUrl, bindInfos). A missing
     * tenantId becomes -1 and a missing string becomes the empty string. Non-object entries in
     * bindInfos are skipped, and an absent or empty array leaves mBindInfoList null.
     */
    public UserBean(JSONObject userJo) {
        mId = userJo.optString("id");
        userName = userJo.optString("name");
        mPhone = userJo.optString("phone");
        mTenantId = userJo.optLong("tenantId", -1);
        mIsReset = userJo.optBoolean("isReset");
        mLoginId = userJo.optString("loginId");
        mHeadImgUrl = userJo.optString("headImageUrl");

        JSONArray bindInfoJarr = userJo.optJSONArray("bindInfos");
        if (null != bindInfoJarr && bindInfoJarr.length() > 0) {
            mBindInfoList = new ArrayList<>();
            for (int i = 0; i < bindInfoJarr.length(); i++) {
                if (bindInfoJarr.optJSONObject(i) != null) {
                    mBindInfoList.add(new BindInfo(bindInfoJarr.optJSONObject(i)));
                }
            }
        }
    }

    public UserBean() {

    }

    /**
     * The order here must match writeToParcel: id, name, phone, loginId, tenantId, reset byte,
     * head image, bind list. Changing one side alone misreads every field after the change. A
     * nonzero byte means mIsReset is true.
     */
    protected UserBean(Parcel in) {
        mId = in.readString();
        userName = in.readString();
        mPhone = in.readString();
        mLoginId = in.readString();
        mTenantId = in.readLong();
        mIsReset = in.readByte() != 0;
        mHeadImgUrl = in.readString();
        mBindInfoList = in.createTypedArrayList(BindInfo.CREATOR);
    }

    /**
     * Android uses this to rebuild a UserBean, or an array of them, from a Parcel.
     */
    public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel in) {
            return new UserBean(in);
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(userName);
        dest.writeString(mPhone);
        dest.writeString(mLoginId);
        dest.writeLong(mTenantId);
        dest.writeByte((byte) (mIsReset ? 1 : 0));
        dest.writeString(mHeadImgUrl);
        // A null mBindInfoList is written as a marker that createTypedArrayList reads back as
        // null, so null survives the round trip.
        dest.writeTypedList(mBindInfoList);
    }

    /**
     * 描述: 手机号，中间四位数字替换成星号，例如:130****1234
     */
    public String getPhoneWithX() {
        // Returns null for a null or empty phone. The pattern is not anchored, so a number without
        // eleven consecutive digits comes back unchanged.
        if (TextUtils.isEmpty(mPhone)) {
            return null;
        }
        return mPhone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    public void setBindInfo(JSONArray infoArray) {
        // A null or empty array leaves the current list as it was; it does not clear it.
        if (null != infoArray && infoArray.length() > 0) {
            mBindInfoList = new ArrayList<>();
            for (int i = 0; i < infoArray.length(); i++) {
                if (infoArray.optJSONObject(i) != null) {
                    mBindInfoList.add(new BindInfo(infoArray.optJSONObject(i)));
                }
            }
        }
    }

    public void removeBindInfo(String platform) {
        if (null == platform) {
            return;
        }
        if (null == mBindInfoList) {
            return;
        }

        // The loop walks backwards so that removing an entry does not shift the entries still to
        // be checked, and it removes every match, not only the first.
        for (int i = mBindInfoList.size() - 1; i >= 0; i--) {
            if (platform.equals(mBindInfoList.get(i).platform)) {
                mBindInfoList.remove(i);
            }
        }
    }

    public boolean isContainsPlatform(String platform) {
        if (null == platform) {
            return false;
        }

        if (null == mBindInfoList || mBindInfoList.isEmpty()) {
            return false;
        }

        for (BindInfo bindInfo : mBindInfoList) {
            if (platform.equals(bindInfo.platform)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only creates an empty list when there is none; it adds no entry.
     */
    public void addBindInfo() {
        if (null == mBindInfoList) {
            mBindInfoList = new ArrayList<>();
        }
    }

    @Override
    public String toString() {
        // The head image URL and the bind list are not included.
        return "UserBean{" +
                "mId='" + mId + '\'' +
                ", userName='" + userName + '\'' +
                ", mPhone='" + mPhone + '\'' +
                ", mLoginId='" + mLoginId + '\'' +
                ", mTenantId=" + mTenantId +
                ", mIsReset=" + mIsReset +
                '}';
    }

    /**
     * One bound platform with its nickname, read from the "platform" and "nickName" keys. The
     * fields are package-private, and the parcel order is platform then nickname.
     */
    public static class BindInfo implements Serializable, Parcelable {
        private static final long serialVersionUID = 546L;

        String platform;
        String nickname;

        public BindInfo(JSONObject jsonObject) {
            platform = jsonObject.optString("platform");
            nickname = jsonObject.optString("nickName");
        }

        protected BindInfo(Parcel in) {
            platform = in.readString();
            nickname = in.readString();
        }

        public static final Creator<BindInfo> CREATOR = new Creator<BindInfo>() {
            @Override
            public BindInfo createFromParcel(Parcel in) {
                return new BindInfo(in);
            }

            @Override
            public BindInfo[] newArray(int size) {
                return new BindInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(platform);
            dest.writeString(nickname);
        }
    }

}
