/*
 * Draws four white L-shaped corner marks, one at each corner of the drawable's bounds, framing a
 * scan area; each mark is two filled 40-by-4 rectangles that meet at the corner point.
 */
package com.dravibex.zxing_library.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.support.annotation.IntRange
import com.dravibex.zxing_library.R

class ScanBoxDrawable : Drawable() {
    private val p = Paint()
    private var mColor = R.color.color_scan_shape

    override fun draw(canvas: Canvas) {
        p.style = Paint.Style.FILL
        p.color = Color.WHITE
        p.isAntiAlias = true

        // Coordinates run from 0 to the bounds' width and height, e.g. with width 200 the
        // top-right marks span x 160–200 for the horizontal bar and x 196–200 for the vertical
        // one.
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()


        //四个顶点的矩形都设置长40，宽4
        val line = 4f
        val rectM = 40f

        // 左上角
        canvas.drawRect(0f, 0f, rectM, line, p)
        canvas.drawRect(0f, 0f, line, rectM, p)
        // 右上角
        canvas.drawRect(w - rectM, 0f, w, line, p)
        canvas.drawRect(w - line, 0f, w, rectM, p)
        // 左下角
        canvas.drawRect(0f, h - rectM, line, h, p)
        canvas.drawRect(0f, h - line, rectM, h, p)
       // 右下角
        canvas.drawRect(w - rectM, h - line, w, h, p)
        canvas.drawRect(w - line, h - rectM, w, h, p)
    }

    override fun setAlpha(@IntRange(from = 0, to = 255) alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }
}
