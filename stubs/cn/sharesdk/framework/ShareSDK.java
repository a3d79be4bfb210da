// Stand-in for ShareSDK: the WeChat platform (developer info is not needed without Mob's servers).
package cn.sharesdk.framework;

import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

public class ShareSDK {
    private static Platform sWechat;

    public static synchronized Platform getPlatform(String name) {
        if (!Wechat.NAME.equals(name)) {
            return null;
        }
        if (sWechat == null) {
            sWechat = new Wechat();
        }
        return sWechat;
    }

    public static void setPlatformDevInfo(String name, HashMap<String, Object> info) {
    }
}
