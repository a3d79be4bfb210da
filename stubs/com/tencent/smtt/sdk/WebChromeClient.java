// Stand-in for the X5/TBS WebChromeClient: callbacks forwarded from android.webkit.WebChromeClient by sdk.WebView.
package com.tencent.smtt.sdk;

public class WebChromeClient {
    public void onReceivedTitle(WebView view, String title) {
    }
}
