package com.dravibex.iwop.net;

import com.generallibrary.okhttp.builder.OkHttpRequestBuilder;

/**
 * Builder of a request with a body and the given method, e.g. "PUT".
 */
public class PutRequestBuilder extends OkHttpRequestBuilder<PutRequestBuilder> {

    public PutRequestBuilder(String method) {
        super(method);
    }
}
