/*
 * Interface whose default onResponse turns the raw response into a string. A 200 hands the body
 * text to onResponseString, or null when there is no body or reading it fails. Any other status
 * hands the error body text and status to onDataError, uses -1 and null when reading that body
 * fails, and falls back to onFailure when there is no error body.
 */
package com.dravibex.iwop.net;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public interface StringResCallback extends Callback<ResponseBody> {
    @Override
    default void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        int status = response.code();
        // Only exactly 200 counts, so a 201 or 204 takes the error branch.
        if (status == 200) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                onResponseString(call, null);
                return;
            }
            String res = null;
            try {
                res = responseBody.string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            onResponseString(call, res);
        } else {
            ResponseBody responseBody = response.errorBody();
            if (responseBody != null) {
                try {
                    String errorString = responseBody.string();
                    onDataError(call, status, errorString);
                } catch (IOException e) {
                    e.printStackTrace();
                    onDataError(call, -1, null);
                }

            } else {
                // With no error body the case is reported through onFailure, the same path
                // implementers see for network failures.
                onFailure(call, new Throwable("请求失败"));//没收到后台数据
            }
        }
    }


    /**
     * 数据来了
     *
     * @param res 原始数据
     */
    void onResponseString(Call<ResponseBody> call, String res);

    /**
     * 错误数据，需要其他方式处理
     *
     * @param errorString 错误数据
     */
    void onDataError(Call<ResponseBody> call, int status, String errorString);

}
