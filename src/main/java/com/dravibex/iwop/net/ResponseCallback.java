/*
 * Adapts a Retrofit callback for raw bodies into two abstract hooks. onResponseToJSON receives a
 * status-200 body parsed as JSON, and onDataError covers every other case that has a response.
 * Only exactly 200 counts as success, so 201 or 204 go down the error branch. onFailure, inherited
 * from Callback, also receives non-200 responses that carry no error body.
 */
package com.dravibex.iwop.net;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ResponseCallback implements Callback<ResponseBody> {

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        int status = response.code();
        if (status == 200) {
            JSONObject jsonObject;
            ResponseBody dataS;
            try {
                if (null != (dataS = response.body())) {
                    // string() consumes the body, so it can be read only this once.
                    String res = dataS.string();

                    // 顶层为数组时包装到 "data" 节点下
                    if (res.startsWith("[")) {
                        JSONArray array = new JSONArray(res);
                        jsonObject = new JSONObject();
                        jsonObject.put("data", array);
                    } else {
                        // Any other text must parse as a JSON object; plain text such as "ok"
                        // throws and ends in onDataError with -1.
                        jsonObject = new JSONObject(res);
                    }
                    onResponseToJSON(call, jsonObject);
                } else {
                    // Here -1 with null res means there is no usable body, not an HTTP status.
                    onDataError(call, -1, null);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                onDataError(call, -1, null);
            }
        } else {
            ResponseBody dataS;
            if (null != (dataS = response.errorBody())) {
                try {
                    // The real status and the raw error text are passed on without parsing.
                    onDataError(call, status, dataS.string());
                } catch (IOException e) {
                    e.printStackTrace();
                    onDataError(call, -1, null);
                }
            } else {
                onFailure(call, new Throwable("请求失败"));
            }
        }
    }

    public abstract void onResponseToJSON(Call<ResponseBody> call, JSONObject result);


    public abstract void onDataError(Call<ResponseBody> call, int httpStatusCode, String res);
}
