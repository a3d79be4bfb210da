/*
 * Sets up process-wide services when the app starts and exposes them through a static singleton.
 * onCreate stores the instance first, then initializes preferences, HTTP, the push handler, the X5
 * web core, the Boxing image picker, the SLS log client, optional Mob platforms and the Hikvision
 * video libraries. Other code reads the instance for the context, the offline flag, the log client
 * and push operations such as alias and tag updates, and these rely on onCreate having run.
 */
package com.dravibex.iwop;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.bilibili.boxing.BoxingCrop;
import com.bilibili.boxing.BoxingMediaLoader;
import com.bilibili.boxing.loader.IBoxingMediaLoader;
import com.generallibrary.base.ApplicationBase;
import com.generallibrary.base.DifDefine;
import com.generallibrary.utils.Logger;
import com.hik.mcrsdk.MCRSDK;
import com.hik.mcrsdk.rtsp.RtspClient;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerFactory;
import com.hikvision.sdk.VMSNetSDK;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.ProductChecker;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.MobInitHandler;
import com.dravibex.iwop.handler.UmengPushHandler;
import com.dravibex.iwop.image_selector.impl.BoxingGlideLoader;
import com.dravibex.iwop.image_selector.impl.BoxingUcrop;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.net.HttpHandler;
import com.dravibex.iwop.net.NetworkReceiver;
import com.dravibex.iwop.utils.SharedPreferencesUtils;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;

public class ApplicationIWOP extends ApplicationBase{

    private LOGClient mLOGClient;
    /**
     * Assigned in onCreate; before then getInstance returns null and getContext throws a
     * NullPointerException.
     */
    public static ApplicationIWOP mInstance;

    public static Context getContext() {
        return mInstance.getApplicationContext();
    }
    public static ApplicationIWOP getInstance() {
        return mInstance;
    }

    /**
     * Set to true in onCreate; only setIsOffLine changes it afterwards.
     */
    private boolean mIsOffLine;
    /**
     * Guards registerNetWorkReceiver so the receiver is registered at most once per process.
     */
    private boolean mIsRegisted;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.line("程序启动", "0000");
        mIsOffLine = true;
        // Must come before SharedPreferencesUtils.init, because getContext dereferences mInstance.
        mInstance = this;
        setLibDebug(BuildConfig.IS_DEBUG);
        SharedPreferencesUtils.init(getContext());
        HttpHandler.initInstance(this);
        // Created before any push call, because updateTenantTag, updateAlias and deleteAlias use
        // this handler without a null check.
        mUmengPushHandler = new UmengPushHandler(this);
        UMConfigure.setLogEnabled(true);
        initX5WebView();
        initBoxing();
        setupSLSClient();
        // Mob platforms are set up only when ProductChecker.isCrPlatform returns false.
        if (!ProductChecker.isCrPlatform()) {
            MobInitHandler.initMob(this);
            MobInitHandler.initPlatforms(this);
        }

        //海康初始化
        MCRSDK.init();

        RtspClient.initLib();
        MCRSDK.setPrint(1, null);

        VMSNetSDK.init(this);
        HikVideoPlayerFactory.initLib(null, true);
    }

    public void registerNetWorkReceiver(){
        if(mIsRegisted){
            return;
        }
        NetworkReceiver.registerReceiver(mInstance);
        mIsRegisted = true;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        NetworkReceiver.unregisterReceiver(this);
    }

    public void setLibDebug(boolean isDebug) {
        DifDefine.mIsDebug = isDebug;
    }

    /**
     * Asks AppSettingManager on every call, so the result always reflects its current settings.
     */
    public UrlBean getUrlBean() {
        return AppSettingManager.getInstance().getUrlInfo();
    }

    //腾讯浏览框架，X5
    private void initX5WebView(){
        // The speedy class loader setting has to be in place before initX5Environment starts
        // loading the core.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("use_speedy_classloader", true);
        QbSdk.initTbsSettings(map);
        //x5内核初始化接口
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback(){

            @Override
            public void onViewInitFinished(boolean arg0) {
                //x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                Logger.i(1, "x5: onViewInitFinished is " + arg0);
            }

            @Override
            public void onCoreInitFinished() {
            }};
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    private void initBoxing() {
        IBoxingMediaLoader loader = new BoxingGlideLoader();
        BoxingMediaLoader.getInstance().init(loader);
        BoxingCrop.getInstance().init(new BoxingUcrop());
    }

    public void setIsOffLine(boolean b){
        mIsOffLine = b;
    }

    public boolean isOffLine(){
        return mIsOffLine;
    }

    public LOGClient getSLSClient(){
        return mLOGClient;
    }

    private UmengPushHandler mUmengPushHandler;

    private void setupSLSClient(){
        String AK = getString(R.string.sls_ak);
        String SK = getString(R.string.sls_sk);
        String endpoint = getString(R.string.sls_endpoint);

        PlainTextAKSKCredentialProvider credentialProvider =
                new PlainTextAKSKCredentialProvider(AK, SK);

        SLSLog.disableLog();
        ClientConfiguration conf = new ClientConfiguration();
        // Timeouts are in milliseconds, so 15 * 1000 gives 15 seconds for both connect and socket.
        conf.setConnectionTimeout(15 * 1000); // connction time out default 15s
        conf.setSocketTimeout(15 * 1000); // socket timeout，default 15s
        conf.setMaxConcurrentRequest(5); // synchronous request number，default 5
        conf.setMaxErrorRetry(2); // retry，default 2
        conf.setCachable(true);
        conf.setConnectType( ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI);
        SLSLog.enableLog(); // log for debug

        // Built last so it receives the fully configured conf; getSLSClient returns null until
        // onCreate reaches this point.
        mLOGClient = new LOGClient(getApplicationContext(), endpoint, credentialProvider, conf);
    }

    public String getUmengDeviceId(){
        // Returns null instead of throwing when no handler exists.
        return mUmengPushHandler == null ? null : mUmengPushHandler.getDeviceId();
    }


    public void enablePush() {
        if( mUmengPushHandler != null ) {
            mUmengPushHandler.enablePush();
        }
    }

    public void updateTenantTag(String[] tags){
        mUmengPushHandler.updateTenantTags(tags);
    }
    public void updateAlias() {
        String alias = UserManager.getInstance().getAlias();
        // A null or empty alias is skipped, so nothing is sent when UserManager has no alias.
        if(!TextUtils.isEmpty(alias)) {
            mUmengPushHandler.setAlias(alias);
        }
    }

    public void deleteAlias() {
        String alias = UserManager.getInstance().getAlias();
        // Unlike updateAlias, this passes the alias on even when it is null or empty.
        mUmengPushHandler.deleteAlias(alias);
    }
}
