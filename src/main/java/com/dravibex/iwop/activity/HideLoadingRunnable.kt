/*
 * Hides the loading popup tagged with the given id inside the activity's progress_box container;
 * it looks up views, so Android requires it to run on the UI thread.
 */
package com.dravibex.iwop.activity

import android.view.ViewGroup

import com.dravibex.iwop.R

internal class HideLoadingRunnable(private val callback: PageActivity.PluginCallback,
                                   private val id: String) : Runnable {
    override fun run() {
        val progressContainer = callback.activity.findViewById<ViewGroup>(R.id.progress_box)
        callback.activity.mPopupHelper.hideLoading(id, progressContainer)
    }
}
