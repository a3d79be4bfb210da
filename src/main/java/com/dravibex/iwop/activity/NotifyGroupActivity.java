/*
 * Shows the notification group list as a standalone screen: initView sets the layout and the back
 * title, then adds MainNotifyGroupFragment, created with true, into fg_box. The other lifecycle
 * hooks are empty.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dravibex.iwop.R;
import com.dravibex.iwop.fragment.MainNotifyGroupFragment;

/**
 * The notification group list on its own screen, with a back title bar.
 */
public class NotifyGroupActivity extends AppBaseActivity {

    /**
     * A plain start with no extras and no result expected.
     */
    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, NotifyGroupActivity.class));
    }

    @Override
    protected void initVar() {
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_notify_group);
        initTitleSecondary("通知");
        // Added under the tag "fg", so the fragment can be looked up by that tag later.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fg_box, MainNotifyGroupFragment.newInstance(true), "fg").commit();
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
