/*
 * Holds the scheme, host and base address, with and without a trailing slash, from which server
 * URLs are built. initUrl picks either a fixed default or a caller-given address.
 */
package com.dravibex.iwop.models;

public class UrlBean {

    public String prefix;
    public String domain;
    public String baseURL_SERPARATOR;
    public String baseURL;

    /**
     * With mod true, the address becomes the domain under http or https according to isHttps. With
     * mod false, isHttps and address are ignored and the defaults are used.
     */
    public void initUrl(boolean mod, boolean isHttps, String address) {
        if (mod) {
            updateUrls(address, isHttps);
        } else {
            setToDefault();
        }
    }

    public void setToDefault() {
        this.prefix = "https://";
        this.domain = "app.example";
        this.baseURL_SERPARATOR = "https://app.example/";
        this.baseURL = "https://app.example";
    }

    public void updateUrls(String domain, boolean isHttps) {
        if (isHttps) {
            this.prefix = "https://";
        } else {
            this.prefix = "http://";
        }
        this.domain = domain;
        this.baseURL = this.prefix + domain;
        this.baseURL_SERPARATOR = this.prefix + domain + "/";
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"prefix\":\"");
        builder.append(this.prefix);
        builder.append("\", \"domain\":\"");
        builder.append(this.domain);
        builder.append("\", \"baseURL_SERPARATOR\":\"");
        builder.append(this.baseURL_SERPARATOR);
        builder.append("\", \"baseURL\":\"");
        builder.append(this.baseURL);
        builder.append("\"}");
        return builder.toString();
    }
}
