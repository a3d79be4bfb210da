package com.dravibex.iwop.hk_go.entity;

import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.dravibex.iwop.hk_go.R;

/**
 * A camera row (node type 3) of the V1 tree. It is a SubResNode, so click handling reads its bean
 * the same way.
 */
public class SubEndNode extends SubResNode {

    public SubEndNode(SubResourceNodeBean bean) {
        super(bean);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_hik_sub_end;
    }
}
