package com.dravibex.iwop.net;

import android.content.Context;

import com.generallibrary.utils.Logger;

/**
 * Sets up HTTP at start-up.
 */
public class HttpHandler {

    /**
     * Builds the app's OkHttp client (cookie jar, timeouts, SSL) now, so OkHttpUtils shares it
     * from the first request on.
     */
    public static void initInstance(Context context) {
        RetrofitManager.getInstance();
        Logger.i(1, "http init");
    }
}
