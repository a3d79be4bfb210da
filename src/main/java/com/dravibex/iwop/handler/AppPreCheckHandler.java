/*
 * Chooses which app to open first for a tenant and resolves an app to the URL it should load.
 * getMethodList fetches the app list, stores it, and picks the entry with the highest positive
 * pre-jump priority. If the request fails or returns an error, the cached list for the tenant's id
 * is used instead. checkApp maps a module app to its downloaded index.html and any other app to
 * its own url, and reports through AppCheckCallback.
 */
package com.dravibex.iwop.handler;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.FileHandler;
import com.dravibex.iwop.utils.JsonArrayParser;

import java.io.File;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

public class AppPreCheckHandler {
    public void getMethodList(TenantBean tenantBean, AppCheckCallback callback){
        RetrofitManager.getInstance()
                .createReq(LoginApi.class)
                .getApps()
                .enqueue(new ResponseCallback(){
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject res) {
                        Logger.i(1,"response:"+res.toString());
                        JsonArrayParser<AppsBean> parser = new JsonArrayParser<>();
                        List<AppsBean> list = parser.parasToObjects(res.optJSONArray("data"),AppsBean::new);
                        AppSettingManager.getInstance().saveApps(list);
                        checkMethodList(list,tenantBean,callback);
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int code, String errorMsg) {
                        Logger.i(1,"dataError:"+code+","+errorMsg);
                        checkMethodList(null,tenantBean,callback);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        checkMethodList(null,tenantBean,callback);
                    }
                });
    }

    private void checkMethodList(List<AppsBean> list, TenantBean tenantBean, AppCheckCallback callback){
        if (list==null){
            list = AppSettingManager.getInstance().getAppList((int)tenantBean.id);
        }
        // When there are no apps, fetched or cached, the callback receives null.
        if (list==null||list.size()==0){
            callback.onTargetChecked(null);
            return;
        }
        int index = 0;
        int highestPriority = -1;
        int len = list.size();
        // Keeps the first index with the highest priority above zero, so ties go to the earlier
        // entry. Example: priorities 0, 3, 3, 5 give index 3, and 0, 2, 2 give index 1.
        for(int i = 0;i<len;i++){
            int jumpPriority = list.get(i).mPreJumpPriority;
            if (jumpPriority>0&&jumpPriority>highestPriority){
                highestPriority = jumpPriority;
                index = i;
            }
        }
        // A single app is chosen even with priority zero or below, because index stays 0. With
        // several apps and none positive, no target is reported.
        if (len==1||highestPriority>0){
            callback.onTargetChecked(list.get(index));
        }else{
            callback.onTargetChecked(null);

        }
    }

    public void checkApp(Context context, AppsBean appsBean,AppCheckCallback callback){
        // Module apps open from the local copy in the app's directory. Apps with no run mode skip
        // this branch and use their url.
        if (appsBean.mRunMode!=null&&appsBean.mRunMode.equals("module")){
            File mainPage = new File(FileHandler.getAppsPath(context,appsBean.mId),"index.html");
            if(mainPage.exists()){
                String targetUrl = "file://"+FileHandler.getAppsPath(context,appsBean.mId)+File.separator+"index.html";
                callback.onNormalAppGo(appsBean,targetUrl);
            }else{
                callback.onNormalAppGoFail(appsBean,"应用还没下载好,请刷新重试");
            }
        }else{
            // Any other run mode, or none, loads the app's url directly.
            callback.onNormalAppGo(appsBean,appsBean.url);
        }
    }
    /**
     * Only onTargetChecked has to be implemented; the two launch methods do nothing by default.
     */
    public interface AppCheckCallback{
        void onTargetChecked(AppsBean bean);
        default void onNormalAppGo(AppsBean bean,String url){}
        default void onNormalAppGoFail(AppsBean bean,String cause){}
    }
}
