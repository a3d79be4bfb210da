/*
 * Runs the launch screen: it goes fullscreen, refreshes the stored URLs, clears the temporary
 * download folder, resolves permissions, and then starts either auto-login or a login from the
 * "launchParam" query string through LoginPresenter. Each login outcome arrives on ViewCallback.
 * The callback shortens the shared 2000 ms minimum splash time by the time elapsed since onCreate.
 * It then posts to mHandler either the runnable that opens the login screen or RunnableMain, which
 * opens MainActivity. onDestroy drops any posted runnable, so neither screen is opened after the
 * splash is gone.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.LoginPresenter;
import com.dravibex.iwop.utils.CommonUtils;
import com.dravibex.iwop.utils.FileHandler;

import java.util.List;

public class SplashActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * Built once in onCreate; callbacks fill in tenant, target and offline mode on it before it is
     * posted.
     */
    private RunnableMain mRunnableMain;
    private Handler mHandler;
    /**
     * Remaining minimum splash duration in milliseconds; it starts at 2000 and each login callback
     * subtracts the time elapsed since mFlagTime, clamping at 0.
     */
    private long timeLeft;
    /**
     * Wall-clock time taken in onCreate, the base for every elapsed-time calculation.
     */
    private long mFlagTime;
    private Runnable mRunnableToLogin;
    private LoginPresenter mLoginPresenter;
    private TextView mTvLoading;
    private View mPrg;
    /**
     * Guards loadData so that it runs only once, even if both permission callbacks fire.
     */
    private boolean mHasPermissionChecked;
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i(1, "newIntent:"+intent);
    }

    public static void actionStart(Context context){
        Intent intent = new Intent(context,SplashActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending runnables so that a delayed jump to MainActivity or login cannot start
        // after this activity is destroyed.
        if(mHandler != null)
                mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeLeft = 2000;
        mFlagTime = System.currentTimeMillis();
        mLoginPresenter = LoginPresenter.create(new ViewCallback());
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_sections_splash);
        mTvLoading = findViewById(R.id.tv_loading);
        mPrg = findViewById(R.id.prg);
        AppSettingManager.getInstance().updateUrls();
        FileHandler.clearTempDir(FileHandler.getTempDownloadPath(ApplicationIWOP.getContext()));
        // Used only to post delayed runnables; handleMessage below handles no messages.
        mHandler = new Handler(this);
        mRunnableToLogin = () -> {
            CommonUtils.entryLoginActivity(SplashActivity.this);
            finish();
        };
        mRunnableMain = new RunnableMain();

        // From Android M on, login waits until the runtime permission request resolves, and
        // granted and denied both lead to loadData; older versions grant manifest permissions at
        // install and load at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
                @Override
                public void onGranted() {
                    if(!mHasPermissionChecked) {
                        mHasPermissionChecked =true;
                        loadData();
                    }
                }

                @Override
                public void onDenied(String prmission) {
                    if(!mHasPermissionChecked) {
                        mHasPermissionChecked =true;
                        loadData();
                    }
                }
            });
        }else{
            loadData();
        }
    }

    /**
     * An empty or missing launch parameter falls back to auto-login; otherwise the parameter is
     * parsed as query data for the code-based login.
     */
    private void loadData(){
        String wxData = getWxData();
        if(TextUtils.isEmpty(wxData))
            mLoginPresenter.autoLogin();
        else {
            Logger.i(1, "wx:"+wxData);
            loginWx(wxData);
        }
        mTvLoading.setVisibility(View.VISIBLE);
        mPrg.setVisibility(View.VISIBLE);
    }

    private String getWxData() {
        return getIntent().getStringExtra("launchParam");
    }

    private void loginWx(String exData) {
        // Wrapping the raw string as an encoded query lets Uri decode it; for example
        // "code=abc&state=xyz" yields code "abc" and state "xyz", and a missing key yields null.
        Uri uri = new Uri.Builder().encodedQuery(exData).build();
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        // The presenter takes state first, then code.
        mLoginPresenter.loginWithWxCode(state,code);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.i(1, "result");
        // Forwards the results so the PermissionsResultAction registered in onCreate is invoked.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions,grantResults);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Carries the MainActivity launch arguments gathered by the login callbacks; run opens
     * MainActivity and finishes the splash.
     */
    private class RunnableMain implements Runnable{

        private boolean mIsOffLine = false;
        private AppsBean mTarget;
        private String mTenantName;

        void setOffline(){
            mIsOffLine = true;
        }
        void setTenant(String tenantName){
            mTenantName = tenantName;
        }
        void setTarget(AppsBean target){
            mTarget = target;
        }

        @Override
        public void run() {
            MainActivity.actionStart(SplashActivity.this,mIsOffLine,mTenantName,mTarget);
            finish();
        }
    }


    private class ViewCallback implements LoginPresenter.LoginViewCallback {
        @Override
        public void onAutoLogin() {
        }

        @Override
        public void onShouldLogin() {
            long currentTime = System.currentTimeMillis();
            // Worked example: a result 700 ms after onCreate leaves 1300 ms, so the login screen
            // opens 1300 ms later; after 2500 ms the value clamps to 0 and it opens immediately.
            timeLeft -= currentTime - mFlagTime;
            if (timeLeft < 0) {
                timeLeft = 0;
            }
            Logger.i(1, "timeLeft:" + timeLeft);
            mHandler.postDelayed(mRunnableToLogin,timeLeft);
            mTvLoading.setVisibility(View.GONE);
            mPrg.setVisibility(View.GONE);
        }

        @Override
        public void onVerificationGot() {

        }

        @Override
        public void onVerificationGotFailed(String des) {

        }

        @Override
        public void onVerificationCheckFail(String msg) {

        }

        @Override
        public void onUserInfoGet(UserBean oldUser, UserBean newUser) {

        }

        @Override
        public void onOffLine(String msg) {
            // Offline entry picks the tenant whose id matches the stored user's tenant, falling
            // back to the first one; with ids [5, 8], user tenant 8 selects 8, while user tenant 3
            // selects 5 and rewrites the user's tenant id to 5. An empty or null list leaves the
            // tenant name unset.
            List<TenantBean> list = AppSettingManager.getInstance().getTenantList(SplashActivity.this);
//            给默认值为第一个的情况
            if(list != null && !list.isEmpty()) {
                TenantBean tenant = list.get(0);
                long currentTenant = UserManager.getInstance().getUser().mTenantId;
                Logger.i(1, "currentTenant:"+currentTenant);
                int indexToSelect = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).id == currentTenant) {
                        indexToSelect = i;
                        tenant = list.get(i);
                        break;
                    }
                }
                if (tenant.id != currentTenant) {
                    UserManager.getInstance().update().tenantId(tenant.id).apply();
                }
                mRunnableMain.setTenant(tenant.name);
            }
            long currentTime = System.currentTimeMillis();
            timeLeft -= currentTime - mFlagTime;
            if (timeLeft < 0) {
                timeLeft = 0;
            }
            mRunnableMain.setOffline();
            // Posted with the offline flag set, so MainActivity is opened in offline mode after
            // the remaining splash time.
            mHandler.postDelayed(mRunnableMain,timeLeft);
            mPrg.setVisibility(View.GONE);
            mTvLoading.setText("以离线模式进入...");
        }

        @Override
        public void onLoginFailed(int status,String msg) {
            long currentTime = System.currentTimeMillis();
            timeLeft -= currentTime - mFlagTime;
            if (timeLeft < 0) {
                timeLeft = 0;
            }
            Logger.i(1, "timeLeft:" + timeLeft);
            // A null message skips the toast, but the login screen is still scheduled.
            if(msg != null){
                ToastUtils.showToast(SplashActivity.this,"登录失败:"+msg);
            }
            mHandler.postDelayed(mRunnableToLogin,timeLeft);
            mTvLoading.setText("登录失败");
            mPrg.setVisibility(View.GONE);

        }

        @Override
        public void onGetAuthFailed(String msg) {

        }

        @Override
        public void onAuthWxNeedBind(String wxData) {

        }

        @Override
        public void onTenantChanged(String tenantName,TenantBean tenant) {
            // The target app is resolved asynchronously; only when it arrives are the tenant and
            // target stored on RunnableMain and MainActivity scheduled.
            AppPreCheckHandler handler = new AppPreCheckHandler();
            handler.getMethodList(tenant, new AppPreCheckHandler.AppCheckCallback() {
                @Override
                public void onTargetChecked(AppsBean targetApp) {
                    long currentTime = System.currentTimeMillis();
                    timeLeft -= currentTime - mFlagTime;
                    if (timeLeft < 0) {
                        timeLeft = 0;
                    }
                    mRunnableMain.setTenant(tenantName);
                    mRunnableMain.setTarget(targetApp);
                    mHandler.postDelayed(mRunnableMain,timeLeft);
                    String msg;
                    // A null target still opens MainActivity; only the status text differs.
                    if(targetApp == null){
                        msg = "登录成功";
                    }else{
                        msg = "自动跳转中";
                    }
                    mTvLoading.setText(msg);
                    mPrg.setVisibility(View.GONE);
                }
            });
        }
    }
}
