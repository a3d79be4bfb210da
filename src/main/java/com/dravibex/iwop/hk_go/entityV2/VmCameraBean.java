package com.dravibex.iwop.hk_go.entityV2;

import com.dravibex.iwop.hk_go.R;

import org.json.JSONObject;

import tellh.com.recyclertreeview_lib.LayoutItemType;

/**
 * A camera of a video-monitor platform (item of video-monitor/cameras). mChannel is its
 * cameraIndexCode; mUrl is filled with the preview URL before live view.
 */
public class VmCameraBean implements LayoutItemType {
    public long mId;
    public String mName;
    public String mChannel;
    public String mUrl;

    public VmCameraBean(JSONObject jb) {
        mId = jb.optLong("id");
        mName = jb.optString("name");
        mChannel = jb.optString("channel");
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_hik_sub_end;
    }

    @Override
    public String toString() {
        return "VmCameraBean{id=" + mId + ", name=" + mName + ", channel=" + mChannel + "}";
    }
}
