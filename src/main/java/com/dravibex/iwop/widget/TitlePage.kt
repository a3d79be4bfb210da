/*
 * A title bar view that inflates its layout and routes back, close, notify and title double clicks
 * to one OnNavigationBtnClickListener. It redraws itself from a shared TitlePageConfig.
 * updateConfig and updateColorAndTitle merge new values into that config, then post the redraw to
 * the view's message queue. invalidateByConfig applies the title, style, foreground mode,
 * background and button set in that order; the style step reports the bar height through
 * OnNavigationStatusChangeListener, and hide reports 0 the same way. setFit grows the bar by the
 * status bar height and keeps the earlier height so it can restore it.
 */
package com.dravibex.iwop.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v4.widget.ImageViewCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.StateSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.generallibrary.utils.DifWindowUtils
import com.generallibrary.utils.Logger
import com.dravibex.iwop.R
import com.dravibex.iwop.utils.gone
import com.dravibex.iwop.utils.inVisible
import com.dravibex.iwop.utils.visible

class TitlePage(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var config = TitlePageConfig()

    /**
     * Height saved by setFit(true) before it adds the status bar height; setFit(false) restores
     * it. It stays 0 until a fit happens.
     */
    private var mOriginHeight: Int = 0
    //default is light style
    private val mViewBottomLine: View
    private val mIvBack: ImageView
    private val mIvClose: ImageView
    private val mFlayoutNotifyItem: View
    private val mTvBadge: TextView
    private val mTvTitle: TextView
    /**
     * White in the enabled state and every other state. Whether it is applied to mIvBack is the
     * only record of which mode is active.
     */
    private val mDarkTint: ColorStateList

    /**
     * A null tint means light mode and any tint means dark mode. setLightMode and setDarkMode use
     * this to skip work when the bar is already in the requested mode.
     */
    private fun isDarkTinted(): Boolean = mIvBack.imageTintList != null

    private var mClickCheck: View.OnClickListener? = null

    //callbacks
    private var mNavigationClickListener: OnNavigationBtnClickListener? = null
    private var mOnNavigationStatusChangeListener: OnNavigationStatusChangeListener? = null

    fun setTitle(title: String = "") {
        mTvTitle.text = title
        config.mTitle = title
    }

    /**
     * Zero or negative counts hide the badge but still set its text. For example, -3 writes "-3"
     * into a gone view.
     */
    fun setBadge(badge: Int) {
        mTvBadge.text = badge.toString()
        mTvBadge.visibility = if (badge <= 0) View.GONE else View.VISIBLE
    }

    init {
        // Runs before setBgColor below, because setBgColor reads config.mStyle.
        config.init()
        LayoutInflater.from(context).inflate(R.layout.layout_title_page, this)
        if (layoutParams != null) {
            Logger.i(1, "height:${layoutParams.height}")
        } else {
            Logger.i(1, "layoutParams null")
        }
        mViewBottomLine = findViewById(R.id.view_title_bottom_line)
        mIvBack = findViewById(R.id.f_layout_back)
        mIvBack.setOnClickListener {
            mNavigationClickListener?.onBackClick(it)
        }
        mIvClose = findViewById(R.id.iv_close)
        mIvClose.setOnClickListener {
            mNavigationClickListener?.onCloseClick(it)
        }
        mFlayoutNotifyItem = findViewById(R.id.f_layout_title_item)
        mFlayoutNotifyItem.setOnClickListener {
            mNavigationClickListener?.onNotifyClick(it)
        }
        mTvBadge = findViewById(R.id.tv_notify_badge)
        mTvTitle = findViewById(R.id.tv_title_bar_title)
        setBgColor(Color.WHITE)
        mDarkTint = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled), StateSet.WILD_CARD), intArrayOf(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")))
        // No tint is set yet, so this call changes nothing and the layout's own icons stand as the
        // light style.
        setLightMode()
        // two clicks within 400 ms count as a double click on the title
        var time = 0L
        mTvTitle.setOnClickListener {
            val cur = System.currentTimeMillis()
            // After a double click, time resets to 0, so a third quick click starts a new pair.
            // Clicks at 1000 and 1300 fire the callback; a click at 1500 only stores 1500.
            if (cur - time < 400) {
                Logger.i(1, "click!!")
                time = 0L
                mNavigationClickListener?.onTitleDoubleClick(it)
            } else {
                time = cur
            }
        }
    }

    fun hide() {
        gone(this)
        // Reports height 0 so listeners can take back the area. show reports no height itself; a
        // height is reported only when the style step in invalidateByConfig matches.
        mOnNavigationStatusChangeListener?.onAreaHeightChange(this, 0)
    }

    fun show() {
        visible(this)
        invalidateByConfig()
    }

    fun updateConfig(config: TitlePageConfig) {
        this.config.overrideBy(config)
        // Posted, so the views update on a later pass of the message queue, not during this call.
        post { invalidateByConfig() }
    }

    fun updateColorAndTitle(title: String?, bgColor: String?) {
        if (config.mTitle != title) {
            config.mTitle = config.overrideParam(config.mTitle, title ?: "")
            post { setTitle(config.mTitle) }
        }
        // "ab12cd" becomes "#ab12cd" and "#ab12cd" stays as it is. A null value keeps the current
        // config.mBackgroundColor as the candidate.
        val bg = if (bgColor != null && !bgColor.startsWith("#")) {
            "#$bgColor"
        } else {
            bgColor ?: config.mBackgroundColor
        }
        // Compares against the raw argument, not the '#'-prefixed one.
        if (config.mBackgroundColor != bgColor) {
            // A candidate that cannot be parsed is not stored; the current colour stays.
            config.setBgColor(bg)
            if (!TextUtils.isEmpty(config.mBackgroundColor)) {
                // Falls back to white if the stored string still fails to parse.
                val color = try { Color.parseColor(config.mBackgroundColor) } catch (e: Exception) { Color.WHITE }
                post { setBgColor(color) }
            }
        }
    }

    private fun invalidateByConfig() {
        setTitle(config.mTitle)
        // Any other style leaves the background and bottom line alone and reports no height.
        when (config.mStyle) {
            "default" -> setTransMode(false)
            "translate" -> setTransMode(true)
        }

        // Any foreground value other than "white" or "black" keeps the current mode.
        if (config.mForegroundColor == "white") {
            setDarkMode()
        }
        if (config.mForegroundColor == "black") {
            setLightMode()
        }
        // An empty colour keeps the current background. Under "translate", setBgColor still draws
        // transparent.
        if (!TextUtils.isEmpty(config.mBackgroundColor)) {
            setBgColor(Color.parseColor(config.mBackgroundColor))
        }
        // Unknown button styles show every button, the same as "default".
        when (config.mButtonStyle) {
            "default" -> showAllBtn()
            "empty" -> hideAllBtn()
            "noBack" -> hideBackBtn()
            else -> showAllBtn()
        }
    }

    private fun disableBottomLine() {
        gone(mViewBottomLine)
    }

    private fun setLightMode() {
        if (isDarkTinted()) {
            ImageViewCompat.setImageTintList(mIvBack, null)
            mIvClose.setImageResource(R.drawable.shape_page_close_dark)
            mTvTitle.setTextColor(Color.parseColor("#373737"))
            mFlayoutNotifyItem.findViewById<ImageView>(R.id.iv_notify).setImageResource(R.drawable.ic_notify_dark)
        }
    }

    private fun setDarkMode() {
        if (!isDarkTinted()) {
            ImageViewCompat.setImageTintList(mIvBack, mDarkTint)
            mIvClose.setImageResource(R.drawable.shape_page_close_light)
            mTvTitle.setTextColor(Color.WHITE)
            mFlayoutNotifyItem.findViewById<ImageView>(R.id.iv_notify).setImageResource(R.drawable.ic_notify_light)
        }
    }

    /**
     * Transparent mode reports 0. Otherwise it reports layoutParams.height, or 0 while the bar is
     * gone. A wrap_content or match_parent height comes through as Android's negative constant.
     */
    private fun setTransMode(trans: Boolean): Int {
        val height: Int
        if (trans) {
            height = 0
            setBgColor(Color.TRANSPARENT)
            disableBottomLine()
        } else {
            setBgColor(Color.parseColor(config.mBackgroundColor))
            visible(mViewBottomLine)
            height = if (visibility != View.GONE) layoutParams.height else 0
        }
        mOnNavigationStatusChangeListener?.onAreaHeightChange(this, height)
        return height
    }

    /**
     * "translate" overrides any colour passed in, so a transparent bar stays transparent until
     * mStyle changes.
     */
    private fun setBgColor(color: Int) {
        if (config.mStyle == "translate") {
            super.setBackgroundColor(Color.TRANSPARENT)
        } else {
            super.setBackgroundColor(color)
        }
    }

    private fun showAllBtn() {
        visible(mIvBack)
        visible(mIvClose)
        visible(mFlayoutNotifyItem)
    }

    private fun hideBackBtn() {
        inVisible(mIvBack)
        visible(mIvClose)
        visible(mFlayoutNotifyItem)
    }

    private fun hideAllBtn() {
        inVisible(mIvBack)
        inVisible(mIvClose)
        inVisible(mFlayoutNotifyItem)
    }

    /**
     * Public, so callers can remove the notify item even when the button style would show it.
     */
    fun hideNotifyBtn() {
        gone(mFlayoutNotifyItem)
    }

    fun setOnNavigationBtnClickListener(listener: OnNavigationBtnClickListener) {
        mNavigationClickListener = listener
    }

    fun setOnStatusChangeListener(listener: OnNavigationStatusChangeListener) {
        mOnNavigationStatusChangeListener = listener
    }

    /**
     * Extends the height and top padding by the status bar height, or restores the original height.
     */
    fun setFit(isFit: Boolean) {
        // Top padding serves as the fitted flag, so repeated calls do not add the height twice.
        // With a 48px bar and a 24px status bar, setFit(true) gives height 72 and padding 24, and
        // setFit(false) restores 48 with no padding.
        val h = DifWindowUtils.getStatusBarHeight(context.applicationContext)
        val lp = layoutParams
        if (isFit) {
            if (paddingTop == 0) {
                mOriginHeight = lp.height
                lp.height += h
                layoutParams = lp
                setPadding(0, h, 0, 0)
            }
        } else {
            if (paddingTop != 0) {
                lp.height = mOriginHeight
                layoutParams = lp
                setPadding(0, 0, 0, 0)
            }
        }
    }

    /**
     * Called with the bar's current height after hide and after each style change.
     */
    interface OnNavigationStatusChangeListener {
        fun onAreaHeightChange(v: View, height: Int)
    }

    /**
     * Each button's click is forwarded here; the title forwards only a double click within 400 ms.
     */
    interface OnNavigationBtnClickListener {
        fun onTitleDoubleClick(v: View)
        fun onBackClick(v: View)
        fun onCloseClick(v: View)
        fun onNotifyClick(v: View)
    }
}
