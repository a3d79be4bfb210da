// Stand-in for the Hikvision VMS SDK (device/service SDK, no network here): login check, a small in-memory resource tree, live-view bookkeeping.
package com.hikvision.sdk;

import android.app.Application;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.hikvision.sdk.net.bean.CustomRect;
import com.hikvision.sdk.net.bean.RootCtrlCenter;
import com.hikvision.sdk.net.bean.SubResourceParam;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.hikvision.sdk.net.business.OnVMSNetSDKBusiness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Answers on the calling thread. */
public class VMSNetSDK {
    private static final VMSNetSDK INSTANCE = new VMSNetSDK();
    private static final RootCtrlCenter ROOT = new RootCtrlCenter(1, "监控中心", "1");
    private static final List<SubResourceNodeBean> NODES = Arrays.asList(
            new SubResourceNodeBean(10, "区域一", 2, 1, "region-10", 1),
            new SubResourceNodeBean(101, "摄像头一", 3, 10, "camera-101", 1),
            new SubResourceNodeBean(102, "摄像头二", 3, 10, "camera-102", 1));

    private boolean mLoggedIn;
    private final Set<Integer> mLive = new HashSet<>();

    public static void init(Application application) {
    }

    public static VMSNetSDK getInstance() {
        return INSTANCE;
    }

    /** Succeeds (onSuccess(address)) for a non-empty address and account. */
    public void Login(String address, String account, String password, String mac, OnVMSNetSDKBusiness callback) {
        mLoggedIn = !TextUtils.isEmpty(address) && !TextUtils.isEmpty(account);
        if (mLoggedIn) callback.onSuccess(address);
        else callback.onFailure();
    }

    /** onSuccess(RootCtrlCenter) once logged in. */
    public void getRootCtrlCenterInfo(int curPage, int sysType, int numPerPage, OnVMSNetSDKBusiness callback) {
        if (mLoggedIn) callback.onSuccess(ROOT);
        else callback.onFailure();
    }

    /** onSuccess(SubResourceParam) with the children of node pId once logged in. */
    public void getSubResourceList(int curPage, int numPerPage, int sysType, int parentNodeType, String pId,
                                   OnVMSNetSDKBusiness callback) {
        if (!mLoggedIn) {
            callback.onFailure();
            return;
        }
        List<SubResourceNodeBean> children = new ArrayList<>();
        for (SubResourceNodeBean node : NODES) {
            if (String.valueOf(node.getParentId()).equals(pId)) children.add(node);
        }
        callback.onSuccess(new SubResourceParam(children));
    }

    /** Starts live view in slot liveIndex: onSuccess(null) for an online camera's sysCode once logged in, onFailure otherwise. */
    public void startLiveOpt(int liveIndex, String sysCode, SurfaceView surfaceView, int streamType,
                             OnVMSNetSDKBusiness callback) {
        for (SubResourceNodeBean node : NODES) {
            if (mLoggedIn && node.getNodeType() == 3 && node.getIsOnline() == 1 && node.getSysCode().equals(sysCode)) {
                mLive.add(liveIndex);
                callback.onSuccess(null);
                return;
            }
        }
        callback.onFailure();
    }

    public boolean stopLiveOpt(int liveIndex) {
        return mLive.remove(liveIndex);
    }

    public boolean zoomLiveOpt(int liveIndex, boolean isZoom, CustomRect original, CustomRect current) {
        return mLive.contains(liveIndex);
    }
}
