// Stand-in for the Aliyun log service client configuration: no connection here, so the settings have no effect.
package com.aliyun.sls.android.sdk;

public class ClientConfiguration {
    public enum NetworkPolicy { WWAN_OR_WIFI }

    public void setConnectionTimeout(int timeout) {
    }

    public void setSocketTimeout(int timeout) {
    }

    public void setMaxConcurrentRequest(int max) {
    }

    public void setMaxErrorRetry(int max) {
    }

    public void setCachable(Boolean cachable) {
    }

    public void setConnectType(NetworkPolicy policy) {
    }
}
