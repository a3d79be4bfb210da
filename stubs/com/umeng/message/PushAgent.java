// Stand-in for the Umeng push agent: device token from ANDROID_ID, tags/alias kept here, deliver(json) hands a push to the kept handlers.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
    private static final String ACTION_CLICK = "com.umeng.message.NOTIFICATION_CLICK";
    private static PushAgent sInstance;

    private final Context mContext;
    private final TagManager mTagManager = new TagManager();
    private final Map<String, String> mAliases = new HashMap<>();
    private UmengMessageHandler mMessageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler mClickHandler = new UmengNotificationClickHandler();
    private String mToken;
    private boolean mEnabled = true;
    private int mNotificationNumber = 0;
    private int mNotificationCount;

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PushAgent(context.getApplicationContext());
        }
        return sInstance;
    }

    private PushAgent(Context context) {
        mContext = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    mClickHandler.handleMessage(c, new UMessage(new JSONObject(intent.getStringExtra("body"))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new IntentFilter(ACTION_CLICK), Context.RECEIVER_NOT_EXPORTED);
    }

    public void setDisplayNotificationNumber(int number) {
        mNotificationNumber = number;
    }

    public void setResourcePackageName(String packageName) {
    }

    public void register(IUmengRegisterCallback callback) {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + "/" + Build.FINGERPRINT + "/" + mContext.getPackageName();
        mToken = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
        callback.onSuccess(mToken);
    }

    public String getRegistrationId() {
        return mToken;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mClickHandler = handler;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    public void enable(IUmengCallback callback) {
        mEnabled = true;
        callback.onSuccess();
    }

    public void disable(IUmengCallback callback) {
        mEnabled = false;
        callback.onSuccess();
    }

    public TagManager getTagManager() {
        return mTagManager;
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callBack) {
        synchronized (mAliases) {
            mAliases.put(type, alias);
        }
        callBack.onMessage(true, "alias:" + alias + ",type:" + type);
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callBack) {
        boolean removed;
        synchronized (mAliases) {
            removed = alias != null && alias.equals(mAliases.get(type));
            if (removed) {
                mAliases.remove(type);
            }
        }
        callBack.onMessage(removed, "alias:" + alias + ",type:" + type);
    }

    public String getAlias(String type) {
        synchronized (mAliases) {
            return mAliases.get(type);
        }
    }

    /**
     * The push channel's arrival: json is a push ({"msg_id", "display_type": "notification"|"custom",
     * "body": {"title", "text", "after_open", "custom"}}); a custom message goes to dealWithCustomMessage,
     * a notification to dealWithNotificationMessage (whose default posts a notification that, clicked,
     * goes to the click handler). Nothing is delivered while push is disabled.
     */
    public void deliver(String json) throws JSONException {
        UMessage msg = new UMessage(new JSONObject(json));
        if (!mEnabled) {
            return;
        }
        if ("custom".equals(msg.display_type)) {
            mMessageHandler.dealWithCustomMessage(mContext, msg);
        } else {
            mMessageHandler.dealWithNotificationMessage(mContext, msg);
        }
    }

    void showNotification(UMessage msg) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("umeng_push", "push", NotificationManager.IMPORTANCE_DEFAULT));
        int id = mNotificationNumber > 0 ? mNotificationCount++ % mNotificationNumber : mNotificationCount++;
        Intent click = new Intent(ACTION_CLICK).setPackage(mContext.getPackageName()).putExtra("body", msg.toString());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, id, click, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = mContext.getApplicationInfo().icon != 0 ? mContext.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        Notification n = new Notification.Builder(mContext, "umeng_push")
                .setSmallIcon(icon)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        nm.notify(id, n);
    }
}
