/*
 * Reacts to connectivity-change broadcasts in three ways. It rebroadcasts the network type and
 * connected state inside the app through LocalBroadcastManager. It starts a login handshake when
 * none is running. It asks NotifyReadStateHelper to upload all read states. One lazily created
 * instance is used for both registering and unregistering, so the two calls always refer to the
 * same receiver.
 */
package com.dravibex.iwop.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.presenter.NotifyReadStateHelper;
import com.dravibex.iwop.utils.NetworkUtils;

public class NetworkReceiver extends BroadcastReceiver {

    public static void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(InstanceHolder.INSTANCE, intentFilter);
    }

    public static void unregisterReceiver(Context context) {
        // Android throws IllegalArgumentException if this instance was not registered with the
        // given context.
        context.unregisterReceiver(InstanceHolder.INSTANCE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isNetworkUseful = NetworkUtils.isNetworkConnected(context);
        Logger.i(1, "onReceiveNetwork!");
        String type = NetworkUtils.getNetworkType(context);
        // Local listeners receive the network type string under "networkState" and the
        // connectivity flag under "networkUseful".
        Intent localIntent = new Intent("com.dravibex.localNetBroadcast");
        localIntent.putExtra("networkState", type);
        localIntent.putExtra("networkUseful", isNetworkUseful);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        // A handshake is started only when isShaking reports false, so a broadcast during a
        // running handshake does not start another one.
        if (!HandShakeHandler.getInstance().isShaking()) {
            HandShakeHandler.getInstance().handShakeWithLogin(null);
        }
        // The upload runs on every broadcast, even when the network is disconnected.
        new NotifyReadStateHelper(context).uploadAllReadState(new NotifyReadStateHelper.OnNotifyReadStateChangeListener() {
            @Override
            public void onChanged() {
                Logger.i(1, "onNetReceive,uploadAllReadState");
            }
        });
    }

    /**
     * The JVM initializes INSTANCE on first access of this holder, which gives lazy, thread-safe
     * creation without locking.
     */
    private static class InstanceHolder {
        private static final NetworkReceiver INSTANCE = new NetworkReceiver();
    }
}
