/*
 * Links and unlinks third-party accounts for the user and reports each result through the
 * AuthViewCallback fixed at creation. WeChat binding runs in two stages: ShareSDK authorization
 * through PlatformAuthHandler yields a map of account data, which Gson turns into JSON for the
 * second bindWxAccount overload to post. Unbinding and the code-based bind use StatusCallback and
 * judge success by status alone, while the WeChat bind parses its JSON reply into a user id, an
 * avatar URL and a list of bind records. The code-based bind reads the current user's id from
 * UserManager, so a user must be signed in first.
 */
package com.dravibex.iwop.presenter;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.friends.Wechat;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.PlatformAuthHandler;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AuthPresenter {
    public static AuthPresenter create(AuthViewCallback viewCallback){
        return new AuthPresenter(viewCallback);
    }
    private AuthPresenter(AuthViewCallback viewCallback){
        mViewCallback = viewCallback;
    }
    /**
     * Final, so every callback in this presenter reports to the same view.
     */
    private final AuthViewCallback mViewCallback;
    /**
     * Starts WeChat authorization; on completion the whole result map is forwarded, so the server
     * receives whatever fields the platform returned. Cancelling is only logged and reaches no
     * view callback.
     */
    public void bindWxAccount(){
        PlatformAuthHandler.getAccount(Wechat.NAME, new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, final HashMap<String, Object> hashMap) {
                String wxData = new Gson().toJson(hashMap);
                bindWxAccount(wxData);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                String msg = "获取微信授权失败:" + throwable.toString();
                // A missing or invalid WeChat client replaces the exception text with an install
                // prompt.
                if(!platform.isClientValid()){
                    msg = "请先安装微信";
                }
                mViewCallback.onBindFail(msg);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Logger.i(3331);
            }
        });

    }

    /**
     * Can also be called directly with data that is already serialized; the string is sent
     * unchanged as the JSON body.
     */
    public void bindWxAccount(String wxData){
        RequestBody body = RequestBody.create
                (MediaType.parse("application/json; charset=utf-8"), wxData);
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .bindWechatAccount(body)
                .enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                        Logger.i(1,"res:" + response.toString());
                        // optString gives "" for a missing key, so id and imgUrl are never null.
                        String id = response.optString("userId");
                        String imgUrl = response.optString("headImageUrl");
                        JSONArray jsonArray = response.optJSONArray("bindInfos");
                        // Stays null when bindInfos is absent, but becomes an empty list when the
                        // array is present and empty.
                        List<UserBean.BindInfo> bindInfoList = null;
                        if(jsonArray!=null){
                            bindInfoList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                bindInfoList.add(new UserBean.BindInfo(jsonArray.optJSONObject(i)));
                            }
                        }
                        // The type is always "wechat", and the user id is passed in the parameter
                        // the interface calls msg.
                        mViewCallback.onBindSuccess("wechat",id,imgUrl,bindInfoList);
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int errorCode, String errorBodyStr) {
                        mViewCallback.onBindFail(ResponseHandler.getErrorDescription(errorBodyStr));
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        mViewCallback.onBindFail("网络错误");
                    }
                });
    }

    public void invalidateUserInfo(String id,boolean isWxBind){

    }

    /**
     * Success needs a 200 status and a non-null body; with a null body, no view callback fires at
     * all.
     */
    public void unBindWx(){
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .unbindWechatAccount()
                .enqueue(new StatusCallback() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        mViewCallback.onUnBindFail("网络错误");
                    }

                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Logger.i(1,"res:" + response.toString());
                        ResponseBody resBody = response.body();
                        if(resBody!=null){
                            String msg = null;
                            try {
                                msg = resBody.string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The view is told before the stored WeChat authorization is removed;
                            // msg is the body text, or null if reading it throws.
                            mViewCallback.onUnBindSuccess("wechat",msg);
                            PlatformAuthHandler.removeAccount(Wechat.NAME);
                        }
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int errorCode, Response<ResponseBody> response) {
                        mViewCallback.onUnBindFail(ResponseHandler.getErrorDescription(response));
                    }
                });
    }

    /**
     * The code goes into the relative URL path, not the body, and the body carries only the
     * current user's id. For example, code "abc" gives the path "services/public/integration/abc".
     */
    public void bindCrssgAccount(String code){
        String id = UserManager.getInstance().getUser().mId;
        RequestBody body = ResHelper
                .create()
                .put("userId",id)
                .requestBody();
        String url = "services/public/integration/" + code;
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .bindCrssgCode(url,body)
                .enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Every argument is null here, so implementations of onBindSuccess must
                        // accept a null type and a null list.
                        mViewCallback.onBindSuccess(null,null,null,null);
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int errorCode, Response<ResponseBody> response) {
                        mViewCallback.onBindFail(ResponseHandler.getErrorDescription(response));
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        mViewCallback.onBindFail(t.toString());
                    }
                });
    }

    /**
     * onBindFail and onUnBindFail get a display message, which may be parsed server text, a fixed
     * network-error string or a throwable's text.
     */
    public interface AuthViewCallback{
        void onBindSuccess(String type,String msg,String imgUrl, List<UserBean.BindInfo> bindInfoList);
        void onBindFail(String errorBodyStr);

        void onUnBindSuccess(String type,String msg);
        void onUnBindFail(String errorBodyStr);
    }
}
