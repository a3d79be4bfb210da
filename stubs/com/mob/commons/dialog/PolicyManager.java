// Stand-in for the MobSDK policy manager: holds the privacy policy shown and granted (no Mob server to fetch it from).
package com.mob.commons.dialog;

public class PolicyManager {
    private static final PolicyManager INSTANCE = new PolicyManager();
    private PolicyInfo mPolicyInfo = new PolicyInfo("隐私政策", "");

    public static PolicyManager getInstance() {
        return INSTANCE;
    }

    public PolicyInfo getPolicyInfo() {
        return mPolicyInfo;
    }

    public PolicyInfo getGrantPolicy() {
        return mPolicyInfo;
    }
}
