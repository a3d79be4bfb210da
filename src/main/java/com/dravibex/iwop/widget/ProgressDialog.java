/*
 * A dialog that uses the dialog_clear_cache layout at full screen width, shows one message line
 * and clears its title on every start. A null or empty message shows the default "加载中..."
 * (loading) text.
 */
package com.dravibex.iwop.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.dravibex.iwop.R;

/**
 * 进度条对话框
 */

public class ProgressDialog extends BaseDialog {

    private String msg;

    public ProgressDialog(Context context, String msg) {
        super(context);
        this.msg = msg;
        setMsg(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWidthFullScreen(1.0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setTitle("");
    }

    public void setMsg(String msg) {
        // Applies to both the constructor call and later calls.
        if (TextUtils.isEmpty(msg)) msg = "加载中...";
        TextView tv_dialog_content = findViewById(R.id.tv_dialog_content);
        tv_dialog_content.setText(msg);
    }

    @Override
    protected int setLayoutView() {
        return R.layout.dialog_clear_cache;
    }
}
