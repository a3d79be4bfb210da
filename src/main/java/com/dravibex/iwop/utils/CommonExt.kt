/*
 * Context extensions that show a toast from text or a string resource and convert sizes between dp
 * or sp and pixels using the display's density.
 */
package com.dravibex.iwop.utils

import android.content.Context
import android.widget.Toast

fun Context.toast(text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, text, duration).show()
}

fun Context.toast(resId: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, resId, duration).show()
}

/**
 * 根据手机的分辨率从 dp(dip)的单位 转成为 px
 */
fun Context.dp2px(dpValue: Float): Int {
    val scale: Float = this.getResources().displayMetrics.density
    // Adding 0.5 before truncation rounds positive values to the nearest pixel: 10 dp at density
    // 2.75 gives 27.5 + 0.5 = 28.
    return (dpValue * scale + 0.5f).toInt()

}

/**
 * 根据手机的分辨率从 px 转成为 dp(dip)
 */
fun Context.px2dp(pxValue: Float): Int {
    var scale: Float = this.getResources().displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
}

/**
 * 根据手机的分辨率从 sp 转成为 px
 */
fun Context.sp2px(spValue: Float): Int {
    // scaledDensity also includes the user's font scale, so sp results follow the font size
    // setting.
    return (spValue * this.getResources().displayMetrics.scaledDensity + 0.5f).toInt()
}

/**
 * 根据手机的分辨率从 px 转成为 sp
 */
fun Context.px2sp(pxValue: Float): Int {
    return (pxValue / getResources().displayMetrics.scaledDensity + 0.5f).toInt();
}
