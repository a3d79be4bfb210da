/*
 * Builds a debug screen of grouped, clickable rows, each group being an array of SettingItemHolder
 * pairs (a label and a lambda) that addItem turns into a titled section inside one container. The
 * rows either open other screens or call one of three presenters, whose results come back through
 * ViewCallback; only the WeChat unbind results have any effect there. The presenters are lateinit
 * fields, so any row that uses them needs initVar to have run before it is clicked. Two rows start
 * asynchronous work: common3 fetches an auth URL over Retrofit, and authWechatIn asks ShareSDK for
 * WeChat user info and logs it. onActivityResult reads a Boxing media-picker result and logs the
 * first file's size and bitmap dimensions.
 */
package com.dravibex.iwop.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat

import com.bilibili.boxing.Boxing
import com.bilibili.boxing.model.entity.BaseMedia
import com.generallibrary.utils.DifViewUtils
import com.generallibrary.utils.Logger
import com.dravibex.iwop.BindAccountActivity
import com.dravibex.iwop.CommonDefine
import com.dravibex.iwop.R
import com.dravibex.iwop.fragment.AudioRecordFragmentListener
import com.dravibex.iwop.fragment.BLETestFragment
import com.dravibex.iwop.general.AppSettingManager
import com.dravibex.iwop.models.UserBean
import com.dravibex.iwop.models.WebCallbackBean
import com.dravibex.iwop.net.ResHelper
import com.dravibex.iwop.net.RetrofitManager
import com.dravibex.iwop.net.api.LoginApi
import com.dravibex.iwop.open_id.OpenIdPageActivity
import com.dravibex.iwop.presenter.AuthPresenter
import com.dravibex.iwop.presenter.PagePresenter
import com.dravibex.iwop.presenter.PageViewCallbackKt
import com.dravibex.iwop.presenter.TestPresenter
import com.dravibex.zxing_library.activity.CaptureActivity
import com.umeng.commonsdk.statistics.common.DeviceConfig

import com.google.gson.Gson

import java.io.File
import java.io.IOException

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TestActivity : AppBaseActivity(), AudioRecordFragmentListener {

    /**
     * Reading any of these before initVar assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var mPresenterTest: TestPresenter
    private lateinit var mPresenter: PagePresenter
    private lateinit var mPresenterAuth: AuthPresenter

    override fun initVar() {
        // Each presenter gets its own ViewCallback instance; the inner class has no fields, so the
        // instances share nothing except the outer activity they use for toasts.
        mPresenterTest = TestPresenter.create(ViewCallback())
        mPresenter = PagePresenter.create(ViewCallback())
        mPresenterAuth = AuthPresenter.create(ViewCallback())
    }

    override fun isDispatchForInput(): Boolean = false

    override fun initView() {
        setContentView(R.layout.activity_test2)
        initTitleSecondary("测试")
        // Every section is appended to this container in the order addItem is called below.
        val lBox: LinearLayoutCompat = findViewById(R.id.l_layout_btn_box)

        // The lambdas capture the activity and run only when their row is clicked, so mContext is
        // read at click time, not while the list is built.
        val itemWeb = arrayOf(
                SettingItemHolder("web测试页") { TestPageActivity.actionStart(mContext) },
                SettingItemHolder("接口示例") { PageActivity.actionStart(mContext, null, "file:///android_asset/www/IWOP/example/index.html", "app-itask-offline2", null) }
        )

        val itemListCommon = arrayOf(
                SettingItemHolder("测试1") {
                    // The capture screen is started without waiting for it, so the device id and
                    // MAC lookup and the log line run right away on the same click.
                    CaptureActivity.actionStart(mContext)
                    val deviceId = DeviceConfig.getDeviceIdForGeneral(mContext)
                    val mac = DeviceConfig.getMac(mContext)
                    // Builds a JSON string with device_id and mac keys and logs it.
                    val str = ResHelper.create().put("device_id", deviceId).put("mac", mac).JsonStr()
                    Logger.i(1, "str:$str")
                },
                SettingItemHolder("测试2") {
                    // Replaces whatever fragment is in fg_box; the safe-call chain skips
                    // everything if the fragment manager is null, and commit() applies the change
                    // asynchronously.
                    supportFragmentManager?.beginTransaction()
                            ?.replace(R.id.fg_box, BLETestFragment())
                            ?.commit()
                },
                SettingItemHolder("测试3") {
                    common3()
                },
                SettingItemHolder("通知页") {
                    NotifyGroupActivity.actionStart(mContext)
                },
                SettingItemHolder("版本号减1") {
                    // The counter lives in CommonDefine rather than in this activity, so every
                    // other reader of MINOR_VERSION_LEVEL sees the changed value for as long as
                    // the process runs.
                    CommonDefine.MINOR_VERSION_LEVEL = CommonDefine.MINOR_VERSION_LEVEL + 1
                    toastGo("版本号-${CommonDefine.MINOR_VERSION_LEVEL}")
                },
                SettingItemHolder("版本号还原") {},
                SettingItemHolder("忽略/恢复应用市场渠道更新") {
                    // The toast is built after the flip, so it reports the new state: going from
                    // false to true shows "已忽略应用市场".
                    CommonDefine.IS_IGNORE_MARKET = !CommonDefine.IS_IGNORE_MARKET
                    toastGo("已${if (CommonDefine.IS_IGNORE_MARKET) "忽略" else "恢复"}应用市场")
                },
                SettingItemHolder("推送跳转web页") {
                    AlertActivity.actionStart(mContext)
                },
                SettingItemHolder("更改租户") {
                    mPresenterTest.changeTenant(mContext)
                },
                SettingItemHolder("清除session") {
                    mPresenterTest.clearSession()
                },
                SettingItemHolder("检查浏览器内核") {
                    // Unlike the asset page in itemWeb, this loads a remote URL under a different
                    // app key.
                    PageActivity.actionStart(mContext, null,
                            "http://soft.imtt.qq.com/browser/tes/feedback.html",
                            "333111", null)
                }
        )

        val itemListBle = arrayOf(
                SettingItemHolder("打开蓝牙") {
                }
        )

        val itemLog = arrayOf(
                SettingItemHolder("上传log") {},
                SettingItemHolder("清除log") {},
                SettingItemHolder("主线程添加20条log") {},
                SettingItemHolder("子线程添加20条log") {},
                SettingItemHolder("两线程同时添加100条log") {}
        )

        val itemListUpdate = arrayOf(
                SettingItemHolder("应用更新页") {
                    UpdateActivity.actionStart(this@TestActivity)
                },
                SettingItemHolder("清除应用提醒记录") {}
        )

        val itemListHik = arrayOf(
                SettingItemHolder("打开监控") {
                    HikPlayActivity.actionStart(mContext, "203.0.113.10", 4430, "admin", "<password>", "0")
                }
        )

        val itemListTask = arrayOf(
                SettingItemHolder("添加任务") {},
                SettingItemHolder("清除所有任务") {},
                SettingItemHolder("任务管理页") {
                    UploadActivity.actionStart(mContext)
                }
        )
        val itemListAuthLogin = arrayOf(
                SettingItemHolder("微信授权") { authWechatIn() },
                SettingItemHolder("取消绑定") { mPresenterAuth.unBindWx() },
                SettingItemHolder("账号绑定页") { BindAccountActivity.actionStart(mContext, null) }
        )
        // The titles passed here become the section headers, and the sections stack in this call
        // order.
        addItem("web", itemWeb, lBox)
        addItem("通用", itemListCommon, lBox)
        addItem("蓝牙", itemListBle, lBox)
        addItem("LOG", itemLog, lBox)
        addItem("更新", itemListUpdate, lBox)
        addItem("海康", itemListHik, lBox)
        addItem("后台任务", itemListTask, lBox)
        addItem("第三方授权", itemListAuthLogin, lBox)
        // Selects the same app key that the "接口示例" row passes to PageActivity; this runs each time
        // initView runs.
        AppSettingManager.getInstance().setCurrentApp("app-itask-offline2")
    }

    override fun initListener() {
    }

    override fun loadData() {
    }

    /**
     * Implementing all three callback interfaces lets one type serve every presenter; apart from
     * the two unbind handlers, every override has an empty body.
     */
    private inner class ViewCallback : TestPresenter.TestViewCallback, PageViewCallbackKt, AuthPresenter.AuthViewCallback {

        override fun onUnBindSuccess(platform: String, msg: String) {
            // After the server reports a successful unbind, the WeChat account held by ShareSDK is
            // removed so the local login state matches the server.
            val shareType = Wechat.NAME
            val plat = ShareSDK.getPlatform(shareType)
            plat.removeAccount(true)
            toastGo("解绑成功")
        }

        override fun onUnBindFail(msg: String) {
            // The presenter's failure text is appended after the colon.
            toastGo("解绑失败:$msg")
        }

        override fun onBindFail(msg: String) {
        }

        override fun onBindSuccess(platform: String, id: String, headUrl: String, bindInfo: List<UserBean.BindInfo>) {
        }

        override fun triggerEvent(cmdName: String, msg: String) {
        }

        override fun onBoxingResultCompressed(callbackId: String, medias: List<BaseMedia>) {

        }

        override fun triggerFail(callbackId: String, callbackBean: WebCallbackBean?) {
        }

        override fun triggerFail(callbackId: String, errorKey: String?, errorDetail: String?) {
        }

        override fun triggerSuccess(callbackId: String, resStr: String?) {
        }

        override fun triggerSuccess(callbackId: String, res: JSONObject) {
        }
    }


    override fun onAudioCancel(callbackId: String, msg: String) {
        Logger.i(1, "audioCancel", msg)
    }

    override fun onAudioPathGet(callbackId: String, path: String, thumbnailPath: String) {
        Logger.i(1, "path", path, "thumbnail", thumbnailPath)
    }

    override fun handleMessage(msg: Message) {}

    private fun common3() {
        // enqueue returns at once; onResponse or onFailure fires later, and on Android, Retrofit
        // delivers them on the main thread by default.
        RetrofitManager.getInstance().createReq(LoginApi::class.java).authUrl.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Non-2xx responses carry their content in errorBody, so body() is null and
                // nothing is opened.
                val body = response.body() ?: return
                try {
                    // string() reads the whole stream and closes it, and may throw IOException,
                    // which the catch below handles.
                    val url = body.string() ?: return
                    Logger.i(1, "url:$url")
                    // The entire response text is passed on as the page URL.
                    OpenIdPageActivity.actionStart(mContext, url)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        })
    }


    private fun authWechatIn() {
        val shareType = Wechat.NAME
        val plat = ShareSDK.getPlatform(shareType)
        // The user info comes back through platformActionListener, which is assigned on the next
        // statement.
        plat.showUser(null)
        plat.platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform, action: Int, hashMap: HashMap<String, Any>) {
                // Gson serialises the returned map so that every field appears in one log line.
                val ss = Gson().toJson(hashMap)
                Logger.i(1, "ss:$ss")
            }

            override fun onError(platform: Platform, action: Int, throwable: Throwable) {
                Logger.i("$throwable")
            }

            override fun onCancel(platform: Platform, action: Int) {}
        }
    }

    /**
     * title is the row's text, and method is the action its click listener invokes.
     */
    private inner class SettingItemHolder(val title: String, val method: () -> Unit)

    /**
     * Inflating with attachToRoot false lets parent supply the layout params without attaching the
     * view, which is added only after all its rows exist; an empty itemList still yields a titled,
     * empty section.
     */
    private fun addItem(title: String, itemList: Array<SettingItemHolder>, parent: ViewGroup) {
        val view = LayoutInflater.from(mContext).inflate(R.layout.layout_test_item, parent, false)
        /**
         * The layout root has to be a ViewGroup; otherwise this cast throws ClassCastException.
         */
        val vv = view as ViewGroup
        val tvTitle = vv.findViewById<TextView>(R.id.tv_test_item_title)
        tvTitle.text = title
        for (i in itemList) {
            val tv = TextView(mContext)
            // Each row is full width and 60dp tall, with 16dp left padding set on the next lines.
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DifViewUtils.dp2px(mContext, 60f))
            tv.layoutParams = params
            tv.setPadding(DifViewUtils.dp2px(mContext, 16f), 0, 0, 0)
            tv.text = i.title
            tv.textSize = 17f
            tv.gravity = Gravity.CENTER_VERTICAL
            tv.background = ContextCompat.getDrawable(mContext, R.drawable.selector_item_divider1)
            // The listener captures this iteration's holder, so each row runs its own lambda.
            tv.setOnClickListener {
                i.method.invoke()
            }
            vv.addView(tv)
        }
        parent.addView(vv)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // requestCode and resultCode are ignored, so any result that comes back to this activity
        // is passed to Boxing; a null result is skipped.
        val medias = Boxing.getResult(data)
        if (medias != null) {
            Logger.i(1, "medias:$medias")
            // Only the first picked item is inspected; an empty list logs nothing beyond the list
            // itself.
            if (medias.isNotEmpty()) {
                val media = medias[0]
                val path = media.path
                val file = File(path)
                // decodeFile returns null for files it cannot decode, which is why width and
                // height are read with safe calls; file.length() gives 0 for a missing file.
                val b = BitmapFactory.decodeFile(path)
                Logger.i(1, "file:${file.length()}", b?.width, b?.height)
            }
        }
    }
}
