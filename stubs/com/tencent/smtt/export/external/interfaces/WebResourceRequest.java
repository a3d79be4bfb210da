// Stand-in for the X5/TBS WebResourceRequest type (the app only passes it along).
package com.tencent.smtt.export.external.interfaces;

public class WebResourceRequest {
}
