/*
 * Wraps a control-center bean as a tree row. Its layout id matches RootBinder's, and RootBinder
 * reads the row's name through getBean.
 */
package com.dravibex.iwop.hk_go.entity;

import com.hikvision.sdk.net.bean.RootCtrlCenter;
import com.dravibex.iwop.hk_go.R;

import tellh.com.recyclertreeview_lib.LayoutItemType;

/**
 * Root row of the V1 resource tree: the control center.
 */
public class RootCtrlCenterNode implements LayoutItemType {
    private RootCtrlCenter mBean;

    public RootCtrlCenterNode(RootCtrlCenter bean) {
        mBean = bean;
    }

    public RootCtrlCenter getBean() {
        return mBean;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_hik_root;
    }
}
