package com.dravibex.iwop.db;

import com.dravibex.iwop.models.WebCallbackBean;

/**
 * Result of a bridge job. bean may be null.
 */
public interface SimpleResultCallback2 {
    void onResult(String callbackId, WebCallbackBean bean, boolean isSuccess);
}
