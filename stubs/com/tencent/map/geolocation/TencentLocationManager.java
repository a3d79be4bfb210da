// Stand-in for the Tencent location SDK on android.location.LocationManager: provider fixes go to the listener in the coordinate type asked for.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TencentLocationManager {
    public static final int COORDINATE_TYPE_WGS84 = 0;
    public static final int COORDINATE_TYPE_GCJ02 = 1;
    /** requestLocationUpdates: no location provider to ask (or no permission). */
    private static final int ERROR_NO_PROVIDER = 1;
    /** onLocationChanged: the providers could not be asked. */
    private static final int ERROR_UNKNOWN = 404;

    private static TencentLocationManager sInstance;
    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Map<TencentLocationListener, LocationListener> mListeners = new HashMap<>();
    private int mCoordinateType = COORDINATE_TYPE_GCJ02;

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new TencentLocationManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private TencentLocationManager(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setCoordinateType(int type) {
        mCoordinateType = type;
    }

    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        final int type = mCoordinateType;
        LocationListener l = location -> listener.onLocationChanged(new Fix(location, type), 0, "OK");
        List<String> providers = mLocationManager.getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        String reason = "no location provider enabled";
        if (!providers.isEmpty()) {
            try {
                for (String provider : providers) {
                    mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, l, Looper.getMainLooper());
                }
                mListeners.put(listener, l);
                return 0;
            } catch (SecurityException e) {
                mLocationManager.removeUpdates(l);
                reason = "no location permission";
            }
        }
        final String why = reason;
        new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(null, ERROR_UNKNOWN, why));
        return ERROR_NO_PROVIDER;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener l = mListeners.remove(listener);
        if (l != null) {
            mLocationManager.removeUpdates(l);
        }
    }

    private static class Fix implements TencentLocation {
        private final Location mLocation;
        private final double mLatitude;
        private final double mLongitude;

        Fix(Location location, int type) {
            mLocation = location;
            double[] latLng = type == COORDINATE_TYPE_GCJ02
                    ? wgs84ToGcj02(location.getLatitude(), location.getLongitude())
                    : new double[]{location.getLatitude(), location.getLongitude()};
            mLatitude = latLng[0];
            mLongitude = latLng[1];
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public double getAltitude() {
            return mLocation.getAltitude();
        }

        public float getSpeed() {
            return mLocation.getSpeed();
        }

        public float getAccuracy() {
            return mLocation.getAccuracy();
        }
    }

    /** The published WGS-84 to GCJ-02 offset (Krasovsky ellipsoid); no offset outside China. */
    static double[] wgs84ToGcj02(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lng};
        }
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }
}
