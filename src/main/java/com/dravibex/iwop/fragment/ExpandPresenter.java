/*
 * Wraps two VMSNetSDK queries, for the root control center and for the children of a node, and
 * posts every result to the main thread through a Handler on the main looper. An SDK success whose
 * object is not of the expected type is reported as a failure. One overload reports to the
 * ExpandViewCallback given at creation, and the other to a listener supplied by the caller, so a
 * node can be expanded without going through the view callback.
 */
package com.dravibex.iwop.fragment;

import android.os.Handler;
import android.os.Looper;

import com.generallibrary.utils.Logger;
import com.hikvision.sdk.VMSNetSDK;
import com.hikvision.sdk.net.bean.RootCtrlCenter;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.hikvision.sdk.net.bean.SubResourceParam;
import com.hikvision.sdk.net.business.OnVMSNetSDKBusiness;

import java.util.List;

/**
 * VMS resource tree of ExpandListFragment (V1): the root control center and the children of a node,
 * read through VMSNetSDK. Results are delivered on the main thread.
 */
public class ExpandPresenter {

    /** Video resources. */
    static final int SYS_TYPE_VIDEO = 1;
    /**
     * Both requests ask for page 1 with this size, so one call returns up to 999 entries.
     */
    static final int PAGE_SIZE = 999;

    public static ExpandPresenter create(ExpandViewCallback viewCallback) {
        return new ExpandPresenter(viewCallback);
    }

    private final ExpandViewCallback mViewCallback;
    /**
     * SDK callbacks may arrive on another thread; posting every result here lets callbacks touch
     * views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ExpandPresenter(ExpandViewCallback callback) {
        mViewCallback = callback;
    }

    public void getRootCtrlCenterInfo() {
        VMSNetSDK.getInstance().getRootCtrlCenterInfo(1, SYS_TYPE_VIDEO, PAGE_SIZE, new OnVMSNetSDKBusiness() {
            @Override
            public void onSuccess(final Object obj) {
                mHandler.post(() -> {
                    // An unexpected object type counts as a failure, so each SDK answer leads to
                    // one of the two callbacks.
                    if (obj instanceof RootCtrlCenter) {
                        mViewCallback.onRootInfoGet((RootCtrlCenter) obj);
                    } else {
                        mViewCallback.onRootInfoGetFail();
                    }
                });
            }

            @Override
            public void onFailure() {
                Logger.i(1, "root ctrl center fail");
                mHandler.post(mViewCallback::onRootInfoGetFail);
            }
        });
    }

    /**
     * Children of the root, answered through onSubResGet / onSubResGetFail.
     */
    public void getSubResourceList(int nodeType, int id) {
        // Adapts the listener's raw List to the typed callback; the cast is unchecked, so the node
        // list is taken to hold SubResourceNodeBean items.
        getSubResourceList(nodeType, id, new ExpandListFragment.OnSubResGetListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(List nodeList) {
                mViewCallback.onSubResGet((List<SubResourceNodeBean>) nodeList);
            }

            @Override
            public void onFailed() {
                mViewCallback.onSubResGetFail();
            }
        });
    }

    public void getSubResourceList(int parentNodeType, int pId, final ExpandListFragment.OnSubResGetListener listener) {
        // The parent id is sent to the SDK as a string, and pId is logged if the request fails.
        VMSNetSDK.getInstance().getSubResourceList(1, PAGE_SIZE, SYS_TYPE_VIDEO, parentNodeType, String.valueOf(pId), new OnVMSNetSDKBusiness() {
            @Override
            public void onSuccess(final Object obj) {
                mHandler.post(() -> {
                    if (obj instanceof SubResourceParam) {
                        listener.onSuccess(((SubResourceParam) obj).getNodeList());
                    } else {
                        listener.onFailed();
                    }
                });
            }

            @Override
            public void onFailure() {
                Logger.i(1, "sub resource fail:" + pId);
                mHandler.post(listener::onFailed);
            }
        });
    }

    public interface ExpandViewCallback {
        void onRootInfoGet(RootCtrlCenter rootCtrlCenter);

        void onRootInfoGetFail();

        void onSubResGet(List<SubResourceNodeBean> subResourceNodeBeanList);

        void onSubResGetFail();
    }
}
