package com.dravibex.iwop.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.LoginPresenter;

import java.util.Iterator;
import java.util.List;

/**
 * Opened by a link whose "ticket" query parameter is used for SSO login. On success it starts
 * MainActivity for the resolved tenant. On failure it shows a toast and closes.
 */
public class SSOLinkActivity extends AppBaseActivity {
    private LoginPresenter mPresenter;
    private boolean mHasPermissionChecked;
    private boolean mIsUserChanged;

    public SSOLinkActivity() {
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SSOLinkActivity.class);
        context.startActivity(intent);
    }

    protected void initVar() {
        this.mPresenter = LoginPresenter.create(new ViewCallback());
    }

    protected void initView() {
        Logger.i(1, "initView");
        this.getWindow().setFlags(1024, 1024);
        AppSettingManager.getInstance().updateUrls();
        this.setContentView(R.layout.activity_ssolink);
    }

    protected void onResume() {
        super.onResume();
        Logger.i(1, "onResume");
    }

    protected void initListener() {
    }

    /**
     * A new link arriving while this activity exists comes here instead of loadData. getIntent()
     * still returns the old intent, so the URI is read from the new one.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i(1, "onNewIntent");
        Uri uri = intent.getData();
        // Without data nothing is sent and the screen stays open.
        if (uri != null) {
            String ticket = uri.getQueryParameter("ticket");
            this.mPresenter.loginWithSSO(ticket, "crtg");
        }

    }

    /**
     * On API 23+ login waits for the permission request. mHasPermissionChecked makes it run once,
     * whether permissions were granted or denied.
     */
    protected void loadData() {
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
                public void onGranted() {
                    if (!SSOLinkActivity.this.mHasPermissionChecked) {
                        SSOLinkActivity.this.mHasPermissionChecked = true;
                        SSOLinkActivity.this.login();
                    }

                }

                public void onDenied(String prmission) {
                    if (!SSOLinkActivity.this.mHasPermissionChecked) {
                        SSOLinkActivity.this.mHasPermissionChecked = true;
                        SSOLinkActivity.this.login();
                    }

                }
            });
        } else {
            this.login();
        }

        this.isActivityInTask();
    }

    private void login() {
        Intent intent = this.getIntent();
        Uri uri = intent.getData();
        // A launch without a URI starts no login.
        if (uri != null) {
            String ticket = uri.getQueryParameter("ticket");
            this.mPresenter.loginWithSSO(ticket, "crtg");
        }

    }

    /**
     * Forwarding is what makes the PermissionsResultAction callbacks in loadData fire.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.i(1, "result");
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    public void handleMessage(Message msg) {
    }

    /**
     * Checks up to 100 running tasks in order, and the first match decides. A task rooted at
     * SSOLinkActivity gives false. One rooted at MainActivity or LoginActivity gives true. No
     * match gives false.
     */
    private boolean isActivityInTask() {
        ActivityManager mActivityManager = (ActivityManager)this.getSystemService("activity");
        List<ActivityManager.RunningTaskInfo> mList = mActivityManager.getRunningTasks(100);
        Iterator<ActivityManager.RunningTaskInfo> iterator = mList.iterator();

        while(iterator.hasNext()) {
            ActivityManager.RunningTaskInfo rtinfo = iterator.next();
            Logger.i(1, new Object[]{"info:" + rtinfo.topActivity.getShortClassName(), rtinfo.baseActivity.getShortClassName()});
            if (rtinfo.baseActivity.getShortClassName().contains(".SSOLinkActivity")) {
                return false;
            }

            if (rtinfo.baseActivity.getShortClassName().contains(".activity.main.MainActivity") || rtinfo.baseActivity.getShortClassName().contains(".activity.login.LoginActivity")) {
                return true;
            }
        }

        return false;
    }

    private class ViewCallback implements LoginPresenter.LoginViewCallback {
        private ViewCallback() {
        }

        public void onAutoLogin() {
        }

        public void onShouldLogin() {
        }

        public void onVerificationGot() {
        }

        public void onVerificationGotFailed(String msg) {
        }

        public void onVerificationCheckFail(String msg) {
        }

        /**
         * True only when both users are known, the old id is non-null, and it differs from the new
         * id. Any null resets the flag to false.
         */
        public void onUserInfoGet(UserBean oldUser, UserBean newUser) {
            if (oldUser != null && newUser != null) {
                Logger.i(1, new Object[]{"user", oldUser.mId, newUser.mId});
                if (oldUser.mId != null && !oldUser.mId.equals(newUser.mId)) {
                    SSOLinkActivity.this.mIsUserChanged = true;
                } else {
                    SSOLinkActivity.this.mIsUserChanged = false;
                }
            } else {
                SSOLinkActivity.this.mIsUserChanged = false;
                Logger.i(1, new Object[]{"userNull", oldUser == null, newUser == null});
            }

        }

        /**
         * Either way MainActivity starts with the app list from AppPreCheckHandler and this screen
         * finishes.
         */
        public void onTenantChanged(String tenantName, TenantBean mCreatedTenant) {
            Logger.i(1, "onTenantChanged");
            AppPreCheckHandler handler = new AppPreCheckHandler();
            handler.getMethodList(mCreatedTenant, (appsBean) -> {
                if (SSOLinkActivity.this.mIsUserChanged) {
                    MainActivity.actionStartSingle(SSOLinkActivity.this.mContext, false, tenantName, appsBean);
                    SSOLinkActivity.this.finish();
                } else {
                    MainActivity.actionStartSingle(SSOLinkActivity.this.mContext, false, tenantName, appsBean);
                    SSOLinkActivity.this.finish();
                    Logger.i(1, "isActivityInTask");

                }

            });
        }

        public void onOffLine(String msg) {
            SSOLinkActivity.this.toastGo("登录失败,请检查网络");
            SSOLinkActivity.this.finish();
        }

        public void onLoginFailed(int code, String msg) {
            Logger.i(1, new Object[]{"onLoginFailed", code, msg});
            SSOLinkActivity.this.toastGo("登录失败:" + msg);
            SSOLinkActivity.this.finish();
        }

        public void onGetAuthFailed(String stringExtra) {
        }

        public void onAuthWxNeedBind(String extra) {
        }
    }
}
