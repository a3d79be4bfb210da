/*
 * Host callback that receives a camera bean with its preview URL and a target index.
 */
package com.dravibex.iwop.fragment;

import com.dravibex.iwop.hk_go.entityV2.VmCameraBean;

public interface IExpandListFragmentListener {
    void onGoLive(VmCameraBean bean, int position);
}
