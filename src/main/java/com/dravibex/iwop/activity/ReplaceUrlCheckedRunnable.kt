/*
 * Reopens the page at a new URL: it clears any popups in progress_box, stores the URL on the
 * current app when one exists, starts a fresh PageActivity with the app id and SSO address, then
 * finishes the current activity.
 */
package com.dravibex.iwop.activity

import android.view.ViewGroup

import com.dravibex.iwop.R
import com.dravibex.iwop.general.AppSettingManager

internal class ReplaceUrlCheckedRunnable(
        private val callback: PageActivity.ViewCallback,
        private val url: String) : Runnable {

    override fun run() {

        callback.activity.mPopupHelper.clearPopup(callback.activity.findViewById<ViewGroup>(R.id.progress_box))
        val asm = AppSettingManager.getInstance()
        val wa = asm.currentApp
        // A null current app is still passed to actionStart below; only the URL update is skipped.
        if (wa != null) {
            wa.url = url
        }
        val from = callback.activity.mContext
        val appId = asm.currentAppId
        val sso = callback.activity.mSSOUrl
        PageActivity.actionStart(from, wa, url, appId, sso, -1)
        callback.activity.finish()
    }

}
