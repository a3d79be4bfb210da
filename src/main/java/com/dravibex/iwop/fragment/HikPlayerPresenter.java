package com.dravibex.iwop.fragment;

import android.os.Handler;
import android.os.Looper;

import com.generallibrary.utils.Logger;
import com.hikvision.sdk.VMSNetSDK;
import com.hikvision.sdk.net.bean.RootCtrlCenter;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.hikvision.sdk.net.business.OnVMSNetSDKBusiness;

import java.util.ArrayList;
import java.util.List;

/**
 * Login of the V1 player (VMSNetSDK). After a login the first cameras found under the root control
 * center are offered as the default list. Callbacks come on the main thread.
 */
public class HikPlayerPresenter {

    public static HikPlayerPresenter create(HikPlayerViewCallback viewCallback) {
        return new HikPlayerPresenter(viewCallback);
    }

    private final HikPlayerViewCallback mViewCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private HikPlayerPresenter(HikPlayerViewCallback callback) {
        mViewCallback = callback;
    }

    /**
     * @param address like https://host:port
     */
    public void login(String address, String account, String pwd, String mac) {
        Logger.i(1, "hik login:" + address);
        VMSNetSDK.getInstance().Login(address, account, pwd, mac, new OnVMSNetSDKBusiness() {
            @Override
            public void onSuccess(final Object obj) {
                mHandler.post(() -> {
                    mViewCallback.onLoginSuccess(obj);
                    new DefaultNodes().mPresenter.getRootCtrlCenterInfo();
                });
            }

            @Override
            public void onFailure() {
                mHandler.post(() -> mViewCallback.onLoginFailure("登录失败"));
            }
        });
    }

    /**
     * Root control center, then down the tree to the first level holding cameras (node type 3);
     * those cameras are the default list, null when a step fails.
     */
    private class DefaultNodes implements ExpandPresenter.ExpandViewCallback {
        private final ExpandPresenter mPresenter = ExpandPresenter.create(this);

        @Override
        public void onRootInfoGet(RootCtrlCenter rootCtrlCenter) {
            mPresenter.getSubResourceList(Integer.parseInt(rootCtrlCenter.getNodeType()), rootCtrlCenter.getId());
        }

        @Override
        public void onRootInfoGetFail() {
            mViewCallback.onDefaultNodeListGet(null);
        }

        @Override
        public void onSubResGet(List<SubResourceNodeBean> list) {
            List<SubResourceNodeBean> cameras = new ArrayList<>();
            SubResourceNodeBean group = null;
            if (list != null) {
                for (SubResourceNodeBean bean : list) {
                    if (bean.getNodeType() == 3) {
                        cameras.add(bean);
                    } else if (group == null) {
                        group = bean;
                    }
                }
            }
            // Without cameras on this level, the first group below it is tried.
            if (cameras.isEmpty() && group != null) {
                mPresenter.getSubResourceList(group.getNodeType(), group.getId());
                return;
            }
            mViewCallback.onDefaultNodeListGet(cameras);
        }

        @Override
        public void onSubResGetFail() {
            mViewCallback.onDefaultNodeListGet(null);
        }
    }

    public interface HikPlayerViewCallback {
        void onLoginSuccess(Object o);

        void onLoginFailure(String msg);

        void onDefaultNodeListGet(List<SubResourceNodeBean> nodes);
    }
}
