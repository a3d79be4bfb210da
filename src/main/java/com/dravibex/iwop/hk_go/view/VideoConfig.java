package com.dravibex.iwop.hk_go.view;

/**
 * Per-box play settings. mSdLevel is 1 main high stream, 2 sub standard stream, 3 sub stream
 * (CommonDefine.MAIN_HIGH_STREAM / SUB_STANDARD_STREAM / SUB_STREAM).
 */
public class VideoConfig {
    public int mSdLevel = 3;
    public String mCameName;
    public boolean mIsZoomEnable;

    public String getSdLevelDesc() {
        switch (mSdLevel) {
            case 1:
                return "高清";
            case 2:
                return "标清";
            default:
                return "流畅";
        }
    }
}
