/*
 * Runs a generic HTTP request described by an id, path, method name, JSON headers and a data
 * string, and reports the outcome to SimpleResultCallback2 under that id. requestRe resolves the
 * path, turns headers into a map and data into a JSON body or query parameters depending on the
 * method, then hands the call to goCall. goCall enqueues it and writes the id into its TagBox so
 * RetrofitManager.cancelTag(id) can stop it. On a 417 or 418 it fetches the current app's SSO URL
 * once through getSSOAndRetry and replays a clone with retry disabled. mPath, mMethod and mData
 * hold the values of the latest requestRe call and are used only in log entries.
 */
package com.dravibex.iwop.net;

import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dravibex.iwop.db.SimpleResultCallback2;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.handler.LogCreator;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.net.api.CommonApi;
import com.dravibex.iwop.net.api.LoginApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebCallRequestHandler {
    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String HEAD = "HEAD";
    private static final String PUT = "PUT";
    private static final String DELETE = "DELETE";
    private static final String PATCH = "PATCH";
    /**
     * Receives every outcome as (id, bean, success), exactly once per request unless a transport
     * exception escapes earlier.
     */
    private SimpleResultCallback2 mCallback;
    private String mPath;
    private String mMethod;
    private String mData;

    public WebCallRequestHandler(SimpleResultCallback2 callBack) {
        this.mCallback = callBack;
    }

    /**
     * The id is echoed back in every result and also becomes the cancel tag of the call and any
     * SSO call it triggers.
     */
    public void requestRe(String id, String path, String method, JSONObject headers, String data) {
        this.mPath = path;
        this.mMethod = method;
        this.mData = data;
        Logger.i(1, "requestRe!");
        // The prefix test also passes "https" URLs; any other path is appended to getValidUrlMain
        // with no separator added, so the slash must come from one side or the other.
        if (!path.startsWith("http")) {
            path = AppSettingManager.getInstance().getValidUrlMain() + path;
        }
        CommonApi req = RetrofitManager.getInstance().createReq(CommonApi.class);
        Call<ResponseBody> call;
        Map<String, String> map = new HashMap<>();
        RequestBody body = null;
        // Upper-casing lets "post" match "POST"; method must not be null.
        switch (method.toUpperCase()) {
            case "PATCH":
                if (data != null) {
                    // data is sent unchecked as a UTF-8 JSON body; null data sends the request
                    // with a null body.
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
                }
                Map<String, String> headerMap_PATCH = new HashMap<>();
                if (headers != null) {
                    // Gson flattens the headers object into a String map; number or boolean values
                    // become text, e.g. {"n":1} gives header n: 1, while a nested object makes
                    // Gson throw JsonSyntaxException out of requestRe.
                    Map<String, String> headerTemp = new Gson().fromJson(headers.toString(), new TypeToken<Map<String, String>>() {
                    }.getType());
                    if (headerTemp != null) {
                        headerMap_PATCH.putAll(headerTemp);
                    }
                }
                call = req.patch(path, body, headerMap_PATCH);
                break;
            case "PUT":
                if (data != null) {
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
                }
                Map<String, String> headerMap_PUT = new HashMap<>();
                if (headers != null) {
                    Map<String, String> headerTemp = new Gson().fromJson(headers.toString(), new TypeToken<Map<String, String>>() {
                    }.getType());
                    if (headerTemp != null) {
                        headerMap_PUT.putAll(headerTemp);
                    }
                }
                call = req.put(path, body, headerMap_PUT);
                break;
            case "DELETE":
                // DELETE ignores data and sends headers only.
                Map<String, String> headerMap_DELETE = new HashMap<>();
                if (headers != null) {
                    Map<String, String> headerTemp = new Gson().fromJson(headers.toString(), new TypeToken<Map<String, String>>() {
                    }.getType());
                    if (headerTemp != null) {
                        headerMap_DELETE.putAll(headerTemp);
                    }
                }
                call = req.delete(path, headerMap_DELETE);
                break;
            case "HEAD":
                if (data != null) {
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
                }
                Map<String, String> headerMap_HEAD = new HashMap<>();
                if (headers != null) {
                    Map<String, String> headerTemp = new Gson().fromJson(headers.toString(), new TypeToken<Map<String, String>>() {
                    }.getType());
                    if (headerTemp != null) {
                        headerMap_HEAD.putAll(headerTemp);
                    }
                }
                // a HEAD request carries no body and its answer none: Retrofit takes it only as Call<Void>
                call = (Call) req.head(path, headerMap_HEAD);
                break;
            case "POST":
                if (data != null) {
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
                }
                Map<String, String> headerMap_POST = new HashMap<>();
                if (headers != null) {
                    Map<String, String> headerTemp = new Gson().fromJson(headers.toString(), new TypeToken<Map<String, String>>() {
                    }.getType());
                    if (headerTemp != null) {
                        headerMap_POST.putAll(headerTemp);
                    }
                }
                call = req.post(path, body, headerMap_POST);
                break;
            case "GET":
                if (data != null) {
                    // For GET, data must be a flat JSON object whose fields become query
                    // parameters, e.g. {"page":"2"} adds page=2; anything else returns
                    // ERR_MSG_REQUEST_METHOD at once and no request is made.
                    if (isJsonMap(data)) {
                        Map<String, String> temp = new Gson().fromJson(data, new TypeToken<Map<String, String>>() {
                        }.getType());
                        if (temp != null) {
                            map.putAll(temp);
                        }
                    } else {
                        mCallback.onResult(id, WebCallbackBean.create().errorCode("ERR_MSG_REQUEST_METHOD").errorDetails(""), false);
                        return;
                    }
                }
                Map<String, String> headerMap = new HashMap<>();
                if (headers != null) {
                    Map<String, String> headerTemp = new Gson().fromJson(headers.toString(), new TypeToken<Map<String, String>>() {
                    }.getType());
                    if (headerTemp != null) {
                        headerMap.putAll(headerTemp);
                    }
                }
                call = req.get(path, map, headerMap);
                break;
            default:
                // Any method not listed, such as "OPTIONS", is sent as a GET under the same data
                // rules.
                if (data != null) {
                    if (isJsonMap(data)) {
                        Map<String, String> temp = new Gson().fromJson(data, new TypeToken<Map<String, String>>() {
                        }.getType());
                        if (temp != null) {
                            map.putAll(temp);
                        }
                    } else {
                        mCallback.onResult(id, WebCallbackBean.create().errorCode("ERR_MSG_REQUEST_METHOD").errorDetails(""), false);
                        return;
                    }
                }
                Map<String, String> headerMap_default = new HashMap<>();
                if (headers != null) {
                    Map<String, String> headerTemp = new Gson().fromJson(headers.toString(), new TypeToken<Map<String, String>>() {
                    }.getType());
                    if (headerTemp != null) {
                        headerMap_default.putAll(headerTemp);
                    }
                }
                call = req.get(path, map, headerMap_default);
                break;
        }
        // The first attempt allows the SSO refresh; only the replay disables it.
        goCall(id, call, true);
    }

    private void goCall(String id, Call<ResponseBody> call, boolean isNeedSSORetry) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "call url:" + call.request().url());
                Logger.i(1, "res code:" + response.code());
                // With the flag false, a second 417 or 418 after the replay is reported as an
                // ordinary failure instead of starting another refresh.
                if (isNeedSSORetry) {
                    if (response.code() == 417 || response.code() == 418) {//sso:sso过期
                        Logger.i(1, "getSSO!");
                        // True means the SSO request is in flight and its callbacks will report
                        // the result; false (no SSO URL) lets this 417 or 418 fall through and be
                        // reported as a failure.
                        boolean hasSSO = getSSOAndRetry(id, call);
                        if (hasSSO) {
                            return;
                        }
                    }
                }
                boolean susscess;
                ResponseBody body;
                LogCreator.LogHolder logHolder;
                // isSuccessful covers every 2xx code; a failure reads errorBody so the server's
                // error text still reaches the caller.
                if (response.isSuccessful()) {
                    susscess = true;
                    body = response.body();
                    logHolder = LogCreator.log(LogCreator.TYPE.invoke_request, id, "success", mMethod, mPath, mData);
                } else {
                    susscess = false;
                    body = response.errorBody();
                    logHolder = LogCreator.log(LogCreator.TYPE.invoke_request, id, "fail,error" + response.code(), mMethod, mPath, mData);
                }
                String res = null;
                WebCallbackBean bean = WebCallbackBean.create();
                // With no body the bean stays empty and the flag passes through unchanged, e.g. a
                // 204 whose body Retrofit leaves null reports success with an empty bean.
                if (body != null) {
                    try {
                        // The body can be read only once; an IOException turns the result into a
                        // failure carrying the exception text.
                        res = body.string();
                    } catch (IOException e) {
                        susscess = false;
                        res = e.toString();
                        e.printStackTrace();
                    }
                    if (susscess) {
                        String result;
                        // Text that Gson's parser accepts goes into "data" through putJSON,
                        // anything else through put.
                        if (isJson(res)) {
                            result = ResHelper.create().putJSON("data", res).JsonStr();
                        } else {
                            result = ResHelper.create().put("data", res).JsonStr();
                        }
                        bean.res(result);
                    } else {
                        // The failure bean carries status, message and raw body from getFailRes,
                        // the HTTP message as details and ERR_MSG_REQUEST; the body text is also
                        // appended to the log entry.
                        bean.res(getFailRes(response, res).toString()).errorDetails(response.message()).errorCode("ERR_MSG_REQUEST");
                        logHolder.content = logHolder.content + "--res:" + res;
                    }
                }
                // Saved only now, so the entry includes any response text added above.
                logHolder.save();
                Logger.i(1, "re:" + response.code() + "," + res);
                mCallback.onResult(id, bean, susscess);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached when no HTTP response arrived, including calls stopped through
                // cancelTag, and reported as ERR_MSG_NETWORK_ERROR.
                Logger.i(1, "call", t.toString());
                LogCreator.log(id, "fail,network error", mMethod, mPath, mData).tag(LogCreator.TYPE.invoke_request).E().save();
                mCallback.onResult(id, WebCallbackBean.create().errorCode("ERR_MSG_NETWORK_ERROR").errorDetails(t.toString()), false);
            }
        });
        // The tag is written after enqueue, into the same TagBox the call factory attached;
        // cancelTag can only match this call after this point.
        setTag(call, id);
    }

    /**
     * Returns before the SSO request completes; on SSO success the original call is replayed, on
     * SSO failure the SSO response itself is reported under the original id.
     */
    private boolean getSSOAndRetry(String id, Call<ResponseBody> call) {
        AppsBean appsBean = AppSettingManager.getInstance().getCurrentApp();
        String sso = appsBean.mSsoUrl;
        if (TextUtils.isEmpty(sso)) {//没sso 直接return ，并且记录stop
            LogCreator.log("sso failed ,sso url empty:" + id).W().tag(LogCreator.TYPE.sso).save();
            return false;
        }
        // A relative SSO path loses only one leading slash, e.g. "/sso/login" becomes "sso/login",
        // so it is requested relative to the Retrofit base URL.
        if (!sso.startsWith("http")) {//相对路径走主服务器
            if (sso.startsWith("/")) {
                sso = sso.replaceFirst("/", "");
            }
        }
        LogCreator.log("sso:" + id + "-" + sso).W().tag(LogCreator.TYPE.sso).save();

        Call<ResponseBody> ssoCall = RetrofitManager.getInstance().createReq(LoginApi.class).getSSOCookie(sso);
        // Tagged with the same id, so cancelTag(id) also stops a pending SSO refresh.
        setTag(ssoCall, id);
        ssoCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> callSso, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    // A Retrofit call runs once, so a clone is replayed; it goes through the
                    // shared client, whose cookie jar holds cookies from the SSO response, and
                    // gets its own TagBox, which goCall fills again.
                    goCall(id, call.clone(), false);
                }else{
                    // The reported status and message are those of the failed SSO response, not of
                    // the original request.
                    WebCallbackBean bean = WebCallbackBean.create();
                    ResponseBody body = response.errorBody();
                    if (body != null) {
                        String res;
                        try {
                            res = body.string();
                        } catch (IOException e) {
                            res = e.toString();
                            e.printStackTrace();
                        }
                        bean.res(getFailRes(response, res).toString()).errorDetails(response.message()).errorCode("ERR_MSG_REQUEST");
                    }else{
                        bean.errorDetails(response.message()).errorCode("ERR_MSG_REQUEST");
                    }
                    mCallback.onResult(id, bean, false);
                    LogCreator.log(LogCreator.TYPE.sso,"result",id,bean.toString()).save();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogCreator.log("sso:failure,network error").W().tag(LogCreator.TYPE.sso).save();
                mCallback.onResult(id, WebCallbackBean.create().errorCode("ERR_MSG_NETWORK_ERROR").errorDetails(t.toString()), false);
            }
        });
        return true;
    }

    /**
     * Example: a 500 with message "Internal Server Error" and body "oops" gives
     * {"statusCode":500,"statusMessage":"Internal Server Error","resBody":"oops"}.
     */
    private JSONObject getFailRes(Response<ResponseBody> response, String res) {
        int code = response.code();
        String message = response.message();
        return ResHelper.create()
                .put("statusCode", code)
                .put("statusMessage", message)
                .put("resBody", res)
                .JSON();
    }

    /**
     * Only a TagBox tag is filled; requests carrying any other tag are left unchanged and cannot
     * be cancelled by id.
     */
    private void setTag(Call call, String id) {
        Object tag = call.request().tag();
        if (tag instanceof TagBox) {
            ((TagBox) tag).tag = id;
        }
    }

    //一层的json对象（或空），可作为查询参数
    private boolean isJsonMap(String data) {
        // True when Gson can read data as a String map: {"a":"1"} passes, while {"a":{"b":1}} or a
        // JSON array throws a JsonParseException subtype and fails.
        try {
            new Gson().fromJson(data, new TypeToken<Map<String, String>>() {
            }.getType());
            return true;
        } catch (JsonParseException jsonException) {
            return false;
        }
    }

    //无解析异常，是json
    private boolean isJson(String data) {
        // Counts the text as JSON whenever Gson's JsonParser accepts it; only a
        // JsonSyntaxException makes it false.
        try {
            new JsonParser().parse(data);
            return true;
        } catch (JsonSyntaxException jsonException) {

        }
        return false;
    }
}
