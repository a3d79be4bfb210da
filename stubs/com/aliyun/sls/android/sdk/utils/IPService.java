// Stand-in for the Aliyun log service public-IP lookup: no outside lookup here, so there is no IP (null).
package com.aliyun.sls.android.sdk.utils;

public class IPService {
    private static final IPService INSTANCE = new IPService();

    public static IPService getInstance() {
        return INSTANCE;
    }

    public String syncGetIp(String url) {
        return null;
    }
}
