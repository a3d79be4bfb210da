/*
 * Handles a tapped push notification. The Umeng base activity delivers the message, its JSON is
 * read for a custom payload, and that payload is handed to the page-routing handler.
 */
package com.dravibex.iwop.activity;

import android.content.Intent;
import android.os.Bundle;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.handler.PageTaskHandler;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.umeng.message.UmengNotifyClickActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPushReceiveActivity extends UmengNotifyClickActivity {

    private static String TAG = MiPushReceiveActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_push_recive);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String body = intent.getStringExtra("body");
        Logger.i(1, "body:" + body);
        try {
            JSONObject json = new JSONObject(body);

            JSONObject bodyJson = json.optJSONObject("body");
            JSONObject extra = bodyJson != null ? bodyJson.optJSONObject("custom") : null;
            if (extra != null) {
                NotifyExtraBean notifyExtraBean = new NotifyExtraBean(extra);
                Logger.i(1, "goPage~");
                PageTaskHandler.getInstance().pushGoPage(this, notifyExtraBean);
            } else {
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }
}
