/*
 * Logs the user in through a link whose data URI carries a login parameter, then opens the main
 * screen for the resulting tenant. On launch it first requests the manifest permissions, then logs
 * in only once, whichever way the request ends. A link delivered to a running instance is handled
 * the same way. The presenter's callbacks record whether the user id changed, then start the main
 * screen and finish on a tenant change, or toast and finish when offline or when login fails.
 */
package com.dravibex.iwop.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.WindowManager;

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

public class SSOLinkActivity extends AppBaseActivity {
    private LoginPresenter mPresenter;
    /**
     * Set on the first permission result, so login runs once even if several results arrive.
     */
    private boolean mHasPermissionChecked;
    /**
     * Written by onUserInfoGet and read when the tenant callback starts the main screen.
     */
    private boolean mIsUserChanged;

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SSOLinkActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initVar() {
        mPresenter = LoginPresenter.create(new ViewCallback());
    }

    @Override
    protected void initView() {
        Logger.i(1, "initView");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // URLs are updated before the layout is set and before loadData can start a login.
        AppSettingManager.getInstance().updateUrls();
        setContentView(R.layout.activity_ssolink);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i(1, "onResume");
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a new link for an existing instance the same way login() handles the launching
        // intent; an intent without data is ignored.
        super.onNewIntent(intent);
        Logger.i(1, "onNewIntent");
        Uri uri = intent.getData();
        if (uri != null) {
            String ticket = uri.getQueryParameter("ticket");
            mPresenter.loginWithSSO(ticket, "crtg");
        }

    }

    @Override
    protected void loadData() {
        // From Android M, login waits until the permission request finishes, granted or denied;
        // earlier versions call login at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
                @Override
                public void onGranted() {
                    if (!mHasPermissionChecked) {
                        mHasPermissionChecked = true;
                        login();
                    }

                }

                @Override
                public void onDenied(String prmission) {
                    if (!mHasPermissionChecked) {
                        mHasPermissionChecked = true;
                        login();
                    }

                }
            });
        } else {
            login();
        }

        isActivityInTask();
    }

    private void login() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String ticket = uri.getQueryParameter("ticket");
            mPresenter.loginWithSSO(ticket, "crtg");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.i(1, "result");
        // Forwards the system result so PermissionsManager can call the pending onGranted or
        // onDenied.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public void handleMessage(Message msg) {
    }

    private boolean isActivityInTask() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Checks up to 100 tasks in the order returned. The first one based on this activity gives
        // false, one based on the main or login screen gives true, and no match gives false.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
        Iterator<ActivityManager.RunningTaskInfo> iterator = tasks.iterator();

        while(iterator.hasNext()) {
            ActivityManager.RunningTaskInfo rtinfo = iterator.next();
            Logger.i(1, "info:" + rtinfo.topActivity.getShortClassName(), rtinfo.baseActivity.getShortClassName());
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

        @Override
        public void onAutoLogin() {
        }

        @Override
        public void onShouldLogin() {
        }

        @Override
        public void onVerificationGot() {
        }

        @Override
        public void onVerificationGotFailed(String msg) {
        }

        @Override
        public void onVerificationCheckFail(String msg) {
        }

        @Override
        public void onUserInfoGet(UserBean oldUser, UserBean newUser) {
            if (oldUser != null && newUser != null) {
                Logger.i(1, "user", oldUser.mId, newUser.mId);
                // A non-null old id that differs from the new one counts as a change. An old id
                // "a" with a null new id gives true, while a null old id never counts as a change.
                if (oldUser.mId != null && !oldUser.mId.equals(newUser.mId)) {
                    mIsUserChanged = true;
                } else {
                    mIsUserChanged = false;
                }
            } else {
                mIsUserChanged = false;
                Logger.i(1, "userNull", oldUser == null, newUser == null);
            }

        }

        @Override
        public void onTenantChanged(String tenantName, TenantBean tenant) {
            Logger.i(1, "onTenantChanged");
            AppPreCheckHandler handler = new AppPreCheckHandler();
            // The main screen starts only once the tenant's method list arrives; the activity then
            // finishes, so it leaves the back stack.
            handler.getMethodList(tenant, (appsBean) -> {
                if (mIsUserChanged) {
                    MainActivity.actionStartSingle(mContext, false, tenantName, appsBean);
                    finish();
                } else {
                    MainActivity.actionStartSingle(mContext, false, tenantName, appsBean);
                    finish();
                    Logger.i(1, "isActivityInTask");

                }

            });
        }

        @Override
        public void onOffLine(String msg) {
            // Each failure shows a toast and closes the screen, with no retry here.
            toastGo("登录失败,请检查网络");
            finish();
        }

        @Override
        public void onLoginFailed(int code, String msg) {
            Logger.i(1, "onLoginFailed", code, msg);
            toastGo("登录失败:" + msg);
            finish();
        }

        @Override
        public void onGetAuthFailed(String msg) {
        }

        @Override
        public void onAuthWxNeedBind(String wxData) {
        }
    }
}
