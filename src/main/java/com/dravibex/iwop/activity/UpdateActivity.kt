package com.dravibex.iwop.activity

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.dravibex.iwop.R
import com.dravibex.iwop.presenter.UpdatePresenter
import com.dravibex.iwop.utils.gone
import com.dravibex.iwop.utils.toast
import com.dravibex.iwop.utils.visible
import java.io.File

/**
 * 更新
 */
class UpdateActivity : AppBaseActivity() {
    /**
     * Main action button; its label and what a tap does both follow mState, so the `when` blocks
     * in checkState and ClickBtnGo must be kept in step.
     */
    private lateinit var mBtnGo: Button
    private lateinit var mTvUpContent: TextView
    private lateinit var mTvUpTitle: TextView
    /**
     * Downloaded package, set by onDownloaded and cleared to null on download failure or cancel;
     * ClickBtnGo checks that it still exists before installing.
     */
    private var mFile: File? = null
    /**
     * Stored with mUrl in onNeedUpdate and passed back to goUpdate whenever the user starts or
     * retries a download.
     */
    private var mMarketPkg: String? = null

    private lateinit var mPresenter: UpdatePresenter
    private lateinit var mPrg: ProgressBar

    private var mUrl: String? = null
    /**
     * Holds one of the STATE_ constants from the companion object; each change in this class is
     * followed by checkState, so the button and progress bar match it.
     */
    var mState = 0


    override fun initVar() {
        // The ViewCallback instance is how the presenter reports check and download results back
        // into this activity's state.
        mPresenter = UpdatePresenter.create(mContext, ViewCallback())
        mState = STATE_CHECKING
    }

    override fun initView() {
        setSystemBarTranslucent(false, false, false, 0)
        setContentView(R.layout.activity_update)
        val titleBar = initTitleSecondary("检查更新")
        titleBar.setFit(true)
        titleBar.disableBg()
        val ver = "当前版本:1.4.1"
        findViewById<TextView?>(R.id.tv_current_version)
            ?.text = ver
        mTvUpTitle = findViewById(R.id.tv_new_v_title)
        mTvUpContent = findViewById(R.id.tv_new_v_content)
        mPrg = findViewById(R.id.progress)
        mBtnGo = findViewById(R.id.btn_state_go)
        mBtnGo.setOnClickListener(ClickBtnGo())
        findViewById<View>(R.id.btn_web_update).setOnClickListener(ClickBtnGoWeb())
        setDarkNavigationIcon(
            true,
            ContextCompat.getColor(mContext, R.color.colorTitleBg)
        )
        // Must run after the findViewById lookups above, because setupStateViews writes to the
        // lateinit mPrg and mBtnGo and would throw if they were not yet assigned.
        checkState()
    }

    override fun initListener() {
    }

    override fun loadData() {
        mPresenter.checkUpdate()
    }

    /**
     * Maps mState to button text and progress bar visibility; an mState outside the seven
     * constants matches no branch and leaves the views as they were.
     */
    internal fun checkState() {
        when (mState) {
            STATE_CHECKING -> {
                setupStateViews(null, "正在检查新版本...", "检查")
            }
            STATE_GOT_NEW -> {
                setupStateViews(null, "", "立即更新")
            }
            STATE_NO_NEW -> {
                setupStateViews(null, "", "重新检查")
            }
            STATE_CHECK_FAIL -> {
                setupStateViews(null, "检查新版本失败,请重试", "重新检查")
            }
            STATE_DOWNLOADING -> {
                setupStateViews(mPrg, "", "取消")
            }
            STATE_DOWNLOAD_FAIL -> {
                setupStateViews(null, "下载安装包失败,请重试", "重新下载")
            }
            STATE_DOWNLOADED -> {
                // Passing mPrg here keeps the progress bar shown after the download finishes, just
                // as while downloading.
                setupStateViews(mPrg, "", "安装")
            }
        }
    }

    private fun setupStateViews(view: View?, msg: String, btnText: String) {
        // Reference comparison: only passing mPrg itself shows the bar, while null or any other
        // view hides it.
        if (view === mPrg) {
            visible(view)
        } else {
            gone(mPrg)
        }
        mBtnGo.text = btnText
    }

    override fun handleMessage(msg: Message) {
    }

    private inner class ClickBtnGoWeb : View.OnClickListener {
        override fun onClick(v: View) {
            mPresenter.goWebUpdate()
        }
    }

    private inner class ClickBtnGo : View.OnClickListener {
        override fun onClick(v: View) {
            // The same state drives the action: the three check-related states all restart the
            // check and show a dialog, which onNeedUpdate or onNoNeedUpdate later closes.
            when (mState) {
                STATE_CHECKING -> {
                    mPresenter.checkUpdate()
                    showProgressDialog("检查新版本")
                }
                STATE_GOT_NEW -> mPresenter.goUpdate(mUrl, mMarketPkg)
                STATE_NO_NEW -> {
                    mPresenter.checkUpdate()
                    showProgressDialog("检查新版本")
                }
                STATE_CHECK_FAIL -> {
                    mPresenter.checkUpdate()
                    showProgressDialog("检查新版本")
                }
                STATE_DOWNLOADING -> mPresenter.cancel()
                STATE_DOWNLOAD_FAIL -> mPresenter.goUpdate(mUrl, mMarketPkg)
                STATE_DOWNLOADED -> {
                    // If the file is missing, the state falls back to STATE_GOT_NEW, so the next
                    // tap calls goUpdate again with the stored URL and market package.
                    if (mFile == null || !mFile!!.exists()) {
                        toastGo("安装包损坏或不存在,请重新下载")
                        mState = STATE_GOT_NEW
                        checkState()
                        return
                    }
                    mPresenter.installApk(mFile)
                }
            }
        }
    }


    private inner class DownloadCancelTask : Runnable {
        override fun run() {
            // Cancelling returns to STATE_NO_NEW, so the button reads "重新检查" and a tap starts a
            // new check rather than a download.
            mState = STATE_NO_NEW
            checkState()
            toast("下载已取消")
        }
    }

    inner class ViewCallback : UpdatePresenter.UpdateViewCallback {
        override fun onChecking() {
            mState = STATE_CHECKING
            checkState()
        }


        override fun onNeedUpdate(
            url: String?,
            version: String?,
            msg: String?,
            marketPackage: String?
        ) {
            if (version != null) {
                mTvUpTitle.setText(
                    "发现新版本: $version"
                )
            }
            // A null message clears the content text instead of leaving the previous text in
            // place.
            mTvUpContent.text = if (msg != null) msg else ""
            mState = STATE_GOT_NEW
            mUrl = url
            mMarketPkg = marketPackage
            closeProgressDialog()
            checkState()
        }

        override fun onNoNeedUpdate() {
            closeProgressDialog()
            mState = STATE_NO_NEW
            checkState()
            mTvUpTitle.setText("当前版本为最新")
            mTvUpContent.text = null
        }


        override fun onProgressUpdate(progress: Float) {
            // The first progress report switches into STATE_DOWNLOADING; later ones only move the
            // bar, so the views are not rebuilt on every tick.
            if (mState != STATE_DOWNLOADING) {
                mState = STATE_DOWNLOADING
                checkState()
            }
            // Scales the fraction to the bar's value, e.g. 0.42 becomes 42; toInt truncates, so
            // 0.999 gives 99.
            mPrg.progress = (100 * progress).toInt()
        }

        override fun onDownloaded(file: File) {
            mFile = file
            mState = STATE_DOWNLOADED
            checkState()
            // Installation starts right away; the state stays STATE_DOWNLOADED, so a later tap on
            // the button calls installApk again with mFile.
            mPresenter.installApk(file)
        }

        override fun onDownloadFailed() {
            mFile = null
            mState = STATE_DOWNLOAD_FAIL
            toast("下载安装包失败,请重试")
            checkState()
        }

        override fun onDownloadCancel() {
            mFile = null
            // The state reset runs through mHandler after a 100 ms delay rather than immediately.
            mHandler.postDelayed(DownloadCancelTask(), 100)
        }
    }

    companion object {
        /**
         * States are consecutive integers from 1 to 7, each defined from the previous one, so
         * inserting a state shifts the values of all states after it.
         */
        const val STATE_CHECKING = 1
        const val STATE_GOT_NEW = STATE_CHECKING + 1
        const val STATE_NO_NEW = STATE_GOT_NEW + 1
        const val STATE_CHECK_FAIL = STATE_NO_NEW + 1
        const val STATE_DOWNLOADING = STATE_CHECK_FAIL + 1
        const val STATE_DOWNLOAD_FAIL = STATE_DOWNLOADING + 1
        const val STATE_DOWNLOADED = STATE_DOWNLOAD_FAIL + 1
        fun actionStart(context: Activity) {
            val intent = Intent(context, UpdateActivity::class.java)
            context.startActivity(intent)
        }
    }
}
