// Stand-in for the Hikvision VMS SDK: a node under a control centre (2 = region, 3 = camera).
package com.hikvision.sdk.net.bean;

import java.io.Serializable;

public class SubResourceNodeBean implements Serializable {
    private final int mId;
    private final String mName;
    private final int mNodeType;
    private final int mParentId;
    private final String mSysCode;
    private final int mIsOnline;

    public SubResourceNodeBean(int id, String name, int nodeType, int parentId, String sysCode, int isOnline) {
        mId = id;
        mName = name;
        mNodeType = nodeType;
        mParentId = parentId;
        mSysCode = sysCode;
        mIsOnline = isOnline;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getNodeType() {
        return mNodeType;
    }

    public int getParentId() {
        return mParentId;
    }

    public String getSysCode() {
        return mSysCode;
    }

    /** 1 = online. */
    public int getIsOnline() {
        return mIsOnline;
    }

    @Override
    public String toString() {
        return "SubResourceNodeBean{id=" + mId + ", name=" + mName + ", nodeType=" + mNodeType + ", sysCode=" + mSysCode + "}";
    }
}
