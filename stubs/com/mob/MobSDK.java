// Stand-in for MobSDK: init keeps the context; a privacy grant result is answered as submitted.
package com.mob;

import android.content.Context;

import com.mob.commons.dialog.PolicyInfo;

public class MobSDK {
    private static Context sContext;

    public static void init(Context context, String appKey, String appSecret) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static void submitPermissionGrantResult(boolean granted, PolicyInfo policy, OperationCallback<Void> callback) {
        if (callback != null) {
            callback.onComplete(null);
        }
    }
}
