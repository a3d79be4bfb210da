/*
 * Shows a bottom-sheet menu inside a full-screen popup and reports one choice back through the
 * constructor's lambda. setItems rebuilds the sheet's rows, and show opens the popup and then
 * expands the sheet through its BottomSheetBehavior. Closing either collapses the sheet, which
 * onStateChanged turns into a dismiss, or dismisses the popup directly. mSelectedIndex is the
 * shared state: show resets it to -1, an item tap overwrites it, and the dismiss listener reads
 * it, so a sheet closed without a tap reports -1.
 */
package com.dravibex.iwop.widget

import android.content.Context
import android.graphics.Color
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import com.dravibex.iwop.R
import com.dravibex.iwop.utils.dp2px

/**
 * Full-window popup whose bottom sheet lives in mBox. The listener gets the tapped item's index,
 * or -1 when the sheet is closed by cancel, the backdrop or the back key.
 */
class ActionSheetWindow(mContext: Context, private var mListener: (index: Int) -> Unit) : PopupWindow(mContext) {
    private val content: View
    private val mBox: ViewGroup
    private val mBlackWall: View
    private val mBehavior: BottomSheetBehavior<*>
    private val mViewCancel: TextView
    /**
     * Index reported on dismiss; it stays -1 unless an item row is tapped between show and
     * dismiss.
     */
    private var mSelectedIndex = -1

    init {
        setBackgroundDrawable(null)
        isTouchable = true
        isFocusable = true
        height = WindowManager.LayoutParams.MATCH_PARENT
        width = WindowManager.LayoutParams.MATCH_PARENT

        content = LayoutInflater.from(mContext).inflate(R.layout.layout_img_sel_window, null)
        contentView = content
        mBox = content.findViewById(R.id.l_layout_box)
        mBlackWall = content.findViewById(R.id.view_black_wall)
        mBlackWall.setOnClickListener {
            hideBottomSheet()
        }
        mBehavior = BottomSheetBehavior.from(mBox)
        mBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so the backdrop fades
                // in as the sheet rises.
                mBlackWall.alpha = slideOffset
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Cancel, backdrop and item taps all collapse the sheet, so the popup is dismissed
                // here; the back key dismisses it directly. Either way the dismiss listener fires
                // once with the stored index.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dismiss()
                }
            }
        })
        setOnDismissListener { mListener.invoke(mSelectedIndex) }
        mViewCancel = content.findViewById(R.id.tv_cmd_cancel)
        mViewCancel.setOnClickListener {
            hideBottomSheet()
        }
    }

    /**
     * 设置 item 参数
     *
     * @param items       文本项
     * @param cancelText  取消按钮文本！
     */
    fun setItems(title:String? ,items: Array<String>, cancelText: String) {
        // Clears rows from an earlier call; this also detaches mViewCancel, which is re-added at
        // the end so it stays last.
        mBox.removeAllViews()
        if (!title.isNullOrEmpty()) {
            val titleView = TextView(content.context)
            titleView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            titleView.textSize = 15f
            titleView.setTextColor(ContextCompat.getColor(content.context, R.color.text_secondary))
            titleView.text = title
            val p = dp2px(content.context, 16f)
            titleView.setPadding(p,p,p,p)
            titleView.setOnClickListener{
                //啥也不做，只由于拦截界面点击穿透
            }
            mBox.removeAllViews()
            mBox.addView(titleView)
        }

        // At most six rows are built: with eight items only indices 0 to 5 appear, and taps report
        // those indices.
        for (index in 0 until Math.min(items.size, 6)) {
            val item = LayoutInflater.from(content.context).inflate(R.layout.item_img_selecte_window_item, mBox, false)
            val view = item.findViewById<TextView>(R.id.tv_cmd_item)
            view.text = items[index]
            // The tag carries the row's index for the click handler; a tag that is not an Int
            // falls back to -1.
            item.setTag(index)
            item.setOnClickListener {
                mSelectedIndex = it.tag as? Int ?: -1
                hideBottomSheet()
            }
            mBox.addView(item)
        }

        val divider = createDivider()
        mBox.addView(divider)
        mViewCancel.text = cancelText
        // Resulting order in mBox: optional title, item rows, a 5 dp divider, then the cancel
        // view.
        mBox.addView(mViewCancel)
    }

    private fun createDivider(): View {
        val view = View(content.context)
        val height = dp2px(content.context, 5F)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        view.setBackgroundColor(Color.parseColor("#F5F5F5"))
        return view
    }

    fun show() {
        showAtLocation(mBlackWall, Gravity.TOP, 0, 0)
        // Reset after showing so a reused window does not report the previous choice.
        mSelectedIndex = -1
        //布局尚未完成时延迟展开
        val delayTime: Long = if (mBlackWall.height <= 0) (100) else (0)

        // Example: before the first layout mBlackWall.height is 0, so expansion runs after 100 ms;
        // on a later show it is queued with no delay.
        content.postDelayed(Runnable { this.showUp() }, delayTime)
    }

    private fun showUp() {
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED//展开
    }

    private fun hideBottomSheet() {
        // Collapsing rather than dismissing lets the sheet animate down before onStateChanged
        // dismisses the popup.
        mBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }


}
