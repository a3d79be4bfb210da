/*
 * Sets the activity's title bar text when run, so callers can post the change to the UI thread.
 */
package com.dravibex.iwop.activity

internal class SetTitleRunnable(private val callback: PageActivity.PluginCallback,
                                private val title: String) : Runnable {
    override fun run() {
        callback.activity.mTitleBar.setTitle(title)
    }
}
