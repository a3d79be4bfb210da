/*
 * Edits the private-cloud server settings: whether to use one, its address and whether to use
 * HTTPS. onResume reads the stored values from AppSettingManager into the views, and the save
 * button validates them, writes them back, calls updateUrls and closes the screen. A hidden debug
 * mode is unlocked by typing "debug" as the address and then tapping the shadow view quickly; that
 * click counter is kept inside the mClickCheck listener.
 */
package com.dravibex.iwop.activity.login

import android.content.Context
import android.os.Message
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.SwitchCompat
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

import com.dravibex.iwop.CommonDefine
import com.dravibex.iwop.R
import com.dravibex.iwop.activity.AppBaseActivity
import com.dravibex.iwop.general.AppSettingManager
import com.dravibex.iwop.utils.gone

import okhttp3.HttpUrl

class ModServerActivity : AppBaseActivity() {

    private lateinit var swcUsePrivateCloud: SwitchCompat

    private lateinit var mLLayoutServer: LinearLayout

    private lateinit var mInputAddress: TextInputLayout

    /**
     * Nullable because TextInputLayout.editText may be null, so every read goes through safe
     * calls.
     */
    private var mEdtAddress: EditText? = null

    private lateinit var mLayoutSave: View

    private lateinit var swcUseHttps: SwitchCompat

    private lateinit var mViewShadow: View

    private lateinit var mClickCheck: View.OnClickListener

    override fun initVar() {
    }

    override fun initView() {
        setContentView(R.layout.activity_sections_login_private_cloud)

        initTitleSecondary("设置私有云")

        swcUsePrivateCloud = findViewById(R.id.switch_is_mod_server)
        mLLayoutServer = findViewById(R.id.private_cloud_server)
        mInputAddress = findViewById(R.id.input_server)
        mEdtAddress = mInputAddress.editText
        mLayoutSave = findViewById(R.id.btn_save_mod_server)
        // Saving is skipped while the address reads "debug", so that text is never stored and the
        // tap does nothing.
        mLayoutSave.setOnClickListener {
            if (!checkDebugMode()) {
                savePreference()
            }
        }


        swcUseHttps = findViewById(R.id.switch_is_https)
        // This also fires when loadPreference sets isChecked, so the server section's visibility
        // follows the stored state.
        swcUsePrivateCloud.setOnCheckedChangeListener { _, isChecked ->
            refreshPrivateCloudServerVisibility()
            if (!isChecked) {
                mViewShadow.setOnClickListener(null)
                mViewShadow.gone()
            }
        }
        mViewShadow = findViewById(R.id.view_shadow)
        // The lambda reads mClickCheck only when clicked, so assigning it further down is enough.
        mViewShadow.setOnClickListener { mClickCheck.onClick(it) }

        //地址为 debug 时，800 毫秒内点击五次进入调试模式
        mClickCheck = object : View.OnClickListener {
            var count = 0
            var time = 0L
            override fun onClick(v: View) {
                when (mEdtAddress?.text?.toString()) {
                    "debug" -> {
                        // Taps are counted only while the address is "debug". Example: taps at 0,
                        // 100, 200, 300 and 400 ms give 400 < 800 and enter debug mode. If the
                        // fifth tap comes at 900 ms, the counter resets with no effect.
                        count++
                        if (count <= 1) {
                            time = System.currentTimeMillis()
                        } else if (count >= 5) {
                            if (System.currentTimeMillis() - time < 800) {
                                mEdtAddress?.setText(null)
                                CommonDefine.IS_DEBUG = true
                                toastGo("已进入调试模式")
                            }
                            count = 0
                            time = 0
                        }
                    }
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While a view has focus, a touch only hides the keyboard and returns that call's result
        // instead of the default handling.
        return if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        } else super.onTouchEvent(event)
    }

    override fun initListener() {
    }

    override fun loadData() {
    }

    override fun handleMessage(msg: Message) {
    }

    override fun onResume() {
        // This runs on every resume, so edits that were never saved are replaced by the stored
        // values.
        loadPreference()
        super.onResume()
    }

    private fun loadPreference() {
        with(AppSettingManager.getInstance()) {
            val modServer = modServerInfo

            swcUsePrivateCloud.isChecked = modServer.mIsModServer
            mEdtAddress?.setText(modServer.mDomain)
            swcUseHttps.isChecked = modServer.mIsHttps

            refreshPrivateCloudServerVisibility()
        }
    }

    private fun checkUrl(url: String?): Boolean {
        // The scheme and a trailing slash are added here, so the user enters only the address, and
        // it passes when HttpUrl can parse the whole string.
        return HttpUrl.parse("https://$url/") != null
    }

    private fun checkDebugMode(): Boolean {
        return mEdtAddress?.text?.toString()?.let {
            it == "debug"
        } ?: false
    }

    private fun savePreference() {
        val address = mEdtAddress?.text?.toString()?.trim()

        // The address is checked only while the private cloud is on; with it off, any text is
        // accepted.
        if (swcUsePrivateCloud.isChecked && !checkUrl(address)) {
            toastGo("url格式错误")
            mInputAddress.isErrorEnabled = true
            mInputAddress.error = "url格式错误"
            return
        } else {
            mInputAddress.isErrorEnabled = false
        }

        with(AppSettingManager.getInstance()) {
            // An empty address clears the stored server info whatever the switches show; otherwise
            // both switch states are saved with the trimmed address.
            if (address.isNullOrEmpty()) {
                closeModServerInfo()
            } else {
                saveModServerInfo(
                        swcUsePrivateCloud.isChecked,
                        swcUseHttps.isChecked,
                        address
                )
            }

            // Runs after either branch, so dependent URLs are rebuilt from the new settings before
            // the screen closes.
            updateUrls()
        }

        finish()
    }

    private fun refreshPrivateCloudServerVisibility() {
        mLLayoutServer.visibility = if (swcUsePrivateCloud.isChecked) View.VISIBLE else View.GONE
    }
}
