/*
 * Initializes the Mob SDK with the app key and secret from string resources, and registers WeChat
 * developer info with ShareSDK under a fixed id and sort order.
 */
package com.dravibex.iwop.handler;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.dravibex.iwop.R;
import com.mob.MobSDK;

import java.util.HashMap;

public class MobInitHandler {
    public static void initMob(Context context) {
        String key = context.getString(R.string.mob_app_key);
        String secret = context.getString(R.string.mob_app_secret);
        MobSDK.init(context, key, secret);
    }

    public static void initPlatforms(Context context) {
        HashMap<String, Object> hashMap = new HashMap<>();
        String wechatId = context.getString(R.string.wechat_app_id);
        String wechatSecret = context.getString(R.string.wechat_secret);
        // Every value is a string, including Enable; the WeChat id and secret come from string
        // resources.
        hashMap.put("Id", "1");
        hashMap.put("SortId", "1");
        hashMap.put("AppId", wechatId);
        hashMap.put("AppSecret", wechatSecret);
        hashMap.put("Enable", "true");
        ShareSDK.setPlatformDevInfo(Wechat.NAME, hashMap);
    }
}
