/*
 * Shows the signed-in user's account page: the phone number, the upload mode caption, WeChat bind
 * and unbind entries, a slider border switch, logout and an update check. onAttach keeps the host
 * as a MyFragmentListener. onCreateView creates the AuthPresenter first and then inflates the
 * layout and wires the click handlers, and onResume refreshes the upload caption and the
 * bind/unbind entries each time the fragment returns. Bind and unbind clicks call the presenter
 * and open one shared progress dialog; the inner ViewCallback gets the results, updates
 * UserManager, closes the dialog and switches the entries. A password change first runs a
 * handshake, and a flag keeps repeated taps from starting a second one.
 */
package com.dravibex.iwop.fragment

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bilibili.boxing.model.entity.BaseMedia
import com.generallibrary.utils.Logger
import com.dravibex.iwop.R
import com.dravibex.iwop.activity.UpdateActivity
import com.dravibex.iwop.activity.UploadActivity
import com.dravibex.iwop.activity.phone.SmsForResetActivity
import com.dravibex.iwop.general.ProductChecker
import com.dravibex.iwop.general.UserManager
import com.dravibex.iwop.handler.MyFragmentListener
import com.dravibex.iwop.handler.PageTaskHandler
import com.dravibex.iwop.models.UserBean
import com.dravibex.iwop.presenter.AuthPresenter
import com.dravibex.iwop.presenter.HandShakeHandler
import com.dravibex.iwop.utils.gone
import com.dravibex.iwop.utils.toast
import com.dravibex.iwop.utils.visible
import com.dravibex.iwop.widget.ProgressDialog
import com.dravibex.iwop.widget.slide.SliderConfigManager
import com.dravibex.iwop.widget.slide.SliderContainer
import java.io.File

class MainMyFragment : Fragment(), IMainFragment {
    /**
     * Created in initVar before inflation, because the click handlers set up in initView call it;
     * its results come back through ViewCallback.
     */
    private lateinit var mPresenterAuth: AuthPresenter

    /**
     * Created on the first showPrg call and reused for every later bind or unbind request; dissPrg
     * expects showPrg to have run first.
     */
    private var mDialogPrg: ProgressDialog? = null

    private lateinit var mView: View
    /**
     * Together with mViewBindWechat, checkUnbindView shows exactly one of the two, depending on
     * whether the user's bind info contains "wechat".
     */
    private lateinit var mViewUnbind: View
    private lateinit var mViewBindWechat: View

    /**
     * Set before the handshake starts and cleared on every exit path, so taps made while a
     * handshake is pending return at once.
     */
    private var isCheckingForPwd = false

    /**
     * Assigned only when the host context implements MyFragmentListener; reading it before
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var mListener: MyFragmentListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        when (context) {
            is MyFragmentListener -> mListener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must run before initView, whose handlers use mPresenterAuth.
        initVar()
        mView = inflater.inflate(R.layout.fragment_sections_main_my, container, false)
        initView(mView)
        return mView
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only at creation, so the caption and the bind entries match
        // the current setting and user data.
        setTaskState()
        checkUnbindView()
    }


    private fun initVar() {
        mPresenterAuth = AuthPresenter.create(ViewCallback())

    }

    private fun initView(view: View) {

        val mUser = UserManager.getInstance().user
        val phone = view.findViewById<TextView>(R.id.tv_phone_content)
        phone.text = mUser.phoneWithX

        mView.findViewById<View>(R.id.main_my_phone).setOnClickListener {
        }
        mView.findViewById<View>(R.id.main_my_pass).setOnClickListener {
            checkSessionForPwd()

        }

        mViewUnbind = mView.findViewById<View>(R.id.main_unbind_wechat)
        mViewUnbind.setOnClickListener { unbindWx() }
        mViewBindWechat = mView.findViewById<View>(R.id.main_bind_wechat)
        mViewBindWechat.setOnClickListener {
            mPresenterAuth.bindWxAccount()
            // The presenter call starts first; ViewCallback closes this dialog through dissPrg
            // once a result arrives.
            showPrg("绑定微信中...")
        }

        mView.findViewById<View>(R.id.main_my_uploads).setOnClickListener { UploadActivity.actionStart(activity) }
        val switch_white_slider = mView.findViewById<SwitchCompat>(R.id.switch_white_slider)
        val config = SliderConfigManager.getInstance().getConfig(activity)
        // Any nonzero mColorBorder counts as on. Toggling writes through SliderContainer.setWhite
        // and does not read the config again.
        switch_white_slider.isChecked = config.mColorBorder != 0
        switch_white_slider.setOnCheckedChangeListener { _, isChecked -> SliderContainer.setWhite(activity, isChecked) }

        mView.findViewById<View>(R.id.main_my_exit).setOnClickListener {
            // Nothing is shown while the fragment is detached; confirming hands logout to
            // PageTaskHandler.
            activity?.let {
                AlertDialog.Builder(it, R.style.dialogAccent)
                        .setTitle("退出登录")
                        .setMessage("确定要退出吗?")
                        .setPositiveButton("确定") { _, _ -> PageTaskHandler.getInstance().logOut(activity) }
                        .setNegativeButton("取消", null)
                        .create().show()
            }
        }

        setTaskState()
        mView.findViewById<View>(R.id.main_check_update).setOnClickListener {
            UpdateActivity.actionStart(requireActivity())
        }
    }

    private fun showPrg(msg: String) {
        context?.let {
            // The title is fixed when the dialog is created; later calls only change the message.
            if (null == mDialogPrg) mDialogPrg = ProgressDialog(it, "加载中")
            mDialogPrg?.setMsg(msg)
            mDialogPrg?.show()
        }
    }

    private fun dissPrg() {
        // Dismisses only while showing, so a call after the dialog has closed does nothing.
        if (mDialogPrg!!.isShowing) mDialogPrg?.dismiss()
    }

    private fun setTaskState() {
        val mSetting = UserManager.getInstance().setting

        // If isAutoUpload is false the caption is manual upload, whatever isUploadOn3G holds. If
        // it is true and isUploadOn3G is false, the caption is auto upload on Wi-Fi only. If both
        // are true, the caption is plain auto upload.
        var state = "自动上传"

        if (!mSetting.isAutoUpload) state = "手动上传"
        else {
            if (!mSetting.isUploadOn3G) state = "自动上传,仅wifi"
        }
        mView.findViewById<TextView>(R.id.tv_upload_caption).text = state

    }

    override fun onReLogin(tenantName: String, isOffLineNow: Boolean) {

    }

    private fun checkSessionForPwd() {
        if (isCheckingForPwd) return
        isCheckingForPwd = true

        val userManager = UserManager.getInstance()
        // A null or empty phone stops the flow before any handshake and releases the guard at
        // once.
        if (TextUtils.isEmpty(userManager.user.mPhone)) {
            context?.toast("您还没有设置手机号,无法修改密码")
            isCheckingForPwd = false
            return
        }
        // On success the SMS reset screen opens if an activity is still attached. On failure only
        // the offline case shows a message, and isNeedLogin is just logged.
        HandShakeHandler.getInstance().handShakeWithLogin(object : HandShakeHandler.shakeResultCallback() {
            override fun onSuccess() {
                activity?.let { SmsForResetActivity.actionStart(it) }
                isCheckingForPwd = false
            }

            override fun onCheckFailed(isOffLine: Boolean, isNeedLogin: Boolean) {
                if (isOffLine) blockOnOffLine()
                Logger.i(1, "checkFailed", isOffLine, isNeedLogin)
                isCheckingForPwd = false
            }
        })
    }

    private fun blockOnOffLine() {

        context?.toast("离线状态下不允许修改密码")
    }

    private fun unbindWx() {
        AlertDialog.Builder(activity!!, R.style.dialogAccent)
                .setTitle("解绑微信")
                .setMessage("确定要解除绑定吗?")
                .setPositiveButton("确定") { _, _ ->
                    mPresenterAuth.unBindWx()
                    // Runs only after the user confirms; the presenter call comes before the
                    // dialog, and ViewCallback closes the dialog afterwards.
                    showPrg("解绑微信中...")
                }
                .setNegativeButton("取消", null)
                .create().show()
    }


    private fun showHead(headUrl: String) {
        mListener.onAvatarUpdate(headUrl)
    }


    fun checkNotifyDot() {
        // Returns early when the fragment is detached or not visible.
        if (activity == null) return
        if (!isVisible) {
            Logger.w(1, "fragment invisible")
            return
        }


    }

    private fun checkUnbindView() {
        // For these two product checks the method returns, and both entries keep their visibility
        // from the layout.
        if (ProductChecker.isCrPlatform() || ProductChecker.isCrtg()) return
        if (!UserManager.getInstance().user.isContainsPlatform("wechat")) {
            mViewUnbind.gone()
            mViewBindWechat.visible()
        } else {
            mViewUnbind.visible()
            mViewBindWechat.gone()
        }
    }


    fun setSelectedImg(media: BaseMedia) {
        val imgPath = media.path
        val file = File(imgPath)

        // decodeFile returns null for a file it cannot decode, so the safe calls log null for
        // width and height.
        val b = BitmapFactory.decodeFile(imgPath)
        Logger.i(1, "file:" + file.length(), b?.width, b?.height)
    }

    private fun uploadHeadImg() {

    }

    internal inner class ViewCallback : AuthPresenter.AuthViewCallback {

        override fun onBindSuccess(platform: String, id: String, headUrl: String, bindInfo: List<UserBean.BindInfo>) {
            context?.toast("绑定微信成功")

            // The builder's changes take effect on apply(); saving the bind list before
            // checkUnbindView lets that check see the new platform.
            UserManager.getInstance().update()
                    .bindInfoList(bindInfo)
                    .headUrl(headUrl)
                    .apply()
            showHead(headUrl)
            dissPrg()
            checkUnbindView()
        }

        override fun onBindFail(msg: String) {
            dissPrg()
            try {
                // Posting to the view's queue runs the toast on the main thread; any exception
                // from posting is caught and printed.
                mView.post { mView.context?.toast(msg) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onUnBindSuccess(platform: String, msg: String) {
            context?.toast("解绑成功!")
            UserManager.getInstance()
                    .update()
                    .removeBindInfo(platform).apply()
            dissPrg()
            checkUnbindView()
        }

        override fun onUnBindFail(msg: String) {
            context?.toast("解绑失败:$msg")
            dissPrg()
        }
    }


    private inner class ClickHeadImg : View.OnClickListener {
        override fun onClick(v: View) {

            mListener.onChooseAvatar()
        }
    }

}
