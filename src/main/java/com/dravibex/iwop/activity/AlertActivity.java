package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.dravibex.iwop.R;
import com.dravibex.iwop.handler.PageTaskHandler;

public class AlertActivity extends AppBaseActivity {

    private AlertDialog mAlertDialog;

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, AlertActivity.class);
        // SINGLE_TOP reuses an instance already on top, so repeated starts do not stack copies of
        // this prompt. NEW_TASK lets a push handler start it from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initVar() {

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_alert);

        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle("重新登录")
                .setMessage("登录信息已失效,请重新登录")
                .setCancelable(false)
                .setPositiveButton("好的", (dialog, which) -> {
                    PageTaskHandler.getInstance().logOut(mContext);
                }).create();

        mAlertDialog.show();

        // An AlertDialog button also dismisses the dialog, so tapping it logs out and then
        // finishes this activity.
        mAlertDialog.setOnDismissListener(dialog -> finish());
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

    /**
     * Left empty so the Back key cannot skip the re-login prompt.
     */
    @Override
    public void onBackPressed() {
    }

    private void changeTenant(){

    }

}
