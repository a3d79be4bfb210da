package com.dravibex.iwop.plugins;

/**
 * Answers of the authorisation page's JS interface.
 */
public interface AuthWebCallback {
    void setAuthResult(String domain, String code);

    String getVersion();
}
