// Stand-in for the X5/TBS CookieManager: forwards to android.webkit.CookieManager.
package com.tencent.smtt.sdk;

public class CookieManager {
    private static final CookieManager INSTANCE = new CookieManager();

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    private android.webkit.CookieManager manager() {
        return android.webkit.CookieManager.getInstance();
    }

    public void setAcceptCookie(boolean accept) {
        manager().setAcceptCookie(accept);
    }

    public void removeSessionCookie() {
        manager().removeSessionCookies(null);
    }

    public void removeAllCookie() {
        manager().removeAllCookies(null);
    }

    public void setCookie(String url, String value) {
        manager().setCookie(url, value);
    }
}
