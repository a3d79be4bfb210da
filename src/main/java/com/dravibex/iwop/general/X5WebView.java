/*
 * Hosts app web pages in a Tencent X5 web view and runs a two-way script bridge. Pages call
 * window.command.postMessage with JSON, which reaches the plugin given to setPlugin only when the
 * current page shares an origin with the URL opened through loadUrl or with the app's main URL.
 * After each page finishes loading, the client injects the bundled iwop.js unless the page already
 * defines window.iwop. The trigger methods later answer plugin calls by running window.iwop
 * callbacks in the page. One title listener is shared by the chrome client and the page client,
 * and the two page URLs are volatile because bridge calls read them.
 */
package com.dravibex.iwop.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.handler.TextHoldHandler;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.plugins.Plugins;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class X5WebView extends WebView {
    private OnTitleGetListener mTitleListener;
    private Plugins mPlugins;
    // the page shown now and the URL the app opened: the bridge answers their origin and the app's server only
    private volatile String mPageUrl;
    /**
     * Set only by loadUrl(url, headers); onPageStarted leaves it alone, so later navigations keep
     * being compared with the origin that was first opened.
     */
    private volatile String mOpenedUrl;
    /**
     * No-op result handler passed to every evaluateJavascript call from the trigger methods, whose
     * return values are ignored.
     */
    ValueCallback<String> mValueCallback = value -> {
    };

    /**
     * This constructor installs no client, settings or bridge, so pages shown in such a view get
     * no window.command and no iwop.js injection.
     */
    public X5WebView(Context context) {
        super(context);
        setBackgroundColor(85621);
    }

    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // x5Client tracks the current page URL, reads the nav query parameters, cancels loads on
        // certificate errors and injects iwop.js after each load.
        setWebViewClient(new x5Client());
        initWebViewSettings();
        // Each view starts with an empty cache, form data and history, so pages and inputs from an
        // earlier session do not carry over.
        this.clearCache(true);
        this.clearFormData();
        this.clearHistory();
        this.getView().setClickable(true);

        // JS bridge exposed to pages as window.command
        addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void postMessage(String data){
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if (mPlugins!=null&&(isSameOrigin(mPageUrl,mOpenedUrl)
                            ||isSameOrigin(mPageUrl,AppSettingManager.getInstance().getValidUrlMain()))){
                        mPlugins.exec(jsonObject);
                    }
                } catch (JSONException e) {
                    // Only malformed JSON reaches this log, which records the message exactly as
                    // it was received.
                    Logger.e(1,"X5WebView: postMessage:"+data);
                    e.printStackTrace();
                }

            }
            @JavascriptInterface
            @Override
            public String toString() {
                // Gives the bridge object a fixed text form when a page converts it to a string.
                return "[object Command]";
            }

            @JavascriptInterface
            public void inject(){
                Logger.i(1,"inject");

                // The asset is read on the calling thread, then post moves both evaluations onto
                // the view's thread, where evaluateJavascript has to run.
                String js = new TextHoldHandler(getContext()).getStringFromAssets("www/IWOP/iwop.js");
                post(()->{
                    evaluateJavascript("console.log(\"3119\")",null);
                    // Unlike injectJS, this does not call window.iwopOnReady afterwards; the
                    // result is only logged.
                    evaluateJavascript(js,(res)->{
                        Logger.i(1,"onrec:"+res);
                    });
                });

            }
        },"command");
        Logger.i(1,"init end");
    }

    public void setPlugin(Plugins plugin){
        mPlugins = plugin;
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        // Records the URL as both the current page and the opened origin before loading it; of the
        // loadUrl overloads, only this one with headers is overridden here.
        mOpenedUrl = mPageUrl = url;
        super.loadUrl(url, headers);
    }

    /** Same scheme, host and port (file URLs are all one origin); a null URL has none. */
    public static boolean isSameOrigin(String url, String other){
        if (url==null||other==null) return false;
        Uri u = Uri.parse(url), o = Uri.parse(other);
        return (u.getScheme()+"://"+u.getHost()+":"+u.getPort()).equalsIgnoreCase(o.getScheme()+"://"+o.getHost()+":"+o.getPort());
    }

    private void initWebViewSettings(){

        getX5WebViewExtension();
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // Long.MAX_VALUE sets no limit on the app cache size from the app side.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        // a secure page loads no content over plain http
        webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * onTitleGet receives each document title. onTitleConfigShouldChange receives the
     * iwop_nav_title and iwop_nav_bgcolor query values, and either one is null when it is absent.
     */
    public interface OnTitleGetListener{
        void onTitleGet(String title);
        void onTitleConfigShouldChange(String title,String color);
    }

    /**
     * Both this chrome client and x5Client's query check use the listener, so no title or nav
     * config is reported until this is called.
     */
    public void setPageChromeClient(OnTitleGetListener titleGetListener){
        this.mTitleListener = titleGetListener;
        setWebChromeClient(new PageChromeClient());
    }

    public class PageChromeClient extends WebChromeClient{
        @Override
        public void onReceivedTitle(WebView webView, String s) {
            super.onReceivedTitle(webView, s);
            if (mTitleListener !=null){
                mTitleListener.onTitleGet(s);
            }
        }
    }

    /**
     * Runs the asset script, then calls window.iwopOnReady from its result callback when one is
     * defined, so the hook runs only after iwop.js has executed. The log script is queued right
     * after the asset script and does not wait for it.
     */
    private void injectJS(WebView webView,String url){
        String js = new TextHoldHandler(webView.getContext()).getStringFromAssets("www/IWOP/iwop.js");

        webView.evaluateJavascript(js,(ret)->{
            webView.evaluateJavascript("window.iwopOnReady && window.iwopOnReady.call(window)",null);
        });
        webView.evaluateJavascript("console.log(\"JS injected by Android,viva la vida\")",null);
    }

    private class x5Client extends WebViewClient{

        /**
         * True while a window.iwop check is waiting for its answer. An onPageFinished call that
         * arrives before the answer starts no second check, so the script is not injected twice.
         */
        private boolean mIsIwopChecking = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String s) {
            Logger.i(1,"shouldOverrideUrlLoading:"+s);
            Uri u = Uri.parse(s);
            // Android's getQueryParameterNames throws on opaque URIs such as mailto:, so those
            // return early. Every URL, opaque or not, is still left for the view to load.
            if (!u.isHierarchical()) return false;
            Logger.i(1,"u:"+u.getQueryParameterNames().toString());

            return false;
        }

        @Override
        public void onLoadResource(WebView webView, String s) {
            super.onLoadResource(webView, s);
            Logger.i(1,"onLoadResource",s);
        }

        @Override
        public void onReceivedError(WebView webView, int i, String s, String s1) {
            super.onReceivedError(webView, i, s, s1);
            Logger.i(1,"receivedError:",i,s,s1);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            Logger.i(1,"onReceivedError",webResourceError.getDescription());
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            Logger.i(1,"error:");
            // Cancels the load on every certificate error instead of proceeding.
            sslErrorHandler.cancel();
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            Logger.i(1,"onPageStarted:"+s);
            super.onPageStarted(webView, s, bitmap);
            // Updated on each navigation, so the bridge checks the page now loading and not only
            // the one that was first opened.
            mPageUrl = s;
            Uri u = Uri.parse(s);
            if (!u.isHierarchical()) return;
            Logger.i(1,"onPageStarted u:"+u.getQueryParameterNames().toString());

            Set<String> paramNames = u.getQueryParameterNames();

            // Fires when either nav parameter is present. Example: ?iwop_nav_title=Home gives the
            // title Home and a null color.
            if (paramNames!=null&& paramNames.size()>0&&
                    (paramNames.contains("iwop_nav_bgcolor")||
                            paramNames.contains("iwop_nav_title"))){
                if (mTitleListener!=null){
                    mTitleListener.onTitleConfigShouldChange(
                            u.getQueryParameter("iwop_nav_title"),
                            u.getQueryParameter("iwop_nav_bgcolor"));
                }
                Logger.i(1,"contains");
            }
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView,s);
            Logger.i(1,"pageFinished:"+s);
            if (!mIsIwopChecking){
                mIsIwopChecking = true;
                Logger.i(33,"check iwop");
                // inject the bridge script only when the page has no window.iwop yet
                webView.evaluateJavascript("!(window.iwop)",new ValueCallback<String>(){

                    @Override
                    public void onReceiveValue(String aboolean) {
                        // Cleared before the answer is read, so the next finished page can run the
                        // check again.
                        mIsIwopChecking = false;
                        // The result arrives as JSON text, so when window.iwop is missing,
                        // !(undefined) gives the string true.
                        if (aboolean.equals("true")){
                            Logger.i(1,"no iwop on finished,so inject JS:"+s);
                            injectJS(webView,s);
                        }else{
                            Logger.i(33,"check iwop on finished,not null");
                        }
                    }
                });
            }
        }

    }


    public void triggerProgress(String id,float progress,long total){
        // The format arguments are the escaped id, the progress, the total, and total*progress,
        // with the last two as text. Example: total 200 and progress 0.5f give 200 and 100.0.
        String pro = String.format(getContext().getString(R.string.js_progress),escape(id),progress,String.valueOf(total),String.valueOf(total*progress));
        evaluateJavascript(pro,mValueCallback);
    }

    public void triggerEvent(String event,String data){
        String res = null;
        // The event goes inside single quotes as given, and data is inserted unquoted, so data
        // must be script text such as JSON. Null data calls triggerEvent with the event only.
        if (data==null){
            res = String.format("window.iwop&&window.iwop.triggerEvent('%s')",event);
        }else{
            res = String.format("window.iwop&&window.iwop.triggerEvent('%s', %s)",event,data);
        }
        Logger.i(1,"trigger event:"+event+"-->"+res);
        evaluateJavascript(res,mValueCallback);
    }

    public void triggerSuccess(String id,String resStr){
        String res = null;
        // resStr is inserted as a script expression, typically JSON. When it is null, only the
        // escaped id is sent.
        if (resStr==null){
            res = String.format("window.iwop&&window.iwop.triggerSuccess('%s')",escape(id));
        }else{
            res = String.format("window.iwop&&window.iwop.triggerSuccess('%s', %s)",escape(id),resStr);
        }

        Logger.i(1,"trigger success:"+id+"-->"+res);
        evaluateJavascript(res,mValueCallback);
    }

    public void triggerSuccess(String id,JSONObject res){
        // A JSONObject's text is valid script, so it passes straight through as the result
        // expression.
        triggerSuccess(id,res==null?null:res.toString());
    }

    public void triggerFail(String id,WebCallbackBean callbackBean){
        // A null bean is replaced by a default WebCallbackBean, whose fields then decide the call
        // form in formatFailJSStr.
        if (callbackBean==null)callbackBean = new WebCallbackBean();
        String res = formatFailJSStr(id,callbackBean.getErrorCode(),callbackBean.getErrorDetails(),callbackBean.getRes());
        Logger.i(1,"trigger fail:"+id+"-->"+res);
        evaluateJavascript(res,mValueCallback);
    }

    public void triggerFail(String id,String error_code,String error_details){
        // Sends no result payload, so the call carries at most the id, the code and the details.
        String res = formatFailJSStr(id,error_code,error_details,null);
        Logger.i(1,"trigger fail:"+id+"-->"+res);
        evaluateJavascript(res,mValueCallback);
    }

    /** The text inside a '...' script literal: JSON's string escapes, and the single quote's. */
    private static String escape(String s){
        // quote wraps the text in double quotes and escapes backslashes, double quotes and control
        // characters. Stripping the ends and escaping ' makes it fit inside single quotes.
        // Example: it's "x" becomes it\'s \"x\".
        String quoted = JSONObject.quote(s);
        return quoted.substring(1,quoted.length()-1).replace("'","\\'");
    }

    private String formatFailJSStr(String id,String error_code,String error_details,String res){
        String newDetail = null;
        // The id and res are escaped for single quotes, so res reaches the page as a string, not
        // as an object.
        id = escape(id);
        if (res!=null) res = escape(res);
        // Without a code, the call carries only the id, whatever the details or res are.
        if (error_code==null){
            return String.format("window.iwop&&window.iwop.triggerFail('%s')",id);
        }
        error_code = escape(error_code);
        if (error_details==null){
            // The details default to an empty array, which is sent only when res must follow it as
            // the fourth argument.
            newDetail = "[]";
            // escape leaves {} unchanged, so an empty JSON object counts as no res.
            if (res!=null&&!res.equals("{}")){
                return String.format("window.iwop&&window.iwop.triggerFail('%s', '%s', %s, '%s')",id,error_code,newDetail,res);
            }else
                return String.format("window.iwop&&window.iwop.triggerFail('%s', '%s')",id,error_code);
        }else{
            // Details that are not already a JSON array become a one-string array, so timeout
            // becomes ["timeout"]. Text starting with [ is inserted as it is.
            if (!error_details.startsWith("[")){
                JSONArray errorArray = new JSONArray();
                errorArray.put(error_details);
                newDetail = errorArray.toString();
            }else{
                newDetail = error_details;
            }
        }

        // The same res rule applies here: four arguments with res, otherwise three.
        if (res!=null&&!res.equals("{}")){
            return String.format("window.iwop&&window.iwop.triggerFail('%s', '%s', %s, '%s')",id,error_code,newDetail,res);
        }else{
            return String.format("window.iwop&&window.iwop.triggerFail('%s', '%s', %s)",id,error_code,newDetail);
        }
    }
}
