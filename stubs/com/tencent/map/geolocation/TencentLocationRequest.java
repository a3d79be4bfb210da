// Stand-in for the Tencent location request: the update interval.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    private final long mInterval = 10000;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public long getInterval() {
        return mInterval;
    }
}
