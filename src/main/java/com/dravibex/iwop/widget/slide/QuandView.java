/*
 * Draws a curved bulge from the left screen edge, with a small arrow inside it, whose width
 * follows a drag fraction and which eases back to nothing when released. SliderLayout calls
 * setVerticlePosition with the touch y and setPer with the drag fraction. Both only store fields
 * and invalidate, so onDraw rebuilds both paths from scratch each frame. settleBack reuses one
 * ValueAnimator that feeds the private setPer from the current fraction down to 0, and a new
 * public setPer call cancels that animation. The colors come from a SliderConfig and can be
 * swapped later through setConfig.
 */
package com.dravibex.iwop.widget.slide;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.generallibrary.utils.Logger;

public class QuandView extends FrameLayout {
    private int mMaxWidth;
    private Paint mPaint, mPaintBorder;
    private Paint mPaintArrow;
    /**
     * Top of the band the curve occupies; setVerticlePosition sets it to half the band height
     * above the touch y.
     */
    public float mTop;
    private int mFinalArrowOffSetX;
    private int mFinalArrowOffSetY;
    private SliderConfig mConfig;
    private Path mPath, mPathArrow;
    private int mHeight;
    private boolean mIsRunning;
    /**
     * Current bulge width in px, equal to mMaxWidth times the fraction; when it is zero or less
     * onDraw draws nothing.
     */
    private float mCurveWidth;
    private boolean mHasInit;
    private float mArrowOffsetX, mArrowOffsetY;
    private DecelerateInterpolator mInterpolator;
    private ValueAnimator mVa;

    public QuandView(Context context, int maxWidth, SliderConfig config) {
        super(context);
        mMaxWidth = maxWidth;
        mConfig = config;
        init();
    }

    /**
     * mMaxWidth is never set on this path, so it stays 0 and every fraction yields a zero width.
     */
    public QuandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mConfig = SliderConfigManager.getInstance().getConfig(context);
        init();
    }


    private void init() {
        mHasInit=true;
        mIsRunning = true;
        mInterpolator = new DecelerateInterpolator(1);
        // FrameLayout skips onDraw by default, so without this the curve would never be painted.
        setWillNotDraw(false);

        mPath = new Path();
        mPaint = new Paint();
        mPaint.setColor(mConfig.mColorBg);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        mPaintBorder = new Paint();
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setAntiAlias(true);
        // Width and color are only applied when the config has a nonzero border color.
        if (mConfig.mColorBorder != 0) {
            mPaintBorder.setStrokeWidth(2);
            mPaintBorder.setColor(mConfig.mColorBorder);
        }


        mPaintArrow = new Paint();
        mPaintArrow.setColor(mConfig.mColorArrow);
        mPaintArrow.setStyle(Paint.Style.STROKE);
        mPaintArrow.setStrokeCap(Paint.Cap.ROUND);
        mPaintArrow.setStrokeWidth(6);
        // The arrow starts fully transparent; setPer raises its alpha once the fraction passes
        // 0.2.
        mPaintArrow.setAlpha(0);
        mPaintArrow.setAntiAlias(true);

        mPathArrow = new Path();
        mFinalArrowOffSetX=toPx(3);
        mFinalArrowOffSetY=toPx(4);


        // The start value 1 is only a placeholder, because settleBack replaces it with the current
        // fraction before each start.
        mVa = ValueAnimator.ofFloat(1, 0).setDuration(300);
        mVa.setInterpolator(new DecelerateInterpolator(2));
        mVa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float per = (float) animation.getAnimatedValue();
                // isAnim is true so this call does not cancel the animator that is driving it.
                setPer(per,true);
            }
        });
        // The band is 320dp tall, which is 960px at density 3.
        mHeight = toPx(320);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!mIsRunning || mHasInit==false) {
            return;
        }
        mPath.reset();
        mPathArrow.reset();
        if (mCurveWidth <= 0) {
            return;
        }
        // Two cubics run from (0, mTop) out to (mCurveWidth, middle) and back to (0,
        // mTop+mHeight). With mHeight 960 the control points sit 384px in from each end and 96px
        // either side of the middle, which gives a smooth bump.
        mPath.moveTo(0, mTop);
        mPath.cubicTo(0, mTop + mHeight / 2.5f, mCurveWidth, mTop + mHeight / 2 - mHeight / 10, mCurveWidth, mTop + mHeight / 2);
        mPath.cubicTo(mCurveWidth, mTop + mHeight / 2 + mHeight / 10, 0, mTop + mHeight - mHeight / 2.5f, 0, mTop + mHeight);
        // Shifts the whole shape one pixel left.
        mPath.offset(-1, 0);
        canvas.drawPath(mPath, mPaint);
        if (mCurveWidth != 0) {
            canvas.drawPath(mPath, mPaintBorder);
        }

        // The arrow is a left-pointing chevron. Its tip is at (x, band middle) and its arms end at
        // mCurveWidth/2, one mArrowOffsetY above the tip and one below.
        float x = mCurveWidth / 2 - mArrowOffsetX;
        float y = mTop + mHeight / 2 - mArrowOffsetY;
        mPathArrow.moveTo(x + mArrowOffsetX, y);
        mPathArrow.lineTo(x, y + mArrowOffsetY);
        mPathArrow.lineTo(x + mArrowOffsetX, y + mArrowOffsetY * 2);

        canvas.drawPath(mPathArrow, mPaintArrow);
    }

    /**
     * DecelerateInterpolator with factor 1 maps t to 1-(1-t)^2, so a raw 0.5 becomes 0.75 and the
     * bulge grows fastest early in the drag.
     */
    public void setPer(float per) {
        setPer(mInterpolator.getInterpolation(per),false);
    }

    private void setPer(float per, boolean isAnim) {
        // A live drag cancels any running settle animation so the two do not fight over the width.
        if(!isAnim) {
            if (mVa != null && mVa.isRunning()) {
                mVa.cancel();
            }
        }


        mCurveWidth = mMaxWidth * per;
        if(!isAnim) {
            Logger.i(1, "per:" + per + ",w:" + mCurveWidth);
        }

        // Up to half the fraction, only the arms grow apart vertically, so the arrow is a flat
        // line. Beyond half, the tip moves left. At per 0.75 and density 3, offX is 9*0.5 = 4.5px
        // and offY is the full 12px.
        if (per > 0.5f) {
            mArrowOffsetX = mFinalArrowOffSetX * (per - 0.5f)*2;
            mArrowOffsetY = mFinalArrowOffSetY;
        }else{
            mArrowOffsetX=0;
            mArrowOffsetY=mFinalArrowOffSetY * per*2;
        }


        // Alpha rises linearly from 0 at per 0.2 to (0.8*255) = 204 at per 1.
        mPaintArrow.setAlpha(per > 0.2f ? (int) ((per - 0.2f) * 255) : 0);

        invalidate();
    }

    public void settleBack() {
        if(mVa==null){
            return;
        }
        if (mVa.isRunning()) {
            mVa.cancel();
        }
        // Starting from the current fraction keeps the shape continuous. For example, a width of
        // 39px out of 78px animates 0.5 to 0 over 300 ms.
        float current = mCurveWidth / mMaxWidth;
        mVa.setFloatValues(current, 0f);
        mVa.start();
    }

    public void setConfig(SliderConfig config){
        mConfig=config;
        mPaint.setColor(config.mColorBg);
        // The border color is always copied, and the stroke width is 2 with a border and 0 without
        // one; the arrow color is set the same way in both branches.
        mPaintBorder.setColor(config.mColorBorder);
        if (config.mColorBorder != 0) {
            mPaintArrow.setColor(config.mColorArrow);
            mPaintBorder.setStrokeWidth(2);
        }else{
            mPaintArrow.setColor(config.mColorArrow);
            mPaintBorder.setStrokeWidth(0);
        }
    }

    public void setVerticlePosition(float top) {
        mTop=top-mHeight/2;
        invalidate();
    }

    private int toPx(float value) {
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to px, rounding to the nearest integer; 3dp at density 3 gives 9.
        return (int) (value * scale + 0.5f);
    }
}
