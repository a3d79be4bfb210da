// Stand-in for the Tencent location fix.
package com.tencent.map.geolocation;

public interface TencentLocation {
    double getLatitude();

    double getLongitude();

    double getAltitude();

    float getSpeed();

    float getAccuracy();
}
