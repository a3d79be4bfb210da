/*
 * Shows a loading popup tagged with id in the activity's progress_box, built with the activity's
 * layout inflater; text is the message and mask is passed through unchanged to the popup helper.
 * Hiding it later takes the same id through HideLoadingRunnable.
 */
package com.dravibex.iwop.activity

import android.view.ViewGroup

import com.dravibex.iwop.R

internal class ShowLoadingRunnable(private val callback: PageActivity.PluginCallback,
                                   private val id: String,
                                   private val text: String,
                                   private val mask: Boolean) : Runnable {
    override fun run() {
        val helper = callback.activity.mPopupHelper
        val progressContainer = callback.activity.findViewById<ViewGroup>(R.id.progress_box)
        val inflater = callback.activity.layoutInflater
        helper.showLoading(id, progressContainer, inflater, text, mask)
    }
}
