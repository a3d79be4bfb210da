/*
 * Defers an image-info request: the constructor captures the id, source and target size, and run()
 * passes them with the activity's context to its presenter, so the request is made only when and
 * where the runnable is executed.
 */
package com.dravibex.iwop.activity

internal class GetImageInfoRunnable(private val callback: PageActivity.PluginCallback,
                                    private val id: String,
                                    private val src: String,
                                    private val width: Int,
                                    private val height: Int) : Runnable {
    override fun run() {
        callback.activity.mPresenter.getImageInfo(
                id,
                callback.activity.mContext,
                src,
                width,
                height)
    }
}
