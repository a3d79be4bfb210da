/*
 * Forwards an event name and message string to the activity's web view when run, so the call
 * reaches the web view on whichever thread executes the runnable.
 */
package com.dravibex.iwop.activity

internal class TriggerEventRunnable(private val callback: PageActivity.ViewCallback,
                                    private val cmdName: String,
                                    private val msg: String) : Runnable {

    override fun run() {
        callback.activity.mWebView.triggerEvent(cmdName, msg)
    }
}
