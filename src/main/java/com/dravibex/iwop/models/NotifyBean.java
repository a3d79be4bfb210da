/*
 * Models a push notification message, with Gson key mappings for the message and its nested
 * articles and colored text marks. Instances sort by numeric message id, largest first. Equality
 * and hashing use the same six identity fields, so the notification's display content does not
 * affect either.
 */
package com.dravibex.iwop.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class NotifyBean implements Serializable, Comparable<NotifyBean> {

    @SerializedName("alert")
    public String mAlert;
    @SerializedName("articles")
    public List<ArticlesBean> mArticles;
    @SerializedName("createTime")
    public long mCreateTime;
    @SerializedName("group")
    public int mGroup;
    @SerializedName("groupName")
    public String mGroupName;
    @SerializedName("msgId")
    public String mMsgId;
    @SerializedName("product")
    public String mProduct;
    @SerializedName("state")
    public int mState;
    @SerializedName("tenantId")
    public int mTenantId;
    @SerializedName("uuid")
    public String mUuid;
    /**
     * One article in a notification. The Gson mapping covers all fields, but the Parcel form
     * carries only the six strings, so mMarks is null after a Parcel round trip.
     */
    public static class ArticlesBean implements Serializable, Parcelable {
        /**
         * caption : 标题下方1
         * content : 正文内容1
         * image : 图片地址
         * marks : [{"color":"#FF0000","text":"紧急"},{"color":"#0000FF","text":"已读"}]
         * subtitle : 非了那个。
         * title : 标题1
         * url : 跳转地址
         */

        @SerializedName("caption")
        public String mCaption;
        @SerializedName("content")
        public String mContent;
        @SerializedName("image")
        public String mImage;
        @SerializedName("subtitle")
        public String mSubtitle;
        @SerializedName("title")
        public String mTitle;
        @SerializedName("url")
        public String mUrl;
        @SerializedName("marks")
        public List<ArticleMarkBean> mMarks;

        public ArticlesBean() {
        }

        /**
         * Reads the strings in the same order writeToParcel writes them: title, subtitle, caption,
         * content, url, image.
         */
        protected ArticlesBean(Parcel in) {
            mTitle = in.readString();
            mSubtitle = in.readString();
            mCaption = in.readString();
            mContent = in.readString();
            mUrl = in.readString();
            mImage = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mTitle);
            dest.writeString(mSubtitle);
            dest.writeString(mCaption);
            dest.writeString(mContent);
            dest.writeString(mUrl);
            dest.writeString(mImage);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ArticlesBean> CREATOR = new Creator<ArticlesBean>() {
            @Override
            public ArticlesBean createFromParcel(Parcel in) {
                return new ArticlesBean(in);
            }

            @Override
            public ArticlesBean[] newArray(int size) {
                return new ArticlesBean[size];
            }
        };
    }

    /**
     * A text label with a color string, as in the example below. It has no public no-arg
     * constructor, and it is parcelled as text first, then color.
     */
    public static class ArticleMarkBean implements Serializable, Parcelable {
        /**
         * color : #FF0000
         * text : 紧急
         */

        public String color;
        public String text;

        /**
         * Must stay in step with writeToParcel's order, text then color.
         */
        protected ArticleMarkBean(Parcel in) {
            text = in.readString();
            color = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeString(color);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ArticleMarkBean> CREATOR = new Creator<ArticleMarkBean>() {
            @Override
            public ArticleMarkBean createFromParcel(Parcel in) {
                return new ArticleMarkBean(in);
            }

            @Override
            public ArticleMarkBean[] newArray(int size) {
                return new ArticleMarkBean[size];
            }
        };
    }

    /**
     * Sorts by numeric msgId with larger ids first: "12" against "7" gives -1, so "12" comes
     * first, and equal ids give 0. A null id counts as 0. Other ids must be decimal long strings,
     * or parseLong throws NumberFormatException.
     */
    @Override
    public int compareTo(NotifyBean o) {
        // A null id on either side counts as 0.
        long lastId = 0;
        if (mMsgId != null) {
            lastId = Long.parseLong(mMsgId);
        }

        return Long.compare(o.mMsgId == null ? 0 : Long.parseLong(o.mMsgId), lastId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotifyBean that = (NotifyBean) o;
        // Ignores alert, articles, groupName and state, so two copies that differ only in read
        // state or content are still equal.
        return mTenantId == that.mTenantId &&
                mGroup == that.mGroup &&
                mCreateTime == that.mCreateTime &&
                Objects.equals(mMsgId, that.mMsgId) &&
                Objects.equals(mProduct, that.mProduct) &&
                Objects.equals(mUuid, that.mUuid);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps equal objects' hashes equal
        // in hash-based collections.
        return Objects.hash(mMsgId, mTenantId, mProduct, mUuid, mGroup, mCreateTime);
    }
}
