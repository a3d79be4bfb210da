/*
 * Hosts an embedded web app in an X5WebView and answers the page's native commands. Startup runs
 * initVar, initView and then loadData, which goes through a chain of presenter callbacks: an
 * optional tenant switch, then checkUrl, onUrlValidate, checkWeb, a login handshake and finally
 * loadWeb. Commands from the page arrive through PluginCallback. Each carries a callback id, and
 * the answer goes back by that id through the triggerWeb* helpers, which always run the web call
 * on the UI thread. Results from other screens come back through onActivityResult, and results
 * from elsewhere in the app come back as EventBus events. Lifecycle changes, network changes and
 * the title bar are reported to the page as named events.
 */
package com.dravibex.iwop.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.PopupWindow

import com.bilibili.boxing.model.entity.BaseMedia
import com.generallibrary.utils.DifSystemUtils
import com.generallibrary.utils.DifWindowUtils
import com.generallibrary.utils.Logger
import com.dravibex.iwop.Camera.CameraActivity
import com.dravibex.iwop.Camera.audio.AudioRecordPressFragment
import com.dravibex.iwop.CommonDefine
import com.dravibex.iwop.R
import com.dravibex.iwop.fragment.AudioRecordFragmentListener
import com.dravibex.iwop.general.AppSettingManager
import com.dravibex.iwop.general.EventMsgSimple
import com.dravibex.iwop.general.EventMsgWebGo
import com.dravibex.iwop.general.EventProgress
import com.dravibex.iwop.general.EventWebCall
import com.dravibex.iwop.general.LogAble
import com.dravibex.iwop.general.UploadHandler
import com.dravibex.iwop.general.UserManager
import com.dravibex.iwop.general.X5WebView
import com.dravibex.iwop.handler.EventHanlder
import com.dravibex.iwop.handler.LogCreator
import com.dravibex.iwop.handler.PageActivityResultHandler
import com.dravibex.iwop.models.AppsBean
import com.dravibex.iwop.models.NotifyBean
import com.dravibex.iwop.models.NotifyExtraBean
import com.dravibex.iwop.models.NotifyGroupBean
import com.dravibex.iwop.models.WebCallbackBean
import com.dravibex.iwop.net.ResHelper
import com.dravibex.iwop.plugins.Plugins
import com.dravibex.iwop.presenter.BlePresenter
import com.dravibex.iwop.presenter.HandShakeHandler
import com.dravibex.iwop.presenter.NotifyPresenter
import com.dravibex.iwop.presenter.PageCheckPresenter
import com.dravibex.iwop.presenter.PagePresenter
import com.dravibex.iwop.presenter.PageViewCallbackKt
import com.dravibex.iwop.utils.FileHandler
import com.dravibex.iwop.utils.NetworkUtils
import com.dravibex.iwop.widget.ImgSelectorWindow
import com.dravibex.iwop.widget.PagePopupHelper
import com.dravibex.iwop.widget.TitlePage
import com.dravibex.iwop.widget.TitlePageConfig
import com.dravibex.zxing_library.activity.CaptureActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * A single ViewCallback instance is shared by the page, check and BLE presenters and the popup
 * helper, so their results reach the page through the same trigger methods. Every lateinit field
 * is set in initVar or initView, and any callback that runs before them would throw.
 */
class PageActivity : AppBaseActivity(),AudioRecordFragmentListener,LogAble {
    override fun isDispatchForInput(): Boolean {
        return true
    }

    /**
     * Goes back one step at a time. A landscape (full-screen) page first returns to portrait and
     * nothing else happens on that press. After that, the web history is walked back. The activity
     * only closes when the page has no history left.
     */
    override fun onBackPressed() {
        // 先退出全屏
        if(this@PageActivity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setScreenPortrait()
            return
        }

        if(mWebView.canGoBack()){
            mWebView.goBack()
            // Popups shown for the current page (loading, toasts) live in progress_box, so they
            // are cleared when going back so they don't stay over the previous page.
            mPopupHelper.clearPopup(findViewById<ViewGroup>(R.id.progress_box))
        }else{
            super.onBackPressed()
        }
    }

    /**
     * Applies the same three steps as onBackPressed to the slide-back gesture, so both ways of
     * going back behave the same.
     */
    override fun onSlideBack() {
        if(this@PageActivity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            // 先退出全屏
            setScreenPortrait()
            return
        }
        if(mWebView.canGoBack()){
            mWebView.goBack()
            mPopupHelper.clearPopup(findViewById<ViewGroup>(R.id.progress_box))
        }else{
            super.onSlideBack()
        }
    }

    /**
     * Shared with the inner callbacks. It handles cookies, files, storage, media conversion and
     * other page commands.
     */
    lateinit var mPresenter: PagePresenter
    private lateinit var mPageCheckPresenter: PageCheckPresenter
    lateinit var mWebView: X5WebView
    private lateinit var mImgSelectorWindow : ImgSelectorWindow
    lateinit var mTitleBar : TitlePage
    private lateinit var mWebBox : View
    lateinit var mPopupHelper : PagePopupHelper
    /**
     * The URL last loaded or validated. loadWeb, onUrlValidate and onUrlCheckFailure overwrite it,
     * and the handshake success path loads it with a non-null assertion.
     */
    var mUrl : String? = null
    /**
     * SSO address passed to checkWeb. It starts from the "ssoUrl" extra and is replaced only when
     * onUrlValidate receives a non-null value.
     */
    var mSSOUrl : String? = null
    private lateinit var mBlePresenter : BlePresenter
    private lateinit var mNotifyPresenter: NotifyPresenter
    private lateinit var mActivityResultHandler: PageActivityResultHandler
    /**
     * Set in onStop only when the whole app has left the foreground, not when another screen of
     * this app covers this one. onResume reads it to decide whether a fresh handshake is needed.
     */
    private var mIsInBackground : Boolean = false
    /**
     * Built once by showDialogTenant and shown again on later calls instead of being rebuilt.
     */
    private var mDialogTenant: AlertDialog?  = null
    /**
     * The tenant the page must run under. The "tenantId" extra defaults to -1, and any value of 0
     * or below means no switch is requested.
     */
    private var mTenantIdToChange : Long = 0
    /**
     * True while the title may follow the web page's own document title. A "title" extra or a
     * non-empty title from the page's title config turns it off for good.
     */
    private var mIsSetTitleFromWindow = true
    private lateinit var mNetworkReceiver : LocalNetworkStateReceiver


    /**
     * Resumes the WebView's JavaScript timers that onPause stopped, and then tells the page with
     * an "onPageResume" event. The unread badge is refreshed on every resume, not only on the
     * first one.
     */
    override fun onResume() {
        super.onResume()
        mWebView.resumeTimers()
        mWebView.onResume()
        // a page closed above this one cleared the current app
        intent.getStringExtra("appId")?.let { AppSettingManager.getInstance().setCurrentApp(it) }
        Logger.i(1, "mIsInBackground",mIsInBackground)
        // 在后台被唤醒，发handshake
        if(mIsInBackground){
            // A null callback is passed because nothing waits on the result here. The handshake
            // only restores the login after the app comes back from the background.
            HandShakeHandler.getInstance().handShakeWithLogin(null)
        }
        triggerWebEvent("onPageResume")
        mNotifyPresenter.refreshNotifyGroup() // 刷新红色小圆点
    }

    /**
     * Registration stays active only from onStart to onStop, so plain events posted while the
     * activity is stopped are lost. Web results avoid this because they are posted as sticky
     * events (see onMsgEventWebCallSticky).
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        triggerWebEvent("onPagePause")
        mWebView.pauseTimers()
        mWebView.onPause()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        // Read after super.onStop, so by then this activity is no longer in front. The result is
        // true only if no screen of the app remains in the foreground.
        mIsInBackground = !DifSystemUtils.isRunningForeground()
        Logger.i(1, "onActivityStop,background:" + mIsInBackground)
    }

    /**
     * Order matters here. The network receiver is unregistered before the WebView is torn down.
     * The WebView's children are removed and it is detached from its parent before destroy(). The
     * BLE receiver is unregistered before the adapter is closed. The null id means no page
     * callback is answered.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.i(1, "onDestroy")
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mNetworkReceiver)
        // Clears the app shared through AppSettingManager. A PageActivity still below this one
        // sets its appId again in its own onResume.
        AppSettingManager.getInstance().setCurrentApp(null)
        mWebView.removeAllViews()
        (mWebView.parent as ViewGroup).removeView(mWebView)
        mWebView.destroy()
        mBlePresenter.unregisterBroadcastReceiver(mContext)
        mBlePresenter.closeBluetoothAdapter(null)
    }

    @Subscribe()
    fun onMsgEvent(event: EventMsgWebGo) {
        Logger.i(1, "params get:" + event)
    }

    /**
     * Only status values 13 and 12 are handled. Events with any other status are ignored by this
     * activity.
     */
    @Subscribe
    fun onEvent(event: EventMsgSimple){
        when(event.status){
            13 -> {
                mNotifyPresenter.refreshNotifyGroup()
            }
            12 -> {
                showNeedLoginDialog()
            }
        }
    }

    /**
     * This receives every EventWebCall, plain or sticky, also results posted while the activity was
     * stopped and unregistered from the bus. It removes the sticky event first, so the same
     * callback is not answered again on the next onStart.
     */
    @Subscribe(sticky = true)
    fun onMsgEventWebCallSticky(event: EventWebCall) {
        // Removing the sticky event before answering means that a second registration, for example
        // after the next onStart, does not deliver the same result again.
        EventBus.getDefault().removeStickyEvent(event)
        if(event.isSuccess){
            triggerWebSuccess(event.callbackId,event.msg)
        }else{
            triggerWebFail(event.callbackId,event.msg,null)
        }
    }

    // not a second subscriber: the sticky one above already answers each result once
    fun onMsgEventWebCall(event: EventWebCall) {
        if(event.isSuccess){
            triggerWebSuccess(event.callbackId,event.msg)
        }else{
            triggerWebFail(event.callbackId,event.msg,null)
        }
    }

    /**
     * Progress is passed straight to the WebView with no switch to the UI thread, unlike the
     * success and fail helpers.
     */
    @Subscribe
    fun onMsgEventWebProgress(event: EventProgress) {
        mWebView.triggerProgress(event.callbackId,event.progress,event.total)
    }

    /**
     * Runs before initView's web setup, because initWebBox calls mPresenter.syncCookie2. The
     * network receiver registered here is unregistered in onDestroy.
     */
    override fun initVar() {
        val viewCallback = ViewCallback()
        mPresenter = PagePresenter.create(viewCallback)
        mPageCheckPresenter = PageCheckPresenter.create(viewCallback)
        mBlePresenter = BlePresenter.create(viewCallback)
        mPopupHelper = PagePopupHelper(mContext,viewCallback)

        val appId = intent.getStringExtra("appId")
        // A missing "appId" extra (as from actionStartNotify) stores null here. onUrlValidate
        // later falls back to "default" if the app is still unset at that point.
        AppSettingManager.getInstance().setCurrentApp(appId)
        mSSOUrl = intent.getStringExtra("ssoUrl")
        // The extra is read as an Int and widened to Long, so that it can be compared with the
        // user's mTenantId in loadData.
        mTenantIdToChange = intent.getIntExtra("tenantId",-1).toLong()
        mNotifyPresenter = NotifyPresenter.create(mContext,NotifyViewCallback())

        mActivityResultHandler = PageActivityResultHandler.create()

        statusHandler.initNormalStatusBar(window)

        mNetworkReceiver = LocalNetworkStateReceiver()
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mNetworkReceiver, IntentFilter().apply {
            addAction("com.dravibex.localNetBroadcast")
        })
    }

    /**
     * Builds the title bar and web box, chooses the URL, and then sets up the WebView. mWebBox
     * must be found before fitWebViewTop, which sizes the title_shadow spacer inside it to the
     * title bar height.
     */
    override fun initView() {
        Logger.i(1, "onCreate!")
        setContentView(R.layout.activity_general_page)
        mTitleBar = findViewById(R.id.titleBar)
        mTitleBar.setTitle()
        mTitleBar.setFit(true)

        mTitleBar.setOnNavigationBtnClickListener(object : TitlePage.OnNavigationBtnClickListener{
            // A double tap on the title is only forwarded to the page as an event, and the
            // activity takes no action of its own.
            override fun onTitleDoubleClick(v: View) {
                triggerWebEvent("onTitleDoubleClick")
            }
            override fun onBackClick(v: View) {
                this@PageActivity.onBackPressed()
            }

            override fun onNotifyClick(v: View) {
                NotifyGroupActivity.actionStart(mContext)
            }

            override fun onCloseClick(v: View) {
                this@PageActivity.finish()
            }

        })

        mTitleBar.setOnStatusChangeListener(object: TitlePage.OnNavigationStatusChangeListener {
            // When the title area height changes, the spacer above the web content is resized to
            // the same height, so page content starts below the bar.
            override fun onAreaHeightChange(v: View, height: Int) {
                resizeWebBox(v,height)
            }
        })

        mUrl = intent.getStringExtra("url")
        // Without a "url" extra, the page falls back to a local index.html file under the external
        // storage root.
        if(mUrl == null){
            val base = Environment.getExternalStorageDirectory().path
            mUrl = "file://$base/sample/test-app.example/app-itask-offline/index.html"
            Logger.i(1, "url:" + mUrl!!)
        }

        mWebBox = findViewById(R.id.web_box)
        fitWebViewTop()

        Logger.i(1, "url:" + mUrl!!)
        val title = intent.getStringExtra("title")
        // A non-empty "title" extra fixes the title. Example: title "Tasks" gives
        // mIsSetTitleFromWindow = false, so later onTitleGet calls leave "Tasks" in place. A null
        // or empty extra lets the page's document title show instead.
        mIsSetTitleFromWindow = title.isNullOrEmpty()
        if(!mIsSetTitleFromWindow){ mTitleBar.setTitle(title) }
        initWebBox()

        mImgSelectorWindow = ImgSelectorWindow(mContext)
    }

    /**
     * Installs the plugin bridge, syncs cookies for the starting URL before any load happens, and
     * registers the title listener. The page itself is loaded later by loadWeb, once the checks in
     * loadData pass.
     */
    private fun initWebBox() {
        mWebView = findViewById(R.id.forum_context)

        val pl = Plugins(mContext,PluginCallback())
        mWebView.setPlugin(pl)

        mPresenter.syncCookie2(mContext,mUrl)
        mWebView.setPageChromeClient(object : X5WebView.OnTitleGetListener{
            override fun onTitleGet(title: String?) {
                if(title != null && mIsSetTitleFromWindow){
                    mTitleBar.setTitle(title)
                }
            }

            // Once the page sends a non-empty title through its config, document titles from
            // onTitleGet no longer replace it. The colour is applied even when the title is empty.
            override fun onTitleConfigShouldChange(title: String?, color: String?) {
                Logger.i(1, "title config:$color$title")
                if(!title.isNullOrEmpty()){
                    mIsSetTitleFromWindow = false
                }
                mTitleBar.updateColorAndTitle(title, color)
            }
        })

        mWebView.view.overScrollMode = View.OVER_SCROLL_ALWAYS
    }


    override fun initListener() {
    }

    /**
     * Starts the open sequence. Example: an extra of 7 while the user is in tenant 3 shows the
     * switch dialog first. An extra of -1, or 3 while the user is in tenant 3, goes straight to
     * checkUrl.
     */
    override fun loadData() {
        LogGo("onLoadData,Tenant",mTenantIdToChange.toString()).save()
        if(mTenantIdToChange > 0 && mTenantIdToChange != UserManager.getInstance().user.mTenantId){
            LogGo("need checkout tenant").save()
            showDialogTenant()
        }else{
            mPageCheckPresenter.checkUrl(mContext,mUrl,mTenantIdToChange)
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it, so the user must choose. Confirming
     * starts checkoutTenant, whose result arrives in ViewCallback.onTenantChecked. Cancelling
     * closes the page.
     */
    private fun showDialogTenant() {
        if(mDialogTenant != null){
            mDialogTenant!!.show()
            return
        }

        mDialogTenant = AlertDialog.Builder(mContext)
                .setTitle("需要切换租户")
                .setMessage("需要切换租户")
                .setCancelable(false)
                .setPositiveButton("好的",object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        mPageCheckPresenter.checkoutTenant(mTenantIdToChange)
                    }
                })
                .setNegativeButton("取消",object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        this@PageActivity.finish()
                    }
                }).create()
        mDialogTenant!!.show()
    }

    private fun fitWebViewTop(){
        val shadow = mWebBox.findViewById<View>(R.id.title_shadow)
        shadow.layoutParams.height = mTitleBar.layoutParams.height
        // Setting the same params object again makes the view pick up the new height and lay out
        // again. Changing the field alone would not do that.
        shadow.layoutParams = shadow.layoutParams
    }

    private fun resizeWebBox(v:View, areaTop:Int){
        val shadow = mWebBox.findViewById<View>(R.id.title_shadow)
        shadow.layoutParams.height = areaTop
        shadow.layoutParams = shadow.layoutParams
    }

    /**
     * Records the URL, syncs cookies for exactly this URL, and loads it with JSON content-type and
     * accept headers plus the "x-client-mobile" header. It is used for the first load and for
     * replacePage.
     */
    internal fun loadWeb(url: String){
        mUrl = url
        mPresenter.syncCookie2(mContext,url)

        val header = HashMap<String,String>()
        header.put("content-type","application/json")
        header.put("accept","application/json")
        header.put("x-client-mobile","true")
        mWebView.loadUrl(mUrl,header)
    }

    override fun handleMessage(msg: Message) {

    }

    /**
     * The orientation request is made on the calling thread. Hiding the title bar and toggling
     * FLAG_FULLSCREEN are posted to the UI thread. With showStatusBar false the status bar is
     * hidden as well, and with true any earlier full-screen flag is cleared.
     */
    fun setScreenLandscape(showStatusBar: Boolean) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        runOnUiThread(object : Runnable{
            override fun run() {
                mTitleBar.hide()
                if(!showStatusBar){
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }else{
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        })
    }

    /**
     * Undoes setScreenLandscape: the page goes back to portrait, the title bar is shown again and
     * full-screen mode is cleared. onBackPressed and onSlideBack call it before any history
     * navigation.
     */
    fun setScreenPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        runOnUiThread(object : Runnable{
            override fun run() {
                mTitleBar.show()
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        })
    }

    /**
     * 获得当前录音信息
     */
    override fun onAudioPathGet(callbackId: String, path: String, thumbnailPath: String) {
        Logger.i(1, "path",path,"thumbnail",thumbnailPath)
        // The recording path is sent to the page as JSON built by the presenter. The thumbnail
        // path is only logged.
        triggerWebSuccess(callbackId,mPresenter.pathToJSON(path))
    }

    /**
     * 录音取消
     */
    override fun onAudioCancel(callbackId:String, msg: String?) {
        triggerWebFail(callbackId,msg,null)
    }

    /**
     * Every log entry made through LogGo in this activity is tagged as app_check.
     */
    override fun LogGo(vararg args: String): LogCreator.LogHolder {
        return LogCreator.log(LogCreator.TYPE.app_check, *args).I()
    }


    /**
     * The selector window is a single shared instance, so each call replaces the listeners set by
     * the call before. The callback id given here is the one the chosen channel (record, camera or
     * gallery) answers later.
     */
    private fun showAttachmentsWindow(callbackId: String, types: List<String>, params : String){
        Logger.i(1, "params:" + params)
        mImgSelectorWindow.setTypes(types)
        mImgSelectorWindow.setOnChannelListener(object : ImgSelectorWindow.OnChannelSelectedListener{
            override fun onRecord() {
                // The recorder fragment is found by the tag "fg", so only one recorder is added at
                // a time. Because it goes on the back stack, the back key removes it.
                var fragment = supportFragmentManager.findFragmentByTag("fg")

                if(fragment == null){
                    fragment = AudioRecordPressFragment.newInstance(callbackId)
                    supportFragmentManager.beginTransaction().add(R.id.fg_box,fragment,"fg").addToBackStack(null).show(fragment).commit()
                }
            }

            override fun onTakePhotoGo() {
                CameraActivity.actionStart(this@PageActivity, callbackId, params)
            }
            override fun onGalleryGo() {
                mPresenter.goBoxing(mContext,callbackId,params)
            }
        })
        mImgSelectorWindow.setOnDismissListener(object : PopupWindow.OnDismissListener{
            override fun onDismiss() {
                // When IsGoNext() is false at dismiss time, the page's pending callback is failed
                // with no error key. resetNextState() runs in both cases, so the next show starts
                // fresh.
                if(!mImgSelectorWindow.IsGoNext()){
                    triggerWebFail(callbackId, null, null)
                    Logger.i(1, "trigger failed!")
                }
                mImgSelectorWindow.resetNextState()
            }
        })
        mImgSelectorWindow.show()
    }


    /**
     * Same flow as showAttachmentsWindow, but the window always offers the fixed types "album" and
     * "camera" instead of types sent by the page.
     */
    private fun showWindow(callbackId: String,params : String){
        Logger.i(1, "params:" + params)

        val list = ArrayList<String>()
        list.add("album")
        list.add("camera")
        mImgSelectorWindow.setTypes(list)
        mImgSelectorWindow.setOnChannelListener(object : ImgSelectorWindow.OnChannelSelectedListener{
            override fun onRecord() {
                var fragment = supportFragmentManager.findFragmentByTag("fg")

                if(fragment == null){
                    fragment = AudioRecordPressFragment.newInstance(callbackId)
                    supportFragmentManager.beginTransaction().add(R.id.fg_box,fragment,"fg").addToBackStack(null).show(fragment).commit()
                }
            }

            override fun onTakePhotoGo() {
                CameraActivity.actionStart(this@PageActivity,callbackId,params)
            }
            override fun onGalleryGo() {
                mPresenter.goBoxing(mContext,callbackId,params)
            }
        })
        mImgSelectorWindow.setOnDismissListener(object : PopupWindow.OnDismissListener{
            override fun onDismiss() {
                if(!mImgSelectorWindow.IsGoNext()){

                    triggerWebFail(callbackId, null, null)
                    Logger.i(1, "trigger failed!")
                }
                mImgSelectorWindow.resetNextState()
            }
        })
        mImgSelectorWindow.show()
    }

    /**
     * Each triggerWeb* helper posts to the UI thread, so presenters, receivers and EventBus
     * handlers can call them from any thread. The JSONObject and String overloads pass the result
     * to the WebView unchanged.
     */
    fun triggerWebSuccess(callbackId:String, res : JSONObject){
        runOnUiThread(object : Runnable{
            override fun run() {
                mWebView.triggerSuccess(callbackId,res)
            }
        })
    }

    fun triggerWebSuccess(callbackId:String, resStr : String?){
        runOnUiThread(object : Runnable{
            override fun run() {
                mWebView.triggerSuccess(callbackId,resStr)
            }
        })
    }

    fun triggerWebFail(callbackId:String, errorKey: String?, errorDetail: String?){
        runOnUiThread(object : Runnable{
            override fun run() {
                mWebView.triggerFail(callbackId,errorKey,errorDetail)
            }
        })
    }

    fun triggerWebFail(callbackId:String, callbackBean: WebCallbackBean?){
        runOnUiThread(object : Runnable{
            override fun run() {
                mWebView.triggerFail(callbackId,callbackBean)
            }
        })
    }

    /**
     * Sends a named event with an optional message to the page, for example onPageResume,
     * onPagePause or onNetworkStatusChange.
     */
    private fun triggerWebEvent(cmdName: String, msg: String? = null) {
        runOnUiThread(object : Runnable{
            override fun run() {
                mWebView.triggerEvent(cmdName,msg)
            }
        })
    }



    /**
     * PageActivityResultHandler works out which request finished. Each case is then answered
     * through the matching callback. Gallery picks go through compressBoxingResult first, and
     * their answer arrives later in ViewCallback.onBoxingResultCompressed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mActivityResultHandler.result(requestCode,resultCode,data,object : PageActivityResultHandler.PageResultCallback{
            override fun onCancel(id: String) {
                triggerWebFail(id,null,null)
            }

            override fun onPreviewEnd(id: String) {
                // Ending a preview answers the page with a null result, meaning success with no
                // data.
                triggerWebSuccess(id,null)
            }

            override fun onCameraTaken(id: String, medias: List<BaseMedia>) {
                val mediaJson = mPresenter.mediasToJSON(medias)
                triggerWebSuccess(id,mediaJson)
            }

            override fun onMediaSelected(id: String, medias: ArrayList<BaseMedia>, isCompress: Boolean) {
                mPresenter.compressBoxingResult(mContext,id,medias,isCompress)
            }

            override fun onScanCodeResult(id: String, result: String) {
                triggerWebSuccess(id,result)
            }

            override fun onSignUpResult(id: String, result: String) {
                triggerWebSuccess(id,result)
            }

        })
    }

    /**
     * Turns the app's local network broadcast into an "onNetworkStatusChange" page event. Example:
     * networkState "wifi" gives {"isConnected":true,"networkType":"wifi"}, and "none" gives
     * isConnected false. A missing extra is not equal to "none", so it is also reported as
     * connected.
     */
    inner class LocalNetworkStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Logger.i(1, "onNetworkChange")
            intent ?: return
            if (intent.action == "com.dravibex.localNetBroadcast") {
                val netType = intent.getStringExtra("networkState")
                val obj = ResHelper.create().put("isConnected",netType != "none")
                        .put("networkType",netType)
                        .JsonStr()

                triggerWebEvent("onNetworkStatusChange", obj)
            }
        }
    }

    /**
     * Each method handles one page command, keyed by the callback id that the answer must use.
     * Most of them pass the command to a presenter, which answers later through ViewCallback. A
     * few answer directly. Their callers are not assumed to be on the UI thread, which is why
     * title and popup work is posted there.
     */
    inner class PluginCallback : Plugins.PluginCallback{
        val activity get() = this@PageActivity
        override fun testGo(id: String, params: String) {
            // Unpacks a fixed zip path into the "app" bundle. The page's params are ignored.
            mPresenter.bundleManager.unBundleFile(id,"iwop://temp/itask.zip","app")
        }


        override fun getSystemInfo(id: String) {
            // The WebView's current width and height are passed along so the presenter can report
            // the page size.
            mPresenter.getSystemInfo(mContext,id,mWebView.width,mWebView.height)
        }

        override fun callbackFail(id: String, e: String) {
            triggerWebFail(id, "ERR_SYSTEM_ERROR",e)
        }

        /**
         * Image and attachment choices both open the same selector window. The allowed source
         * types come from the page.
         */
        override fun chooseImage(id: String,sourceType: List<String>, params: String) {
            showAttachmentsWindow(id,sourceType,params)
        }

        override fun chooseAttachments(id: String,sourceType: List<String>, params: String) {
            showAttachmentsWindow(id,sourceType,params)
        }

        override fun recordAudio(callbackId:String, type: String) {
            // Uses the same "fg" tag as the selector window, so a recorder already open from
            // either place is reused rather than added twice.
            var fragment = supportFragmentManager.findFragmentByTag("fg")

            if(fragment == null){
                fragment = AudioRecordPressFragment.newInstance(callbackId)
                supportFragmentManager.beginTransaction().add(R.id.fg_box,fragment,"fg").addToBackStack(null).show(fragment).commit()
            }
        }

        override fun getImageInfo(id: String, src: String, width: Int, height: Int) {
            runOnUiThread {
                mPresenter.getImageInfo(id, mContext, src, width, height)
            }
        }

        override fun previewImage(id: String, urls: List<String>, thumbs: List<String>, current: String) {
            mPresenter.getPreview(mContext,id,urls,thumbs,current)
        }

        override fun showHikVision(id: String, address: String,port:Int,username:String,password:String) {
            mPresenter.showHikVision(mContext,id,address,port,username,password)
        }

        override fun showHikVisionV2(id: String, orgId: Long) {
            HikPlayV2Activity.actionStart(mContext,orgId)
        }

        /**
         * The result comes back through onActivityResult. callbackIdScan is how the handler knows
         * which page callback the scanned text belongs to, so it must stay set until the result
         * arrives.
         */
        override fun scanCode(id: String) {
            val bundle = Bundle()
            bundle.putString("callback", id)
            startActivityForResult(Intent(mContext, CaptureActivity::class.java), PageActivityResultHandler.REQUEST_CODE_SCAN, bundle)
            mActivityResultHandler.callbackIdScan = id
        }

        override fun uploadFile(id: String, params: JSONObject) {
            mPresenter.upLoad(id,params,ViewCallback())
        }

        override fun saveFile(id:String, path: String) {
            mPresenter.saveFile(id,path)
        }

        override fun downloadFile(id:String, url: String) {
            mPresenter.download(mContext,id,url,ViewCallback())
        }

        override fun getSavedFileList(id: String) {
            mPresenter.getSavedFiles(id)
        }

        override fun removeSavedFile(id: String, url: String) {
            mPresenter.removeSavedFile(id,url)
        }

        override fun unBundleFile(id:String, filePath: String, bundleName: String) {
            mPresenter.unBundleFile(id,filePath,bundleName)
        }

        override fun getBundleList(id: String) {
            mPresenter.getBundleList(id)
        }

        override fun removeBundle(id: String, bundlePath: String) {
            mPresenter.removeBundle(id,bundlePath)
        }

        override fun getFileInfo(id:String, filePath: String, digestAlgorithm: String, isReturnContent: Boolean) {
            mPresenter.getFileInfo(id,filePath, digestAlgorithm, isReturnContent)
        }

        override fun getFileInfoInBundle(id: String, bundlePath: String, filePath: String, digestAlgorithm: String, isReturnContent: Boolean) {
            mPresenter.getFileInfoInBundle(id, bundlePath, filePath, digestAlgorithm, isReturnContent)
        }

        /**
         * Checks happen in this order: a known MIME type from the lowercased extension, then a
         * valid file, then an app that can view it. Example: "Report.PDF" looks up "pdf", which
         * maps to application/pdf. An unknown extension fails with the extension error before the
         * file is checked.
         */
        override fun openDocument(id: String, filePath: String) {
            val file = File(FileHandler.fixUrlToPath(filePath))
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileHandler.getExtensionName(file.name).lowercase())
            if (type == null) {
                triggerWebFail(id, CommonDefine.ERR_MSG_OPENDOCUMENT_FILEEXTEISON, filePath)
                return
            }
            if (!FileHandler.isFileValid(file)) {
                triggerWebFail(id, CommonDefine.ERR_MSG_OPENDOCUMENT_LINK, filePath)
                return
            }
            try {
                // 交给能打开此类文件的应用
                val uri = FileProvider.getUriForFile(mContext, mContext.packageName + ".file.provider", file)
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                // Success is reported as soon as the viewer is started. It does not mean the
                // document was actually displayed.
                triggerWebSuccess(id, null)
            } catch (e: Exception) {
                // 没有能打开的应用,或文件不在应用的文件空间内
                triggerWebFail(id, CommonDefine.ERR_MSG_OPENDOCUMENT_LINK, e.toString())
            }
        }

        /**
         * Copies the file into the public Pictures folder under a name built from its own name and
         * the current time in milliseconds, so repeated saves of the same file do not share a
         * name. An invalid file or a failed copy both give ERR_MSG_SAVE_ALBUM.
         */
        override fun saveImageToPhotosAlbum(id: String, params: JSONObject) {
            val file = File(FileHandler.fixUrlToPath(params.optString("filePath")))
            val album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val name = FileHandler.getExtendedFileName(file.name, System.currentTimeMillis().toString())
            if (!FileHandler.isFileValid(file) || !FileHandler.fileCopy(file, album.path, name)) {
                triggerWebFail(id, CommonDefine.ERR_MSG_SAVE_ALBUM, null)
                return
            }
            // 通知相册扫描新图片
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(album, name))))
            triggerWebSuccess(id, null)
        }

        override fun request(id: String, url: String, method: String, header: JSONObject?, data: String) {
            mPresenter.buildRequest(id, url, method, header, data)
        }

        override fun addUploadTask(id: String, url: String, data: String, attachments: JSONArray) {
            mPresenter.addUploadTask(id, url, data, attachments)
        }

        override fun getUploadTaskList(id: String, taskIds: IntArray) {
            mPresenter.getUploadTaskList(id, taskIds)
        }

        override fun removeUploadTask(id: String, taskId: Int) {
            mPresenter.removeUploadTask(id, taskId)
        }

        override fun stopUploadTask(id: String, taskId: Int) {
            mPresenter.stopUploadTask(id, taskId)
        }

        override fun clearUploadTaskList(id: String) {
            mPresenter.clearUploadTask(id)
        }

        override fun setStorage(id: String, key: String, data: String) {
            mPresenter.setStorage(id, key, data)
        }

        override fun getStorage(id: String, key: String) {
            // The storage commands all get their store from getDBStorage(id) and pass the same
            // callback id on, so the store answers the page itself.
            mPresenter.getDBStorage(id).getDataByKey(id,key)
        }

        override fun getStorageInfo(id: String) {
            mPresenter.getDBStorage(id).getStorageInfo(id)
        }

        override fun removeStorage(id: String, key: String) {
            mPresenter.getDBStorage(id).deleteByKey(id,key)
        }

        override fun clearStorage(id: String) {
            mPresenter.getDBStorage(id).deleteAllInCurrentApp(id)
        }

        override fun checkSession(id: String) {
            mPresenter.checkSession(id)
        }

        override fun getUserInfo(id: String) {
            mPresenter.getUserInfo(id)
        }

        /**
         * The title change is posted to the UI thread, but success is reported right away rather
         * than after the title is shown.
         */
        override fun setTitle(id: String, title: String) {
            runOnUiThread {
                mTitleBar.setTitle(title)
            }
            triggerWebSuccess(id,null)
        }

        override fun signUp(id: String) {
            SignUpActivity.actionStart(mContext,id)
        }

        override fun getLocation(id: String, type: String) {
            mPresenter.getLocation(mContext,id, type)
        }

        /**
         * Applies the new title config and answers with the resulting config plus sizes in
         * density-independent units. statusBarHeight is rounded to the nearest whole number: 80 px
         * at density 3.0 gives 26.67 + 0.5 = 27.17, truncated to 27. navigationBarHeight is always
         * the fixed 55.
         */
        override fun updateTitleConfig(id: String, config: TitlePageConfig) {
            Logger.i(1, "updateTitleConfig:$config")
            mTitleBar.updateConfig(config)
            val statusBarHeight = DifWindowUtils.getStatusBarHeight(mContext)

            val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val outMetrics = DisplayMetrics()
            val display = wm.defaultDisplay
            // If there is no default display, outMetrics keeps the values of a fresh
            // DisplayMetrics instead of the screen's real ones.
            if(display != null){
                display.getRealMetrics(outMetrics)
            }


            val ratio =  outMetrics.density // 平均一个像素对应的密度

            val sizeJson = ResHelper.create()
                    .put("statusBarHeight",(statusBarHeight / ratio + 0.5f).toInt())
                    .put("navigationBarHeight",55)
                    .put("pixelRatio",ratio).JSON()
            val res = ResHelper.create()
                    .put("config", mTitleBar.config.toJSONObject())
                    .put("size", sizeJson)
                    .JSON()
            triggerWebSuccess(id,res)
        }

        override fun getTitleConfig(id: String) {
            triggerWebSuccess(id, mTitleBar.config.toJSON())
        }

        override fun closeBLEConnection(id: String, deviceId: String?) {
            mBlePresenter.closeBLEConnection(id,deviceId)
        }

        override fun createBLEConnection(id: String, deviceId: String?, timeout: Int) {
            mBlePresenter.createBLEConnection(id,deviceId,timeout)
        }

        override fun getBLEDeviceCharacteristics(id: String, deviceId: String?, serviceId: String?) {
            mBlePresenter.getBLEDeviceCharacteristics(id,deviceId,serviceId)
        }

        override fun getBLEDeviceServices(id: String, deviceId: String?) {
            mBlePresenter.getBLEDeviceServices(id,deviceId)
        }

        override fun writeBLECharacteristicValue(id: String, deviceId: String?, serviceId: String?, characteristicId: String?, value: ByteArray?) {
            mBlePresenter.writeBLECharacteristicValue(id,deviceId, serviceId, characteristicId, value)
        }

        override fun readBLECharacteristicValue(id: String, deviceId: String?, serviceId: String?, characteristicId: String?) {
            mBlePresenter.readBLECharacteristicValue(id,deviceId, serviceId, characteristicId)
        }

        override fun notifyBLECharacteristicValueChange(id: String, deviceId: String?, serviceId: String?, characteristicId: String?) {
            mBlePresenter.notifyBLECharacteristicValueChange(id,deviceId, serviceId, characteristicId)
        }

        /**
         * Reverse of openBluetoothAdapter: the broadcast receiver is removed first and the adapter
         * is closed second, the same order as onDestroy.
         */
        override fun closeBluetoothAdapter(id: String) {
            mBlePresenter.unregisterBroadcastReceiver(mContext)
            mBlePresenter.closeBluetoothAdapter(id)
        }

        override fun getBluetoothAdapterState(id: String) {
            mBlePresenter.getBluetoothAdapterState(id)
        }

        override fun getBluetoothDevices(id: String) {
            mBlePresenter.getBluetoothDevices(id)
        }

        override fun getConnectedBluetoothDevices(id: String, services: List<String>) {
            mBlePresenter.getConnectedBluetoothDevices(id,services)
        }

        /**
         * The receiver is registered only after the adapter is opened, so Bluetooth broadcasts are
         * only handled between an open and a close command.
         */
        override fun openBluetoothAdapter(id: String) {
            mBlePresenter.openBluetoothAdapter(id)
            mBlePresenter.registerBroadcastReceiver(mContext)
        }

        override fun startBluetoothDevicesDiscovery(id: String, services: List<String>) {
            mBlePresenter.startBluetoothDevicesDiscovery(id,services)
        }

        override fun stopBluetoothDevicesDiscovery(id: String) {
            mBlePresenter.stopBluetoothDevicesDiscovery(id)
        }

        override fun getNetworkType(id: String) {
            val type = NetworkUtils.getNetworkType(mContext)
            triggerWebSuccess(id, ResHelper.create().put("result",type).JSON())
        }

        /**
         * finish() does not stop this method, so the success callback is still queued for the
         * page.
         */
        override fun closePage(id: String) {
            finish()
            triggerWebSuccess(id,null)
        }

        override fun openApp(id: String, appId: String?) {
            mPageCheckPresenter.checkAppToOpen(mContext, id, appId)
        }

        override fun replacePage(id: String, url: String?) {
            mPageCheckPresenter.checkReplaceUrl(id,url)
        }

        /**
         * Success is reported right after the orientation request, before the rotation and title
         * bar changes have happened.
         */
        override fun rotateView(id: String, showStatusBar: Boolean) {
            setScreenLandscape(showStatusBar)
            triggerWebSuccess(id,null)
        }

        override fun resetView(id: String) {
            setScreenPortrait()
            triggerWebSuccess(id,null)
        }

        override fun getClipboardData(id: String) {
            mPresenter.getClipboardData(id,mContext)
        }

        override fun setClipboardData(id: String, text: String?) {
            mPresenter.setDataToClipboard(id, mContext, text)
        }

        /**
         * Loading indicators go into progress_box, the same container that going back clears. Both
         * show and hide are posted to the UI thread.
         */
        override fun showLoading(id: String, text: String?, mask: Boolean) {
            runOnUiThread {
                mPopupHelper.showLoading(id, findViewById(R.id.progress_box), layoutInflater, text, mask)
            }
        }

        override fun hideLoading(id: String) {
            runOnUiThread {
                mPopupHelper.hideLoading(id, findViewById(R.id.progress_box))
            }
        }

        override fun showActionSheet(id: String, cancelButton: String?, title: String?, itemList: List<String>) {
            mPopupHelper.showActionSheet(id,cancelButton, title, itemList)
        }

        override fun showAlert(id: String, message: String?, title: String?, buttonName: String?) {
            // A null message is passed on as an empty string, while a null title or button name is
            // passed on unchanged.
            mPopupHelper.showAlert(id,message?:"",title,buttonName)
        }

        override fun showModal(id: String, title: String?, content: String?, cancelText: String?, confirmText: String?) {
            mPopupHelper.showModal(id,title, content, cancelText, confirmText)
        }

        override fun showToast(id: String, icon: String?, text: String, duration: Int) {
            mPopupHelper.showToast(id,icon,text,duration)
        }

    }

    /**
     * Only the group list is used. Its unread counts are summed into the title bar badge. Example:
     * groups with 2 and 5 unread give a badge of 7, and a null list gives 0. The other callbacks
     * are not used by this screen.
     */
    private inner class NotifyViewCallback: NotifyPresenter.ViewCallback{
        override fun onGroupGet(data: List<NotifyGroupBean>?) {
            var unreadCount = 0
            data?.forEach{
                unreadCount += it.mUnreadCount
            }
            mTitleBar.setBadge(unreadCount)
        }
        override fun onCachedGroupGet(data: List<NotifyGroupBean>) {}
        override fun onCachedNotifyListGet(data: List<NotifyBean>) {}
        override fun onCachedNotifyListUpdate(data: List<NotifyBean>) {}
        override fun onNotifyListGet(data: List<NotifyBean>) {}
        override fun onLoadMoreNotifyList(data: List<NotifyBean>, isSuccess: Boolean) {}
        override fun onFinishRefresh() {}
        override fun onFinishLoadMore() {}
        override fun onSetLoadMoreFinish(isFinish: Boolean) {}

    }

    /**
     * Collects the results of the check, page, upload and download presenters. The open sequence
     * continues here: onTenantChecked, onUrlValidate, onWebCheckSuccess, then loadWeb. Every other
     * result is passed to the page through the triggerWeb* helpers.
     */
    inner class ViewCallback: PageCheckPresenter.PageCheckViewCallback,
            PageViewCallbackKt, UploadHandler.OnUploadListener, PagePresenter.DownloadListener {
        val activity get() = this@PageActivity
        /**
         * Only when both the switch and the app fetch succeed does the sequence continue, running
         * checkUrl again with the same tenant. On either failure a toast is shown and the page
         * stays open without loading.
         */
        override fun onTenantChecked(isSuccess: Boolean,isGetApps: Boolean) {
            LogGo("checkout tenant callback","isSuccess:$isSuccess","isGetApps:$isGetApps")
            if(!isSuccess){
                toastGo("切换租户失败,请稍后重试")
            }else if(!isGetApps){
                toastGo("获取应用信息失败,请稍后重试")
            }else{
                mPageCheckPresenter.checkUrl(mContext,mUrl,mTenantIdToChange)
            }
        }

        override fun onWebCheckSuccess() {
            LogGo("onWebCheckSuccess").save()
            Logger.i(1, "webCheck success")
            // The page is loaded only after the login handshake succeeds. On failure no page
            // exists yet to hold a callback, so the failure is sent with an empty callback id.
            HandShakeHandler.getInstance().handShakeWithLogin(object : HandShakeHandler.shakeResultCallback() {
                override fun onSuccess() {
                    LogGo("handshake success").save()
                    Logger.i(1, "HandShake Success")
                    loadWeb(mUrl!!)
                }

                override fun onCheckFailed(isOffLine: Boolean, isNeedLogin: Boolean) {
                    LogGo("handshake failed","isOffLine:$isOffLine","isNeedLogin:$isNeedLogin").save()
                    this@ViewCallback.triggerFail("", "鉴权信息获取失败", null)
                }
            })
        }

        override fun onWebCheckFailed() {
            LogGo("onWebCheckFailed").save()
            toastGo("打开应用失败,网络错误")
        }

        /**
         * Stores the URL returned by validation. If no app is set, either from the extra or from
         * this check, it is set to "default" so a current app always exists before checkWeb runs.
         */
        override fun onUrlValidate(url: String, appId: String?, ssoUrl: String?) {
            Logger.i(1, "urlValidate",url,appId,ssoUrl)
            LogGo("onUrlValidate,url:$url,appId:$appId,ssoUrl:$ssoUrl").save()
            mUrl = url
            if(appId != null){
                AppSettingManager.getInstance().setCurrentApp(appId)
            }
            if(AppSettingManager.getInstance().currentApp == null){
                AppSettingManager.getInstance().setCurrentApp("default")
            }
            // A null ssoUrl keeps the one the page was opened with.
            if(ssoUrl != null){
                mSSOUrl = ssoUrl
            }
            mPageCheckPresenter.checkWeb(mSSOUrl)
        }

        override fun onUrlCheckFailure(url: String, msg: String) {
            LogGo("onUrlInValidate,url:$url,msg:$msg").save()
            // The URL is stored even on failure, so a later tenant check or load uses this
            // address.
            mUrl = url
            toastGo("URL验证失败,$msg")
        }

        override fun triggerSuccess(callbackId: String, res: JSONObject) {
            triggerWebSuccess(callbackId,res)
        }

        override fun triggerSuccess(callbackId: String, resStr: String?) {
            triggerWebSuccess(callbackId,resStr)
        }

        override fun triggerFail(callbackId: String, errorKey: String?, errorDetail: String?) {
            triggerWebFail(callbackId,errorKey,errorDetail)
        }

        override fun triggerFail(callbackId: String, callbackBean: WebCallbackBean?) {
            triggerWebFail(callbackId,callbackBean)
        }

        override fun onBoxingResultCompressed(callbackId: String, medias: List<BaseMedia>) {
            val mediaJson = mPresenter.mediasToJSON(medias)
            triggerWebSuccess(callbackId,mediaJson)
        }

        override fun triggerEvent(cmdName: String, msg: String) {
            runOnUiThread {
                mWebView.triggerEvent(cmdName, msg)
            }
        }




        override fun onUploadSuccess(callbackId: String, savedKeyJSON: String) {
            triggerWebSuccess(callbackId,savedKeyJSON)
        }

        override fun onDownloadSuccess(id: String,res: String) {
            triggerWebSuccess(id,res)
        }

        override fun onDownLoadFailed(id: String, errorCode: String, errorDetails: String) {
            triggerWebFail(id, errorCode, errorDetails)
        }

        /**
         * Download progress goes through EventHanlder, while upload progress (inProgress) is
         * passed straight to the WebView.
         */
        override fun inDownloadProgress(id: String, progress: Float, total: Long) {
            EventHanlder.callbackProgress(id, progress, total)
        }
        override fun inProgress(id: String, progress: Float, total: Long) {
            mWebView.triggerProgress(id,progress,total)
        }

        override fun onUploadFailed(callbackId: String, errorCode: String, errorTail: String) {
            triggerWebFail(callbackId, errorCode, errorTail)
        }

        /**
         * 加载web应用
         */
        override fun onReplaceUrlChecked(callbackId: String, url: String) {
            triggerWebSuccess(callbackId,null)
            runOnUiThread {
                loadWeb(url)
            }
        }

        override fun onReplaceUrlCheckFailure(id: String?, msg: String?) {
            // A null id is turned into an empty callback id so that the failure is still sent.
            triggerWebFail(id?:"",msg,null)
        }

        override fun onAppCheckFailure(id: String, msg: String?) {
            triggerWebFail(id, "ERR_COMMAND_INVOKE", msg?: "没有找到应用")
        }

        /**
         * Opens the checked app in a new PageActivity on top of this one. The app's name becomes
         * the fixed title, and its own url, id and SSO address are passed along.
         */
        override fun onAppCheckede(id: String, appsBean: AppsBean) {
            triggerWebSuccess(id,null)

            with(appsBean){
                actionStart(mContext, this, url, mId, mSsoUrl)
            }
        }




    }

    companion object {
        /**
         * Optional extras are added only when they carry meaning. An empty ssoUrl is left out, so
         * the receiving page's mSSOUrl stays null. A tenantId of 0 or below is left out, so the
         * page reads -1 and does not switch tenants. Without a bean name, no title is set and the
         * page's document title is shown.
         */
        fun actionStart(context: Context, appsBean: AppsBean?, url: String, appId: String, ssoUrl: String?, tenantId: Int = -1){
            val intent = Intent(context, PageActivity::class.java)
            if(!ssoUrl.isNullOrEmpty()) {
                intent.putExtra("ssoUrl", ssoUrl)
            }
            if(tenantId > 0){
                intent.putExtra("tenantId",tenantId)
            }
            appsBean?.name?.let {
                intent.putExtra("title", it)
            }
            intent.putExtra("url", url)
            intent.putExtra("appId", appId)
            context.startActivity(intent)
        }

        @JvmOverloads
        fun actionStartNotify(context: Context, notifyExtraBean: NotifyExtraBean, flag: Int = 0) {
            val intent = Intent(context, PageActivity::class.java)
            intent.apply {
                if(flag != 0) addFlags(flag)
                if (notifyExtraBean.mTenantId > 0) {
                    putExtra("tenantId", notifyExtraBean.mTenantId)
                }
                intent.putExtra("url", notifyExtraBean.mUrl)
            }

            context.startActivity(intent)
        }
    }
}
