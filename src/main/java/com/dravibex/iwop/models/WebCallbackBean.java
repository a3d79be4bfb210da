/*
 * Carries a result string and an error code and details for a web callback, set by chaining res,
 * errorCode and errorDetails after create(); each setter returns the same instance. toString
 * writes the three values in a JSON-like form, and values that were never set appear as null.
 */
package com.dravibex.iwop.models;

public class WebCallbackBean {
    private String mRes;
    private String mErrorCode;
    private String mErrorDetails;

    public static WebCallbackBean create() {
        return new WebCallbackBean();
    }

    public WebCallbackBean res(String res) {
        this.mRes = res;
        return this;
    }

    public WebCallbackBean errorCode(String errorCode) {
        this.mErrorCode = errorCode;
        return this;
    }

    public WebCallbackBean errorDetails(String errorDetails) {
        this.mErrorDetails = errorDetails;
        return this;
    }

    public String getRes() {
        return mRes;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDetails() {
        return mErrorDetails;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"mRes\":\"");
        builder.append(this.mRes);
        builder.append("\", \"mErrorCode\":\"");
        builder.append(this.mErrorCode);
        builder.append("\", \"mErrorDetails\":\"");
        builder.append(this.mErrorDetails);
        builder.append("\"}");
        return builder.toString();
    }
}
