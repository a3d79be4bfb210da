package com.dravibex.iwop.hk_go.entityV2;

import com.dravibex.iwop.hk_go.R;

import org.json.JSONObject;

import tellh.com.recyclertreeview_lib.LayoutItemType;

/**
 * A video-monitor platform (item of video-monitor/items): its Artemis host and app key/secret.
 * Top row of the V2 camera tree.
 */
public class VmItemBean implements LayoutItemType {
    public long mId;
    public String mName;
    public String mApiHost;
    public String mAppKey;
    public String mAppSecret;

    public VmItemBean(JSONObject jb) {
        mId = jb.optLong("id");
        mName = jb.optString("name");
        mApiHost = jb.optString("apiHost");
        mAppKey = jb.optString("appKey");
        mAppSecret = jb.optString("appSecret");
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_hik_root;
    }

    @Override
    public String toString() {
        return "VmItemBean{id=" + mId + ", name=" + mName + ", apiHost=" + mApiHost + "}";
    }
}
