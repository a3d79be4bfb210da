/*
 * Fills the whole canvas with one rounded rectangle of a single colour. The corner radius is in
 * canvas pixels and is used for both x and y. setColor() changes the fill and asks the host to
 * redraw.
 */
package com.dravibex.iwop.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class RoundShapeDrawable extends Drawable {
    private int mRadius;
    private int mColor;
    private Paint p;

    public RoundShapeDrawable(int mRadius, int mColor) {
        this.mRadius = mRadius;
        this.mColor = mColor;
        p = new Paint();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(mColor);
        p.setAntiAlias(true);
        // Sized from the canvas, not from getBounds(), so the shape covers the full canvas it is
        // drawn into.
        RectF shape = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRoundRect(shape, mRadius, mRadius, p);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    public void setColor(int color) {
        this.mColor = color;
        p.setColor(mColor);
        // invalidateSelf() asks the drawable's callback, usually its host view, to redraw with the
        // new colour.
        invalidateSelf();
    }
}
