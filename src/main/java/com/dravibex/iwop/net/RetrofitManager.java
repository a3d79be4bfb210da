/*
 * Builds and holds the app's one shared OkHttp client and Retrofit instance, created lazily by the
 * first getInstance call. Construction checks the configured base URL and falls back to the
 * alternate server info before initRetrofit bakes that URL into Retrofit. Every request Retrofit
 * issues is rebuilt with an empty TagBox; callers later write a string into it, and cancelTag
 * looks for that string among the client's queued and running calls. Cookies live in a
 * SharedPreferences-backed jar kept in a field, so clearCookie can empty it.
 */
package com.dravibex.iwop.net;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.utils.CommonUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {
    /**
     * Read once when the singleton is built; the constructor may replace it with the fallback URL,
     * and updateUrl overwrites it later.
     */
    private String baseUrl = AppSettingManager.getInstance().getUrlInfo().baseURL_SERPARATOR;

    private static RetrofitManager mRetrofitManager;

    private Retrofit mRetrofit;
    private OkHttpClient mOkHttpClient;
    private OkHttpClient mUpClient;
    private PersistentCookieJar cookieJar;


    private RetrofitManager() {
        // When the check fails, closeModServerInfo switches the settings to the alternate server
        // and the URL is read again, so Retrofit never starts from the rejected value.
        if (!CommonUtils.isBaseUrlValid(baseUrl)) {//如果当前主域名为非法们自动切换备用域名
            AppSettingManager.getInstance().closeModServerInfo();
            baseUrl = AppSettingManager.getInstance().getUrlInfo().baseURL_SERPARATOR;
        }
        // Must run after baseUrl is final, because Retrofit.Builder captures the base URL when
        // build() is called.
        initRetrofit();
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two clients with separate
     * cookie jars.
     */
    public synchronized static RetrofitManager getInstance() {
        if (mRetrofitManager == null) {
            mRetrofitManager = new RetrofitManager();
        }
        return mRetrofitManager;
    }


    private void initRetrofit() {
        //log日志
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Persisting to SharedPreferences keeps cookies across app restarts; the field keeps the
        // jar reachable for clearCookie.
        cookieJar = new PersistentCookieJarExt(new SetCookieCache(), new SharedPrefsCookiePersistor(ApplicationIWOP.getContext()));
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.connectTimeout(10, TimeUnit.SECONDS);
        okBuilder.readTimeout(10, TimeUnit.SECONDS);
        okBuilder.writeTimeout(10, TimeUnit.SECONDS);
        okBuilder.addNetworkInterceptor(new NetLogInterceptor());
        okBuilder.retryOnConnectionFailure(true);//是否重试
        okBuilder.cookieJar(cookieJar);
        okBuilder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory());
        okBuilder.hostnameVerifier(SSLSocketClient.getHostnameVerifier());
        mOkHttpClient = okBuilder.build();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)//基地址
                .addConverterFactory(GsonConverterFactory.create())//gson转化器解析
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(mOkHttpClient)
                .callFactory(new okhttp3.Call.Factory() {
                    @Override
                    public Call newCall(Request request) {
                        // The TagBox starts with a null tag; it only matches in cancelTag once
                        // setTag in WebCallRequestHandler has written a string into it.
                        return mOkHttpClient.newCall(request.newBuilder().tag(new TagBox()).build());
                    }
                })
                .build();
        OkHttpUtils.initClient(mOkHttpClient);
    }


    public void getTest() {
    }

    /**
     * tag must not be null, since it is the receiver of equals; calls whose tag is not a TagBox
     * are never touched.
     */
    public void cancelTag(String tag) {
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (call.request().tag() instanceof TagBox && tag.equals(((TagBox) call.request().tag()).tag)) {
                call.cancel();
            }
        }
        // Running calls are checked too, because the dispatcher moves a call off the queued list
        // once it starts executing.
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (call.request().tag() instanceof TagBox && tag.equals(((TagBox) call.request().tag()).tag)) {
                call.cancel();
            }
        }
    }

    public void clearCookie() {
        Logger.i(1, "clearCookie!");
        cookieJar.clear();
    }

    /**
     * baseUrl always changes, but Retrofit is rebuilt only when the parsed URL differs; an
     * unparseable url makes HttpUrl.parse return null, compares unequal and reaches baseUrl(url),
     * which rejects it.
     */
    public void updateUrl(String url) {
        baseUrl = url;
        if (mRetrofit != null && mRetrofit.baseUrl() != null && !mRetrofit.baseUrl().equals(HttpUrl.parse(url))) {
            mRetrofit = mRetrofit.newBuilder().baseUrl(url).build();
        }
    }

    /**
     * 同步新Cookie到HttpUtils
     */
    public void syncCookieToHttpUtils(HttpUrl url, Headers headers) {
        // Parses every Set-Cookie header for url and stores the cookies in the jar of the client
        // OkHttpUtils currently holds.
        List<Cookie> cookieList = Cookie.parseAll(url, headers);
        OkHttpUtils.getInstance().getOkHttpClient().cookieJar().saveFromResponse(url, cookieList);
    }

    public OkHttpClient getClient() {
        return mOkHttpClient;
    }

    /**
     * The returned proxy is bound to the mRetrofit of this moment, so proxies created before
     * updateUrl keep the old base URL.
     */
    public <T> T createReq(Class<T> reqServer) {
        return mRetrofit.create(reqServer);
    }
}
