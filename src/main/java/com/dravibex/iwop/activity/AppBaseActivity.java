/*
 * Base for the app's screens. In onCreate it prepares the window, forcing dark navigation icons on
 * a white bar and setting up the status bar unless a subclass opts out, before calling
 * super.onCreate. After that it installs swipe-to-go-back and asks LogManager to check logs.
 * Subclasses get helpers that bind a vertical RecyclerView and title bars by fixed view ids, and
 * that run a HandShakeHandler handshake whose results go to overridable hooks. Each activity
 * instance reuses one lazily created progress dialog and one login prompt.
 */
package com.dravibex.iwop.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.handler.LogManager;
import com.dravibex.iwop.handler.StatusHandler;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.widget.ProgressDialog;
import com.dravibex.iwop.widget.TitlePrimary;
import com.dravibex.iwop.widget.TitleSecondary;
import com.dravibex.iwop.widget.slide.SliderContainer;

public abstract class AppBaseActivity extends BaseActivity {

    private boolean mIsMIUIStatusEnable; //小米手机是否将白色纯色部分变色.
    private ProgressDialog mDialog;
    private StatusHandler mStatusHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Created before super.onCreate so the window is configured before the base class sets up
        // content.
        mStatusHandler = new StatusHandler(getWindow());

        setDarkNavigationIcon(true);

        // Subclasses that manage the status bar themselves return false from isAutoSetStatusBar to
        // skip this step.
        if (isAutoSetStatusBar()) {
            mStatusHandler.initSimpleStatusBar(getWindow());
        }

        super.onCreate(savedInstanceState);

        // 初始化滑动返回控件
        SliderContainer.setUp(this, this::onSlideBack);
        LogManager.getInstance().checkLog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the slider settings on every resume, so config changes made while the screen
        // was hidden take effect.
        SliderContainer.updateConfig(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called when the user swipes back. It closes with no enter animation and the push-out exit
     * animation, and subclasses may override it to intercept the gesture.
     */
    protected void onSlideBack() {
        finish();
        overridePendingTransition(0, R.animator.trans_push_out);
    }

    /**
     * Needs API 26, where the light navigation bar flag exists; older devices are left unchanged.
     * With true the flag makes navigation icons dark on navBgColor. With false it clears the flag
     * and uses a black bar.
     */
    protected void setDarkNavigationIcon(boolean isDarkIcon, int navBgColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View dView = getWindow().getDecorView();
            if (dView != null) {
                int vis = dView.getSystemUiVisibility();
                if (isDarkIcon) {
                    vis = vis | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    getWindow().setNavigationBarColor(navBgColor);
                } else {
                    vis = vis & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    getWindow().setNavigationBarColor(Color.BLACK);

                }
                dView.setSystemUiVisibility(vis);
            }
        }
    }

    /**
     * Same as the two-argument variant but with a fixed white background for dark icons; onCreate
     * calls it with true.
     */
    protected void setDarkNavigationIcon(boolean isDarkIcon) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View dView = getWindow().getDecorView();
            if (dView != null) {
                int vis = dView.getSystemUiVisibility();
                if (isDarkIcon) {
                    vis = vis | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    getWindow().setNavigationBarColor(Color.WHITE);
                } else {
                    vis = vis & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    getWindow().setNavigationBarColor(Color.BLACK);
                }
                dView.setSystemUiVisibility(vis);
            }
        }
    }

    /**
     * 初始化RecyclerView
     */
    protected RecyclerView initRvSimple() {
        // The layout must contain a RecyclerView with getRcId(), which is R.id.rv_simple unless a
        // subclass overrides it; otherwise the lookup yields null and setLayoutManager throws.
        RecyclerView recyclerView = findViewById(getRcId());
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        return recyclerView;
    }

    protected int getRcId() {
        return R.id.rv_simple;
    }

    protected TitlePrimary initTitlePrimary(String text) {
        // The layout's R.id.titleBar view must be a TitlePrimary here and a TitleSecondary in
        // initTitleSecondary, because both helpers look up that same id.
        TitlePrimary titlePrimary = findViewById(R.id.titleBar);
        titlePrimary.setTitle(text);
        return titlePrimary;
    }

    protected TitleSecondary initTitleSecondary(String text) {
        TitleSecondary titleBar = findViewById(R.id.titleBar);
        titleBar.setTitle(text);
        // The navigation button of the secondary title bar simply closes this activity.
        titleBar.setOnNavigationBtnClickListener(new TitleSecondary
                .OnNavigationBtnClickListener() {
            @Override
            public void onNavigationClick(View view) {
                AppBaseActivity.this.finish();
            }
        });
        return titleBar;
    }

    /**
     * 握手
     */
    protected void handShakeWithLogin(HandShakeHandler.shakeResultCallback callback) {
        HandShakeHandler.getInstance().handShakeWithLogin(callback);
    }


    /**
     * The no-argument variant forwards results to onHandShakeSuccess and onHandShakeFailure, which
     * do nothing unless a subclass overrides them.
     */
    protected void handShakeWithLogin() {
        HandShakeHandler.getInstance().handShakeWithLogin(
                new HandShakeHandler.shakeResultCallback() {
                    @Override
                    protected void onSuccess() {
                        onHandShakeSuccess();
                    }

                    @Override
                    protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                        onHandShakeFailure(isOffLine, isNeedLogin);
                    }
                });
    }

    // 处理握手结果.
    protected void onHandShakeSuccess() {
    }

    // 处理握手结果.
    protected void onHandShakeFailure(boolean isOffLine, boolean isNeedLogin) {
    }

    protected void showProgressDialog() {
        // For example, showProgressDialog() shows the dialog with the default hint "加载中...".
        showProgressDialog("加载中...");
    }

    @Override
    public void showProgressDialog(String... hint) {
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext, hint[0]);
            mDialog.setMsg(hint[0]);
        }
        if (!mDialog.isShowing()) {
            mDialog.setMsg(hint[0]);
            mDialog.show();
        }
    }

    @Override
    public void closeProgressDialog() {
        // Dismissing keeps the instance, so the next showProgressDialog reuses it.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Built on the first showNeedLoginDialog call and kept for the life of the activity.
     */
    private AlertDialog mLoginDialog;

    /**
     * Prompts for login: "去登录" starts LoginActivity through actionStartClear, and "取消" just
     * dismisses. The isShowing check keeps repeated calls from stacking the dialog.
     */
    public void showNeedLoginDialog() {
        if (mLoginDialog == null) {
            mLoginDialog = new AlertDialog.Builder(mContext)
                    .setTitle("请登录")
                    .setMessage("您的登录信息已失效,可能长时间未登录或密码已修改,请重新登录!")
                    .setCancelable(false)
                    .setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginActivity.actionStartClear(mContext);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mLoginDialog.dismiss();
                        }
                    }).create();
        }

        if (mLoginDialog != null && !mLoginDialog.isShowing()) {
            mLoginDialog.show();
        }
    }

    /**
     * 是否自动设置状态栏
     */
    protected boolean isAutoSetStatusBar() {
        // Default is automatic status bar setup in onCreate.
        return true;
    }

    public StatusHandler getStatusHandler() {
        // Created lazily, so callers get a handler even if onCreate has not created one yet.
        if (mStatusHandler == null) {
            mStatusHandler = new StatusHandler(getWindow());
        }
        return mStatusHandler;
    }
}
