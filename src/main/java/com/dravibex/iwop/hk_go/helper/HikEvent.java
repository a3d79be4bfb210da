package com.dravibex.iwop.hk_go.helper;

import com.hikvision.sdk.net.bean.SubResourceNodeBean;

/**
 * EventBus event posted when a camera is picked in the resource tree. targetIndex is the video box
 * to play in, or -1 for the selected box.
 */
public class HikEvent {
    public int type;
    public SubResourceNodeBean nodeBean;
    public int targetIndex;

    public HikEvent(int type, SubResourceNodeBean nodeBean, int targetIndex) {
        this.type = type;
        this.nodeBean = nodeBean;
        this.targetIndex = targetIndex;
    }
}
