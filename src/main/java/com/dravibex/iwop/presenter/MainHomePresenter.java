/*
 * Drives the home screen: it fetches the list of apps after a session handshake, saves the list to
 * settings and hands it to a view callback. It also downloads and unpacks app packages, decides
 * how a tapped app is opened from its run mode, reads a maintenance notice and switches the user's
 * tenant. Every outcome is reported through the MainHomeViewCallback given at construction, which
 * is the only per-instance state besides a cached handshake singleton. For module apps,
 * checkAppVersion has to have downloaded and unpacked the package first, because checkApp opens a
 * module only when its index.html already exists on disk.
 */
package com.dravibex.iwop.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.okhttp.callback.FileCallBack;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.BundleManager;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.handler.rxJava.RxSchedulersHelper;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.SimpleWebObserver;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.net.api.LoginApiObser;
import com.dravibex.iwop.utils.CommonUtils;
import com.dravibex.iwop.utils.FileHandler;
import com.dravibex.iwop.utils.JsonArrayParser;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

public class MainHomePresenter {
    /**
     * Receives every result; it is never null-checked, so a null callback throws on the first
     * result delivered.
     */
    private MainHomeViewCallback mViewCallback;
    /**
     * Cached handshake singleton, used only by getMethodListShake; the other methods call
     * HandShakeHandler.getInstance() again.
     */
    private HandShakeHandler mShakeHandler;

    public static MainHomePresenter create(MainHomeViewCallback callback) {
        return new MainHomePresenter(callback);
    }

    public MainHomePresenter(MainHomeViewCallback callback) {
        mViewCallback = callback;
        mShakeHandler = HandShakeHandler.getInstance();
    }

    /**
     * Rx path for the app list: the handshake observable acts only as a trigger, since the flatMap
     * lambda ignores its boolean value, so getApps is sent only after the handshake emits.
     */
    public void getMethodListShake2() {
        HandShakeHandler.getInstance().handOb().compose(RxSchedulersHelper.io_main())
                .flatMap(aBoolean -> RetrofitManager.getInstance().createReq(LoginApiObser.class).getApps().compose(RxSchedulersHelper.responseThread()))
                .map(ResponseHandler::getResponseJSON).subscribe(new SimpleWebObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject response) {
                // Connectivity is reported before parsing, so the view learns the network is up
                // even if the data array is empty.
                mViewCallback.onNetConnected();
                Logger.i(1, "response:" + response.toString());
                // Each element of the "data" array becomes one AppsBean through the inline parser.
                List<AppsBean> list = new JsonArrayParser<AppsBean>().
                        parasToObjects(response.optJSONArray("data"), new JsonArrayParser.JsonObjectParseIt<AppsBean>() {
                            @Override
                            public AppsBean parasJsonObject(JSONObject jb) {
                                return new AppsBean(jb);
                            }
                        });
                // The list is persisted before the view receives it, so settings hold the same
                // list the screen shows.
                AppSettingManager.getInstance().saveApps(list);
                mViewCallback.onDataGet(list);
            }

            @Override
            public void onError(int errCode, String errMsg, Throwable e) {
                Logger.i(1, new Object[]{"error", errCode, errMsg, e.toString()});
                mViewCallback.onDataFaile("");
            }

            @Override
            protected boolean onInvalidateError(boolean isOffLine, boolean isNeedLogin) {
                Logger.i(1, new Object[]{"invalidate", isOffLine, isNeedLogin});
                if (isOffLine) {
                    mViewCallback.onOffline();
                }
                mViewCallback.onSessionCheckFailed();
                return true;
            }

            @Override
            protected void onNetError(int errCode, Throwable e) {
                Logger.i(1, "netERROR");
                mViewCallback.onDataFaile("");
                mViewCallback.onOffline();
            }
        });
    }

    /**
     * Callback-based variant: getMethodList runs only from onSuccess, so no list request is sent
     * when the handshake fails.
     */
    public void getMethodListShake() {
        mShakeHandler.handShakeWithLogin(new HandShakeHandler.shakeResultCallback() {
            @Override
            public void onSuccess() {
                mViewCallback.onNetConnected();
                getMethodList();
            }

            @Override
            protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                if (isOffLine) {
                    mViewCallback.onOffline();
                }
                mViewCallback.onSessionCheckFailed();
            }
        });
    }

    /**
     * Sends the list request directly, with no handshake, and parses and saves it exactly like the
     * Rx path. A server data error is only a data failure, while a transport failure also reports
     * offline.
     */
    public void getMethodList() {
        RetrofitManager.getInstance().createReq(LoginApi.class).getApps().enqueue(new ResponseCallback() {
            @Override
            public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                Logger.i(1, "response:" + response.toString());
                List<AppsBean> list = new JsonArrayParser<AppsBean>().
                        parasToObjects(response.optJSONArray("data"), new JsonArrayParser.JsonObjectParseIt<AppsBean>() {
                            @Override
                            public AppsBean parasJsonObject(JSONObject jb) {
                                return new AppsBean(jb);
                            }
                        });
                AppSettingManager.getInstance().saveApps(list);
                mViewCallback.onDataGet(list);
            }

            @Override
            public void onDataError(Call<ResponseBody> call, int errorCode, String errorMsg) {
                Logger.i(1, "dataError:" + errorCode + "," + errorMsg);
                mViewCallback.onDataFaile("");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mViewCallback.onDataFaile("");
                mViewCallback.onOffline();
            }
        });
    }

    /**
     * appStart检查版本号
     *
     * @param app
     */
    public void checkAppVersion(AppsBean app) {
        // Apps that are neither local nor run mode "module" fall straight through, and nothing is
        // downloaded for them.
        if (app.mLocal || "module".equals(app.mRunMode)) {  //仅处理本地应用和runmode是module的
            {
                if (CommonUtils.checkVersionName(app.mId, app.mVersion) == -1) {
                    String formatVer = CommonUtils.getVersionName(app.mId);
                    if (formatVer == null)
                        formatVer = "";
                    formatVer = String.format("ver: %s (%s)", formatVer, app.mVersion);
                } else {
                    String formatVer = "ver: " + app.mVersion;
                }
            }

            // A download starts when checkVersionName returns -1 for this id and version, or when
            // the app's index.html is missing, so a stored version without files on disk still
            // triggers one.
            if (CommonUtils.checkVersionName(app.mId, app.mVersion) == -1 || !isAppExist(app.mId)) {
                String downloadUrl = app.mPackageUrl;
                // Any URL starting with "http" (so also "https") is used as is. A relative one is
                // prefixed with the app's own request root, or with the global base URL when that
                // root is empty; for example, root "R" and package "pkg.zip" give "Rpkg.zip".
                if (!downloadUrl.startsWith("http")) {
                    if (!TextUtils.isEmpty(app.mRequestRoot)) {
                        downloadUrl = app.mRequestRoot + downloadUrl;
                    } else {
                        downloadUrl = AppSettingManager.getInstance().getUrlInfo().baseURL + downloadUrl;
                    }
                }
                // The view is told the download started before the request is queued, so it can
                // show progress for this app id at once.
                mViewCallback.onAppDownloadStart(app.mId);
                download(ApplicationIWOP.getContext(), downloadUrl, app.mId, app.mVersion);
            }
        }

    }

    /**
     * The app's folder counts as installed only when it contains index.html; checkApp uses the
     * same test for module apps.
     */
    private boolean isAppExist(String appId) {
        File index = new File(FileHandler.getAppsPath(ApplicationIWOP.getContext(), appId), "index.html");
        return index.exists();
    }

    /**
     * Saves into the temp download folder under a file name taken from the URL; the request is
     * tagged per app, e.g. "down_abc" for id "abc".
     */
    public void download(Context context, String url, final String appId, final String version) {

        String path = FileHandler.getTempDownloadPath(context);
        Logger.i(1, "url:" + url);
        String fileName = FileHandler.getFileName(url);
        OkHttpUtils.get().url(url).tag("down_" + appId).build().execute(new
                FileCallBack(path, fileName) {
                    @Override
                    public File parseNetworkResponse(Response response, int id) throws Exception {
                        Logger.i(1, "re:" + response.code());
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null && body.contentLength() > 0) {
                                return super.parseNetworkResponse(response, id);
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e, int id) {
                        Logger.i(1, "download error:" + e.toString() + "--" + call.request().url());
                        // The view receives the exception's text as the message.
                        mViewCallback.onAppDownloadError(appId, e.toString());
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        // Progress is only passed to the superclass; the view gets no progress
                        // updates.
                        super.inProgress(progress, total, id);

                    }


                    @Override
                    public void onResponse(File response, int id) {
                        // A null file here means parseNetworkResponse rejected the response.
                        if (response == null) {
                            mViewCallback.onAppDownloadError(appId, "下载文件失败");
                        } else {
                            Logger.i(1, "appDownload:" + response.getAbsolutePath());
                            // When unpacking succeeds, the new version is stored for the app id
                            // before the view is told, so a later version check sees it. On
                            // failure the stored version is set to null, so the next
                            // checkAppVersion is expected to download again.
                            BundleManager bundleManager = new BundleManager((id1, object, success) -> {
                                if (success) {
                                    CommonUtils.saveIversionName(appId, version);
                                    mViewCallback.onAppDownloaded(appId, version);
                                } else {
                                    CommonUtils.saveIversionName(appId, null);
                                    mViewCallback.onAppDownloadError(appId, "解压失败");
                                }
                            });
                            // Unpacks the downloaded archive for this app id; the result arrives
                            // in the callback built above.
                            bundleManager.unBundleApp(response.getAbsolutePath(), appId);
                        }
                    }


                });
    }

    /**
     * http rxjava 方式
     *
     * @param app
     */
    public void getAppData2(AppsBean app) {
        // Rx variant of getAppData: startWith puts the handshake's emissions ahead of the data
        // response, and every item goes through getResponseJSON. The results are only logged, and
        // nothing reaches the view.
        RetrofitManager.getInstance().createReq(LoginApiObser.class).getStandaloneData(app.mId)
                .compose(RxSchedulersHelper.responseThread())
                .startWith(HandShakeHandler.getInstance().handRes())
                .map(ResponseHandler::getResponseJSON).
                subscribe(new SimpleWebObserver<JSONObject>() {
                    @Override
                    public void onNext(JSONObject response) {
                        Logger.i(1, "res:" + response.toString());

                    }

                    @Override
                    public void onError(int errCode, String errMsg, Throwable e) {
                        Logger.i(1, new Object[]{"onError", errCode, errMsg, e.toString()});

                    }

                    @Override
                    protected void onNetError(int errCode, Throwable e) {

                    }
                });
    }

    /**
     * myhomeLog中APP的点击
     *
     * @param context
     * @param app
     */
    public void checkApp(Context context, AppsBean app) {
        // Dispatches on run mode. "standalone" does a handshake and then fetches data, and
        // "module" opens the local copy. Any other mode, including a null one, opens app.url
        // directly.
        if (app.mRunMode != null && app.mRunMode.equals("standalone")) {
            HandShakeHandler.getInstance().handShakeWithLogin(new HandShakeHandler.shakeResultCallback() {
                @Override
                protected void onSuccess() {
                    getAppData(app);
                }

                @Override
                protected void onCheckFailed(boolean isOffline, boolean isNeedLogin) {
                    // Offline and need-login failures both give the same "network poor, try later"
                    // message.
                    mViewCallback.onNormalAppGoFail(app, "网络连接不畅,请稍后再试");
                }
            });
        } else if (app.mRunMode != null && app.mRunMode.equals("module")) {
            //module 模块, 先查找本地缓存是否存在再加载
            //本地app
            File index = new File(FileHandler.getAppsPath(context, app.mId), "index.html");
            if (index.exists()) {
                //有
                String localPath = "file://" + FileHandler.getAppsPath(context, app.mId) + "/index.html";
                mViewCallback.onNormalAppGo(app, localPath);
            } else {
                //没有,提示尚未下载
                mViewCallback.onNormalAppGoFail(app, "应用还没下载好,请刷新重试");
            }
        } else {
            mViewCallback.onNormalAppGo(app, app.url);
        }

    }

    /**
     * Sends the request without a handshake; checkApp calls it only after one succeeds.
     */
    public void getAppData(AppsBean app) {
        RetrofitManager.getInstance().createReq(LoginApi.class).getStandaloneData(app.mId).
                enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                        Logger.i(1, "res:" + response.toString());
                        // Copies every top-level key of the response into a string map. optString
                        // turns nested objects and numbers into their JSON text, so the map holds
                        // strings only.
                        Map<String, String> parmas = new ArrayMap<>();
                        Iterator<String> ss = response.keys();
                        while (ss.hasNext()) {
                            String key = ss.next();
                            String value = response.optString(key);
                            if (value != null) {
                                parmas.put(key, value);
                            }
                        }
                        mViewCallback.onStandAloneAppGo(app, parmas);

                    }

                    // Data errors and transport failures show the same message, so the view cannot
                    // tell them apart.
                    @Override
                    public void onDataError(Call<ResponseBody> call, int errorCode, String errorMsg) {
                        mViewCallback.onAppQueryFailed("应用数据获取失败,请稍后重试");
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        mViewCallback.onAppQueryFailed("应用数据获取失败,请稍后重试");
                    }
                });
    }

    /**
     * Fetches the maintenance notice without a handshake. The view receives the "maintenance"
     * object's title and message, or (null, null) when that object is absent or the server returns
     * an error, so null means no notice.
     */
    public void getNotice() {
        RetrofitManager.getInstance().createReq(LoginApiObser.class).getMainIntenance().compose(RxSchedulersHelper.responseThread())
                .map(ResponseHandler::getResponseJSON).subscribe(new SimpleWebObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject response) {
                Logger.i(1, "notice:" + response.toString());
                JSONObject te = response.optJSONObject("maintenance");
                if (te != null) {
                    String message = te.optString("message");
                    String title = te.optString("title");
                    mViewCallback.onNoticeGet(title, message);
                } else {
                    mViewCallback.onNoticeGet(null, null);
                }
            }

            @Override
            public void onError(int errCode, String errMsg, Throwable e) {
                mViewCallback.onNoticeGet(null, null);

            }

            // A network error leaves onNoticeGet uncalled.
            @Override
            protected void onNetError(int errCode, Throwable e) {

            }
        });
    }

    /**
     * Builds a body from the tenant's id and name and the first product's id, so a tenant with an
     * empty products list throws before any request is sent.
     */
    public void changeTenant(TenantBean tenant) {
        Logger.i(1, "tenant:" + tenant.toString());
        RequestBody rb = ResHelper.create().put("tenantId", tenant.id).put("tenantName", tenant.name)
                .put("productId", tenant.products.get(0).productId).requestBody();
        RetrofitManager.getInstance().createReq(LoginApiObser.class).changeTenants2(rb).
                compose(RxSchedulersHelper.responseThread()).map(ResponseHandler::getResponseJSON).subscribe(new SimpleWebObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject s) {
                Logger.i(1, "changeTenant:" + s.toString());
                // On success the tenant id is stored locally before the view is told the new name.
                UserManager.getInstance().update().tenantId(tenant.id).apply();
                mViewCallback.onTenantChanged(tenant.name);
            }

            @Override
            public void onError(int errCode, String errMsg, Throwable e) {
                Logger.i(1, new Object[]{"changeTenantError:", errCode, errMsg, e.toString()});
                // Server-reported errors reach the view as code -1 with an empty message; the real
                // code and text are only logged.
                mViewCallback.onTenantChangeFailed(-1, "");
            }

            @Override
            protected void onNetError(int errCode, Throwable e) {
                // A network error is handled like success: the tenant id is stored locally and the
                // view is told the change happened, even though the server may not have applied
                // it.
                UserManager.getInstance().update().tenantId(tenant.id).apply();
                mViewCallback.onTenantChanged(tenant.name);
            }
        });
    }

    /**
     * Implemented by the home view. Each presenter method reports through these calls, and
     * callbacks from the Rx and enqueue paths may arrive asynchronously after the request was
     * made.
     */
    public interface MainHomeViewCallback {

        void onDataGet(List<AppsBean> apps);

        void onDataFaile(String message);

        void onOffline();

        void onAppDownloadError(String appId, String message);

        void onAppDownloaded(String appId, String version);

        void onAppDownloadStart(String appId);

        void onReLogin(String clientId);

        void onSessionCheckFailed();

        void onNetConnected();

        void onNormalAppGo(AppsBean app, String url);

        void onStandAloneAppGo(AppsBean appBean, Map<String, String> prms);

        void onAppQueryFailed(String s);

        void onNormalAppGoFail(AppsBean app, String message);

        void onNoticeGet(String title, String message);

        void onTenantChanged(String name);

        void onTenantChangeFailed(int errorCode, String errorMsg);
    }
}
