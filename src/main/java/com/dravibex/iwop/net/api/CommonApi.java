/*
 * Generic endpoints where the caller supplies the whole address through @Url, so one Retrofit
 * service can reach any path or host. Each method returns the raw ResponseBody (Void for HEAD),
 * and the caller parses it. The static headers tag every request as JSON from the mobile client,
 * and the caller's @HeaderMap entries are added on top. The first get overload is the exception:
 * it sends a fixed set of extra org and product headers and takes no header map.
 */
package com.dravibex.iwop.net.api;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Retrofit builds this interface at runtime. Each method returns an unexecuted Call, which runs
 * only on execute() or enqueue() and can run once.
 */
public interface CommonApi {

    //通用get
    @GET()
    @Headers({
            "content-type: application/json",
            "accept: application/json",
            "x-client-mobile:true",
            "x-client-ajax:true",
            "x-deature-packs:itask-proj-pack,itask-proj-cccc-pack",
            "x-org-id:null",
            "x-product-id:intelli-task",
    })
    Call<ResponseBody> get(@Url String url, @QueryMap Map<String, String> map);

    //通用get
    @GET()
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> get(@Url String url, @QueryMap Map<String, String> map, @HeaderMap Map<String, String> headerMap);

    /**
     * Has no body parameter, so only the URL, the static headers and the caller's headers reach
     * the server.
     */
    @DELETE()
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> delete(@Url String url, @HeaderMap Map<String, String> headerMap);

    /**
     * The RequestBody is sent as given, except that its media type is replaced by the content-type
     * declared here.
     */
    @POST()
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> post(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> headerMap);

    /**
     * Same shape as post and patch. Only the HTTP method differs.
     */
    @PUT()
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> put(@Url String url, @Body RequestBody requestBody, @HeaderMap Map<String, String> headerMap);

    /**
     * Partial update: the server receives only what the caller put in the body.
     */
    @PATCH()
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> patch(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> headerMap);

    /**
     * Retrofit rejects any return type but Void for HEAD, so callers read only the status code and
     * the response headers.
     */
    @HEAD
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<Void> head(@Url String url, @HeaderMap Map<String, String> headerMap);

}
