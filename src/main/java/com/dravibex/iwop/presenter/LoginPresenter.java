/*
 * Runs the app's login flows and routes every outcome to a LoginViewCallback. Each login entry has
 * LoginEntryScheduler build a request body together with the key and iv used for it, then calls
 * commonLoginGo, which picks the endpoint from a flag. On success, solveNormalLoginResult stores
 * the user, push alias and bindId, then trades a ticket for cookies. The cookie step starts the
 * tenant-list request, and that request selects a tenant through changeTenant. These steps are
 * chained asynchronous callbacks, so each one starts only after the previous request succeeds, and
 * user and tenant state live in the UserManager and AppSettingManager singletons.
 */
package com.dravibex.iwop.presenter;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.friends.Wechat;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.DataEntryHandler;
import com.dravibex.iwop.handler.PlatformAuthHandler;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.StringResCallback;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.Base64Helper;
import com.dravibex.iwop.utils.CommonUtils;
import com.dravibex.iwop.utils.JsonArrayParser;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 登录
 */
public class LoginPresenter {

    /**
     * The constructor is private, so every presenter is built here and always has its data handler
     * and request scheduler in place.
     */
    public static LoginPresenter create(LoginViewCallback viewCallback) {
        return new LoginPresenter(viewCallback);
    }

    private LoginPresenter(LoginViewCallback viewCallback) {
        this.mViewCallback = viewCallback;
        // Its only use in this class is the AES decryption of the "secures" field in
        // solveNormalLoginResult.
        mDataHandler = new DataEntryHandler();
        mLoginEntryScheduler = new LoginEntryScheduler();
    }


    /**
     * Receives every result and failure, called from inside the network callbacks rather than
     * returned to the caller.
     */
    private LoginViewCallback mViewCallback;
    private DataEntryHandler mDataHandler;
    // 登录请求管理器(负责加密参数以及管理一些参数)
    private final LoginEntryScheduler mLoginEntryScheduler;

    /**
     * These flags choose the endpoint in commonLoginGo and also how data errors and network
     * failures are reported. AUTO and NORMAL share the login2 endpoint but handle server errors
     * differently.
     */
    private static final int LOGIN_FLAG_AUTO = 101;// 自动
    private static final int LOGIN_FLAG_NORMAL = 102;// 用户名密码登陆
    private static final int LOGIN_FLAG_WX_AUTH = 103; // 获取小程序授权登陆
    private static final int LOGIN_FLAG_WX_CODE = 104; // 小程序code登陆
    private static final int LOGIN_FLAG_SSO = 105; // 单点登录
    private static final int LOGIN_FLAG_CRSSG_AUTH = 106; // 验证授权码登陆

    // 检测自动登录条件
    public void checkAutoLoginState() {

    }

    /**
     * 自动登录
     * <p>
     * 通过保存的 bindId 自动完成登录。
     */
    public void autoLogin() {

        // The bindId comes from an earlier successful login, where solveNormalLoginResult saves
        // it. It is removed when auto-login is rejected with no_binding_info or password_changed.
        String bindId = UserManager.getInstance().getBindId();
        Logger.i(1, "get bind id:" + (bindId != null));
        if (bindId == null) {
            // 没有来自服务器保存的 bindId
            mViewCallback.onShouldLogin();
            return;
        }
        // The view is told that auto-login has started before the request is built or sent.
        mViewCallback.onAutoLogin();

        String loginData = null;
        try {
            JSONObject loginJson = new JSONObject()
                    .put("bindId", bindId);
            loginData = loginJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike the other flows, this JSON goes to getLoginDataEntry instead of
        // initLoginDataJson. The returned holder still carries the key and iv needed to decrypt
        // the reply.
        LoginEntryScheduler.LoginDataEntryHolder data =
                mLoginEntryScheduler.getLoginDataEntry(loginData);
        commonLoginGo(data, LOGIN_FLAG_AUTO);
    }

    /**
     * 正常登录
     *
     * @param username
     * @param pwd
     */
    public void login(String username, String pwd) {

        // TextUtils.isEmpty treats null and "" the same. Status 0 marks a local validation
        // failure, and no request is sent.
        if (TextUtils.isEmpty(username)) {
            mViewCallback.onLoginFailed(0, "用户名为空");
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            mViewCallback.onLoginFailed(0, "密码不能为空");
            return;
        }
        // The device id travels with the credentials in every flow except the authorization-code
        // login.
        String deviceId = ApplicationIWOP.getInstance().getUmengDeviceId();

        LoginEntryScheduler.LoginDataEntryHolder loginData = mLoginEntryScheduler
                .initLoginDataJson(username, pwd, LoginEntryScheduler.TYPE_PWD, deviceId);
        commonLoginGo(loginData, LOGIN_FLAG_NORMAL);
    }

    /**
     * 验证码登录
     *
     * @param username
     * @param code
     */
    public void loginWithVerification(String username, String code) {

        if (TextUtils.isEmpty(username)) {
            mViewCallback.onLoginFailed(0, "用户名为空");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            mViewCallback.onLoginFailed(0, "验证码不能为空");
            return;
        }
        String deviceId = ApplicationIWOP.getInstance().getUmengDeviceId();

        // This uses the same NORMAL flag as password login, so it shares the endpoint and error
        // handling; only TYPE_VER differs.
        LoginEntryScheduler.LoginDataEntryHolder loginData = mLoginEntryScheduler
                .initLoginDataJson(username, code, LoginEntryScheduler.TYPE_VER, deviceId);
        commonLoginGo(loginData, LOGIN_FLAG_NORMAL);
    }

    /**
     * 使用 ticket 单点登录
     *
     * @param ticked 单点登录用的 ticket
     * @param from   来源标识
     */
    public void loginWithSSO(String ticked, String from) {

        // There are no empty checks here: the ticket and source go to the scheduler as given.
        String deviceId = ApplicationIWOP.getInstance().getUmengDeviceId();

        LoginEntryScheduler.LoginDataEntryHolder loginData = mLoginEntryScheduler
                .initLoginDataJson(ticked, from, LoginEntryScheduler.TYPE_SSO, deviceId);
        commonLoginGo(loginData, LOGIN_FLAG_SSO);
    }

    /**
     * 获取授权地址
     */
    public void getCrssgAuthUrl() {
        // This request is separate from the login chain, and its result goes only to the onAuthUrl
        // callbacks.
        RetrofitManager.getInstance()
                .createReq(LoginApi.class)
                .getAuthUrl()
                .enqueue(new StringResCallback() {
                    @Override
                    public void onResponseString(Call<ResponseBody> call, String response) {
                        if (response == null) {
                            mViewCallback.onAuthUrlGetFailed("url为空");
                            return;
                        }
                        // The "http" prefix check accepts both http and https addresses and
                        // rejects any other text the server returns.
                        if (!response.startsWith("http")) {
                            mViewCallback.onAuthUrlGetFailed("url格式错误");
                            return;
                        }
                        mViewCallback.onAuthUrlGet(response);
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int status, String response) {
                        mViewCallback.onAuthUrlGetFailed(response);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        mViewCallback.onAuthUrlGetFailed(t.toString());
                    }
                });
    }

    /**
     * 以授权码的方式登陆
     *
     * @param code 授权验证码
     * @param from app 标识
     */
    public void loginCrssgAuth(String code, String from) {
        // This flow passes an empty string as the device id, where the other flows pass the app's
        // device id.
        LoginEntryScheduler.LoginDataEntryHolder loginData = mLoginEntryScheduler
                .initLoginDataJson(code, from, LoginEntryScheduler.TYPE_CRSSG_AUTH, "");
        commonLoginGo(loginData, LOGIN_FLAG_CRSSG_AUTH);
    }

    /**
     * 小程序方式登录
     */
    public void loginWithWxCode(String state, String code) {
        String deviceId = ApplicationIWOP.getInstance().getUmengDeviceId();

        LoginEntryScheduler.LoginDataEntryHolder loginData = mLoginEntryScheduler
                .initLoginDataJson(state, code, LoginEntryScheduler.TYPE_WX_CODE, deviceId);
        commonLoginGo(loginData, LOGIN_FLAG_WX_CODE);
    }

    /**
     * 小程序授权登录
     * <p>
     * 通过小程序授权信息的方式进行登录, 未绑定时需要用户名密码进行绑定.
     */
    public void loginAuthWx(String wxData) {
        String deviceId = ApplicationIWOP.getInstance().getUmengDeviceId();

        LoginEntryScheduler.LoginDataEntryHolder loginData = mLoginEntryScheduler
                .initLoginDataJsonWxAuth(wxData, deviceId);
        // The raw wxData is passed as extData so that a 438 reply can hand it back through
        // onAuthWxNeedBind to bind an account.
        commonLoginGo(loginData, LOGIN_FLAG_WX_AUTH, wxData);
    }

    /**
     * 公共登录请求入口。
     */
    private void commonLoginGo(LoginEntryScheduler.LoginDataEntryHolder data, final int loginFlag,
                               final String... extData) {
        // The body is the already prepared login data from the holder, sent as UTF-8 JSON.
        RequestBody body = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"), data.loginEntryData);

        Call<ResponseBody> call;
        // Each flag maps to one LoginApi endpoint, and any flag not listed falls back to login2.
        switch (loginFlag) {
            case LOGIN_FLAG_AUTO:
            case LOGIN_FLAG_NORMAL:
                call = RetrofitManager.getInstance()
                        .createReq(LoginApi.class).login2(body);// 正常登录
                break;
            case LOGIN_FLAG_WX_CODE:
                call = RetrofitManager.getInstance()
                        .createReq(LoginApi.class).loginWX(body);// 微信小程序登录
                break;
            case LOGIN_FLAG_WX_AUTH:
                call = RetrofitManager.getInstance()
                        .createReq(LoginApi.class).loginAuthWX(body);// 微信小程序授权登录
                break;
            case LOGIN_FLAG_CRSSG_AUTH:
                call = RetrofitManager.getInstance()
                        .createReq(LoginApi.class).loginCrssg(body);// 以授权验证码的方式进行登录
                break;
            case LOGIN_FLAG_SSO:
                call = RetrofitManager.getInstance()
                        .createReq(LoginApi.class).loginSSO(body);// 单点登录
                break;
            default:
                call = RetrofitManager.getInstance()
                        .createReq(LoginApi.class).login2(body);// 默认使用正常登录
                break;
        }
        // The callback keeps a reference to data, so the reply is decrypted with the same key and
        // iv that built the request. Every flag shares this success path.
        call.enqueue(new ResponseCallback() {
            @Override
            public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                solveNormalLoginResult(response, data.key, data.iv);
            }

            @Override
            public void onDataError(Call<ResponseBody> call, int status, String response) {
                Logger.i(1, "login dataFail:" + status + "," + response);
                // Because default sits with NORMAL, WX_CODE, SSO and any unlisted flag also report
                // the status and the server's error description.
                switch (loginFlag) {
                    default:
                    case LOGIN_FLAG_NORMAL:
                        mViewCallback.onLoginFailed(status,
                                ResponseHandler.getErrorDescription(response));
                        break;
                    case LOGIN_FLAG_AUTO:
                        // For these two codes the stored bindId is dropped and the user is sent to
                        // manual login, so the next start does not retry it. Any other code
                        // reports -1 with no message and keeps the bindId.
                        String errorCode = ResponseHandler.getErrorCode(response);
                        if ("no_binding_info".equals(errorCode) || "password_changed".equals(errorCode)) {
                            UserManager.getInstance().removeBindId();
                            mViewCallback.onShouldLogin();
                        } else {
                            mViewCallback.onLoginFailed(-1, null);
                        }
                        break;
                    case LOGIN_FLAG_WX_AUTH:
                        // Status 438 is not shown as an error here. For example, a 438 reply to a
                        // WeChat auth login calls onAuthWxNeedBind with the original wxData
                        // instead of onLoginFailed.
                        if (status == 438) {
                            // 需要绑定用户名.
                            mViewCallback.onAuthWxNeedBind(extData[0]);
                        } else {
                            mViewCallback.onLoginFailed(status,
                                    ResponseHandler.getErrorDescription(response));
                        }
                        break;
                    case LOGIN_FLAG_CRSSG_AUTH:
                        Logger.i(1, "login result:", status, response);
                        if (status == 438) {
                            mViewCallback.onAuthCrssgNeedBind();
                        } else {
                            mViewCallback.onLoginFailed(status,
                                    ResponseHandler.getErrorDescription(response));
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "error:" + t.toString());
                // Auto, WX-code and SSO logins treat a network failure as offline mode and set the
                // app's offline flag, which getCookie clears after a later success. Every other
                // flag reports status -5.
                switch (loginFlag) {
                    case LOGIN_FLAG_AUTO:// 自动启动
                    case LOGIN_FLAG_WX_CODE:// 微信登录
                    case LOGIN_FLAG_SSO:// 单点登录
                        mViewCallback.onOffLine("");
                        ApplicationIWOP.getInstance().setIsOffLine(true);
                        break;
                    default:
                        String msg = null;
                        // When the host cannot be resolved the message becomes "URL错误"; otherwise
                        // callbackLoginFailedNetError supplies its default text.
                        if (t instanceof UnknownHostException) {
                            msg = "URL错误";
                        }
                        callbackLoginFailedNetError(msg);
                        break;
                }
            }

        });
    }

    /**
     * Shared success handler for all login flags. It saves the user, then decrypts "secures" to
     * get the bindId, push alias and ticket, and continues the chain through getCookie.
     */
    private void solveNormalLoginResult(JSONObject response, String key, String iv) {

        Logger.i(1, "response:" + response.toString());
        JSONObject userJo = response.optJSONObject("user");
        // The tenant id is read before saveUser replaces the stored user, so a tenant chosen
        // earlier survives a re-login. For example, stored 9 and server 3 saves 9, while stored 0
        // keeps the server's 3.
        long lastTenantId = UserManager.getInstance().getUser().mTenantId;

        UserBean userBean = new UserBean(userJo);

        // This runs before the tenant carry-over below, and it passes the previously stored user
        // next to the freshly parsed bean.
        mViewCallback.onUserInfoGet(UserManager.getInstance().getUser(), userBean);

        if (lastTenantId > 0) {
            userBean.mTenantId = lastTenantId;
        }

        // The user is saved before decryption, so it stays stored even if decryption fails and -2
        // is reported.
        UserManager.getInstance().saveUser(userBean);// 先保存了 userInfo
        // Escaped "\/" sequences from the JSON are turned back into "/" before Base64 decoding.
        String secures = response.optString("secures").replace("\\/", "/");
        try {
            // The key and iv come from the holder that built the request; a mismatch makes
            // decryption throw into the catch below.
            String result = mDataHandler
                    .AESDecrypt(Base64Helper.decode(secures), key, iv).String();

            JSONObject jsonObject = new JSONObject(result);
            String bindId = jsonObject.optString("bindId");
            String pushAlias = jsonObject.optString("pushAlias");

            Logger.i(1, "pushAlias:" + pushAlias);
            if (!TextUtils.isEmpty(pushAlias)) {
                UserManager.getInstance().saveAlias(pushAlias);
            }

            Logger.i(1, "has bindId:" + !TextUtils.isEmpty(bindId));
            // An empty bindId leaves any previously saved bindId in place.
            if (!TextUtils.isEmpty(bindId)) {
                UserManager.getInstance().saveBindId(bindId);
            }

            String ticket = jsonObject.optString("ticket");
            Logger.i(1, "has ticket:" + !TextUtils.isEmpty(ticket));
            // With no ticket the chain stops here, so no cookie, tenant list or onTenantChanged
            // follows.
            if (!TextUtils.isEmpty(ticket)) {
                getCookie(ticket);
            }
        } catch (Exception e) {
            // Any failure in decoding, decrypting or JSON parsing is reported as status -2 with no
            // message.
            e.printStackTrace();
            mViewCallback.onLoginFailed(-2, null);
        }


    }


    // 通过 ticket 获取 cookie
    private void getCookie(String ticket) {
        // Exchanges the login ticket for a session. Success continues with getTenantList, and
        // errors report -1 or -5.
        RetrofitManager.getInstance()
                .createReq(LoginApi.class).getCookie(ticket)
                .enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call,
                                                    Response<ResponseBody> response) {
                        // 需要同步 cookie 给 HttpUtils
                        RetrofitManager.getInstance()
                                .syncCookieToHttpUtils(call.request().url(), response.headers());
                        // Cookies from this response are synced first, then the tenant list is
                        // requested, then the offline flag set by a failed auto, WX-code or SSO
                        // login is cleared.
                        getTenantList();
                        ApplicationIWOP.getInstance().setIsOffLine(false);
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int status,
                                                Response<ResponseBody> response) {
                        Logger.i(1, "111登录失败:" + response);
                        // If the server gives no error description, the HTTP reason phrase is used
                        // instead.
                        String msg = ResponseHandler.getErrorDescription(response);
                        if (msg == null) {
                            msg = response.message();
                        }
                        mViewCallback.onLoginFailed(-1, msg);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1, "登录失败2");
                        callbackLoginFailedNetError();
                    }
                });
    }


    /**
     * 获取验证码
     */
    public void getVerification(String phoneNum) {

        // The empty check runs before the format check, and either failure returns through
        // onVerificationCheckFail without sending a request.
        if (TextUtils.isEmpty(phoneNum)) {
            mViewCallback.onVerificationCheckFail("电话号码不可为空");
            return;
        }

        if (!CommonUtils.isPhoneNumber(phoneNum)) {
            mViewCallback.onVerificationCheckFail("电话号码不符合规范");
            return;
        }

        // Only the body of this holder is used, because the verification reply is not decrypted.
        LoginEntryScheduler.LoginDataEntryHolder data = mLoginEntryScheduler
                .initSMSDataJson(phoneNum);
        RequestBody body = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"), data.loginEntryData);
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getVerification(body).enqueue(new StatusCallback() {
            @Override
            public void onResponseStatus200(Call<ResponseBody> call,
                                            Response<ResponseBody> response) {
                Logger.i(1, "200");
                mViewCallback.onVerificationGot();
            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int status,
                                        Response<ResponseBody> response) {
                Logger.i(1, "url:" + call.request().url());
                // This default stays in place if reading the error body throws an IOException.
                String des = "未知错误";
                try {
                    des = ResponseHandler.getErrorDescription(response.errorBody().string());
                    Logger.i(1, "error:" + des);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mViewCallback.onVerificationGotFailed(des);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "ttt:" + t.toString());
                // A network failure here is reported through onLoginFailed with -5, not through
                // the verification callbacks.
                callbackLoginFailedNetError();
            }
        });
    }

    // 获取当前用户的租户(tenant)列表
    public void getTenantList() {
        // Called after the cookie exchange, and it can also be called directly. It stores the
        // server's tenant list, selects a tenant and updates push tags.
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getTenants().enqueue(new ResponseCallback() {
            @Override
            public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                Logger.i(1, "onRes:" + response.toString());
                // Each element of the "data" array becomes one TenantBean, in server order.
                List<TenantBean> list = new JsonArrayParser<TenantBean>()
                        .parasToObjects(response.optJSONArray("data"), new JsonArrayParser.JsonObjectParseIt<TenantBean>() {
                            @Override
                            public TenantBean parasJsonObject(JSONObject jb) {
                                return new TenantBean(jb);
                            }
                        });


                // The list is saved before selection, so the stored list matches the server even
                // when it is empty.
                AppSettingManager.getInstance().saveTenantList(list);

                int indexToSelect = 0;
                if (!list.isEmpty()) {
                    // 如果当前的租户不在服务器重新获取的列表中,就默认选第0个
                    long currentTenant = UserManager.getInstance().getUser().mTenantId;
                    Logger.i(1, "currentTenant:" + currentTenant);
                    // The loop has no break, so with duplicate ids the last match wins. For
                    // example, with ids [5, 9, 12], current tenant 9 selects index 1, and current
                    // tenant 7 keeps index 0.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).id == currentTenant) {
                            indexToSelect = i;
                        }
                    }
                    changeTenant(list.get(indexToSelect));
                } else {
                    // 租户列表为空
                    mViewCallback.onTenantChanged(null, null);
                }

                // 处理租户标签
                List<String> tags = new ArrayList<>();
                // Ids 5 and 9 give the tags "tenant-5" and "tenant-9". An empty list still calls
                // updateTenantTag, with an empty array.
                for (TenantBean tenantBean : list) {
                    tags.add("tenant-" + tenantBean.id);
                }
                String[] tagArray = tags.toArray(new String[0]);
                ApplicationIWOP.getInstance().updateTenantTag(tagArray);
            }


            @Override
            public void onDataError(Call<ResponseBody> call, int status, String response) {

                String msg = ResponseHandler.getErrorDescription(response);
                mViewCallback.onLoginFailed(status, msg);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callbackLoginFailedNetError();
                Logger.i(1, "onFailure");
            }
        });
    }

    // 切换租户
    public void changeTenant(final TenantBean tenantBean) {
        Logger.i(1, "tenant:" + tenantBean.toString());
        // The request body is a JSON object holding only tenantId.
        RequestBody body = ResHelper.create().put("tenantId", tenantBean.id).requestBody();
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .changeTenants2(body)
                .enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call,
                                                    Response<ResponseBody> response) {

                        Logger.i(1, "更改成功:" + tenantBean.name);
                        // The stored tenant changes only after the server accepts the switch.
                        // solveNormalLoginResult carries this stored value over at the next login,
                        // and getTenantList matches against it.
                        UserManager.getInstance().update().tenantId(tenantBean.id).apply();
                        mViewCallback.onTenantChanged(tenantBean.name, tenantBean);
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int status,
                                                Response<ResponseBody> response) {
                        Logger.i(1,
                                "tenant error:" + status + "-->" + response.body());

                        String msg = ResponseHandler.getErrorDescription(response);
                        if (msg == null) {
                            msg = response.message();
                        }
                        mViewCallback.onLoginFailed(status, msg);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callbackLoginFailedNetError();
                    }
                });
    }

    /**
     * 获取微信授权
     */
    public void getWechatAuth() {
        // The platform's authorization map is serialized to JSON with Gson and fed into
        // loginAuthWx, which becomes the wxData that is later returned if binding is needed.
        PlatformAuthHandler.getAccount(Wechat.NAME, new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i,
                                   HashMap<String, Object> hashMap) {
                String wxData = new Gson().toJson(hashMap);
                Logger.i(1, "wx auth data received");
                loginAuthWx(wxData);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Logger.i(throwable.toString());
                String msg = "获取微信授权失败:" + throwable.toString();
                // When no usable client is detected, this message replaces the generic one.
                if (!platform.isClientValid()) {
                    msg = "微信登录失败:未检测到微信";
                }
                mViewCallback.onGetAuthFailed(msg);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                mViewCallback.onGetAuthFailed("已取消");
            }
        });
    }


    /**
     * Used by the network-failure branches that have no specific message.
     */
    private void callbackLoginFailedNetError() {
        callbackLoginFailedNetError(null);
    }

    /**
     * Every network failure reaches the view as status -5, with a null message replaced by the
     * default text.
     */
    private void callbackLoginFailedNetError(String msg) {
        if (msg == null) {
            msg = "网络错误";
        }
        mViewCallback.onLoginFailed(-5, msg);
    }


    /**
     * Single outlet for all presenter results. Most methods are abstract, while the
     * authorization-url callbacks have empty defaults, so only views using that flow need to
     * override them.
     */
    public interface LoginViewCallback {
        void onShouldLogin();

        void onAutoLogin();

        void onOffLine(String msg);

        /**
         * Status is 0 for local validation, -1 for rejected auto-login or cookie errors, -2 for
         * decryption failure, -5 for network errors, or otherwise the server's status.
         */
        void onLoginFailed(int status, String msg);

        void onTenantChanged(String tenantName, TenantBean tenant);

        void onUserInfoGet(UserBean current, UserBean updated);

        // 验证码操作：获取验证码，验证失败，获取验证码失败
        void onVerificationGot();

        void onVerificationCheckFail(String failReason);

        void onVerificationGotFailed(String failReason);


        /**
         * Receives the same wxData string that started the WeChat auth login, so it can be reused
         * when binding.
         */
        void onAuthWxNeedBind(String wxData);

        /**
         * 获取微信授权失败
         */
        void onGetAuthFailed(String msg);

        /**
         * 授权地址及授权登录操作
         */
        default void onAuthUrlGetFailed(String errorMsg) {

        }

        default void onAuthUrlGet(String authUrl) {

        }

        /**
         * Called on status 438 from the authorization-code login; the default implementation does
         * nothing.
         */
        default void onAuthCrssgNeedBind() {

        }
    }
}
