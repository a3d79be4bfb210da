/*
 * A web view on the Tencent X5 SDK that shows an auth page and lets that page send a domain and
 * code back through a JavaScript bridge named "iwopAuthCallback". loadUrl with headers records the
 * URL as both the opened page and the current page, and each onPageStarted updates the current
 * page. The bridge's setAuthResult forwards to the AuthWebCallback from setAuthWebCallback only
 * when X5WebView.isSameOrigin accepts the current page against the opened one. Only the attrs
 * constructor installs the page client, settings and bridge.
 */
package com.dravibex.iwop.open_id;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.X5WebView;
import com.dravibex.iwop.plugins.AuthWebCallback;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Map;

public class OpenWebView extends WebView {
    /**
     * This constructor sets up no client, settings or JS bridge, unlike the attrs constructor.
     */
    public OpenWebView(Context context) {
        super(context);
    }

    private AuthWebCallback mCallbackAuthWebAuth;
    // the page shown now and the auth page the app opened: only that page's origin may hand over a code
    private volatile String mPageUrl;
    /**
     * The bridge methods run on a different thread from loadUrl and the client callbacks that
     * write these fields, hence volatile.
     */
    private volatile String mOpenedUrl;

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        // Only this loadUrl overload records the URL, and the opened URL is what every later page
        // is checked against.
        mOpenedUrl = mPageUrl = url;
        super.loadUrl(url, headers);
    }

    public void setAuthWebCallback(AuthWebCallback authCallback) {
        mCallbackAuthWebAuth = authCallback;
    }

    public OpenWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setWebViewClient(new x5Client());
        this.initWebViewSettings();
        // Each new view starts without cached files, saved form entries or back history.
        this.clearCache(true);
        this.clearFormData();
        this.clearHistory();
        this.getView().setClickable(true);

        // Page scripts reach JsInterface as window.iwopAuthCallback.
        this.addJavascriptInterface(new JsInterface(), "iwopAuthCallback");
        Logger.i(1, "init end");
    }

    private class x5Client extends WebViewClient {
        /**
         * Returning false lets the view load each link itself, so navigation stays in this view
         * and onPageStarted keeps mPageUrl current.
         */
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Logger.i(1, "shouldOverrideUrlLoading:" + url);
            return false;

        }

        @Override
        public void onReceivedError(WebView webView, int i, String s, String s1) {
            super.onReceivedError(webView, i, s, s1);
            Logger.i(1, "receivedError:", i, s, s1);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            Logger.i(1, "onReceivedError", webResourceError.getDescription());
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);

        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            Logger.i(1, "error:");
            // Any SSL error cancels the load rather than proceeding.
            sslErrorHandler.cancel();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            Logger.i(1, "onPageStarted:" + url);

            super.onPageStarted(webView, url, bitmap);
            // Example: after a redirect from the opened URL to another host, setAuthResult checks
            // the new host against the opened one.
            mPageUrl = url;

        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            Logger.i(1, "pageFinished:" + url);

        }
    }

    private X5WebView.OnTitleGetListener mTitleListener;

    public void setPageChromeClient(X5WebView.OnTitleGetListener titleGetListener) {
        mTitleListener = titleGetListener;
        // The chrome client reads mTitleListener on each title, so a null listener just drops
        // titles.
        setWebChromeClient(new PageChromeClient());
    }

    public class PageChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView arg0, String arg1) {
            super.onReceivedTitle(arg0, arg1);
            if (mTitleListener != null)
                mTitleListener.onTitleGet(arg1);
        }
    }


    /**
     * 初始化配置
     */
    private void initWebViewSettings() {
        this.getX5WebViewExtension();

        WebSettings webSetting = this.getSettings();

        //设置密码标志
        webSetting.setSavePassword(false);
        //设置javascript可用
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置可操作本地文件
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        //也是一个用于调整适应WEB页面的设置？
        webSetting.setUseWideViewPort(true);
        //支持多窗口
        webSetting.setSupportMultipleWindows(true);
        //为支持Html5的离线应用（localStorage）存储机制
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        //是否开启定位功能,和允许地理定位
        webSetting.setGeolocationEnabled(true);
        //最大存储空间
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);

        // An HTTPS page may not load HTTP subresources.
        webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        //支持插件
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);

        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * 供页面 JS 回传认证结果的接口
     */
    private class JsInterface {
        @JavascriptInterface
        public void setAuthResult(String domain, String code) {
            // A code is passed on only if a callback is set and the page now shown passes the
            // origin check. Otherwise the call is dropped without any reply to the page.
            if (mCallbackAuthWebAuth != null && X5WebView.isSameOrigin(mPageUrl, mOpenedUrl))
                mCallbackAuthWebAuth.setAuthResult(domain, code);
        }

        @JavascriptInterface
        public String getVersion() {
            // "0" tells the page no callback is attached yet.
            if (mCallbackAuthWebAuth != null) return mCallbackAuthWebAuth.getVersion();
            else return "0";
        }

    }
}
