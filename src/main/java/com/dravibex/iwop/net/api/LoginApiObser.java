/*
 * Observable-based twin of LoginApi for the login, tenant, update-check, message and video-monitor
 * endpoints. Observable methods make the request on subscription and emit the response once. The
 * sms-code, WeChat, file-signature and phone methods still return Call. Several signatures differ
 * from LoginApi: getVmCameras takes vmId as a String, so a null omits it. getMarketChannels and
 * checkUpdate send product and platform queries, and getHistoryMsgs pages with groupType and
 * lastId instead of msgId.
 */
package com.dravibex.iwop.net.api;

import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.models.WrapperRspEntity;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Calling an Observable method requires an RxJava2 call adapter factory on the Retrofit instance.
 * Without one, Retrofit throws IllegalArgumentException when it builds the method.
 */
public interface LoginApiObser {

    //登录状态
    @GET("cas/user/username.json")
    Observable<WrapperRspEntity<UserBean>> loginReq();

    //登录
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/m/login.do")
    Observable<ResponseBody> login2(@Body RequestBody body);

    //get Cookie
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("validate")
    Observable<ResponseBody> getCookie(@Query("ticket") String ticket);

    //获取租户
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/user-tenants")
    Observable<ResponseBody> getTenants();

    //获取市场渠道
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/public/apps/market-channels")
    Observable<ResponseBody> getMarketChannels(@Query("product") String product, @Query("platform") String platform);

    //获取监控摄像头
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("iworksite/services/video-monitor/cameras")
    Observable<ResponseBody> getVmCameras(@Query("vmId") String vmId, @Query("orgId") long orgId);

    //获取监控项
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("iworksite/services/video-monitor/items")
    Observable<ResponseBody> getVmItems(@Query("orgId") long orgId);

    //获取最新版本
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/public/apps/check-update")
    Observable<ResponseBody> checkUpdate(@Query("product") String product, @Query("platform") String platform, @Query("build") int build, @Query("channel") String channel);

    //获取维护页面
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/public/maintenance")
    Observable<ResponseBody> getMainIntenance();

    //直接登录标识
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("services/standalone-data")
    Observable<ResponseBody> getStandaloneData(@Query("appId") String appId);

    //获取未读消息分组列表
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("notify-message/history-message-group")
    Observable<ResponseBody> getHistoryMsgGroup();

    //根据消息id获取消息
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("notify-message/history-message")
    Observable<ResponseBody> getHistoryMsg(@Query("msgId") String msgId);

    //分组获取未读消息
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("notify-message/history-messages")
    Observable<ResponseBody> getHistoryMsgs(@Query("group") int group, @Query("groupType") String groupType, @Query("count") int count, @Query("lastId") String lastId);

    //获取用户应用
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET("/services/user-apps")
    Observable<ResponseBody> getApps();

    //获取验证码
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

    //获取验证码
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/m/send-sms.do")
    Call<ResponseBody> getVerification(@Body RequestBody body);

    /**
     * Posts to the same WeChat login path as loginAuthWX below, with the same headers and body
     * type.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/third/private/weChat/login.do")
    Call<ResponseBody> loginWX(@Body RequestBody body);

    /**
     * Identical request to loginWX. Only the caller's use of the response distinguishes them.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/third/private/weChat/login.do")
    Call<ResponseBody> loginAuthWX(@Body RequestBody body);

    //更新扩展信息
    @PUT("{path}")
    Call<ResponseBody> updateExtras(@Path("path") String path, @Body RequestBody body);

    /**
     * The caller-built URL decides the destination, and the body is sent with the JSON
     * content-type declared above.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST
    Call<ResponseBody> uploadData(@Url String url, @Body RequestBody body);

    //获取单点登录Cookie
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @GET
    Call<ResponseBody> getSSOCookie(@Url String url);

    // 获取验证码
    @GET("services/public/sms-code")
    Call<ResponseBody> getVerificationId(@Query("loginId") String loginId, @Query("type") String type);

    // 切换租户
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("services/tenant")
    Observable<ResponseBody> changeTenants2(@Body RequestBody body);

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
     * Overload of the fixed "/fs/put-signature" call, where the caller's URL replaces that path
     * entirely.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST
    Call<ResponseBody> getSignatureForPut(@Url String url, @Body RequestBody body);

    //忘记密码
    @POST("services/public/password")
    Call<ResponseBody> resetPwd(@Body RequestBody body);

    // 查询手机号
    @GET("services/public/phone")
    Call<ResponseBody> getPhone(@Query("loginId") String loginId);

    // 获取签名
    @POST("/fs/form-signature")
    Call<ResponseBody> getSignatureForForm(@Body RequestBody body);

    //更新手机号
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("services/phone")
    Call<ResponseBody> setPhone(@Body RequestBody body);

    // 解绑微信
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @DELETE("services/weChat-account")
    Call<ResponseBody> unbindWechatAccount();

}
