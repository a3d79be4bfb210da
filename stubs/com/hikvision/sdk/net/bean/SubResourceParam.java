// Stand-in for the Hikvision VMS SDK: one page of child nodes (answer of getSubResourceList).
package com.hikvision.sdk.net.bean;

import java.util.List;

public class SubResourceParam {
    private final List<SubResourceNodeBean> mNodeList;

    public SubResourceParam(List<SubResourceNodeBean> nodeList) {
        mNodeList = nodeList;
    }

    public List<SubResourceNodeBean> getNodeList() {
        return mNodeList;
    }
}
