/*
 * Requests the device location once through the Tencent location SDK and hands the result to a
 * caller-supplied OnLocationGetListener. getLocation stores the callback, sets the coordinate
 * system chosen at construction and registers the single inner LocationListener. That listener's
 * first callback forwards success or failure and then unregisters itself. The callback sits in a
 * shared field, so a second getLocation call before a result arrives sends the answer to the newer
 * callback.
 */
package com.dravibex.iwop.handler;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

public class LocationHandler {
	
	private Context	                   mContext;
	private LocationListener           mLocationListener;
	private int    				       mLocationType;
	private OnLocationGetListener      mListener;
	
	
	/**
	 * Only the exact string "gcj02" selects GCJ-02 coordinates; any other value, including
	 * "GCJ02", falls back to WGS-84. mapType must not be null, because equals is called on it.
	 */
	public LocationHandler(Context context, String mapType) {
		this.mContext = context;
		this.mLocationListener = new LocationListener();
		if (mapType.equals("gcj02")) {
			this.mLocationType = TencentLocationManager.COORDINATE_TYPE_GCJ02;
		} else {
			this.mLocationType = TencentLocationManager.COORDINATE_TYPE_WGS84;
		}
	}
	
	public static LocationHandler create(Context context,String mapType) {
		return new LocationHandler(context,mapType);
	}
	
	public void getLocation(OnLocationGetListener listener) {
		this.mListener = listener ;
		TencentLocationRequest request = TencentLocationRequest.create();
        TencentLocationManager locationManager = TencentLocationManager
                .getInstance(mContext);
        locationManager.setCoordinateType(mLocationType);
        // The returned code is only logged, so a registration error is never passed to mListener.
        int error = locationManager.requestLocationUpdates(
                request, mLocationListener);
        Logger.i(1, "error:" + error);
        
	}
	
	private void unregisterLocation() {
		TencentLocationManager locationManager = TencentLocationManager
                .getInstance(mContext);
        // Removal works because this is the same mLocationListener instance that getLocation
        // registered.
        locationManager.removeUpdates(mLocationListener);
	}

	public class LocationListener implements TencentLocationListener {
	    @Override
	    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
	        // One-shot request: stop listening after the first result
	        if(error == 0) {
	        	
	        	Logger.i(1, "location:",tencentLocation.getLatitude(),tencentLocation.getLongitude(),tencentLocation.getSpeed(),tencentLocation.getAccuracy(),tencentLocation.getAltitude());
	        	mListener.onLocationGet(tencentLocation);
	        	unregisterLocation() ;
	        	
	        } else {
	        	Logger.i(1, "定位失败");
	        	mListener.onLocationGetFailure(error,reason);
	        	unregisterLocation() ;
	        }
	    }

	    @Override
	    public void onStatusUpdate(String name, int status, String desc) {
	    	 Logger.i(1, "onStatusUpdate",name,status,desc);
	    }
	}
	
	public interface OnLocationGetListener {
		public void onLocationGet(TencentLocation location);
		
		public void onLocationGetFailure(int error,String reason);
	}

}
