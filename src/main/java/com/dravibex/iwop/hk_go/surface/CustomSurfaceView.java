/*
 * Turns touches on a video view into tap, double-tap and zoom callbacks through an inner
 * ZoomTouch, which CustomHikTextureView shares. ZoomTouch keeps the zoom factor and the visible
 * rectangle, clamps the rectangle inside the view after each pinch, drag or reset, and reports it.
 * Pinch and drag work only while both playing and zoom-enable are set; taps are always reported.
 */
package com.dravibex.iwop.hk_go.surface;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.hikvision.sdk.net.bean.CustomRect;

/**
 * Video surface that reports taps, double taps and, while zoom is enabled and a stream is playing,
 * pinch zoom and drag as the visible part of the picture (onZoomChange).
 */
public class CustomSurfaceView extends SurfaceView {

    private final ZoomTouch mTouch;

    public CustomSurfaceView(Context context) {
        super(context);
        mTouch = new ZoomTouch(this);
    }

    public void setOnZoomListener(OnHikZoomListener listener) {
        mTouch.mListener = listener;
    }

    public boolean isZoomed() {
        return mTouch.isZoomed();
    }

    public void zoomBack() {
        mTouch.zoomBack();
    }

    public void setZoomEnable(boolean enable) {
        mTouch.mZoomEnable = enable;
        if (!enable) {
            zoomBack();
        }
    }

    public void setPlaying(boolean playing) {
        mTouch.mPlaying = playing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTouch.onTouch(event);
    }

    /**
     * Gesture handling shared with CustomHikTextureView. mRect is the visible part of the picture
     * in view coordinates; a TextureView is also transformed to show it.
     */
    static class ZoomTouch extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private static final float MAX_SCALE = 8f;
        private final View mView;
        private final GestureDetector mGesture;
        private final ScaleGestureDetector mScaleDetector;
        /**
         * The visible part in view pixels. After any pinch, drag or reset, its size is the view
         * size divided by mScale.
         */
        private final RectF mRect = new RectF();
        private float mScale = 1f;
        OnHikZoomListener mListener;
        boolean mZoomEnable;
        boolean mPlaying;

        ZoomTouch(View view) {
            mView = view;
            mGesture = new GestureDetector(view.getContext(), this);
            mScaleDetector = new ScaleGestureDetector(view.getContext(), this);
        }

        boolean onTouch(MotionEvent event) {
            // While zoomed, or when a multi-finger touch could start a zoom, the parent is not
            // allowed to take the gesture, so a pan does not turn into scrolling of the parent.
            if (mView.getParent() != null && (isZoomed() || (canZoom() && event.getPointerCount() > 1))) {
                mView.getParent().requestDisallowInterceptTouchEvent(true);
            }
            mScaleDetector.onTouchEvent(event);
            mGesture.onTouchEvent(event);
            // Always returns true, so the view keeps receiving the rest of each gesture.
            return true;
        }

        boolean isZoomed() {
            return mScale > 1f;
        }

        void zoomBack() {
            if (!isZoomed()) return;
            mScale = 1f;
            mRect.set(0, 0, mView.getWidth(), mView.getHeight());
            report();
        }

        private boolean canZoom() {
            return mZoomEnable && mPlaying;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!canZoom() || mView.getWidth() == 0 || mView.getHeight() == 0) return false;
            float w = mView.getWidth();
            float h = mView.getHeight();
            if (!isZoomed()) {
                // A zoom that starts from scale 1 first seeds the rect with the full view.
                mRect.set(0, 0, w, h);
            }
            // The scale is clamped to 1..8, so pinching in at scale 1 changes nothing.
            float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
            float fx = detector.getFocusX() / w;
            float fy = detector.getFocusY() / h;
            // The picture point under the fingers stays under them.
            float px = mRect.left + fx * mRect.width();
            float py = mRect.top + fy * mRect.height();
            mScale = scale;
            // Example: a 1000x500 view at scale 1, focus (500,250), factor 2. Then left = 500 -
            // 0.5*1000/2 = 250 and top = 250 - 0.5*500/2 = 125, giving the rect 250,125 to
            // 750,375, centred on the focus.
            moveTo(px - fx * w / scale, py - fy * h / scale);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returns false while zoom is off, so the detector ignores the rest of that pinch.
            return canZoom();
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!canZoom() || !isZoomed() || e2.getPointerCount() > 1) return false;
            // Dividing by mScale turns view pixels into picture pixels. A 100 px drag at scale 4
            // moves the rect 25 px, against the finger, because distanceX is the old position
            // minus the new one.
            moveTo(mRect.left + distanceX / mScale, mRect.top + distanceY / mScale);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only after the double-tap timeout passes, so a double tap does not also report
            // a click.
            if (mListener != null) mListener.onClick(mView);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mListener != null) mListener.onDoubleClick(mView);
            return true;
        }

        private void moveTo(float left, float top) {
            float vw = mView.getWidth() / mScale;
            float vh = mView.getHeight() / mScale;
            // Left is kept between 0 and the width minus the visible width; at scale 1 both bounds
            // are 0.
            left = Math.max(0, Math.min(mView.getWidth() - vw, left));
            top = Math.max(0, Math.min(mView.getHeight() - vh, top));
            mRect.set(left, top, left + vw, top + vh);
            report();
        }

        private void report() {
            if (mView instanceof TextureView) {
                Matrix matrix = new Matrix();
                matrix.setScale(mScale, mScale);
                // Scaling and then shifting by the scaled left and top puts the rect's corner at
                // the view origin, so the texture shows just the rect.
                matrix.postTranslate(-mRect.left * mScale, -mRect.top * mScale);
                ((TextureView) mView).setTransform(matrix);
            }
            if (mListener != null) {
                // The first rect is the whole view and the second is the visible part, both in
                // view pixels.
                mListener.onZoomChange(new CustomRect(0, 0, mView.getWidth(), mView.getHeight()),
                        new CustomRect(mRect.left, mRect.top, mRect.right, mRect.bottom));
            }
        }
    }
}
