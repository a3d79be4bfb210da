/*
 * Static ShareSDK helpers keyed by platform name: getAccount requests user info with a listener
 * attached, and removeAccount clears stored authorization; both do nothing when the platform
 * lookup returns null.
 */
package com.dravibex.iwop.handler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class PlatformAuthHandler {

    //获取账号信息
    public static void getAccount(String platform, PlatformActionListener listener){
        Platform plat = ShareSDK.getPlatform(platform);
        if (plat != null) {
            plat.showUser(null);
            plat.setPlatformActionListener(listener);
        }
    }

    //清除授权信息
    public static void removeAccount(String platform){
        Platform plat = ShareSDK.getPlatform(platform);
        if (plat != null) {
            plat.removeAccount(true);
        }
    }
}
