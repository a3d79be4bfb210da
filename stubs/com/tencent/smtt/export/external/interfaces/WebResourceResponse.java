// Stand-in for the X5/TBS WebResourceResponse type (the app only passes it along).
package com.tencent.smtt.export.external.interfaces;

public class WebResourceResponse {
}
