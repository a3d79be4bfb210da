/*
 * Queries app-store history and dictionary data by key, either as an Observable or as a plain
 * Call.
 */
package com.dravibex.iwop.net.api;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TestApi {
    /**
     * Wrapping in Response makes the Observable emit for every HTTP status, erroring only on
     * transport failure, so callers must check the status code themselves.
     */
    @GET("appstore/history/query")
    Observable<Response<ResponseBody>> oldDay(@Query("key") String key, @Query("day") String day);

    @GET("appstore/history/query")
    Call<ResponseBody> oldDay2(@Query("key") String key, @Query("day") String day);

    @GET("appstore/dictionary/query")
    Observable<Response<ResponseBody>> dic(@Query("key") String key, @Query("name") String name);
}
