/*
 * Draws a faint full ring inset by half the stroke width and, unless cancelled, a green arc that
 * starts at twelve o'clock and sweeps clockwise in proportion to progress over max time;
 * setProgress clears the cancelled state and setCancel(true) resets progress to zero.
 */
package com.lordelin.recordlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring around a record button. The arc shows progress out of maxTime; the cancelled state draws
 * the bare ring.
 */
public class CircleProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mMaxTime = 1;
    private float mProgress;
    private boolean mIsCancel = true;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setCancel(boolean isCancel) {
        mIsCancel = isCancel;
        if (isCancel) mProgress = 0;
        invalidate();
    }

    public void setMaxTime(int maxTime) {
        // Clamped to at least 1 so the sweep in onDraw never divides by zero; a max of 0 or less
        // acts as 1.
        mMaxTime = Math.max(maxTime, 1);
    }

    public void setProgress(float progress) {
        mIsCancel = false;
        // Capped at the max so the sweep never passes 360 degrees; for example, a max of 10000
        // with progress 2500 draws a 90-degree arc.
        mProgress = Math.min(progress, mMaxTime);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mPaint.getStrokeWidth() / 2;
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        mPaint.setColor(0x66FFFFFF);
        canvas.drawOval(mRect, mPaint);
        if (!mIsCancel) {
            mPaint.setColor(0xFF1AAD19);
            canvas.drawArc(mRect, -90, 360 * mProgress / mMaxTime, false, mPaint);
        }
    }
}
