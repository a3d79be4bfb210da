/*
 * Shows an authentication web page in an OpenWebView and turns the code that page hands back into
 * an app login. actionStart passes the URL as the "url" extra. initView reads that URL and wires
 * the view's JS bridge to PluginCallback, and loadData then loads the page with an extra request
 * header. When the page reports a domain and code, PluginCallback starts the login on
 * LoginPresenter and shows a progress dialog. ViewCallback then closes the dialog and toasts a
 * failure, opens MainActivity, or opens account binding with the saved code.
 */
package com.dravibex.iwop.open_id;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.bilibili.boxing.model.entity.BaseMedia;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.BindAccountActivity;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.LogAble;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.handler.LogCreator;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.plugins.AuthWebCallback;
import com.dravibex.iwop.presenter.LoginPresenter;
import com.dravibex.iwop.presenter.PagePresenter;
import com.dravibex.iwop.presenter.PageViewCallbackKt;
import com.dravibex.iwop.widget.TitlePage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OpenIdPageActivity extends AppBaseActivity implements LogAble {
    private TitlePage mTitleBar;

    private OpenWebView mWebView;
    private View mWebBox;

    private String mUrl;
    /**
     * Code from the last setAuthResult call, kept so onAuthCrssgNeedBind can pass it on to
     * BindAccountActivity.
     */
    private String mCode;
    private PagePresenter mPresenter;
    private LoginPresenter mPresenterLogin;


    /**
     * initView reads the URL back under the same "url" key, so the two keys must stay equal.
     */
    public static void actionStart(Context context, String url) {
        Intent go = new Intent(context, OpenIdPageActivity.class);
        go.putExtra("url", url);
        context.startActivity(go);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The view is only looked up in initView, so a lifecycle call that comes before it finds
        // null and skips the view.
        if (mWebView != null) {
            mWebView.resumeTimers();
            mWebView.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.pauseTimers();
            mWebView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(1, "onDestroy");

        if (mWebView != null) {
            // The view is taken out of its parent before destroy() so the layout no longer holds a
            // destroyed web view.
            mWebView.removeAllViews();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
        }
    }

    @Override
    protected boolean isDispatchForInput() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onSlideBack() {
        super.onSlideBack();
    }

    @Override
    protected void initVar() {
        // Each presenter gets its own ViewCallback instance. Both must exist before initView,
        // which calls mPresenter.
        mPresenter = PagePresenter.Companion.create(new ViewCallback());
        mPresenterLogin = LoginPresenter.create(new ViewCallback());
    }

    @Override
    protected void initView() {
        Logger.i(1, "onCreate!");
        setContentView(R.layout.activity_open_id_page);
        mTitleBar = findViewById(R.id.titleBar);
        mTitleBar.setTitle("认证登录");
        mTitleBar.hideNotifyBtn();
        mTitleBar.setOnNavigationBtnClickListener(new TitlePage.OnNavigationBtnClickListener() {
            @Override
            public void onTitleDoubleClick(View btn) {
            }

            @Override
            public void onBackClick(View btn) {
                finish();
            }

            @Override
            public void onNotifyClick(View btn) {
            }

            @Override
            public void onCloseClick(View btn) {
                finish();
            }
        });

        mUrl = getIntent().getStringExtra("url");

        mWebBox = findViewById(R.id.web_box);
        mWebView = findViewById(R.id.forum_context);

        // Routes the page's setAuthResult and getVersion calls from the JS bridge to
        // PluginCallback.
        mWebView.setAuthWebCallback(new PluginCallback());

        mPresenter.syncCookie2(mContext, mUrl);

        Logger.i(1, "url:" + mUrl);
        mWebView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);

    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void loadData() {
        loadWeb(mUrl);
    }

    private void loadWeb(String url) {
        // Stores the URL, runs the presenter's syncCookie2 for it, then loads it with the header
        // "x-client-mobile: true" added to the request.
        mUrl = url;
        mPresenter.syncCookie2(mContext, url);
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("x-client-mobile", "true");
        mWebView.loadUrl(mUrl, extraHeaders);
    }


    @Override
    public void handleMessage(Message msg) {

    }

    /**
     * Receives what the page passes through OpenWebView's bridge. The view forwards setAuthResult
     * here only when its current and opened URLs pass its origin check.
     */
    private class PluginCallback implements AuthWebCallback {
        @Override
        public void setAuthResult(String domain, String code) {
            Logger.i(1, "setAuthResult", domain);
            mPresenterLogin.loginCrssgAuth(code, domain);
            // The dialog stays up until onLoginFailed, onTenantChanged or onAuthCrssgNeedBind
            // closes it.
            OpenIdPageActivity.this.showProgressDialog("登录平台中");
            mCode = code;
        }

        @Override
        public String getVersion() {
            // OpenWebView returns "0" to the page when no callback is set, so "1" tells the page a
            // handler is attached.
            return "1";
        }
    }

    /**
     * Serves both presenters, but only the login outcome methods act; the others are empty.
     */
    private class ViewCallback implements LoginPresenter.LoginViewCallback, PageViewCallbackKt {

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
        public void onVerificationGotFailed(String des) {
        }

        @Override
        public void onVerificationCheckFail(String msg) {
        }


        @Override
        public void onLoginFailed(int statusCode, String err) {
            closeProgressDialog();
            // A null message gets a generic retry toast. Otherwise the message is logged and
            // appended, e.g. err "timeout" shows "登录失败:timeout".
            if (err == null) {
                toastGo("登录失败,请重试");
                return;
            }

            Logger.i(1, "登录失败", err);
            toastGo("登录失败:" + err);
        }

        @Override
        public void onGetAuthFailed(String code) {

        }

        @Override
        public void onOffLine(String offlineMsg) {
        }

        @Override
        public void onTenantChanged(String tipOldTenantName, TenantBean tenantBean) {
            // The dialog closes and this page finishes only once AppPreCheckHandler delivers the
            // app list, which goes to MainActivity with the old tenant name.
            new AppPreCheckHandler().getMethodList(tenantBean, (AppsBean apps) -> {
                MainActivity.actionStartSingle(OpenIdPageActivity.this, false, tipOldTenantName, apps);
                closeProgressDialog();
                finish();
            });
        }

        @Override
        public void onUserInfoGet(UserBean oldMyInfo, UserBean myInfo) {

        }

        @Override
        public void onAuthWxNeedBind(String wxData) {
        }

        @Override
        public void onAuthCrssgNeedBind() {
            // The account must be bound first, so the saved code goes to BindAccountActivity and
            // this page closes.
            BindAccountActivity.actionStart(mContext, BindAccountActivity.BIND_CHANNEL_CRSSG, mCode);
            closeProgressDialog();
            finish();
        }

        @Override
        public void triggerSuccess(String callbackId, JSONObject res) {

        }

        @Override
        public void triggerSuccess(String callbackId, String resStr) {

        }

        @Override
        public void triggerFail(String callbackId, String errorKey, String errorDetail) {

        }

        @Override
        public void triggerFail(String callbackId, WebCallbackBean callbackBean) {

        }

        @Override
        public void onBoxingResultCompressed(String callbackId, List<? extends BaseMedia> medias) {

        }

        @Override
        public void triggerEvent(String cmdName, String msg) {

        }
    }

    @Override
    public LogCreator.LogHolder LogGo(String... msg) {
        return LogCreator.log(LogCreator.TYPE.app_check, msg).I();
    }
}
