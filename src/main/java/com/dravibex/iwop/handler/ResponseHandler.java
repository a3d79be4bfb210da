/*
 * Pulls error text and JSON out of Retrofit responses. getErrorRes returns the error body text of
 * an unsuccessful response; getErrorDescription and getErrorCode read its "desc" and "code"
 * fields, and getResponseJSON turns a body into a JSONObject.
 */
package com.dravibex.iwop.handler;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ResponseHandler {
    public static String getErrorRes(Response<ResponseBody> response) {
        if (response == null)
            return null;
        if (response.isSuccessful())
            return null;
        String r = null;
        ResponseBody body =  response.errorBody();
        if (body != null) {
            try {
                // string() consumes the body, so the error body can be read only once.
                r = body.string();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return r;
    }
    public static String getErrorDescription(Response<ResponseBody> response) {
        String r = getErrorRes(response);
        return getErrorDescription(r);
    }
    public static String getErrorDescription(String response) {
        if (TextUtils.isEmpty(response)) return null;
        String desc = response;
        try {
            JSONObject object = new JSONObject(response);
            // When the text is not JSON or has no "desc", the raw text is returned as it is.
            desc = object.getString("desc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return desc;
    }

    public static String getErrorCode(String response) {
        if (TextUtils.isEmpty(response)) return null;
        String code = null;
        try {
            JSONObject object = new JSONObject(response);
            // getString turns a numeric code into text, so 500 becomes "500"; text that is not
            // JSON, or has no "code", gives null.
            code = object.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static JSONObject getResponseJSON(ResponseBody responseBody) {
        if (responseBody == null)
            return null;
        JSONObject data = null;
        try {
            String s = responseBody.string();
            // A top-level array is wrapped, so "[1,2]" becomes {"data":[1,2]}; any read or parse
            // failure returns null.
            if (s.startsWith("[")) {
                JSONArray da = new JSONArray(s);
                data =  new JSONObject();
                data.put("data",da);
            } else {
                data = new JSONObject(s);
            }
        } catch (IOException|JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
