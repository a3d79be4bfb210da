/*
 * Checks for a newer app build, then gets the user to it through an installed app market, a direct
 * APK download or the browser, and launches the installer for a downloaded file. checkUpdate makes
 * two chained requests: it fetches the market channel list, picks a channel, and then asks the
 * server whether that channel needs an update. checkUpdateBackUp reads a single JSON document
 * instead. Both paths call onChecking first and end with exactly one of onNeedUpdate or
 * onNoNeedUpdate on the UpdateViewCallback. When an update is wanted, goUpdate prefers a market
 * app and downloads the APK only as a fallback; progress, success, failure and cancel are reported
 * to the same callback, and installApk takes the finished file.
 */
package com.dravibex.iwop.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.okhttp.callback.FileCallBack;
import com.generallibrary.okhttp.callback.StringCallback;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.BuildConfig;
import com.dravibex.iwop.CommonDefine;
import com.dravibex.iwop.R;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.SimpleWebObserver;
import com.dravibex.iwop.net.api.LoginApiObser;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePresenter {
    private AlertDialog dialog;
    private File mFile;
    private ProgressBar mProgress;
    /**
     * Used for string resources, package-manager queries and starting the browser and installer
     * activities.
     */
    private final Context mContext;
    private String mMsg;
    private AlertDialog mDialogMsg;
    private boolean mIsForce;
    /**
     * Receives every outcome of the check, download and cancel flows; it is set once in the
     * constructor and never null-checked.
     */
    private UpdateViewCallback mCallback;
    public static final boolean IS_DIS_UP = false;

    /**
     * Static factory with the same effect as calling the constructor.
     */
    public static UpdatePresenter create(Context context, UpdateViewCallback callback) {
        return new UpdatePresenter(context, callback);
    }

    public UpdatePresenter(Context context, UpdateViewCallback callback) {
        this.mCallback = callback;
        mContext = context;
    }

    public void checkUpdate() {
        mCallback.onChecking();
        // Holds the chosen channel so the final subscriber can still read it after flatMap has
        // replaced the stream value with the update response.
        Map<String, JSONObject> map = new HashMap<>();
        RetrofitManager.getInstance().createReq(LoginApiObser.class).getMarketChannels(BuildConfig.PRODUCT, "Android")
                .subscribeOn(Schedulers.io())
                .map(res -> {
                    JSONArray data = ResponseHandler.getResponseJSON(res).optJSONArray("data");
                    // The picked index decides which market name is sent to the update request and
                    // which url and marketPackage reach onNeedUpdate.
                    int index = getMatchChannelIndex(data);
                    JSONObject channel = data.optJSONObject(index);
                    Logger.i(1, "channel:" + channel.toString());
                    map.put("channel", channel);
                    return channel;
                })
                .flatMap(channel -> {
                    String market = channel.optString("name");
                    // The second request only starts once a channel is known, so the two calls
                    // always run in sequence, never in parallel.
                    return RetrofitManager.getInstance().createReq(LoginApiObser.class).checkUpdate(BuildConfig.PRODUCT, "Android", getCurrentVersion(), market);
                })
                .map(ResponseHandler::getResponseJSON)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleWebObserver<JSONObject>() {
                    @Override
                    public void onNext(JSONObject s) {
                        Logger.i(1, "update:" + s.toString());
                        // needUpdate defaults to false, so a response without that key is treated
                        // as up to date.
                        if (s.optBoolean("needUpdate", false)) {
                            String version = s.optString("version");
                            boolean force = s.optBoolean("force");
                            String msg = s.optString("lastestLog");
                            // The url or marketPackage may come back null when the channel entry
                            // lacks them; goUpdate handles both cases.
                            JSONObject channel = map.get("channel");
                            String url = channel.optString("url", null);
                            String marketPackage = channel.optString("marketPackage", null);
                            mCallback.onNeedUpdate(url, version, msg, marketPackage);
                            // The notice time is saved only when an update is offered, not when
                            // the check finds none.
                            AppSettingManager.getInstance().saveUpdateNoticeTime(System.currentTimeMillis());
                        } else {
                            mCallback.onNoNeedUpdate();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg, Throwable e) {
                        Logger.i(1, "changeTenantError:", errorCode, errorMsg, e.toString());

                        // Any server-side or network failure in either request ends the check as
                        // no update, so the UI is never left waiting in the checking state.
                        mCallback.onNoNeedUpdate();

                    }

                    @Override
                    protected void onNetError(int code, Throwable e) {
                        mCallback.onNoNeedUpdate();
                    }
                });
    }

    public void checkUpdateBackUp() {
        mCallback.onChecking();
        // Fallback check against a single static update document, handled through OkHttp callbacks
        // instead of Retrofit.
        OkHttpUtils.get().url(ApplicationIWOP.getInstance().getString(R.string.path_update)).build().execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        mCallback.onNoNeedUpdate();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        int versionCode = getCurrentVersion();
                        boolean isNeedUpdate = false;
                        String url = null;
                        String lastVersion = null;
                        String marketPackage = null;
                        try {
                            JSONObject updateJO = new JSONObject(response);
                            long start = System.currentTimeMillis();
                            // A matched market entry supplies the build, minBuild, version and
                            // marketPackage; with no match, the top-level object supplies them and
                            // marketPackage stays null.
                            JSONObject match = getMatch(updateJO);
                            long cost = System.currentTimeMillis() - start;
                            Logger.i(1, "getMathCost:" + cost);
                            if (match != null) {
                                marketPackage = match.optString("marketPackage");
                            } else {
                                match = updateJO;
                            }
                            int build = match.getInt("build");
                            int imposeBuild = match.optInt("minBuild");

                            lastVersion = match.optString("version");
                            // Example: with a current version of 120 and build 121, an update is
                            // offered. The url and msg are always read from the top-level object,
                            // even when a market entry matched.
                            if (build > versionCode) {
                                url = updateJO.getString("url");
                                mMsg = updateJO.optString("msg");
                                if (mMsg.contains(" ")) {
                                    // Spaces in the log become line breaks, so "fix ui" is shown
                                    // as "fix" and "ui" on two lines.
                                    mMsg = mMsg.replaceAll(" ", "\n");
                                }
                                isNeedUpdate = true;
                            }
                            // With minBuild 121 and a current version of 120, mIsForce becomes
                            // true.
                            if (imposeBuild > versionCode) {
                                mIsForce = true;
                            }
                        } catch (JSONException e) {
                            // A malformed or incomplete document leaves isNeedUpdate false, unless
                            // it was already set before the failing read, so the check then
                            // reports no update.
                            e.printStackTrace();
                        }
                        if (isNeedUpdate) {

                            mCallback.onNeedUpdate(url, lastVersion, mMsg, marketPackage);
                            AppSettingManager.getInstance().saveUpdateNoticeTime(System.currentTimeMillis());
                        } else {
                            mCallback.onNoNeedUpdate();
                        }
                    }

                }
        );
    }

    private int getCurrentVersion() {
        // In debug builds the reported version can be lowered on purpose so an update is offered:
        // VERSION_CODE 120 with MINOR_VERSION_LEVEL 2 gives 118.
        if (CommonDefine.INSTANCE.getIS_DEBUG() && CommonDefine.INSTANCE.getMINOR_VERSION_LEVEL() > 0) {
            return BuildConfig.VERSION_CODE - CommonDefine.INSTANCE.getMINOR_VERSION_LEVEL();
        }
        return BuildConfig.VERSION_CODE;
    }

    private int getMatchChannelIndex(JSONArray marketArray) {
        // With market matching switched off, the first channel is always used.
        if (CommonDefine.INSTANCE.getIS_IGNORE_MARKET()) return 0;
        int OSSIndex = 0;
        for (int i = 0; i < marketArray.length(); i++) {
            JSONObject marketJb = marketArray.optJSONObject(i);
            String marketPkg = marketJb.optString("marketPackage");
            String marketName = marketJb.optString("marketName");
            // The last entry named "OSS" becomes the fallback, which is used only when no market
            // app resolves.
            if (marketName != null && marketName.equals("OSS")) OSSIndex = i;
            try {
                Uri uri = Uri.parse("market://details?id=com.dravibex.iwopcrtg");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!TextUtils.isEmpty(marketPkg)) {
                    intent.setPackage(marketPkg);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Returns the first channel whose market package can open a market details
                    // link. Example: for [market A not installed, OSS, market B installed], the
                    // result is 2; if B were also missing, it would be 1.
                    if (isIntentMatch(mContext, intent)) {
                        return i;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return OSSIndex;
    }

    private JSONObject getMatch(JSONObject updateJO) {
        JSONArray jsonArray = updateJO.optJSONArray("market");
        if (jsonArray == null) {
            return null;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject marketJb = jsonArray.optJSONObject(i);
            boolean isEnable = marketJb.optBoolean("isEnable");
            // Disabled entries, and entries whose build is not newer than the current version, are
            // skipped, so a market is matched only if it actually offers an update.
            if (!isEnable || marketJb.optInt("build", -1) <= getCurrentVersion()) continue;
            String marketPkg = marketJb.optString("marketPackage");
            try {
                Uri uri = Uri.parse("market://details?id=com.dravibex.iwopcrtg");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!TextUtils.isEmpty(marketPkg)) {
                    intent.setPackage(marketPkg);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (isIntentMatch(mContext, intent)) {
                        // The first enabled, newer entry whose market app is installed wins; array
                        // order sets the priority.
                        return marketJb;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean goMarketByChannel(Context context, String channel) {
        // A null channel means no market is known. An empty string leaves the intent without a
        // package, so any app that handles market links may open it.
        if (channel == null) return false;
        boolean isOk = false;
        try {
            Uri uri = Uri.parse("market://details?id=com.dravibex.iwopcrtg");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(channel)) {
                intent.setPackage(channel);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is started only after a resolvable handler is confirmed, so the caller
            // gets false instead of an exception when no market app exists.
            if (isIntentMatch(context, intent)) {
                isOk = true;
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    private boolean isIntentMatch(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the results to activities that would answer an implicit
        // startActivity call.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resInfo.size() > 0 ? true : false;
    }


    /**
     * 打开浏览器下载.
     */
    public void goWebUpdate() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        // The download page is built from the current base URL plus a path resource, then opened
        // in whatever app handles VIEW for that URI.
        String url = urlBean.baseURL + ApplicationIWOP.getContext().getString(R.string.path_download);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        mContext.startActivity(intent);
    }


    /**
     * 下载新app.
     */
    public void goUpdate(String url, String marketPackage) {
        // A market app is tried first; the APK is downloaded only when no market is given or none
        // can be opened.
        if (marketPackage != null && goMarketByChannel(ApplicationIWOP.getContext(), marketPackage))
            return;
        if (url == null) {
            mCallback.onDownloadFailed();
            return;
        }

        String path = Environment.getExternalStorageDirectory() + File.separator + mContext.getString(R.string.downloadPath) + File.separator;
        // The download goes to external storage, so it stops early when that storage is not
        // mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(mContext, "SD卡不存在或者写保护", Toast.LENGTH_LONG).show();
            mCallback.onDownloadFailed();
            return;
        }
        String fileName = ApplicationIWOP.getContext().getString(R.string.update_file_name);
        File file = new File(path, fileName);
        // Any earlier file at the same path is removed before the new download is written there.
        if (file.exists()) {
            file.delete();
        }
        OkHttpUtils.get()
                .url(url)
                .tag("downloadApk")
                .build()
                .execute(new FileCallBack(path, fileName) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.i(112);
                        // A cancelled download also reaches onError; skipping onDownloadFailed
                        // here means a cancel reports only onDownloadCancel.
                        if (!call.isCanceled()) {
                            mCallback.onDownloadFailed();
                        }
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        Logger.i(113);
                        // The file is kept and also passed to the callback, which is expected to
                        // hand it to installApk.
                        mFile = response;
                        mCallback.onDownloaded(response);
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                        mCallback.onProgressUpdate(progress);
                    }
                });
    }

    public void cancel() {
        // Stops any request tagged "downloadApk" and reports the cancel straight away, without
        // waiting for the download to end.
        OkHttpUtils.getInstance().cancelTag("downloadApk");
        mCallback.onDownloadCancel();
    }

    /**
     * 安装新版本.
     */
    public void installApk(File file) {
        if (dialog != null) {
            dialog.dismiss();
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String name = mContext.getPackageName();
            Logger.i(1, "name:" + name);
            // The authority must match the provider declared in the manifest, which is the package
            // name plus ".file.provider".
            uri = FileProvider.getUriForFile(mContext, name + ".file.provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            try {
                // On older versions the installer reads the file directly, so the file is made
                // world-readable before its file URI is passed.
                Runtime.getRuntime().exec("chmod 777 " + file.getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
        Logger.i(1, "install!");
    }

    /**
     * UI contract for the update flow: one check produces onChecking and then either
     * onNoNeedUpdate or onNeedUpdate; a download produces progress updates and then onDownloaded,
     * onDownloadFailed or onDownloadCancel.
     */
    public interface UpdateViewCallback {

        void onChecking();

        void onNoNeedUpdate();

        void onNeedUpdate(String url, String lastVersion, String log, String marketPackage);

        void onDownloadCancel();

        void onDownloaded(File response);

        void onDownloadFailed();

        void onProgressUpdate(float progress);
    }
}
