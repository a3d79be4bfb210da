// Stand-in for the MobSDK resource holder: the theme its activities use (0 = the activity's own).
package com.mob;

public class RHolder {
    private static final RHolder INSTANCE = new RHolder();
    private int mActivityThemeId;

    public static RHolder getInstance() {
        return INSTANCE;
    }

    public int getActivityThemeId() {
        return mActivityThemeId;
    }
}
