/*
 * Full-window overlay that turns a drag from the left edge into the QuandView bulge and reports a
 * slide-back when the drag is released far enough. Touch events go to ViewDragHelper. Its callback
 * never moves the child, since both clamp methods return 0. Instead it adds up the horizontal
 * deltas in dragOffset to drive setPer, and it places the curve at the last touch y. On release it
 * compares dragOffset with 80% of its maximum, notifies the listener, then settles the arrow back
 * and resets dragOffset. Touches within the top 200px are left to the views below.
 */
package com.dravibex.iwop.widget.slide;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;

public class SliderLayout extends FrameLayout {
    private OnPanelSlideListener mListener;
    private ViewDragHelper mDragHelper;
    /**
     * The only child, and the only view tryCaptureView accepts.
     */
    private QuandView mArr;
    /**
     * Maximum bulge width, 26dp (78px at density 3).
     */
    private int mFinalWidth;
    private SliderConfig mConfig;
    /**
     * Last touch y recorded by onTouchEvent, read when positioning the curve vertically.
     */
    private float mEventY;
    /**
     * Accumulated drag distance in px, kept between 0 and mFinalWidth*SCALE.
     */
    int dragOffset;
    int mTempL;
    /**
     * The drag must travel four times the bulge width to reach full size, so 26dp of bulge needs
     * 104dp of drag.
     */
    public static final float SCALE = 4;
    private static final int MIN_FLING_VELOCITY = 400;
    private int mScreenWidth;
    private int mEdgePosition;

    public SliderLayout(Context context, View mDecorView) {
        super(context);
        this.mDecorView = mDecorView;
        init();
    }

    public SliderLayout(Context context, AttributeSet attrs,View mDecorView) {
        super(context, attrs);
        this.mDecorView = mDecorView;
        init();
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mDecorView=(View)getParent();
        init();
    }


    private void init() {
        mEdgePosition=ViewDragHelper.EDGE_LEFT;

        float density = getResources().getDisplayMetrics().density;
        // 400dp per second becomes 1200px per second at density 3.
        float minVel = MIN_FLING_VELOCITY * density;
        mDragHelper = ViewDragHelper.create(this, 1f, mLeftCallback);
        mDragHelper.setMinVelocity(minVel);
        // Only touches that start at the left edge are tracked.
        mDragHelper.setEdgeTrackingEnabled(mEdgePosition);

        addArrow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void addArrow() {
        mFinalWidth = toPx(26);
        mConfig = SliderConfigManager.getInstance().getConfig(getContext());
        mArr = new QuandView(getContext(), mFinalWidth,mConfig);
        mArr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mArr.setTranslationZ(220);
        mArr.setId(R.id.id_view_slider_arrow);
        addView(mArr);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if (ev.getY() < 200) {//头部操作需跳过
                return false;
            }
            // Any exception from the helper is treated as not intercepting.
            return mDragHelper.shouldInterceptTouchEvent(ev);
        }catch (Exception e){
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_UP is still processed in the top area so that a drag ending there is released.
        if(event.getY()<200&&event.getAction()!=MotionEvent.ACTION_UP){//头部操作需跳过
            return false;
        }
        try {
            mDragHelper.processTouchEvent(event);
            mEventY=event.getY();
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The event counts as consumed only while the left edge is touched.
        return mDragHelper.isEdgeTouched(mEdgePosition);

    }

    private ViewDragHelper.Callback mLeftCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Capture needs a pointer that started at the left edge, and the view must be the
            // arrow.
            return mDragHelper.isEdgeTouched(mEdgePosition, pointerId)
                    && child.getId() == R.id.id_view_slider_arrow;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (mArr != null) {
                Logger.i(1, dx, dragOffset);
                // damp large steps at the start of the drag
                if(dx>8&&dragOffset<=24){
                    dx=dx/5;
                }

                // At density 3 the maximum is 78*4 = 312. An offset of 156 gives per 0.5, which
                // QuandView turns into 0.75 and a 58.5px bulge.
                dragOffset=clamp(dragOffset+dx,0,(int)(mFinalWidth*SCALE));
                float per = (dragOffset - 0) / (mFinalWidth*SCALE);
                if (per < 0f) {
                    per = 0f;
                }
                mArr.setPer(per);
            }
            // Returning 0 keeps the child in place; only its drawing changes.
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (mArr != null) {
                mArr.setVerticlePosition(mEventY);
            }
            return 0;
        }


        @Override
        public int getViewHorizontalDragRange(View child) {
            return 0;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            // At density 3 the threshold is 0.8*78*4 = 249.6px of accumulated drag.
            if(dragOffset>(mFinalWidth*0.8*SCALE)){
                if(mListener!=null){
                    mListener.onSlideBack();
                }
            }

            if (mArr != null) {
                // The bulge always animates back, and dragOffset is reset so the next drag starts
                // from zero.
                mArr.settleBack();
                dragOffset=0;
            }

        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            if (mListener != null) {
                mListener.onStateChanged(state);
            }
        }
    };


    @Override
    public void computeScroll() {
        super.computeScroll();

        // Keeps requesting frames while ViewDragHelper is settling.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }

    }


    public void setOnSlideBackListener(OnPanelSlideListener listener) {
        this.mListener = listener;
    }

    public void applyScrim(float percent) {

    }

    /**
     * Reads the stored colors again and restyles the arrow view in place.
     */
    public void updateConfig(){
        mConfig = SliderConfigManager.getInstance().getConfig(getContext());
        if (mArr != null) {
            mArr.setConfig(mConfig);
        }
    }

    public interface OnPanelSlideListener {
        /**
         * panel state changed
         *
         * @param state ViewDragHelper state variety
         */
        void onStateChanged(int state);

        /**
         * drag released past the back threshold
         */
        void onSlideBack();
    }

    private final View mDecorView;

    public int clamp(int value, int min, int max) {
        // Returns value limited to the range min to max, so clamp(330, 0, 312) gives 312.
        return Math.max(min, Math.min(max, value));

    }

    private int toPx(float value) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }

}
