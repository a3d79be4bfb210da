// Stand-in for the Hikvision VMS SDK: the root control centre of the resource tree.
package com.hikvision.sdk.net.bean;

public class RootCtrlCenter {
    private final int mId;
    private final String mName;
    private final String mNodeType;

    public RootCtrlCenter(int id, String name, String nodeType) {
        mId = id;
        mName = name;
        mNodeType = nodeType;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** "1" for a control centre. */
    public String getNodeType() {
        return mNodeType;
    }
}
