// Stand-in for the Hikvision VMS SDK: answer of an SDK call (override what you need).
package com.hikvision.sdk.net.business;

public abstract class OnVMSNetSDKBusiness {
    public void onFailure() {
    }

    public void onSuccess(Object obj) {
    }

    public void onStatusCallback(int status) {
    }
}
