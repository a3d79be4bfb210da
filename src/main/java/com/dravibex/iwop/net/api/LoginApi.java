/*
 * Declares the login, account, message, file-signature and video-monitor endpoints. Almost all
 * return the raw ResponseBody in a Call, so callers parse the JSON themselves. loginReq instead
 * returns a typed WrapperRspEntity<UserBean> in an Observable, which needs an RxJava2 call adapter
 * and a JSON converter on the Retrofit instance. Paths without a leading slash resolve under the
 * base URL's path. Paths starting with "/" (handshake, fs, services/user-apps) replace that path
 * and go to the host root. Methods taking @Url go to whatever address the caller builds.
 */
package com.dravibex.iwop.net.api;

import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.models.WrapperRspEntity;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Many of these methods reappear in LoginApiObser with the same path, where most return
 * Observables instead of Call objects.
 */
public interface LoginApi {

    /**
     * Sends no parameters, so every call is the identical GET to the fixed public path.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/public/crcc-login-url")
    Call<ResponseBody> getAuthUrl();

    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/third/private/integration/login.do")
    Call<ResponseBody> loginCrssg(@Body RequestBody body);

    /**
     * Both values are primitive longs and always sent, so 0 goes out as "vmId=0".
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("iworksite/services/video-monitor/cameras")
    Call<ResponseBody> getVmCameras(@Query("vmId") long vmId, @Query("orgId") long orgId);

    /**
     * Declares no static headers, so unlike getVmCameras it sends no accept or x-client-mobile
     * header of its own, and orgId is always present because it is a primitive.
     */
    @GET("iworksite/services/video-monitor/items")
    Call<ResponseBody> getVmItems(@Query("orgId") long orgId);

    /**
     * group and count are ints and always sent. If msgId is null, Retrofit leaves that parameter
     * out rather than sending an empty value.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("notify-message/history-messages")
    Call<ResponseBody> getHistoryMsgs(@Query("group") int group, @Query("count") int count, @Query("msgId") String msgId);

    /**
     * Has no static headers, so the body keeps the media type it was built with.
     */
    @PUT("notify-message/logTest")
    Call<ResponseBody> uploadLog(@Body RequestBody body);

    /**
     * Despite the name, this POSTs to a caller-built address with caller-supplied headers. It has
     * no static headers, so content type comes from the body alone.
     */
    @POST
    Call<ResponseBody> getUrl(@Url String appendUrl,
                              @Body RequestBody body,
                              @HeaderMap Map<String, String> headMap);

    /**
     * Relative path, so it lands under the base URL's path. Compare handShake and getFileType,
     * whose leading slash sends them to the host root.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/m/login.do")
    Call<ResponseBody> login2(@Body RequestBody body);

    // 查询手机号
    @GET("services/public/phone")
    Call<ResponseBody> getPhone(@Query("loginId") String loginId);

    // 绑定信创手机
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("{path}")
    Call<ResponseBody> bindCrssgCode(@Path("path") String path, @Body RequestBody body);

    // 获取验证码
    @GET("services/public/sms-code")
    Call<ResponseBody> getVerificationId(@Query("loginId") String loginId, @Query("type") String type);

    // 解绑微信
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @DELETE("services/weChat-account")
    Call<ResponseBody> unbindWechatAccount();

    // 切换租户
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("services/tenant")
    Call<ResponseBody> changeTenants2(@Body RequestBody body);

    // 绑定微信
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("services/weChat-account")
    Call<ResponseBody> bindWechatAccount(@Body RequestBody body);

    // APP 握手检测
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("/handshake")
    Call<ResponseBody> handShake();

    // 获取文件类型
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("/fs/type")
    Call<ResponseBody> getFileType();

    // 获取上传签名
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("/fs/put-signature")
    Call<ResponseBody> getSignatureForPut(@Body RequestBody body);

    /**
     * Overload of the fixed "/fs/put-signature" call. The caller's URL replaces that path, which
     * lets the signature request go to another host or prefix.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST
    Call<ResponseBody> getSignatureForPut(@Url String path, @Body RequestBody body);

    // 获取签名
    @POST("/fs/form-signature")
    Call<ResponseBody> getSignatureForForm(@Body RequestBody body);

    //更新扩展信息
    @PUT("{path}")
    Call<ResponseBody> updateExtras(@Path("path") String path, @Body RequestBody body);

    // 微信登录
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/third/private/weChat/login.do")
    Call<ResponseBody> loginWX(@Body RequestBody body);

    /**
     * Same method, path, headers and body type as loginWX, so the two requests are identical on
     * the wire and differ only in how callers use the result.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/third/private/weChat/login.do")
    Call<ResponseBody> loginAuthWX(@Body RequestBody body);

    //获取验证码
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/m/send-sms.do")
    Call<ResponseBody> getVerification(@Body RequestBody body);

    //忘记密码
    @POST("services/public/password")
    Call<ResponseBody> resetPwd(@Body RequestBody body);

    //单点登录
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/third/private/validate")
    Call<ResponseBody> loginSSO(@Body RequestBody body);

    //获取验证码接口
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/public/sms-code")
    Call<ResponseBody> getVerificationLogin(@Query("phoneNumber") String loginId);

    //获取验证码接口
    @GET("services/public/sms-code")
    @Headers({
            "content-type: application/json",
            "accept: application/json",
            "x-client-mobile:true",
    })
    Call<ResponseBody> getVerificationReset(@Query("phoneNumber") String loginId, @Query("type") String type);

    //更新手机号
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("services/phone")
    Call<ResponseBody> setPhone(@Body RequestBody body);

    //登录状态
    @GET("cas/user/username.json")
    Observable<WrapperRspEntity<UserBean>> loginReq();

    //登出
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("logout")
    Call<ResponseBody> logout();

    //获取单点登录Cookie
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET
    Call<ResponseBody> getSSOCookie(@Url String url);

    //get Cookie
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("validate")
    Call<ResponseBody> getCookie(@Query("ticket") String ticket);

    //get Cookie
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("validate")
    Observable<ResponseBody> getCookie2(@Query("ticket") String ticket);

    //获取最新版本
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/public/apps/check-update")
    Call<ResponseBody> checkUpdate();

    //获取维护页面
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/public/maintenance")
    Call<ResponseBody> getMainIntenance();

    /**
     * Takes no query parameters here, while the LoginApiObser version sends product and platform
     * to the same path.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/public/apps/market-channels")
    Call<ResponseBody> getMarketChannels();

    //获取租户
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/user-tenants")
    Call<ResponseBody> getTenants();

    //直接登录标识
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/standalone-data")
    Call<ResponseBody> getStandaloneData(@Query("appId") String appId);

    //获取用户应用
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("/services/user-apps")
    Call<ResponseBody> getApps();

    //登出
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/m/logout.do")
    Call<ResponseBody> logoutDo(@Body RequestBody body);

    //获取未读消息分组列表
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("notify-message/history-message-group")
    Call<ResponseBody> getHistoryMsgGroup();

    //获取消息详情
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("notify-message/history-message")
    Call<ResponseBody> getHistoryMsg(@Query("msgId") String targetId);

    //更新UnreadCount
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("notify-message/messages-update-unread-count")
    Call<ResponseBody> updateHistoryMsgUnreadCount(@Body RequestBody body);

    /**
     * setMessagesAllRead and setMessagesAllReadByGroups below both post to the same
     * "set-all-messages-read;in-group" path, so whether all messages or only some groups are
     * marked depends entirely on the body the caller sends.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("notify-message/set-messages-read")
    Call<ResponseBody> setMessagesRead(@Body RequestBody body);

    //全部设置已读
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("notify-message/set-all-messages-read;in-group")
    Call<ResponseBody> setMessagesAllRead(@Body RequestBody body);

    //根据group全部设置已读
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("notify-message/set-all-messages-read;in-group")
    Call<ResponseBody> setMessagesAllReadByGroups(@Body RequestBody body);

    /**
     * Posts the body to any caller-built URL. Apart from the static headers, nothing here fixes
     * the destination or the payload shape.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST
    Call<ResponseBody> uploadData(@Url String url, @Body RequestBody body);

    @POST("ok")
    Call<ResponseBody> test1(@Query("platform") String platform, @Query("app_version") String app_version,
                             @Query("time") String time, @Query("token") String token,
                             @Query("post_id") String post_id, @Query("auth") String auth,
                             @Query("post_type") String post_type, @Query("is_ok") String is_ok);
}
