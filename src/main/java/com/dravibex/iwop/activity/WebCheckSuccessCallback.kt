/*
 * Handles the handshake result for a page by loading the activity's mUrl whether the check
 * succeeds or fails; a failure only adds a log line first.
 */
package com.dravibex.iwop.activity

import com.generallibrary.utils.Logger
import com.dravibex.iwop.presenter.HandShakeHandler

class WebCheckSuccessCallback(private val callback: PageActivity.ViewCallback) : HandShakeHandler.shakeResultCallback() {
    override fun onSuccess() {
        // mUrl must be set before either result arrives, since the !! throws NullPointerException
        // when it is null.
        callback.activity.loadWeb(callback.activity.mUrl!!)
    }

    override fun onCheckFailed(isOffline: Boolean, isNeedLogin: Boolean) {
        Logger.i(1, "onCheckFailed")
        callback.activity.loadWeb(callback.activity.mUrl!!)
    }

}
