package com.dravibex.iwop.utils

import android.content.Context
import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * The call forms take varargs, so they don't clash on the JVM with the extension forms above.
 */
fun gone(vararg views: View?) {
    views.forEach { it?.gone() }
}

fun visible(vararg views: View?) {
    views.forEach { it?.visible() }
}

fun inVisible(vararg views: View?) {
    views.forEach { it?.visibility = View.INVISIBLE }
}

fun dp2px(context: Context, dp: Float): Int = context.dp2px(dp)

fun toast(context: Context, text: CharSequence, duration: Int) = context.toast(text, duration)
