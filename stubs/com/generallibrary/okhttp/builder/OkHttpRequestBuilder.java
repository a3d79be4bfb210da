// Stand-in for the general library's base request builder: url, tag, headers, method and body of one OkHttp request.
package com.generallibrary.okhttp.builder;

import com.generallibrary.okhttp.request.RequestCall;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

@SuppressWarnings("unchecked")
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected final String method;
    protected String url;
    protected Object tag;
    protected RequestBody requestBody;
    protected final Headers.Builder headers = new Headers.Builder();

    protected OkHttpRequestBuilder(String method) {
        this.method = method;
    }

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    /** Becomes the OkHttp request tag (OkHttpUtils.cancelTag compares with equals). */
    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public T addHeader(String name, String value) {
        headers.add(name, value);
        return (T) this;
    }

    public T requestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return (T) this;
    }

    public RequestCall build() {
        Request request = new Request.Builder()
                .url(url)
                .tag(tag)
                .headers(headers.build())
                .method(method, requestBody)
                .build();
        return new RequestCall(request);
    }
}
