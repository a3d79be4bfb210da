/*
 * Handles account recovery and phone changes: each request method builds a call to the login API
 * through the shared Retrofit client and enqueues it, so results arrive asynchronously. Outcomes
 * go only to the ACCViewCallback passed at creation, which is the one piece of state every request
 * shares. A password reset takes two steps in order: getVerCode or getVerCodeById asks the server
 * to send an SMS code, then resetPwd sends that code with the new password. Most failures reach
 * the view as a message string rather than as an exception.
 */
package com.dravibex.iwop.presenter;

import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AccountModPresenter {
    /**
     * The constructor is private, so this factory is the only way to get a presenter, and every
     * instance has its view callback from the start.
     */
    public static AccountModPresenter create(ACCViewCallback viewCallback){
        return new AccountModPresenter(viewCallback);
    }

    private AccountModPresenter(ACCViewCallback viewCallback){
        mViewCallback = viewCallback;
    }
    /**
     * Receives every outcome of the enqueued calls; no method checks it for null before use.
     */
    private ACCViewCallback mViewCallback;
    /**
     * Looks up the phone bound to a login id. A successful reply is only logged; an error reply
     * and a transport failure both end in onPhoneNumGetFailed, which carries no message.
     */
    public void getPhoneById(String id){
        Logger.i(1,"id:" + id);
        // The id is sent with "@dravibex" appended, so callers pass the bare id without the suffix.
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getPhone(id + "@dravibex")
                .enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                        Logger.i(1,"by id response:" + response.toString());
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int errorCode, String errorBodyStr) {
                        Logger.i(1,"dataError:" + errorCode + "," + errorBodyStr);
                        mViewCallback.onPhoneNumGetFailed();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1,"faile:" + t.toString());
                        mViewCallback.onPhoneNumGetFailed();
                    }
                });
    }

    /**
     * Requests a password-reset SMS code for an account given by login id rather than by phone.
     * TextUtils.isEmpty is true for null as well as "", so both are rejected locally with
     * errorCode -1 and no request is sent.
     */
    public void getVerCodeById(final String account){
        Logger.i(1,"getVer id");
        if(TextUtils.isEmpty(account)){
            mViewCallback.onCodeGetFailed(-1,"账号为空");
            return;
        }
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getVerificationId(account,"SMS_RESET_PASSWORD")
                .enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                        Logger.i(1,"by id response:" + response.toString());
                        // The reply body is not read: codeId is passed as null and isPhone as
                        // false, so the view can tell this id-based path from the phone path.
                        mViewCallback.onCodeGet(account,null,false);
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int errorCode, String errorBodyStr) {
                        Logger.i(1,"dataError:" + errorCode + "," + errorBodyStr);
                        // Every failure from this method reports -1 as its code; the server's
                        // errorCode is only logged, and the message comes from parsing the error
                        // body.
                        mViewCallback.onCodeGetFailed(-1, ResponseHandler.getErrorDescription(errorBodyStr));
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1,"faile:" + t.toString());
                        mViewCallback.onCodeGetFailed(-1,"网络错误");
                    }
                });
    }

    /**
     * Defaults isSetPhone to false, so a phone account is sent a password-reset code.
     */
    public void getVerCode(final String account, final boolean isPhone){
        getVerCode(account,isPhone,false);
    }

    /**
     * Non-phone accounts are routed to getVerCodeById, where isSetPhone is ignored and the purpose
     * is always a password reset. For a phone, isSetPhone picks the SMS purpose. For example,
     * getVerCode(num, true, true) sends getVerificationReset(num, "SMS_CHANGE_MOBILE") and on
     * success calls onCodeGet(num, null, true).
     */
    public void getVerCode(final String account, final boolean isPhone, boolean isSetPhone){
        if(!isPhone){
            getVerCodeById(account);
            return;
        }
        Logger.i(1,"getVer phone");
        // This check comes after the routing, so an empty non-phone account gets the id path's
        // message instead of this one.
        if(TextUtils.isEmpty(account)){
            mViewCallback.onCodeGetFailed(-1,"账号/手机号为空");
            return;
        }
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getVerificationReset(account,
                        isSetPhone? "SMS_CHANGE_MOBILE":"SMS_RESET_PASSWORD")
                .enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                        Logger.i(1,"by id response:" + response.toString());
                        mViewCallback.onCodeGet(account,null,true);
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int errorCode, String errorBodyStr) {
                        Logger.i(1,"dataError:" + errorCode + "," + errorBodyStr);
                        mViewCallback.onCodeGetFailed(-1,
                                ResponseHandler.getErrorDescription(errorBodyStr));
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1,"faile:" + t.toString());
                        mViewCallback.onCodeGetFailed(-1,"网络错误");
                    }
                });
    }

    /**
     * Checks the new password before any network call: null, empty, shorter than 6 or longer than
     * 16 characters fails through onResetFailed and nothing is sent. For example, a 5-character
     * password fails and 6 or 16 characters pass; account and code are not checked.
     */
    public void resetPwd(String account,String code,String password, boolean isPhone){
        Logger.i(1,"resetPwd!");
        if(TextUtils.isEmpty(password) || password.length()<6 || password.length()>16){
            mViewCallback.onResetFailed("密码不符合规范");
            return;
        }
        // The account goes under a field name chosen by isPhone, so the same value is sent as
        // phoneNumber for a phone and as loginId otherwise.
        String key = "phoneNumber";
        if(!isPhone){
            key = "loginId";
        }
        JSONObject jsonObject = new JSONObject();
        // If a put throws, the exception is only printed and the request still goes out with
        // whatever fields were added before it.
        try {
            jsonObject.put(key,account)
                    .put("smsCode",code)
                    .put("password",password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create
                (MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .resetPwd(body)
                .enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                        Logger.i(1,"resetRes:" + response.toString());
                        mViewCallback.onResetSuccess();
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int errorCode, String errorBodyStr) {
                        Logger.i(1,"reset error" + ResponseHandler.getErrorDescription(errorBodyStr));
                        mViewCallback.onResetFailed(ResponseHandler.getErrorDescription(errorBodyStr));
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1,t.toString());
                        // Transport failures pass the throwable's text, unlike the code requests,
                        // which report a fixed network-error string.
                        mViewCallback.onResetFailed(t.toString());
                    }
                });
    }

    /**
     * Binds a new phone number with an SMS code, and neither argument is checked locally.
     * StatusCallback is used, so success depends only on the status and the reply body is not
     * read. Failures go through onResetFailed, the same callback a failed password reset uses.
     */
    public void setPhone(final String phone,String code){
        RequestBody body = ResHelper.create()
                .put("phoneNumber", phone)
                .put("smsCode", code)
                .requestBody();
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .setPhone(body)
                .enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        mViewCallback.onResetPhoneSuccess(phone);
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int errorCode, Response<ResponseBody> response) {
                        // StatusCallback hands over the raw response, so the error body is read
                        // here. It stays null when there is no body or reading throws, and
                        // getErrorDescription then receives that null.
                        String errorBodyStr = null;
                        try {
                            if(response.errorBody()!=null){
                                errorBodyStr = response.errorBody().string();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Logger.i(1,"reset error" + ResponseHandler.getErrorDescription(errorBodyStr));
                        mViewCallback.onResetFailed(ResponseHandler.getErrorDescription(errorBodyStr));
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1,t.toString());
                        mViewCallback.onResetFailed(t.toString());

                    }
                });
    }

    /**
     * Implemented by the view. onCodeGet always gets a null codeId from this presenter, and its
     * isPhone flag tells which request path sent the code.
     */
    public interface ACCViewCallback{
        void onPhoneNumGet(String number);
        void onPhoneNumGetFailed();
        void onCodeGet(String account,String codeId,boolean isPhone);
        void onCodeGetFailed(int errorCode,String error);
        void onResetSuccess();
        void onResetFailed(String error);
        void onResetPhoneSuccess(String phone);
    }
}
