/*
 * Retrofit callback that sends a response to onResponseStatus200 only when its code is exactly
 * 200; any other code, including other 2xx such as 204, goes to onResponseError with that code.
 * Transport failures still arrive at onFailure, which subclasses implement.
 */
package com.dravibex.iwop.net;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class StatusCallback implements Callback<ResponseBody> {
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        int status = response.code();
        if (status == 200) {
            onResponseStatus200(call, response);
        } else {
            onResponseError(call, status, response);
        }
    }

    /**
     * 成功 code=200
     *
     * @param response 响应
     */
    public abstract void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response);

    public abstract void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response);
}
