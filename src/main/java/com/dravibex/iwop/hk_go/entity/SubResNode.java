package com.dravibex.iwop.hk_go.entity;

import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.dravibex.iwop.hk_go.R;

import tellh.com.recyclertreeview_lib.LayoutItemType;

/**
 * A resource row (region or other group) of the V1 tree.
 */
public class SubResNode implements LayoutItemType {
    private SubResourceNodeBean mBean;

    public SubResNode(SubResourceNodeBean bean) {
        mBean = bean;
    }

    public SubResourceNodeBean getBean() {
        return mBean;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_hik_sub_res;
    }
}
