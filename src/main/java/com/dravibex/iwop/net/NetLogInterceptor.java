/*
 * OkHttp interceptor that passes each request on unchanged, then logs its method, status and URL.
 * It saves a LogCreator record when the call was slow or the response was not successful.
 */
package com.dravibex.iwop.net;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.handler.LogCreator;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetLogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // Timing covers the whole of chain.proceed. If proceed throws an IOException, nothing is
        // logged and the exception propagates.
        long startTime = System.currentTimeMillis();

        Request request = chain.request();
        String url = request.url().toString();
        String method = request.method();
        Response r = chain.proceed(request);
        Logger.d(1, "request :" + method + "--" + r.code() + "--" + url);
        long spendTime = System.currentTimeMillis() - startTime;
        // Durations of one hour (3600000 ms) or more are not saved.
        if (spendTime > 2000 && spendTime < 3600000) {//超过2秒的http请求记一个日志
            LogCreator.log("request spend time to long->" + spendTime, method, String.valueOf(r.code()), url)
                    .tag(LogCreator.TYPE.request).I().save();
        }

        if (!r.isSuccessful()) {//失败的http请求输出warning的日志
            Logger.w(1, "request error :" + r.code() + "--" + r.message() + "--" + url);
            LogCreator.LogHolder logHolder = LogCreator.net(method, r.code(), url, " " + r.message());
            // Codes above 400 are saved as warnings. 400 itself and other unsuccessful codes, such
            // as 304, are saved at info level.
            if (r.code() > 400) {
                logHolder.W().save();
            } else {
                logHolder.I().save();
            }
        }
        return r;
    }

}
