/*
 * Draws a fixed-size round button whose circle colour and stroke shape depend on the type passed
 * in.
 */
package com.dravibex.iwop.Camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Round result button of CaptureLayout, size x size px: type 1 cancel (grey with a back arrow),
 * type 2 confirm (white with a green tick).
 */
public class TypeButton extends View {
    /**
     * Only 1 is tested; every other value draws the confirm look.
     */
    private static final int TYPE_CANCEL = 1;
    private final int mType;
    private final int mSize;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public TypeButton(Context context, int type, int size) {
        super(context);
        mType = type;
        mSize = size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always size x size, whatever the parent's measure specs.
        setMeasuredDimension(mSize, mSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = mSize;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mType == TYPE_CANCEL ? 0xEEDDDDDD : 0xFFFFFFFF);
        canvas.drawCircle(s / 2, s / 2, s / 2, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke scales with the button: 100 px gives a 4 px line.
        mPaint.setStrokeWidth(s / 25);
        mPath.reset();
        if (mType == TYPE_CANCEL) {
            mPaint.setColor(0xFFFFFFFF);
            // Back arrow with its tip at 35% of the width and its arms at 55%, drawn as one open
            // path.
            mPath.moveTo(s * 0.55f, s * 0.3f);
            mPath.lineTo(s * 0.35f, s * 0.5f);
            mPath.lineTo(s * 0.55f, s * 0.7f);
        } else {
            mPaint.setColor(0xFF1AAD19);
            // Tick: a short leg down to (0.45, 0.65), then a long leg up to (0.72, 0.36), as
            // fractions of the size.
            mPath.moveTo(s * 0.3f, s * 0.5f);
            mPath.lineTo(s * 0.45f, s * 0.65f);
            mPath.lineTo(s * 0.72f, s * 0.36f);
        }
        canvas.drawPath(mPath, mPaint);
    }
}
