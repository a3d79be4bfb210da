// Stand-in for the MobSDK log: writes to android.util.Log.
package com.mob.tools;

import android.util.Log;

public class MobLog {
    private static final MobLog INSTANCE = new MobLog();

    public static MobLog getInstance() {
        return INSTANCE;
    }

    public void e(Throwable t) {
        Log.e("MobLog", String.valueOf(t), t);
    }

    public void d(String msg) {
        Log.d("MobLog", msg);
    }
}
