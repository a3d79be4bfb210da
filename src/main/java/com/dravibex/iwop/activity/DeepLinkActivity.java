/*
 * Handles incoming deep links. It logs the URI and reads its "code" query parameter, then checks
 * the running tasks. If the main or login screen is already in a task it simply finishes;
 * otherwise it launches SplashActivity and finishes, so the app starts normally.
 */
package com.dravibex.iwop.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;

import java.util.List;

/**
 * DeepLink 入口
 */
public class DeepLinkActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        Logger.i(1, "uri:" + uri);
        String code = null;
        if (uri != null) {
            code = uri.getQueryParameter("code");
        }
        // When the app is already running, finishing this activity returns the user to the
        // existing task instead of starting a second splash flow.
        if (isActivityInTask()) {
            finish();
        } else {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

    private boolean isActivityInTask() {
        // Scans up to 100 running tasks. On recent Android versions getRunningTasks reports only
        // the caller's own tasks, which is enough here because only this app's screens are
        // matched.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);// 获得运行里的100个任务
        for (ActivityManager.RunningTaskInfo amTask : tasks) {
            Logger.i(1, "info:" + amTask.topActivity.getShortClassName(), amTask.baseActivity.getShortClassName());
            // Short class names are relative to the package, such as
            // ".activity.main.MainActivity". A match happens when MainActivity is on top of a task
            // or LoginActivity is at its base.
            if (amTask.topActivity.getShortClassName().contains(".activity.main.MainActivity") ||
                    amTask.baseActivity.getShortClassName().contains(".activity.login.LoginActivity")) {//判断是否存在指定的activity
                return true;
            }
        }
        return false;
    }
}
