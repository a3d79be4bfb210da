// Stand-in for the Umeng message handler: the default shows a notification for a notification message.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    public void dealWithNotificationMessage(Context context, UMessage msg) {
        PushAgent.getInstance(context).showNotification(msg);
    }

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }
}
