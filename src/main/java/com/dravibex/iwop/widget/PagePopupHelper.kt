/*
 * Turns popup requests, each identified by an id, into Android UI (toasts, a loading overlay, an
 * action sheet, an alert and a confirm modal) and reports each outcome to mViewCallback under that
 * id. Each dialog kind keeps at most one live instance in a field, dismissing the old one before
 * building a new one. clearPopup tears down all of them plus the loading overlay. Results for the
 * action sheet and the modal are sent as JSON built by ResHelper with a buttonIndex key.
 */
package com.dravibex.iwop.widget

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.generallibrary.utils.Logger
import com.dravibex.iwop.R
import com.dravibex.iwop.net.ResHelper
import com.dravibex.iwop.presenter.PageViewCallbackKt
import com.dravibex.iwop.utils.toast

class PagePopupHelper(val mContext: Context,
                      val mViewCallback: PageViewCallbackKt) {

    private var mAlertDialog: AlertDialog? = null
    private var mModal: AlertDialog? = null
    private var actionSheet: ActionSheetWindow? = null

    fun showToast(id: String, icon: String?, text: String, duration: Int) {
        // Durations above 1 become 1; 0, 1 and negatives become 0. Success is reported at once,
        // not when the toast ends.
        toast(mContext, text, if (duration > 1) 1 else 0)
        mViewCallback.triggerSuccess(id, null)
    }

    fun showLoading(id: String, parent: ViewGroup, inflater: LayoutInflater, text: String?, mask: Boolean) {
        // With attachToRoot true the layout is added to parent and parent is returned, so the text
        // view is looked up inside it.
        val view = inflater.inflate(R.layout.dialog_progress, parent, true)
                .findViewById<TextView>(R.id.tv_dialog_content)
        view.text = text ?: "加载中..."
        if (mask) {
            // Returning true consumes every touch that reaches parent, until hideLoading or
            // clearPopup removes the listener.
            parent.setOnTouchListener { v, event -> true }
        }
        mViewCallback.triggerSuccess(id, null)
    }

    fun hideLoading(id: String, parent: ViewGroup?) {
        parent?.let {
            parent.setOnTouchListener(null)
            parent.removeAllViews()
        }
        mViewCallback.triggerSuccess(id, null)
    }

    fun clearPopup(prgBox: ViewGroup?) {
        prgBox?.let {
            prgBox.setOnTouchListener(null)
            prgBox.removeAllViews()
        }
        mAlertDialog?.dismiss()
        mModal?.dismiss()
        // The listener is removed first so this teardown sends no buttonIndex for the open sheet.
        actionSheet?.setOnDismissListener(null)
        actionSheet?.dismiss()
    }

    fun showActionSheet(id: String, cancelButton: String?, title: String?, itemList: List<String>) {
        // The earlier sheet keeps its dismiss listener, so replacing it still reports that sheet's
        // stored index under its own id.
        actionSheet?.dismiss()
        actionSheet = ActionSheetWindow(mContext) {
            Logger.i(1,"index:$it")
            val build = ResHelper.create().put("buttonIndex", it).JSON()
            mViewCallback.triggerSuccess(id, build)
        }.apply{
            setItems(title, itemList.toTypedArray(), cancelButton?:"取消")
            show()
        }
    }

    fun showAlert(id: String, message: String?, title: String?, buttonName: String?) {
        mAlertDialog?.dismiss()
        mAlertDialog = AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message?:"")
                .setPositiveButton(buttonName ?: "知道了") { dialog, which ->
                    mViewCallback.triggerSuccess(id, null)
                }
                .setOnCancelListener { dialog -> mViewCallback.triggerSuccess(id, null) }
                .create()

        mAlertDialog?.show()
    }

    fun showModal(id: String, title: String?, content: String?, cancelText: String?, confirmText: String?) {
        val confirmText = if (confirmText.isNullOrEmpty()) "知道了"
        else confirmText
        mModal?.dismiss()
        mModal = AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(cancelText ?: "取消") { dialog, which ->
                    val build = ResHelper.create().put("buttonIndex", -1).JSON()
                    // Cancel reports buttonIndex -1 and confirm reports 0, matching the action
                    // sheet's -1 for no choice.
                    mViewCallback.triggerSuccess(id, build)
                }
                .setPositiveButton(confirmText) { dialog, which ->
                    val build = ResHelper.create().put("buttonIndex", 0).JSON()
                    mViewCallback.triggerSuccess(id, build)
                }
                .setCancelable(false).create()

        mModal?.setTitle(title)
        mModal?.setMessage(content)
        mModal?.setOnCancelListener { dialog -> mViewCallback.triggerFail(id, null, null) }
        mModal?.show()
    }
}
