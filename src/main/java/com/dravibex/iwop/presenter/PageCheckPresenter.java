/*
 * Checks web pages and apps before a view opens them, and reports each result through the
 * PageCheckViewCallback given to create; the presenter itself changes nothing on screen. checkWeb
 * and checkoutTenant run asynchronous Rx chains: the first probes the SSO handshake, and the
 * second goes from handshake to tenant switch to app list fetch. checkUrl, checkReplaceUrl and
 * checkAppToOpen run synchronously. They resolve addresses against the cached app list from
 * AppSettingManager, the configured base URLs and the app folders found through FileHandler.
 */
package com.dravibex.iwop.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.LogAble;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.LogCreator;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.handler.error.SsoException;
import com.dravibex.iwop.handler.rxJava.RxSchedulersHelper;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.SimpleWebObserver;
import com.dravibex.iwop.net.api.LoginApiObser;
import com.dravibex.iwop.utils.FileHandler;
import com.dravibex.iwop.utils.JsonArrayParser;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 页面检查器
 * <p>
 * 检查页面url的正确性
 * 真正的变更由view变更
 * 所有每次调用必须回应检查View的回调用于页面正确的接收
 */
public class PageCheckPresenter implements LogAble {
    /**
     * The constructor is private, so this factory is the only way to get an instance, and it
     * always carries a view callback.
     */
    public static PageCheckPresenter create(PageCheckViewCallback viewCallback) {
        return new PageCheckPresenter(viewCallback);
    }

    /**
     * Every check calls this callback without a null test, so a non-null callback is a
     * precondition of create.
     */
    private PageCheckViewCallback mViewCallback;

    private PageCheckPresenter(PageCheckViewCallback viewCallback) {
        this.mViewCallback = viewCallback;
    }


    public interface PageCheckViewCallback {

        /**
         * wop探测成功
         */
        void onWebCheckSuccess();

        /**
         * wop 探测失败
         */
        void onWebCheckFailed();

        //租户切换结果及是否有可用应用
        void onTenantChecked(boolean isChecked, boolean hasApps);

        //url是否正确
        void onUrlValidate(String correctString, String appId, String SsoUrl);

        //替代URL检查通过,传递视图ID
        void onReplaceUrlChecked(String viewId, String url);

        void onReplaceUrlCheckFailure(String viewId, String url);

        void onAppCheckede(String viewId, AppsBean appBean);

        void onAppCheckFailure(String viewId, String msg);

        void onUrlCheckFailure(String url,String msg);

    }

    /**
     * 检查网络
     */
    public void checkWeb(String webSignal) {

        // Any value emitted by the SSO handshake observable counts as a successful probe.
        HandShakeHandler.getInstance().getSSOOb(webSignal)
                .subscribe(new SimpleWebObserver<Object>() {
                    @Override
                    public void onNext(Object o) {
                        mViewCallback.onWebCheckSuccess();
                    }

                    @Override
                    public void onError(int code, String error, Throwable throwable) {
                        Logger.i(1, "error", code, error);
                        // An SsoException flagged isOffLine is still reported as success. Any
                        // other SsoException, any other error and network errors report failure.
                        if (throwable instanceof SsoException) {
                            if (!((SsoException) throwable).isOffLine) {
                                mViewCallback.onWebCheckFailed();
                            } else {
                                mViewCallback.onWebCheckSuccess();
                            }
                        } else {
                            mViewCallback.onWebCheckFailed();
                        }
                    }

                    @Override
                    protected void onNetError(int i, Throwable throwable) {
                        mViewCallback.onWebCheckFailed();
                    }
                });

    }

    /**
     * Returns true only for a non-negative id that differs from the current user's tenant, so -1
     * or the current tenant means no switch.
     */
    private boolean isNeedCheckoutTenant(int tenantId) {
        return tenantId >= 0 && tenantId != UserManager.getInstance().getUser().mTenantId;
    }

    /**
     * Returns the tenant-switch request without subscribing, so nothing is sent until the caller
     * subscribes. It is the same request as the second step of checkoutTenant.
     */
    public Observable<ResponseBody> checkoutTenant2(int tenantId) {
        RequestBody body = ResHelper.create()
                .put("tenantId", tenantId)
                .requestBody();
        return RetrofitManager.getInstance().createReq(LoginApiObser.class).
                changeTenants2(body)
                .compose(RxSchedulersHelper.responseThread());
    }

    /**
     * 切换租户并获取应用列表
     * 需要登录时报错
     */
    public void checkoutTenant(long tenantId) {
        // Each step starts only after the previous one emits: handshake, then tenant switch, then
        // the app list download, then parsing. Any thrown error skips the later steps and lands in
        // onError.
        HandShakeHandler.getInstance().
                handObMap().
                compose(RxSchedulersHelper.io_main()).
                map(resultHolder -> {
                    Logger.i(1, "cc hand", resultHolder.isOffLine, resultHolder.isNeedLogin);
                    // throwError aborts the chain when login is required, so the tenant is never
                    // switched and the view gets onTenantChecked(false, false).
                    if (resultHolder.isNeedLogin) {
                        resultHolder.throwError();
                    }
                    return resultHolder;
                }).flatMap(o -> {

                    Logger.i(1, "cc tenant");
                    RequestBody body = ResHelper.create()
                            .put("tenantId", tenantId)
                            .requestBody();
                    return RetrofitManager.getInstance().createReq(LoginApiObser.class).
                            changeTenants2(body)
                            .compose(RxSchedulersHelper.responseThread());
                }).map(
                responseBody -> {
                    Logger.i(1, "cc tenant true");
                    return true;
                }
        ).flatMap(jsonObject -> {
            Logger.i(1, "cc flat apps ");
            return RetrofitManager.getInstance().createReq(LoginApiObser.class).
                    getApps().compose(RxSchedulersHelper.responseThread());
        }).map(responseBody -> {
            JSONObject j = ResponseHandler.getResponseJSON(responseBody);

            List<AppsBean> l = new JsonArrayParser<AppsBean>().parasToObjects(j.optJSONArray("data"), new JsonArrayParser.JsonObjectParseIt<AppsBean>() {
                @Override
                public AppsBean parasJsonObject(JSONObject jb) {
                    return new AppsBean(jb);
                }
            });
            // An empty server list falls back to the cached app list, and a missing cache becomes
            // an empty list, so onNext always gets a non-null list.
            if (l.isEmpty()) {
                l = AppSettingManager.getInstance().getAppList();
            }
            if (l == null) {
                l = new ArrayList<>();
            }
            Logger.i(1, "cc apps:" + j.toString());
            return l;
        }).subscribe(
                new SimpleWebObserver<List<AppsBean>>() {
                    @Override
                    public void onNext(List<AppsBean> appsBeans) {
                        Logger.i(1, "cc next", appsBeans.toString());
                        // The new tenant id is stored only after the app list has loaded. The
                        // second flag tells the view whether any app is available.
                        UserManager.getInstance().update().
                                tenantId(tenantId).apply();

                        mViewCallback.onTenantChecked(true, !appsBeans.isEmpty());
                    }

                    @Override
                    public void onError(int code, String error, Throwable throwable) {
                        Logger.i(1, "cc error", code, error, throwable.toString());
                        LogGo("checkout tenant error,", throwable.toString()).save();
                        mViewCallback.onTenantChecked(false, false);
                    }

                    @Override
                    protected void onNetError(int code, Throwable throwable) {
                        // A network error still counts as a switch: the id is saved and app
                        // availability is judged from the cached list alone.
                        Logger.i(1, "cc onNetError");
                        UserManager.getInstance().update().
                                tenantId(tenantId).apply();
                        List<AppsBean> apps = AppSettingManager.getInstance().getAppList();

                        mViewCallback.onTenantChecked(true, !(apps == null || apps.isEmpty()));
                    }
                }
        );
    }

    public void checkUrl(Context context, String originUrl, long tenantId) {
        LogGo("checkUrl", originUrl, String.valueOf(tenantId)).save();
        if (originUrl.startsWith("file")) {
            mViewCallback.onUrlValidate(originUrl, null, null);
            return;
        }
        if (originUrl.startsWith("http")) {
            mViewCallback.onUrlValidate(originUrl, null, null);
            return;
        }
        //相对地址拼接baseURL
        if (!originUrl.contains("://")) {
            // Relative paths get a leading slash before the base URL is prepended, so "news/list"
            // becomes baseURL + "/news/list".
            if (!originUrl.startsWith("/")) {
                originUrl = "/" + originUrl;
            }
            originUrl = ApplicationIWOP.getInstance().getUrlBean().baseURL + originUrl;
            mViewCallback.onUrlValidate(originUrl, null, null);
            return;
        }
        //appId://path 格式的简格式
        int position = originUrl.indexOf("://");
        final String sModule = originUrl.substring(0, position);
        String afterModuleUrl = originUrl.substring(position + 3, originUrl.length());

        // A non-positive tenantId is replaced by the current user's tenant.
        if (tenantId <= 0) {
            tenantId = UserManager.getInstance().getUser().mTenantId;
        }

        List<AppsBean> appsBeenList = AppSettingManager.getInstance().getAppList();

        AppsBean appsBean = null;
        if (appsBeenList != null) {
            for (AppsBean bean : appsBeenList) {
                if (sModule.equals(bean.mId)) {
                    appsBean = bean;
                    break;
                }
            }
        }

        // The module name must match the id of an app in the cached list. Otherwise the user is
        // told they lack permission for the app.
        if (appsBean == null) {
            mViewCallback.onUrlCheckFailure(originUrl, "对不起,您没有此应用权限");
            return;
        }

        LogGo("app runMod", appsBean.mRunMode).save();
        // Apps whose run mode is not "module" are served remotely: the path after "://" is joined
        // to the separator base URL. The app id and SSO URL go to the view.
        if (!appsBean.mRunMode.equals("module")) {
            originUrl = ApplicationIWOP.getInstance().getUrlBean().baseURL_SERPARATOR + afterModuleUrl;
            mViewCallback.onUrlValidate(originUrl, sModule, appsBean.mSsoUrl);
            return;
        }


        int tempIndex;
        String path = FileHandler.getAppsPath(context, sModule);
        //先获取预分割的相对路径
        String prePath = afterModuleUrl;
        // The fragment is cut first and then the query, so "pages/a.html?x=1#top" becomes
        // "pages/a.html?x=1" and then "pages/a.html".
        if (prePath.contains("#")) {
            tempIndex = prePath.indexOf("#");
            prePath = prePath.substring(0, tempIndex);
        }
        if (prePath.contains("?")) {
            tempIndex = prePath.indexOf("?");
            prePath = prePath.substring(0, tempIndex);
        }

        prePath = "file://" + path + File.separator + prePath;
        Logger.i(1, "prePath:" + prePath);
        // Only the app folder's existence is tested, not the page file itself, and a missing
        // folder means the app was not downloaded.
        File file = new File(path);
        if (!file.exists()) {
            mViewCallback.onUrlCheckFailure(prePath, "应用没有下载");
        } else {
            mViewCallback.onUrlValidate(prePath, sModule, appsBean.mSsoUrl);
        }

    }

    //检查替代url
    public void checkReplaceUrl(String viewId, String url) {
        // A null or empty replacement URL fails at once, passing null back as the URL.
        if (TextUtils.isEmpty(url)) {
            mViewCallback.onReplaceUrlCheckFailure(viewId, null);
            return;
        }
        // Anything not starting with "http" is treated as relative to the settings base URL, so
        // "img/a.png" becomes baseURL + "/img/a.png".
        if (!url.startsWith("http")) {
            if (!url.startsWith("/")) {
                url = "/" + url;
            }
            url = AppSettingManager.getInstance().getUrlInfo().baseURL + url;
        }
        mViewCallback.onReplaceUrlChecked(viewId, url);

    }

    /**
     * Checks are ordered: non-empty id, app present in the cached list, run mode allowed, then
     * local files present for module apps.
     */
    public void checkAppToOpen(Context context, String viewId, String appId) {
        //1)check appId 存在
        if (TextUtils.isEmpty(appId)) {
            mViewCallback.onAppCheckFailure(viewId, "无效的appId");
            return;
        }
        //2)check是否有权
        List<AppsBean> appsBeen = AppSettingManager.getInstance().getAppList();
        AppsBean appBean = null;
        if (appsBeen != null) {
            for (AppsBean bean : appsBeen) {
                if (appId.equals(bean.mId)) {
                    appBean = bean;
                    break;
                }
            }
        }

        if (appBean == null) {
            mViewCallback.onAppCheckFailure(viewId, "没有找到应用");
            return;
        }

        //3)runMode if standalone then can't open
        if (appBean.mRunMode != null && appBean.mRunMode.equals("standalone")) {
            mViewCallback.onAppCheckFailure(viewId, "此应用不支持跳转");
            return;
        }

        // Module apps need index.html in their app folder. The url is then rewritten to that local
        // file before the app bean is handed to the view.
        if (appBean.mRunMode != null && appBean.mRunMode.equals("module")) {
            File file = new File(FileHandler.getAppsPath(context, appBean.mId), "index.html");
            if (!file.exists()) {
                mViewCallback.onAppCheckFailure(viewId, "应用没有下载");
                return;
            }
            appBean.url = "file://" + FileHandler.getAppsPath(context, appBean.mId) + "/index.html";
        }

        mViewCallback.onAppCheckede(viewId, appBean);
    }

    /**
     * Tags every entry from this presenter with the app_check log type. Callers chain save() to
     * store the entry.
     */
    @Override
    public LogCreator.LogHolder LogGo(String... strings) {
        return LogCreator.log(LogCreator.TYPE.app_check, strings)
                .I();
    }
}
