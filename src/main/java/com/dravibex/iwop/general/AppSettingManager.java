package com.dravibex.iwop.general;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.utils.SerializationSpUtils;
import com.generallibrary.utils.Logger;

import java.util.List;

/**
 * App-wide settings kept in SharedPreferences: the server (default or private cloud) and the URLs
 * built from it, the app list of each tenant, the tenant list, the current app, the notify dot
 * and the times of the last update notice and log upload.
 */
public class AppSettingManager {

    private static final String SP_SETTING = "app_setting";
    private static final String SER_APPS = "app_setting_apps";
    private static final String SER_TENANTS = "app_setting_tenants";
    private static final String KEY_MOD_SERVER = "mod_server";
    private static final String KEY_MOD_DOMAIN = "mod_domain";
    private static final String KEY_MOD_HTTPS = "mod_https";
    private static final String KEY_NOTIFY_DOT = "notify_dot";
    private static final String KEY_UPDATE_NOTICE_TIME = "update_notice_time";
    private static final String KEY_LOG_UP_TIME = "log_up_time";

    private static AppSettingManager mInstance;

    private final SharedPreferences mSP;
    private final UrlBean mUrlBean = new UrlBean();
    private AppsBean mCurrentApp;

    /**
     * The private-cloud server setting.
     */
    public static class ModServerInfo {
        public boolean mIsModServer;
        public String mDomain;
        public boolean mIsHttps;
    }

    public static synchronized AppSettingManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppSettingManager();
        }
        return mInstance;
    }

    private AppSettingManager() {
        mSP = ApplicationIWOP.getContext().getSharedPreferences(SP_SETTING, Context.MODE_PRIVATE);
        refreshUrlBean();
    }

    /**
     * Valid from the start: built from the stored server setting.
     */
    public UrlBean getUrlInfo() {
        return mUrlBean;
    }

    /**
     * The base URL without a trailing slash, e.g. "http://127.0.0.1:8080".
     */
    public String getValidUrlMain() {
        return mUrlBean.baseURL;
    }

    public ModServerInfo getModServerInfo() {
        ModServerInfo info = new ModServerInfo();
        info.mIsModServer = mSP.getBoolean(KEY_MOD_SERVER, false);
        info.mDomain = mSP.getString(KEY_MOD_DOMAIN, "");
        info.mIsHttps = mSP.getBoolean(KEY_MOD_HTTPS, false);
        return info;
    }

    /**
     * Stores the setting and switches the URLs (and the Retrofit base URL) to it at once.
     */
    public void saveModServerInfo(boolean isModServer, boolean isHttps, String address) {
        mSP.edit().putBoolean(KEY_MOD_SERVER, isModServer)
                .putBoolean(KEY_MOD_HTTPS, isHttps)
                .putString(KEY_MOD_DOMAIN, address)
                .commit();
        updateUrls();
    }

    /**
     * Back to the default server. Only the URL bean is refreshed here, since RetrofitManager calls
     * this while it is being built; updateUrls also moves Retrofit.
     */
    public void closeModServerInfo() {
        mSP.edit().putBoolean(KEY_MOD_SERVER, false).commit();
        refreshUrlBean();
    }

    /**
     * Rebuilds the URLs from the stored setting and points Retrofit at the new base URL.
     */
    public void updateUrls() {
        refreshUrlBean();
        RetrofitManager.getInstance().updateUrl(mUrlBean.baseURL_SERPARATOR);
    }

    private void refreshUrlBean() {
        ModServerInfo info = getModServerInfo();
        mUrlBean.initUrl(info.mIsModServer, info.mIsHttps, info.mDomain);
        Logger.i(1, "urlInfo:" + mUrlBean);
    }

    public AppsBean getCurrentApp() {
        return mCurrentApp;
    }

    public String getCurrentAppId() {
        return mCurrentApp == null ? null : mCurrentApp.mId;
    }

    /**
     * Picks the app from the current tenant's list. An id not in the list still becomes the
     * current app, as a bare entry with that id; null clears it.
     */
    public void setCurrentApp(String appId) {
        mCurrentApp = null;
        if (appId == null) {
            return;
        }
        List<AppsBean> apps = getAppList();
        if (apps != null) {
            for (AppsBean app : apps) {
                if (appId.equals(app.mId)) {
                    mCurrentApp = app;
                    return;
                }
            }
        }
        mCurrentApp = new AppsBean();
        mCurrentApp.mId = appId;
    }

    /**
     * The apps of the current user's tenant.
     */
    public void saveApps(List<AppsBean> apps) {
        SerializationSpUtils.serializationWithSP(apps, SER_APPS, getAppsKey(UserManager.getInstance().getUser().mTenantId));
    }

    /**
     * The saved apps of the current user's tenant, or null.
     */
    public List<AppsBean> getAppList() {
        return getAppList(UserManager.getInstance().getUser().mTenantId);
    }

    public List<AppsBean> getAppList(int tenantId) {
        return getAppList((long) tenantId);
    }

    @SuppressWarnings("unchecked")
    private List<AppsBean> getAppList(long tenantId) {
        return (List<AppsBean>) SerializationSpUtils.deserializationWithSP(ApplicationIWOP.getContext(), SER_APPS, getAppsKey(tenantId));
    }

    public void clearApps() {
        SerializationSpUtils.clear(SER_APPS);
    }

    private static String getAppsKey(long tenantId) {
        return "apps_" + tenantId;
    }

    public void saveTenantList(List<TenantBean> list) {
        SerializationSpUtils.serializationWithSP(list, SER_TENANTS);
    }

    /**
     * The saved tenants, or null.
     */
    @SuppressWarnings("unchecked")
    public List<TenantBean> getTenantList(Context context) {
        return (List<TenantBean>) SerializationSpUtils.deserializationWithSP(context, SER_TENANTS);
    }

    public void setNotifyDotShow(boolean isShow) {
        mSP.edit().putBoolean(KEY_NOTIFY_DOT, isShow).apply();
    }

    public long getLastUpdateNoticeTime() {
        return mSP.getLong(KEY_UPDATE_NOTICE_TIME, 0);
    }

    public void saveUpdateNoticeTime(long time) {
        mSP.edit().putLong(KEY_UPDATE_NOTICE_TIME, time).apply();
    }

    public long getLastLogUpTime() {
        return mSP.getLong(KEY_LOG_UP_TIME, 0);
    }

    public void saveLogUpTime(long time) {
        mSP.edit().putLong(KEY_LOG_UP_TIME, time).apply();
    }
}
