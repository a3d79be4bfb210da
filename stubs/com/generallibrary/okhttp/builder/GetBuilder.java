// Stand-in for the general library's GET request builder.
package com.generallibrary.okhttp.builder;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    public GetBuilder() {
        super("GET");
    }
}
